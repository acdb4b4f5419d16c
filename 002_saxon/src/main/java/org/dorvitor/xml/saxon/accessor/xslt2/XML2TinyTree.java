/*
 * Parses XML from a binary representation into a Saxon tree and returns the tree wrapped in a
 * TinyTreeAspect. onTransrept takes the primary source and picks one of three ways to get a byte
 * stream from it. It wraps that stream in a SAXSource whose reader resolves entities through the
 * request context. It then builds the tree with an XPathEvaluator on the shared Saxon
 * configuration.
 */
package org.dorvitor.xml.saxon.accessor.xslt2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.xpath.XPathEvaluator;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XML2TinyTree extends StandardTransreptorImpl {
  public XML2TinyTree() {
    // It can be declared thread safe because onTransrept keeps all of its working state in local
    // variables.
    declareThreadSafe();
    declareToRepresentation(TinyTreeAspect.class);
    }
  public void onTransrept(INKFRequestContext context) throws Exception {
    try {
    Source aSource = null;

    // The source is fetched as a plain Object so the branches below can check its actual
    // representation class before choosing how to read it.
    Object aResource = context.sourcePrimary(Object.class);
    XMLReader reader;
    SAXParserFactory spf = SAXParserFactory.newInstance();

    InputSource is = null;
    if(IReadableBinaryStreamRepresentation.class.isAssignableFrom(aResource.getClass())) {
      IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)aResource;
      reader = spf.newSAXParser().getXMLReader();
      reader.setEntityResolver(new NKFEntityResolver(context));

      is = new InputSource(rbs.getInputStream());
      // The request identifier becomes the document's system id, which is the base URI used when
      // relative entity and DTD references are resolved.
      is.setSystemId(context.getThisRequest().getIdentifier());
      aSource = new SAXSource(reader, is);
    }
    else if(IBinaryStreamRepresentation.class.isAssignableFrom(aResource.getClass())) {
      // A write-only stream is first copied into memory, so that the parser can be given a
      // readable input stream over those bytes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
      IBinaryStreamRepresentation bs = (IBinaryStreamRepresentation)aResource;
      bs.write(baos);
      reader = spf.newSAXParser().getXMLReader();
      reader.setEntityResolver(new NKFEntityResolver(context));
      is = new InputSource(new ByteArrayInputStream(baos.toByteArray()));
      is.setSystemId(context.getThisRequest().getIdentifier());
      aSource = new SAXSource(reader, is);
    }else {
      // Any other representation is requested again, this time asking the context to supply it as
      // a readable binary stream.
      IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
      reader = spf.newSAXParser().getXMLReader();
      reader.setEntityResolver(new NKFEntityResolver(context));

      is = new InputSource(rbs.getInputStream());
      is.setSystemId(context.getThisRequest().getIdentifier());
      aSource = new SAXSource(reader, is);
    }

    XPathEvaluator eval = new XPathEvaluator(SaxonUtil.getProcessor().getUnderlyingConfiguration());
    // setSource parses the whole input and returns the root node of the resulting tree.
    NodeInfo tree = eval.setSource(aSource);

    context.createResponseFrom(new TinyTreeAspect(tree));
      } catch (Exception e) {
        // A null primary source fails at the getClass call above, and ends up wrapped here like
        // any other error.
        throw new NKFException("XML2TinyTree","Unhandled Exception in XML2TinyTree",e);
      }
    }


  }
