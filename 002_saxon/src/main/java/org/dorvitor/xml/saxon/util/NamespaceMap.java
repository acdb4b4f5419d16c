/*
 * Holds namespace prefix-to-URI bindings plus a default namespace, which starts as the empty
 * string.
 */
package org.dorvitor.xml.saxon.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Object to define namespaces as prefix/URI pairs.
 */
public class NamespaceMap
{
   private String defaultNamespace = "";
   private Map<String,String> namespaces = new HashMap<String,String>();

   public NamespaceMap()
   {
   }

   public void add(String prefix, String uri) throws ClassNotFoundException
   {
      // Adding a prefix that already exists replaces its URI. getMap returns this same live map,
      // so edits made through it change the bindings.
      namespaces.put(prefix, uri);
   }

   public Map<String,String> getMap()
   {
      return namespaces;
   }

   public String getDefaultNamespace()
   {
      return defaultNamespace;
   }

   public void setDefaultNamespace(String defaultNamespace)
   {
      this.defaultNamespace = defaultNamespace;
   }
}
