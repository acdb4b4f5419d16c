/*
 * Converts a Saxon tree held in a TinyTreeAspect into a W3C DOM Document. It first serializes the
 * tree to text with an identity transform on the shared Saxon configuration, then reparses that
 * text with XMLUtils.
 */
package org.dorvitor.xml.saxon.accessor.xslt2;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;

public class TinyTree2DOM extends StandardTransreptorImpl
  {
  public TinyTree2DOM() {
    declareFromRepresentation(TinyTreeAspect.class);
    declareToRepresentation(Document.class);
    }

  public void onTransrept(INKFRequestContext context) throws Exception {
    try {
      TinyTreeAspect tta = (TinyTreeAspect)context.sourcePrimary(TinyTreeAspect.class);
      StringWriter w = new StringWriter(2048);
      TransformerFactory tfactory = new TransformerFactoryImpl(SaxonUtil.getProcessor().getUnderlyingConfiguration());
      Transformer serializer = tfactory.newTransformer();
      // There is no direct tree-to-DOM copy here: the tree is written out as characters, and the
      // characters are parsed again.
      serializer.transform(tta.getTree(), new StreamResult(w));
      w.flush();
      // Parsing builds new nodes from the serialized string, so the returned Document is separate
      // from the Saxon tree.
      Document d = XMLUtils.parse(new StringReader(w.toString()));
      context.createResponseFrom(d);
      } catch (Exception e) {
        throw new NKFException("TinyTree2DOM","Unhandled Exception in TinyTree2DOM",e);
      }
    }
  }
