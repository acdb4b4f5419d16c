/*
 * Serializes a Saxon XdmNode into an in-memory byte buffer and returns it as a
 * ByteArrayRepresentation, which is the readable binary stream form declared in the constructor.
 * The shared processor from SaxonUtil writes the node through a Serializer that has no output
 * properties set here, so Saxon's default serialization settings apply.
 */
package org.dorvitor.xml.saxon.transreptor;

import java.io.ByteArrayOutputStream;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;

public class XdmNodeToBinaryStream extends StandardTransreptorImpl 
	{

    public XdmNodeToBinaryStream() 
		{
        declareFromRepresentation(XdmNode.class);
        declareToRepresentation(IReadableBinaryStreamRepresentation.class);
		}

    /**
     * Transrept an XdmNode into a binary stream.
     */
    public void onTransrept(INKFRequestContext context) throws Exception {
        XdmNode doc = (XdmNode) context.sourcePrimary(XdmNode.class);
        Serializer serializer = new Serializer();
        // The whole serialized document is held in memory, and 2048 is only the starting capacity
        // because the buffer grows as bytes are written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        serializer.setOutputStream(baos);
		Processor processor = SaxonUtil.getProcessor();
        processor.writeXdmValue(doc, serializer);
        context.createResponseFrom(new ByteArrayRepresentation(baos));
    }
}
