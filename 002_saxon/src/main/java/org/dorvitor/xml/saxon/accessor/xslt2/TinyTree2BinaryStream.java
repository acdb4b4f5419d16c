/*
 * Serializes a Saxon tree held in a TinyTreeAspect into bytes. The constructor declares the
 * conversion from TinyTreeAspect to a readable binary stream. onTransrept takes the source tree,
 * runs it through an identity Transformer built on the shared Saxon configuration, and returns the
 * output as a byte-array representation.
 */
package org.dorvitor.xml.saxon.accessor.xslt2;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;

public class TinyTree2BinaryStream extends StandardTransreptorImpl
  {
  public TinyTree2BinaryStream() {
    declareFromRepresentation(TinyTreeAspect.class);
    declareToRepresentation(IReadableBinaryStreamRepresentation.class);
    }

  public void onTransrept(INKFRequestContext context) throws Exception {
    try {
      TinyTreeAspect tta = (TinyTreeAspect)context.sourcePrimary(TinyTreeAspect.class);
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
      TransformerFactory tfactory = new TransformerFactoryImpl(SaxonUtil.getProcessor().getUnderlyingConfiguration());
      // A transformer made without a stylesheet is an identity transform, so the tree is written
      // to the buffer as serialized XML without being changed.
      Transformer serializer = tfactory.newTransformer();
      serializer.transform(tta.getTree(), new StreamResult(baos));
      context.createResponseFrom(new ByteArrayRepresentation(baos.toByteArray()));
      } catch (Exception e) {
        // Any failure, including a source that cannot be supplied as a TinyTreeAspect, is rethrown
        // as one NKFException that names this transreptor.
        throw new NKFException("TinyTree2BinaryStream","Unhandled Exception in TinyTree2BinaryStream",e);
      }
    }
  }
