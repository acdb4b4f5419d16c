// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/**
 * Builds an HDS tree under a nameless root. pushNode adds a child and moves into it, addNode adds
 * a child and stays, popNode moves back up.
 */
public class HDSBuilder
{
    private final Node mRoot = new Node(null, null, null);
    private Node mCurrent = mRoot;

    public void pushNode(String name)
    {
        pushNode(name, null);
    }

    public void pushNode(String name, Object value)
    {
        mCurrent = mCurrent.add(name, value);
    }

    public void addNode(String name, Object value)
    {
        mCurrent.add(name, value);
    }

    public void popNode()
    {
        mCurrent = mCurrent.mParent;
    }

    /** Adds a copy of node and its children under the current node. */
    public void importNode(IHDSNode node)
    {
        copy((Node) node, mCurrent);
    }

    private static void copy(Node from, Node to)
    {
        Node copy = to.add(from.mName, from.mValue);
        for (Node child : from.mChildren)
        {
            copy(child, copy);
        }
    }

    public IHDSNode getRoot()
    {
        return mRoot;
    }

    public static class Node implements IHDSNode
    {
        private final String mName;
        private final Object mValue;
        private final Node mParent;
        private final List<Node> mChildren = new ArrayList<Node>();

        private Node(String name, Object value, Node parent)
        {
            mName = name;
            mValue = value;
            mParent = parent;
        }

        private Node add(String name, Object value)
        {
            Node child = new Node(name, value, this);
            mChildren.add(child);
            return child;
        }

        /** Null for the root. */
        public String getName()
        {
            return mName;
        }

        public Object getValue()
        {
            return mValue;
        }

        public List<Node> getChildren()
        {
            return mChildren;
        }

        public IHDSNodeList getNodes(String path)
        {
            List<Node> nodes = new ArrayList<Node>();
            Node start = this;
            while (path.startsWith("/") && start.mParent != null)
            {
                start = start.mParent;
            }
            nodes.add(start);
            for (String step : path.split("/"))
            {
                if (step.isEmpty())
                {
                    continue;
                }
                List<Node> next = new ArrayList<Node>();
                for (Node node : nodes)
                {
                    for (Node child : node.mChildren)
                    {
                        if (step.equals(child.mName))
                        {
                            next.add(child);
                        }
                    }
                }
                nodes = next;
            }
            NodeList list = new NodeList();
            list.addAll(nodes);
            return list;
        }

        public IHDSNode getFirstNode(String path)
        {
            for (IHDSNode node : getNodes(path))
            {
                return node;
            }
            return null;
        }

        public Object getFirstValue(String path)
        {
            IHDSNode node = getFirstNode(path);
            return node == null ? null : node.getValue();
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder();
            write(b, "");
            return b.toString();
        }

        private void write(StringBuilder b, String indent)
        {
            String inner = indent;
            if (mName != null)
            {
                b.append(indent).append(mName);
                if (mValue != null)
                {
                    b.append(": ").append(mValue);
                }
                b.append('\n');
                inner = indent + "  ";
            }
            for (Node child : mChildren)
            {
                child.write(b, inner);
            }
        }
    }

    private static class NodeList extends ArrayList<IHDSNode> implements IHDSNodeList
    {
    }
}
