/*
 * Runs a compiled XQuery sourced as an XQueryExecutable. Every request argument except operator,
 * scheme, activeType and typemap is bound as an external variable with the same name. Values of
 * simple Java types become atomic values. Anything else is sourced again as an XdmNode. The query
 * writes into an XdmDestination, and the resulting node becomes the response.
 */
package org.dorvitor.xml.saxon.accessor.xquery;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.saxon.util.LocalURIResolver;
import org.dorvitor.xml.saxon.util.NKCollectionURIResolver;
import org.dorvitor.xml.saxon.util.TypeMap;

/**
 * Accessor that evaluates a compiled XQuery, passing the remaining request arguments as external variables.
 */
public class XQueryAccessor extends StandardAccessorImpl
{

	public XQueryAccessor()
	{
        this.declareThreadSafe();
	}

    @Override
    public void onSource(INKFRequestContext context) throws Exception
    {

    	XQueryExecutable operator = (XQueryExecutable) context.source("arg:operator",XQueryExecutable.class);
        // Each request loads a fresh evaluator from the executable, so variable bindings from one
        // request do not carry into another.
        XQueryEvaluator xquery = operator.load();
        
        //if a Typemap is specified, it gives the representation class to source each named variable as
        Map<String,Class> typeMap = null;
        if (context.exists("arg:typemap"))
        {
        	typeMap = ((TypeMap)context.source("arg:typemap",TypeMap.class)).getMap();
        }
        
        // set the variables 
        // simple Java values become atomic values, anything else is sourced as XML

        for (int i = 0; i < context.getThisRequest().getArgumentCount(); i++)
        {
            String argName = context.getThisRequest().getArgumentName(i);

            // These arguments configure the accessor itself and are never exposed to the query as
            // variables.
            if (!argName.equals("operator") && !argName.equals("scheme") && !argName.equals("activeType") && !argName.equals("typemap"))
            {
            	Object argValue;
            	
            	if (typeMap != null && typeMap.containsKey(argName))
            	{
            			// The typemap picks the representation class for this argument, for
            			// example Long for an argument named count.
            			argValue = context.source(context.getThisRequest().getArgumentValue(i), typeMap.get(argName));
            	}
            	else
            	{
                    argValue = context.source(context.getThisRequest().getArgumentValue(i));            		
            	}
            	
            	XdmValue o = null;

            	// The first matching type decides the binding; for instance, an Integer argument
            	// becomes an xs:int-style atomic value rather than XML.
            	if (argValue instanceof String)
            	{
            		o = new XdmAtomicValue((String)argValue);
            	}
            	else if (argValue instanceof Float)
            	{
            		o = new XdmAtomicValue(((Float)argValue).floatValue());
            	}
            	else if (argValue instanceof Integer)
            	{
            		o = new XdmAtomicValue(((Integer)argValue).intValue());
            	}
                else if (argValue instanceof Boolean)
                {
                    o = new XdmAtomicValue(((Boolean)argValue).booleanValue());
                }
                else if (argValue instanceof Long)
                {
                    o = new XdmAtomicValue(((Long)argValue).longValue());
                }
                else if (argValue instanceof URI)
                {
                    o = new XdmAtomicValue((URI)argValue);
                }
                else if (argValue instanceof BigDecimal)
                {
                    o = new XdmAtomicValue((BigDecimal)argValue);
                }
            	else //must be XML...
            	{
            		// Any other representation is sourced a second time, this time requesting
            		// XdmNode, so the framework converts it to XML.
            		o = (XdmValue)context.source(context.getThisRequest().getArgumentValue(i),XdmNode.class); 
            	}

            	// The QName has no namespace, so an argument named count binds to the query's
            	// external variable $count.
            	xquery.setExternalVariable(new QName(argName), o);		                
            }
        } 
        
        //synchronize on the shared configuration, since the collection resolver is set on it
        synchronized (xquery.getUnderlyingQueryContext().getConfiguration())
        {
                // The resolvers are set on the query context and on the shared configuration, so
                // holding the configuration lock keeps this request's collection resolver in place
                // until run completes.
                XdmDestination result = new XdmDestination();
                //register a URI Resolver on the query context
				xquery.getUnderlyingQueryContext().setURIResolver(new LocalURIResolver(context));
				//override the default collection resolver as well
	    		xquery.getUnderlyingQueryContext().getConfiguration().setCollectionURIResolver(new NKCollectionURIResolver(context));
                //run it
            	xquery.setDestination(result);	            
            	xquery.run();	            	
            	// The response is the document node built by the destination from the query
            	// output.
            	context.createResponseFrom(result.getXdmNode());
        }
	}
}
