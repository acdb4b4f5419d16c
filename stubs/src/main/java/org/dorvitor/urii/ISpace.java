// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.urii;

/** A loaded module. */
public interface ISpace
{
}
