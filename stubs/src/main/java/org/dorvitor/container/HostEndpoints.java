// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** The host's own accessors and transreptors, as plain as they can be. */
class HostEndpoints
{
    static Space createSpace()
    {
        Space host = new Space("urn:org:dorvitor:host", "1.0.0", null);
        host.addAccessor("active:xslt", new XSLTAccessor());
        host.addAccessor("active:SimpleImportDiscovery", new ImportDiscoveryAccessor());
        host.addTransreptor(new Transreptor(null, Document.class, HostEndpoints::parse));
        host.addTransreptor(new Transreptor(Document.class, IReadableBinaryStreamRepresentation.class, HostEndpoints::serialize));
        host.addTransreptor(new Transreptor(null, IHDSNode.class, HostEndpoints::toHDS));
        host.addTransreptor(new Transreptor(IHDSNode.class, Document.class,
                c -> HDSFactory.toDOM((IHDSNode) c.sourcePrimary(IHDSNode.class))));
        host.addTransreptor(new Transreptor(String.class, IReadableBinaryStreamRepresentation.class,
                c -> new ByteArrayRepresentation(((String) c.sourcePrimary(String.class)).getBytes(StandardCharsets.UTF_8))));
        host.addTransreptor(new Transreptor(null, String.class, HostEndpoints::toText));
        host.addTransreptor(new Transreptor(null, IDeterminateStringRepresentation.class, c -> {
            String text = (String) c.sourcePrimary(String.class);
            return (IDeterminateStringRepresentation) () -> text;
        }));
        return host;
    }

    private interface Body
    {
        Object transrept(INKFRequestContext context) throws Exception;
    }

    private static class Transreptor extends StandardTransreptorImpl
    {
        private final Body mBody;

        Transreptor(Class from, Class to, Body body)
        {
            if (from != null)
            {
                declareFromRepresentation(from);
            }
            declareToRepresentation(to);
            mBody = body;
        }

        public void onTransrept(INKFRequestContext context) throws Exception
        {
            context.createResponseFrom(mBody.transrept(context));
        }
    }

    /** Bytes to DOM; external entities are sourced through the kernel. */
    private static Document parse(INKFRequestContext context) throws Exception
    {
        IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
        DocumentBuilder builder = XMLUtils.newDocumentBuilder();
        builder.setEntityResolver(new NKFEntityResolver(context));
        InputSource in = new InputSource(rep.getInputStream());
        in.setSystemId(context.getThisRequest().getIdentifier());
        return builder.parse(in);
    }

    /** DOM to bytes. */
    private static ByteArrayRepresentation serialize(INKFRequestContext context) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMSource source = new DOMSource((Document) context.sourcePrimary(Document.class));
        TransformerFactory.newDefaultInstance().newTransformer().transform(source, new StreamResult(out));
        return new ByteArrayRepresentation(out);
    }

    private static String toText(INKFRequestContext context) throws Exception
    {
        IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
        try (InputStream in = rep.getInputStream())
        {
            return new String(in.readAllBytes(), rep.getEncoding() == null ? "UTF-8" : rep.getEncoding());
        }
    }

    /** A DOM as HDS: a node for each element, named by it, valued by its own text. */
    private static IHDSNode toHDS(INKFRequestContext context) throws Exception
    {
        HDSBuilder builder = new HDSBuilder();
        addElement(builder, ((Document) context.sourcePrimary(Document.class)).getDocumentElement());
        return builder.getRoot();
    }

    private static void addElement(HDSBuilder builder, Element element)
    {
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(n.getNodeValue());
            }
        }
        String value = text.toString().trim();
        builder.pushNode(element.getLocalName() != null ? element.getLocalName() : element.getNodeName(), value.isEmpty() ? null : value);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                addElement(builder, (Element) n);
            }
        }
        builder.popNode();
    }

    /** active:xslt: an XSLT 1.0 transform of operand by operator, answering the output bytes. */
    private static class XSLTAccessor extends StandardAccessorImpl
    {
        public void onSource(INKFRequestContext context) throws Exception
        {
            IReadableBinaryStreamRepresentation operator = (IReadableBinaryStreamRepresentation) context.source("arg:operator", IReadableBinaryStreamRepresentation.class);
            IReadableBinaryStreamRepresentation operand = (IReadableBinaryStreamRepresentation) context.source("arg:operand", IReadableBinaryStreamRepresentation.class);
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(operator.getInputStream()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new StreamSource(operand.getInputStream()), new StreamResult(out));
            context.createResponseFrom(new ByteArrayRepresentation(out));
        }
    }

    /** active:SimpleImportDiscovery: /config/space/{uri,version} for each loaded space. */
    private static class ImportDiscoveryAccessor extends StandardAccessorImpl
    {
        public void onSource(INKFRequestContext context)
        {
            HDSBuilder builder = new HDSBuilder();
            builder.pushNode("config");
            for (Space space : context.getKernelContext().getKernel().getSpaces())
            {
                builder.pushNode("space");
                builder.addNode("uri", space.getUri());
                builder.addNode("version", space.getVersion());
                builder.popNode();
            }
            context.createResponseFrom(builder.getRoot());
        }
    }
}
