package org.dorvitor.xml.saxon.accessor.xslt2;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.LocalURIResolver;
import org.dorvitor.xml.saxon.util.SaxonUtil;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**     
 * 
 * XSLTTransreptor is a transreptor capable of transforming a stylesheet, read as a
 * binary stream, into an XsltExecutable. An XsltExecutable (e.g. a stylesheet)
 * is a unique semantic that exists in the Saxon Xdm representation space and can be used to apply the
 * transformation to an operand document contained in another Xdm node.
 * 
 * <p>
 * This enables separation of stylesheet loading (compilation) from stylesheet execution. 
 * </p>
 **/

public class XSLTTransreptor extends StandardTransreptorImpl 
	{

    /**
     * Only the target type is declared. Any source is read as a binary stream.
     */
    public XSLTTransreptor() {
        declareToRepresentation(XsltExecutable.class);
    }

    public void onTransrept(INKFRequestContext context) throws Exception
		{
        // Get the primary representation as a readable binary stream.
        IReadableBinaryStreamRepresentation from = (IReadableBinaryStreamRepresentation) context.sourcePrimary
		(IReadableBinaryStreamRepresentation.class);
        // Create the XSLT and load it into memory
        Processor processor = SaxonUtil.getProcessor();
        // A new compiler per request keeps the resolver below, bound to this request, from being
        // shared.
        XsltCompiler compiler = processor.newXsltCompiler();
        compiler.setURIResolver( new LocalURIResolver( context ) ); //enable local resolution of xsl:includes

        //configure an XML parser that resolves entities through the request context
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setEntityResolver( new NKFEntityResolver( context ) );
        // With this feature off, DTD system IDs are reported as written instead of being resolved
        // against the base URI.
        reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
        
        // Create a SAX source from the operator source, with a resolving parser
        InputSource src = new InputSource( from.getInputStream() );
        // The system ID gives the stylesheet a base URI. Relative xsl:include and xsl:import hrefs
        // resolve against the request identifier.
        src.setSystemId( context.getThisRequest().getIdentifier() );
        Source source = new SAXSource( reader, src );
        XsltExecutable executable = compiler.compile(source);
        //pass the compiled stylesheet back as the representation
        context.createResponseFrom(executable);
    }
}
