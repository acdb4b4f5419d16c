/*
 * Resolves XML entities by first asking an Apache XML Commons catalog, which is fetched from the
 * request context when the resolver is built, to map the public or system identifier. If it finds
 * a mapping, it opens a stream on the mapped URL. Any failure while resolving or opening is logged
 * and then handled like an unmapped identifier, by falling through to the inherited NKF
 * resolution.
 */
package org.dorvitor.xml.saxon.util;

import java.io.IOException;
import java.net.URL;

import org.apache.xml.resolver.Catalog;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver that consults the configured catalog first and falls back
 * to the NKF entity resolver.
 */
public class CatalogNKFEntityResolver extends NKFEntityResolver
{
   private Catalog catalog;
   private INKFRequestContext context;

   public CatalogNKFEntityResolver(INKFRequestContext aContext)
         throws NKFException
   {
      super(aContext);
      this.context = aContext;
      // The catalog is sourced once, so every later resolveEntity call on this resolver uses the
      // same instance.
      this.catalog = (Catalog) aContext.source("active:catalogConfig", Catalog.class);
   }

   @Override
   public InputSource resolveEntity(String aPublicId, String systemId) throws SAXException, IOException
   {
      try
      {
         String resolved;
         // A public identifier, when present, takes priority, with the system identifier passed
         // along as well; otherwise only the system identifier is looked up.
         if (aPublicId != null)
         {
            resolved = catalog.resolvePublic(aPublicId, systemId);
         }
         else
         {
            resolved = catalog.resolveSystem(systemId);
         }
         if (resolved != null)
         {
            URL resUrl = new URL(resolved);
            return new InputSource(resUrl.openConnection().getInputStream());
         }
      }
      catch (Exception e)
      {
         // Logged at level 1 rather than rethrown, so a catalog or URL failure leads to the
         // fallback below instead of aborting resolution.
         context.logRaw(1,
               "Exception in catalog resolver: " + e.getMessage());
      }
      return super.resolveEntity(aPublicId, systemId);
   }
}
