/*
 * Converts a readable binary stream into a compiled XQueryExecutable using the shared Saxon
 * processor. Imported modules are resolved by an NKModuleURIResolver bound to this request
 * context, so module location hints are sourced as identifiers.
 */
package org.dorvitor.xml.saxon.accessor.xquery;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryExecutable;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.SaxonUtil;

public class XQueryTransreptor extends StandardTransreptorImpl
{
	
	public XQueryTransreptor()
	{
	   // XQueryExecutable is the only representation this transreptor produces.
	   declareToRepresentation(XQueryExecutable.class);
	}

	public void onTransrept(INKFRequestContext context) throws Exception
    {
		IReadableBinaryStreamRepresentation from = (IReadableBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
    	
	    Processor processor = SaxonUtil.getProcessor();
	    
	    XQueryCompiler compiler = processor.newXQueryCompiler();

	    compiler.setModuleURIResolver(new NKModuleURIResolver(context));  
	    
		// The compiler reads the whole stream, and the compiled query is returned as the response.
		context.createResponseFrom(compiler.compile(from.getInputStream()));
	}
}
