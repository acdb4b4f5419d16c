package org.dorvitor.xml.saxon.util;

import net.sf.saxon.s9api.Processor;

/**
 * Utility class (singleton) providing access to a shared Saxon s9api processor.
 */
public final class SaxonUtil
{
   private SaxonUtil()
   {
   }

   private static Processor processor = null;

   public static synchronized Processor getProcessor()
   {
      // Created on first call with licensed features off. Later calls return the same instance.
      if (processor == null) processor = new Processor(false);
      return processor;
   }
}
