/*
 * Evaluates an XPath 2.0 expression from arg:operator against the XdmNode in arg:operand using
 * Saxon. Namespace prefixes come from an optional NamespaceMap argument. Without it, they come
 * from the declarations in scope on the document's first child element, plus xs. The raw result is
 * unwrapped before it becomes the response.
 */
package org.dorvitor.xml.saxon.accessor.xpath2;

import java.util.Map;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.saxon.util.NamespaceMap;
import org.dorvitor.xml.saxon.util.SaxonUtil;

public class XPath2Accessor extends StandardAccessorImpl
{
	public XPath2Accessor()
	{
		declareThreadSafe();
	}
    
    @SuppressWarnings("rawtypes")
    public void onSource(INKFRequestContext context) throws Exception
	{
        String xpathToEval = ((IDeterminateStringRepresentation)context.source("arg:operator",IDeterminateStringRepresentation.class)).getString();
	    XdmNode doc = (XdmNode)context.source("arg:operand",XdmNode.class);
        NamespaceMap namespaceMap = null;
        if (context.exists("arg:namespaces"))
        {
            namespaceMap = (NamespaceMap)context.source("arg:namespaces",NamespaceMap.class);
        }
        XPathSelector xpath = buildEvaluator(doc,namespaceMap).compile(xpathToEval).load();
        // The document node is the context item, so a relative path such as a/b is evaluated from
        // the document root.
        xpath.setContextItem(doc);
        context.createResponseFrom(processResult(xpath.evaluate())); 
	}

    /**
     * Maps the XPath result to a response value. An empty sequence becomes null, and a single
     * atomic value becomes its plain Java value. For example, count(//a) with three matches yields
     * a number rather than an XdmValue. Nodes and any multi-item sequence are returned unchanged.
     */
    private Object processResult(XdmValue value)
    {
        if (value instanceof XdmEmptySequence)
        {
            return null;
        }
        else if (value instanceof XdmAtomicValue)
        {
            return((XdmAtomicValue)value).getValue();
        }
        else if (value instanceof XdmNode)
        {
            return value;
        }
        return value;
    }
    
    private XPathCompiler buildEvaluator(XdmNode doc, NamespaceMap namespaceMap) throws XPathException
    {
        Processor p = SaxonUtil.getProcessor();
        XPathCompiler xpathCompiler = p.newXPathCompiler();
        if (namespaceMap == null)
        {
            // Without a map, prefixes are those in scope on the document's first child element.
            IndependentContext context = (IndependentContext) xpathCompiler.getUnderlyingStaticContext(); 
            context.setNamespaces((NodeInfo)((NodeInfo)doc.getUnderlyingValue()).iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next());
            // xs is declared after the document's namespaces, so the prefix is available even when
            // the document does not declare it.
            xpathCompiler.declareNamespace("xs","http://www.w3.org/2001/XMLSchema");
        }
        else
        {
            // The empty prefix sets the default namespace, so unprefixed names in the expression
            // match elements in the map's default namespace.
            xpathCompiler.declareNamespace("",namespaceMap.getDefaultNamespace());
            Map<String,String> namespaces = namespaceMap.getMap();
            for (String prefix : namespaces.keySet())
            {
                xpathCompiler.declareNamespace(prefix, namespaces.get(prefix));
            }
        }
        return xpathCompiler;
    }
    
}
