package org.dorvitor.xml.saxon.transreptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.CatalogNKFEntityResolver;
import org.dorvitor.xml.saxon.util.SaxonUtil;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** 
 * AnythingToXdmNode transrepts a representation into an XdmNode
 **/
public class AnythingToXdmNode extends StandardTransreptorImpl 
	{

    public AnythingToXdmNode() {
        declareThreadSafe();
        declareToRepresentation(XdmNode.class);
    }

    /**
     * Source the primary representation and turn it into an XdmNode
     */
    public void onTransrept(INKFRequestContext context) throws Exception 
		{
        // The factory is created per call, so no parser state is shared between requests.
        SAXParserFactory spf = SAXParserFactory.newInstance();

        // A source can be anything at this point.
        Object resource = context.sourcePrimary(Object.class);
        
        // Every branch reduces the resource to a byte stream, so a single SAX parse path builds
        // the tree.
        InputSource is;
        
        // A readable stream is parsed directly. A write-only binary stream is first written into
        // memory, and 2048 is only the initial buffer size.
        if ( resource instanceof IReadableBinaryStreamRepresentation )
        	{
        	// If it's an RBS, use that.
        	IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)resource;
        	is = new InputSource(rbs.getInputStream());
        	}
        else if ( resource instanceof IBinaryStreamRepresentation )
        	{
        	// If it's a BS, drain it.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        	IBinaryStreamRepresentation bs = (IBinaryStreamRepresentation)resource;
        	bs.write(baos);
        	is = new InputSource(new ByteArrayInputStream(baos.toByteArray()));
        	}
        else if ( resource instanceof IHDSNode )
        	{
        	// Transrept
        	Document asDoc = (Document)context.transrept(resource, Document.class);
        	// HDS has no byte form of its own, so it goes through a DOM and then a serialized
        	// stream.
        	IReadableBinaryStreamRepresentation rbs = 
        		(IReadableBinaryStreamRepresentation)context.transrept(asDoc, IReadableBinaryStreamRepresentation.class);
        	is = new InputSource(rbs.getInputStream());        	
        	}
        else
			{
			// Otherwise, assume that we can transrept into a RBS (for NK Source types)
			IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
			is = new InputSource(rbs.getInputStream());
			}

		Processor processor = SaxonUtil.getProcessor();
		DocumentBuilder db = processor.newDocumentBuilder();
        XMLReader reader = spf.newSAXParser().getXMLReader();
        // Resolve entities through the catalog-aware resolver of the request context
        reader.setEntityResolver(new CatalogNKFEntityResolver(context));
        // This is set after the branches, so every input gets the request identifier as the base
        // URI for relative references.
        is.setSystemId( context.getThisRequest().getIdentifier() );
		SAXSource saxsource = new SAXSource(reader,is);
        // The tree is built with the shared processor, so it can be passed to executables compiled
        // with that processor. Saxon rejects nodes from a different configuration.
        context.createResponseFrom(db.build(saxsource));
    }
}
