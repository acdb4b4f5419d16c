/*
 * Compiles an XSLT stylesheet, given as a DOM, once into Saxon Templates and then runs transforms
 * from it. The constructor derives the output MIME type from xsl:output/@method. It records each
 * named top-level xsl:param with a class loaded through the request scope, then compiles the
 * stylesheet under a global lock. transform builds a fresh Transformer on every call and wires in
 * the caller's resolver, class loader and parameters. setOutputURIResolver must be called before
 * transform for its resolver to take effect.
 */
package org.dorvitor.xml.saxon.accessor.xslt2;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.OutputURIResolver;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.UnparsedTextURIResolver;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.OrderedCheapMultiMap;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.xml.saxon.accessor.util.LocalErrorListener;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.dorvitor.xml.xda.IXDAReadOnlyIterator;
import org.dorvitor.xml.xda.XPathLocationException;
import org.w3c.dom.Document;

public class XSLT2TransformerAspect
{
  private Templates mTemplates;
  private Configuration mConfiguration;
  private OrderedCheapMultiMap mParameters;
  /**
   * This default is kept when xsl:output is absent or its method is neither html nor text; for
   * example, method="xml" stays text/xml.
   */
  private String mMime = "text/xml";
  private OutputURIResolver mOutputResolver;

  /**
   * Being static, this lock is shared by every instance, so all stylesheet compilations run one at
   * a time.
   */
  private static String SYNCH_LOCK = "";
  private static final String TRANSFORMERFACTORY = "javax.xml.transform.TransformerFactory";


  protected XSLT2TransformerAspect(Document aXML, URIResolver aResolver, String aURI, Configuration aConfig, INKFRequestContext context)
                            throws TransformerConfigurationException, Exception
  {

    IXDAReadOnly xda = new DOMXDA(aXML, false);

    //Set the mime type
    try
    {
      // If a lookup here throws XPathLocationException, the exception is swallowed and the default
      // MIME type stays.
      if (xda.isTrue("/*/xsl:output"))
      {
        String method = xda.getText("/*/xsl:output/@method", false);
        if (method.equals("html"))
          mMime = "text/html";
        else if (method.equals("text"))
          mMime = "text/plain";
      }

    } catch (XPathLocationException e) { }

    //Set the parameter types
    mParameters = new OrderedCheapMultiMap(2);

    // Only xsl:param children of the root that carry a name attribute are collected, in document
    // order, into the ordered map.
    IXDAReadOnlyIterator i = xda.readOnlyIterator("/*/xsl:param[@name]");
    while(i.hasNext())
    {
      i.next();
      String name = i.getText("@name", false);

      //get class name from @nk:class
      String type =null;

      //default to Document when @nk:class is absent
      try
      {
        type = i.getText("@nk:class", true);
      }
      catch(XPathLocationException xe)
      {
        type = "org.w3c.dom.Document";
      }

      //get class
      mParameters.put(name, getClassFromSuperStack(type, context));
    }
    //Factory has to be synchronized!
    synchronized(SYNCH_LOCK)
    {

      TransformerFactoryImpl tf = new TransformerFactoryImpl(aConfig);
      // The factory's Configuration is kept because transform sets a new dynamic loader on it for
      // each call.
      mConfiguration = tf.getConfiguration();
      // Compilation reads the stylesheet through a DOMSource, so a factory that cannot accept one
      // is rejected before any compiling starts.
      if (!tf.getFeature(DOMSource.FEATURE))
      {
        throw new TransformerConfigurationException("DOMSource not accepted by transformer");
      }

      Source source = new DOMSource(aXML);
      // The system id acts as the stylesheet's base URI, so relative xsl:include and xsl:import
      // hrefs resolve against aURI.
      source.setSystemId(aURI);

      // The resolver is set before newTemplates so that includes and imports met during
      // compilation go through aResolver.
      tf.setURIResolver(aResolver);

      mTemplates = tf.newTemplates(source);
    }

  }

  /**
   * This method is synchronized per instance because it replaces the dynamic loader on the shared
   * Configuration; concurrent calls on the same stylesheet therefore run one at a time.
   */
  public synchronized void transform(Source aSource, Result aResult, URIResolver aResolver, ClassLoader aLoader, PairList aParams)
              throws TransformerException, TransformerConfigurationException
  {

    // A new Transformer on each call stops one request's parameters and resolvers from carrying
    // over into the next.
    Transformer transformer = mTemplates.newTransformer();
    Controller controller = (Controller)transformer;
    transformer.setErrorListener(new LocalErrorListener());

    //Clear out old cached parameters
    transformer.clearParameters();

    //Set the URI Resolver
    transformer.setURIResolver(aResolver);
    // The cast requires the resolver passed in to also implement UnparsedTextURIResolver; any
    // other resolver causes a ClassCastException.
    controller.setUnparsedTextURIResolver((UnparsedTextURIResolver)aResolver);

    //The dynamic loader is used to make sure dynamic call
    //library loading specific to the current request.
    DynamicLoader loader = new DynamicLoader();
    loader.setClassLoader(aLoader);
    // The loader is stored on the Configuration rather than the Transformer, so it stays in effect
    // until the next call replaces it.
    mConfiguration.setDynamicLoader(loader);

    //Apply an output resolver if any...
    if(mOutputResolver != null)
      controller.setOutputURIResolver(mOutputResolver);

    //Stick in parameters
    for (int i=0; i<aParams.size(); i++)
        transformer.setParameter((String)aParams.getValue1(i), aParams.getValue2(i));

    transformer.transform(aSource, aResult);
  }

  //Declared parameter names mapped to their classes
  public OrderedCheapMultiMap getParameters()
  {
    return mParameters;
  }

  public String getMimeType()
  {
    return mMime;
  }

  public void setOutputURIResolver(OutputURIResolver aResolver)
  {
    mOutputResolver = aResolver;
  }

  private Class getClassFromSuperStack(String classname, INKFRequestContext aContext) throws Exception
  {
    ClassLoader cl = new RequestScopeClassLoader(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
    return cl.loadClass(classname);
  }
}
