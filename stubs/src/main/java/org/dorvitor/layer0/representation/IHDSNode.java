// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation;

/**
 * A node of a tree of named values. A path is slash steps of child names; a leading slash starts
 * at the root above the top node.
 */
public interface IHDSNode
{
    Object getValue();

    IHDSNode getFirstNode(String path);

    IHDSNodeList getNodes(String path);

    Object getFirstValue(String path);
}
