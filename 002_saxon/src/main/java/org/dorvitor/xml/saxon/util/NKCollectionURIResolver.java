/*
 * Resolves collection URIs with Saxon's standard resolver, substituting a default base captured at
 * construction whenever Saxon passes none. That default is the context's CWU if it is set,
 * otherwise the "operator" argument of the current request.
 */
package org.dorvitor.xml.saxon.util;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StandardCollectionURIResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Collection URI Resolver that makes relative collections relative to the operator
 * or CWU.
 * 
 */
public class NKCollectionURIResolver extends StandardCollectionURIResolver
{
   /**
    * Fixed at construction, so a resolver reused across requests keeps the first request's base.
    */
   String base = null;

   public NKCollectionURIResolver(INKFRequestContext context) throws XPathException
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

   @Override
   public SequenceIterator resolve(String href, String base,
         XPathContext context) throws XPathException
   {
      // Only a null base is replaced; a non-null base is passed through unchanged.
      if (base == null)
      {
         base = this.base;
      }
      return super.resolve(href, base, context);

   }
}
