/*
 * Converts an XdmNode to HDS in two steps, first into a DOM Document and then from that Document
 * into HDS. Both steps go through context.transrept, so the request context chooses the
 * transreptor for each one, such as XdmNodeToDocument for the first.
 */
package org.dorvitor.xml.saxon.transreptor;

import net.sf.saxon.s9api.XdmNode;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.w3c.dom.Document;

public class XdmNodeToHDS extends StandardTransreptorImpl 
{

    public XdmNodeToHDS() {
        declareFromRepresentation(XdmNode.class);
        declareToRepresentation(IHDSNode.class);
    }

    /**
     * Transrept an XdmNode into an HDS
     */
    public void onTransrept(INKFRequestContext context) throws Exception 
	{
        XdmNode xdmNode = (XdmNode) context.sourcePrimary(XdmNode.class);
        Document dom = (Document) context.transrept(xdmNode, Document.class);
        IHDSNode hds = (IHDSNode) context.transrept(dom, IHDSNode.class);
        context.createResponseFrom(hds);
    }
}
