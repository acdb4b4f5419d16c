// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
}
