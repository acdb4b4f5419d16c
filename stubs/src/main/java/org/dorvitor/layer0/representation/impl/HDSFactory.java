// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HDSFactory
{
    /**
     * An element for each named node, holding its value as text and its children as elements. The
     * root's children become the document's own children.
     */
    public static Document toDOM(IHDSNode node)
    {
        Document doc = XMLUtils.newDocument();
        append(doc, doc, (HDSBuilder.Node) node);
        return doc;
    }

    private static void append(Document doc, Node parent, HDSBuilder.Node node)
    {
        Node target = parent;
        if (node.getName() != null)
        {
            Element e = doc.createElement(node.getName());
            if (node.getValue() != null)
            {
                e.appendChild(doc.createTextNode(node.getValue().toString()));
            }
            parent.appendChild(e);
            target = e;
        }
        for (HDSBuilder.Node child : node.getChildren())
        {
            append(doc, target, child);
        }
    }
}
