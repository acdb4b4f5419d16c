/*
 * Builds a TypeMap from an HDS tree and returns it as the response, adding one entry for each
 * /typemap/arg node by pairing its name child with its type child. XSLTAccessor sources such a map
 * through arg:typemap and uses it to choose the class that each named stylesheet parameter is
 * sourced as.
 */
package org.dorvitor.xml.saxon.transreptor;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.TypeMap;

/**
 * AnythingToTypeMap transrepts HDS into TypeMap
 */
public class AnythingToTypeMap extends StandardTransreptorImpl 
	{

	/**
	 * Constructor declares that the rich type can be transrepted from HDS.
	 */
	public AnythingToTypeMap()
		{
		declareThreadSafe();
		declareToRepresentation(TypeMap.class);
		}

	@Override
	/**
	 * Source an HDS representation.
	 */
	public void onTransrept(INKFRequestContext aContext)
			throws Exception 
		{
		IHDSNode root = (IHDSNode)aContext.sourcePrimary(IHDSNode.class);
		// If there are no /typemap/arg nodes, the map stays empty, so XSLTAccessor sources every
		// parameter without a requested type.
		IHDSNodeList args = root.getNodes("/typemap/arg");
        TypeMap typemap = new TypeMap();
        for (IHDSNode argNode : args) 
			{
			String name = (String) argNode.getFirstValue("name");
			String type = (String) argNode.getFirstValue("type");
            typemap.add(name, type);
			}
        aContext.createResponseFrom(typemap);
	}
}
