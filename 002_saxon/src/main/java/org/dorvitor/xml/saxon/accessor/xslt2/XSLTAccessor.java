package org.dorvitor.xml.saxon.accessor.xslt2;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.saxon.util.LocalURIResolver;
import org.dorvitor.xml.saxon.util.NKCollectionURIResolver;
import org.dorvitor.xml.saxon.util.TypeMap;

/**
 * XSLTAccessor enables the execution of XSLT stylesheets using Saxon 
 * using the submission model:
 * <pre>
 *   request="active:xslt2+operand[{operand}]operator[{operator}]+{param1}+param2[{param2}]..."
 * </pre>
 * <ul>
 * <li><b>operator</b> the stylesheet, sourced as an XsltExecutable</li>
 * <li><b>operand</b> a document to process with the stylesheet</li>
 * <li><b>any other parameters</b> optional parameters to the transform initialised and exposed 
 *     to the stylesheet using xsl:param of the same name</li>
 * <li><b>arg:typemap</b> optional type map for parameters which if present cast named parameters into passed types</li>
 * </ul>
 */
public class XSLTAccessor extends StandardAccessorImpl {

    /**
     * Each request loads its own transformer from the executable, so the endpoint can run requests
     * at the same time without sharing per-request state.
     */
    public XSLTAccessor() {
        this.declareThreadSafe();
    }

    @Override
    public void onSource(INKFRequestContext context) throws Exception {

        final XsltExecutable xsltArg = (XsltExecutable) context.source("arg:operator", XsltExecutable.class);
        // A fresh transformer per request keeps the parameters and destination set below out of
        // other requests.
        final XsltTransformer transformer = xsltArg.load();

        final XdmNode source = (XdmNode) context.source("arg:operand", XdmNode.class);
        // Check for a type map
        Map<String,Class> typeMap = null;
        // The type map is optional. Without it, every parameter is sourced with no requested type
        // and converted by its runtime class.
        if (context.exists("arg:typemap")) {
            TypeMap tm = (TypeMap) context.source("arg:typemap", TypeMap.class);
            typeMap = tm.getMap();
        }

        // pass in all other parameters using their argument name
        for (int i = 0; i < context.getThisRequest().getArgumentCount(); i++) {

            final String argName = context.getThisRequest().getArgumentName(i);

            // These argument names are reserved and never reach the stylesheet. Any other argument
            // becomes an xsl:param of the same name, so an argument "title" sets $title.
            if (!(argName.equals("operand") || argName.equals("operator") || argName.equals("scheme")
                    || argName.equals("activeType") || argName.equals("typemap"))) {

                /*
                 * All other parameters are passed to the XSLT as parameters.
                 */

                // First source the Object. If there is a typemap, then use it.
                Object argValue = context.source(context.getThisRequest().getArgumentValue(i));                
                // A type map entry sources the argument as the mapped class, which then picks the
                // atomic type below.
                if (typeMap != null && typeMap.containsKey(argName)) {
                    argValue = context.source(context.getThisRequest().getArgumentValue(i),typeMap.get(argName));
                } else {
                    argValue = context.source(context.getThisRequest().getArgumentValue(i));
                }

                // Then assign the parameter based on the type.
                XdmValue value;
                // Each listed Java class becomes the matching XDM atomic value.
                if (argValue instanceof String) {
                    value = new XdmAtomicValue((String) argValue);
                } else if (argValue instanceof Float) {
                    value = new XdmAtomicValue((float) argValue);
                } else if (argValue instanceof Integer) {
                    value = new XdmAtomicValue((int) argValue);
                } else if (argValue instanceof Boolean) {
                    value = new XdmAtomicValue((boolean) argValue);
                } else if (argValue instanceof Long) {
                    value = new XdmAtomicValue((long) argValue);
                } else if (argValue instanceof URI) {
                    value = new XdmAtomicValue((URI) argValue);
                } else if (argValue instanceof BigDecimal) {
                    value = new XdmAtomicValue((BigDecimal) argValue);
                } else {
                    // Any other value is sourced again as an XdmNode, so such an argument must be
                    // parseable as a document or the request fails.
                    value = (XdmValue) context.source(context.getThisRequest().getArgumentValue(i), XdmNode.class);
                }
                // The name is used as a QName with no namespace, so it only matches an xsl:param
                // without a prefix.
                transformer.setParameter(new QName(argName), value);
            }
        }

        // Serialize transforms that share the same Saxon configuration
        synchronized (transformer.getUnderlyingController().getConfiguration()) {
            XdmDestination result = new XdmDestination();
            // One resolver serves both URI and unparsed-text lookups, so both resolve through this
            // request's context.
            LocalURIResolver resolver = new LocalURIResolver(context);
            transformer.getUnderlyingController().setUnparsedTextURIResolver(resolver);
            transformer.getUnderlyingController().setURIResolver(resolver);
            // The collection resolver is set on the shared Configuration, not the transformer. The
            // lock keeps another request from replacing it while this transform runs.
            transformer.getUnderlyingController().getConfiguration().setCollectionURIResolver(new NKCollectionURIResolver(context));
            /** set the source and destination of the transformation **/
            transformer.setInitialContextNode(source);
            transformer.setDestination(result);

            transformer.transform();

            context.createResponseFrom(result.getXdmNode());
        }
    }
}
