/*
 * Lets Saxon's doc and document functions, and its unparsed-text functions, load resources through
 * the NKF request context. Node resolution is delegated to NKFURIResolver after a missing base URI
 * is filled in, either from the current working URI or, if there is none, from the request's
 * "operator" argument. Unparsed text is sourced as a binary stream representation and wrapped in a
 * Reader.
 */
package org.dorvitor.xml.saxon.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.UnparsedTextURIResolver;
import net.sf.saxon.trans.XPathException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.xml.util.NKFURIResolver;

/**
 * <p>An URIResolver used to resolve fn:doc, fn:document and document function URI's relatively to the operator.</p>
 *
 * @see org.dorvitor.xml.util.NKFURIResolver
 * 
 */
public class LocalURIResolver implements URIResolver, UnparsedTextURIResolver
{
   INKFRequestContext context;
   NKFURIResolver resolver;

   public LocalURIResolver(INKFRequestContext context)
   {
      this.context = context;
      this.resolver = new NKFURIResolver(context);
   }

   public Source resolve(String href, String base) throws TransformerException
   {
      // With a null base, relative hrefs resolve against the CWU, or else against the operator
      // argument. A failure reading that argument surfaces as an XPathException.
      if (base == null)
      {
         if (context.getCWU() != null)
            base = context.getCWU().toString();
         else
         {
            try
            {
               base = context.getThisRequest().getArgumentValue("operator");
            }
            catch (Exception e)
            {
               throw new XPathException(e);
            }
         }
      }
      return resolver.resolve(href, base);
   }

   public Reader resolve(URI uri, String encoding, Configuration config) throws XPathException
   {
      try
      {
         IReadableBinaryStreamRepresentation aStream = (IReadableBinaryStreamRepresentation) context.source(uri.toString(), IReadableBinaryStreamRepresentation.class);
         if (aStream == null)
         {
            throw new XPathException("can't create a Reader for unparsed text URI["+uri+"]");
         }
         // The encoding is chosen in order: the caller's explicit encoding, then the stream's own
         // declared encoding, and if both are null the InputStreamReader default charset.
         if (encoding == null)
         {
            encoding = aStream.getEncoding();
         }
         if (encoding != null)
         {
            return new InputStreamReader(aStream.getInputStream(),encoding);
         }
         return new InputStreamReader(aStream.getInputStream());
      }
      catch (Exception e)
      {
         throw new XPathException(e);
      }
   }
}
