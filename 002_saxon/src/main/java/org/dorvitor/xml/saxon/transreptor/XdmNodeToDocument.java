/*
 * Copies a Saxon XdmNode into a new, empty W3C DOM Document and returns that DOM as the response.
 * XdmNodeToHDS asks the request context for this conversion as the first of its two steps.
 */
package org.dorvitor.xml.saxon.transreptor;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;
import org.w3c.dom.Document;

public class XdmNodeToDocument extends StandardTransreptorImpl 
	{

    public XdmNodeToDocument() {
        declareFromRepresentation(XdmNode.class);
        declareToRepresentation(Document.class);
    }

    /**
     * Transrept an XdmNode into a simple DOM.
     */
    public void onTransrept(INKFRequestContext context) throws Exception 
		{
        XdmNode doc = (XdmNode) context.sourcePrimary(XdmNode.class);
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(true);
        // The document starts empty and writeXdmValue fills it through a DOMDestination, so all of
        // its nodes, names and namespaces come from the XdmNode.
        Document dom = dfactory.newDocumentBuilder().newDocument();
		Processor processor = SaxonUtil.getProcessor();
        processor.writeXdmValue(doc, new DOMDestination(dom));
        context.createResponseFrom(dom);
    }
}
