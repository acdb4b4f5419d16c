package org.dorvitor.xml.saxon.transreptor;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.saxon.util.NamespaceMap;

/** 
 * AnythingToNamespaceMap creates XPATH enabled namespace map into a rich type
 * to enable type safe passing of namespace context.
 **/
public class AnythingToNamespaceMap extends StandardTransreptorImpl 
	{

	/**
	 * Constructor declares that the rich type can be transrepted from HDS.
	 */
	public AnythingToNamespaceMap()
		{
		// All state is local to each call, so concurrent calls are allowed.
		declareThreadSafe();
		declareToRepresentation(NamespaceMap.class);
		}

	@Override
	/**
	 * Source an HDS representation and build a NamespaceMap from it.
	 */
	public void onTransrept(INKFRequestContext aContext)
			throws Exception 
		{
        NamespaceMap namespaceMap = new NamespaceMap();

		IHDSNode root = (IHDSNode)aContext.sourcePrimary(IHDSNode.class);

        //get default namespace if present
		String defaultNamespace = (String) root.getFirstValue("/namespaces/defaultNamespace");
		// The default namespace is optional. When it is absent, the map keeps whatever default it
		// starts with.
		if ( defaultNamespace != null )
			{
			namespaceMap.setDefaultNamespace(defaultNamespace);
			}

		// Each namespace entry adds one prefix/uri pair in document order. No check for duplicates
		// or missing values is made here.
		IHDSNodeList args = root.getNodes("/namespaces/namespace");
        for (IHDSNode argNode : args) {
			String prefix = (String) argNode.getFirstValue("prefix");
			String uri = (String) argNode.getFirstValue("uri");
            namespaceMap.add(prefix, uri);
		}

        //create response
        aContext.createResponseFrom(namespaceMap);
	}
}
