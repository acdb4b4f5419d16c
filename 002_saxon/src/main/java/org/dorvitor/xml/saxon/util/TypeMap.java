/*
 * Maps names to classes that are loaded by class name through the current thread's context class
 * loader.
 */
package org.dorvitor.xml.saxon.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Object to define types as name/class pairs.
 */
public class TypeMap
{
   private Map<String,Class> types = new HashMap<String,Class>();

   public void add(String name, String type) throws ClassNotFoundException
   {
      // The class is loaded and initialised here, so an unknown type name throws
      // ClassNotFoundException and nothing is stored. A repeated name replaces the earlier class.
      Class representationClass = Class.forName(type, true,
            Thread.currentThread().getContextClassLoader());
      types.put(name, representationClass);
   }

   public Map<String,Class> getMap()
   {
      return types;
   }
}
