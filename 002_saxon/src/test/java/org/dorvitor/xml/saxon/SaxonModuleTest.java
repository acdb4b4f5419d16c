/*
 * Runs the Saxon module's endpoints (active:xslt2, active:xquery, active:xpath2 and
 * active:validateSchematron2) end to end through the kernel. Each test writes its inputs into the
 * per-test temporary folder and passes their file: URIs as argument values, and literal text is
 * passed as data:text/plain values. run can load extra module folders, such as a catalog, between
 * target/classes and the request. The last test builds a RequestContext by hand instead, to check
 * the conversions from Saxon node types to DOM, HDS and bytes.
 */
package org.dorvitor.xml.saxon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.saxon.s9api.XdmNode;

import org.dorvitor.container.Kernel;
import org.dorvitor.container.Request;
import org.dorvitor.container.RequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.xml.saxon.accessor.xslt2.TinyTreeAspect;
import org.w3c.dom.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job as the start runs it: the module's classes folder loaded through its module.xml and one
 * request issued to the kernel.
 */
public class SaxonModuleTest
{
    @TempDir
    Path dir;

    /**
     * Creating the parent folders lets names such as data/1.xml be written without making the
     * subfolder first.
     */
    private String file(String name, String content) throws Exception
    {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return path.toUri().toString();
    }

    /**
     * Argument order is target/classes, then each extra folder, then the identifier last. For
     * example, one extra folder "target/test-classes/catalog" gives an array of length 3.
     */
    private String run(String identifier, String... modules) throws Exception
    {
        String[] args = new String[modules.length + 2];
        args[0] = "target/classes";
        System.arraycopy(modules, 0, args, 1, modules.length);
        args[args.length - 1] = identifier;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Kernel.run(args, out);
        // Only a declaration at the very start is removed, so the assertions compare the content
        // alone.
        return out.toString(StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
    }

    @Test
    public void xslt2TransformsOperandWithStringParameter() throws Exception
    {
        String doc = file("doc.xml", "<items><item>apple</item><item>pear</item></items>");
        String style = file("style.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:param name='who'/>"
                + "<xsl:template match='/'><r><xsl:value-of select=\"concat($who, ':', string-join(//item, ','))\"/></r></xsl:template>"
                + "</xsl:stylesheet>");
        // who is neither operand nor operator, so it binds the stylesheet parameter who to "Ann".
        // concat then gives "Ann:" followed by the items joined with commas.
        assertEquals("<r>Ann:apple,pear</r>", run("active:xslt2+operand@" + doc + "+operator@" + style + "+who@data:text/plain,Ann"));
    }

    /**
     * Two items: string-join gives "apple,pear", and count gives 2.
     */
    private static final String ITEMS = "<items><item>apple</item><item>pear</item></items>";

    /**
     * Maps argument n to java.lang.Integer, which makes its text value arrive as an integer.
     */
    private static final String TYPEMAP = "<typemap><arg><name>n</name><type>java.lang.Integer</type></arg></typemap>";

    @Test
    public void xslt2PassesDocumentsAndResolvesRelativeToStylesheet() throws Exception
    {
        String doc = file("doc.xml", ITEMS);
        String extra = file("extra.xml", "<x>node</x>");
        // inc.xsl, other.xml, t.txt and the data folder are never named in the request. They are
        // reached only relative to the stylesheet's own URI.
        file("inc.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template name='inc'>included</xsl:template></xsl:stylesheet>");
        file("other.xml", "<o>doc</o>");
        file("t.txt", "text");
        file("data/1.xml", "<a/>");
        file("data/2.xml", "<b/>");
        String style = file("style.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:include href='inc.xsl'/><xsl:param name='extra'/>"
                + "<xsl:template match='/'><r><xsl:value-of select=\"$extra/x, doc('other.xml')/o, unparsed-text('t.txt'), count(collection('data'))\"/>"
                + "<xsl:text> </xsl:text><xsl:call-template name='inc'/></r></xsl:template></xsl:stylesheet>");
        // $extra/x gives "node", doc gives "doc", unparsed-text gives "text", and the collection
        // holds the two files, so 2. value-of joins these with spaces, then xsl:text adds a space
        // before "included".
        assertEquals("<r>node doc text 2 included</r>", run("active:xslt2+operand@" + doc + "+operator@" + style + "+extra@" + extra));
    }

    @Test
    public void typemapCastsTextArgument() throws Exception
    {
        String doc = file("doc.xml", ITEMS);
        String typemap = file("typemap.xml", TYPEMAP);
        String style = file("style.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:xs='http://www.w3.org/2001/XMLSchema'><xsl:param name='n'/>"
                + "<xsl:template match='/'><r><xsl:value-of select='$n instance of xs:integer'/></r></xsl:template></xsl:stylesheet>");
        String request = "active:xslt2+operand@" + doc + "+operator@" + style + "+n@data:text/plain,41";
        // Without the typemap, 41 arrives as text and the instance test is false. With it, n
        // becomes an integer and the test is true.
        assertTrue(run(request).endsWith(">false</r>"));
        assertTrue(run(request + "+typemap@" + typemap).endsWith(">true</r>"));
    }

    @Test
    public void xqueryBindsExternalVariablesAndImportsModules() throws Exception
    {
        String doc = file("doc.xml", ITEMS);
        String typemap = file("typemap.xml", TYPEMAP);
        String module = file("m.xq", "module namespace m = 'urn:m'; declare function m:greet($w) { concat('hello ', $w) };");
        String query = file("q.xq", "import module namespace m = 'urn:m' at '" + module + "';"
                + " declare variable $who external; declare variable $n external; declare variable $doc external;"
                + " <r>{m:greet($who), $n instance of xs:integer, count($doc//item)}</r>");
        // The module hint is an absolute file: URI. The typemap turns 5 into an integer, and $doc
        // is bound to the parsed document, so count is 2.
        assertEquals("<r>hello Ann true 2</r>", run("active:xquery+operator@" + query + "+who@data:text/plain,Ann+n@data:text/plain,5+doc@" + doc + "+typemap@" + typemap));
    }

    @Test
    public void xqueryFailsNamingAnUnsourceableModuleHint() throws Exception
    {
        // Nothing is written at this URI, so the import cannot be sourced, and the thrown message
        // must name the hint.
        String hint = dir.resolve("missing.xq").toUri().toString();
        String query = file("q.xq", "import module namespace m = 'urn:m' at '" + hint + "'; <r/>");
        Exception e = assertThrows(Exception.class, () -> run("active:xquery+operator@" + query));
        assertTrue(e.getMessage().contains(hint), e.getMessage());
    }

    @Test
    public void xpath2AnswersAtomicValuesNodesAndNothingWhenEmpty() throws Exception
    {
        String doc = file("doc.xml", ITEMS);
        // The XPath expression is appended directly after the comma of the data: value.
        String request = "active:xpath2+operand@" + doc + "+operator@data:text/plain,";
        assertEquals("2", run(request + "count(//item)"));
        assertEquals("<item>pear</item>", run(request + "//item[2]"));
        // There is no third item, so the empty result writes nothing at all.
        assertEquals("", run(request + "//item[3]"));
    }

    @Test
    public void xpath2TakesPrefixesFromNamespaceMapElseFromDocument() throws Exception
    {
        String doc = file("ns.xml", "<p:doc xmlns:p='urn:p'><p:i>1</p:i><p:i>2</p:i></p:doc>");
        String namespaces = file("ns-map.xml", "<namespaces><defaultNamespace>urn:p</defaultNamespace>"
                + "<namespace><prefix>q</prefix><uri>urn:p</uri></namespace></namespaces>");
        String request = "active:xpath2+operand@" + doc + "+operator@data:text/plain,";
        // %2B encodes a plus sign, which would otherwise split the identifier into arguments, so
        // the expression becomes count(//i)+count(//q:i). The map makes unprefixed names urn:p and
        // maps q to urn:p as well: 2+2=4.
        assertEquals("4", run(request + "count(//i)%2Bcount(//q:i)+namespaces@" + namespaces));
        // With no namespaces argument, p comes from the document's own declaration: xs:integer of
        // the second p:i is 2, plus 1 gives 3.
        assertEquals("3", run(request + "xs:integer(//p:i[2])%2B1"));
        // The leading comment checks that prefixes are taken from the document element even when
        // that element is not the first child node.
        String commented = file("commented.xml", "<!-- list --><p:doc xmlns:p='urn:p'><p:i>1</p:i></p:doc>");
        assertEquals("1", run("active:xpath2+operand@" + commented + "+operator@data:text/plain,string(//p:i)"));
    }

    @Test
    public void validateSchematron2FailsOnlyOnFailedAsserts() throws Exception
    {
        String schema = file("note.sch", "<schema xmlns='http://www.ascc.net/xml/schematron'><ns prefix='n' uri='urn:note'/>"
                + "<pattern name='note'><rule context='n:note'><assert test='n:to'>A note needs a to.</assert>"
                + "<report test='n:body'>The note has a body.</report></rule></pattern></schema>");
        String valid = file("valid.xml", "<note xmlns='urn:note'><to>Ann</to><body>Hi</body></note>");
        String invalid = file("invalid.xml", "<note xmlns='urn:note'><body>Hi</body></note>");
        // This uses the older Schematron namespace. The valid note still fires its report but
        // answers true, so only the failed assert turns the answer false.
        assertEquals("<b>true</b>", run("active:validateSchematron2+operand@" + valid + "+operator@" + schema));
        assertEquals("<b>false</b>", run("active:validateSchematron2+operand@" + invalid + "+operator@" + schema));
    }

    @Test
    public void catalogModuleMapsDoctypePublicId() throws Exception
    {
        // greeting.dtd is never written, so the greeting entity can only be defined through the
        // catalog module loaded as an extra folder, which maps this public id.
        String doc = file("greet.xml", "<!DOCTYPE greet PUBLIC '-//Example//DTD Greeting//EN' 'greeting.dtd'><greet>&greeting;</greet>");
        assertEquals("Hello from the catalog", run("active:xpath2+operand@" + doc + "+operator@data:text/plain,string(/greet)", "target/test-classes/catalog"));
    }

    @Test
    public void unmappedDoctypeFallsBackToKernel() throws Exception
    {
        // Because this public id is not in the catalog, the system id local.dtd is resolved beside
        // the document, and the entity is read from there.
        file("local.dtd", "<!ENTITY greeting 'Hello from the kernel'>");
        String doc = file("greet.xml", "<!DOCTYPE greet PUBLIC '-//Example//DTD Unmapped//EN' 'local.dtd'><greet>&greeting;</greet>");
        assertEquals("Hello from the kernel", run("active:xpath2+operand@" + doc + "+operator@data:text/plain,string(/greet)", "target/test-classes/catalog"));
    }

    @Test
    public void kernelConvertsXdmNodesAndTinyTrees() throws Exception
    {
        String doc = file("doc.xml", ITEMS);
        // Building the kernel by hand keeps responses as Java objects that the assertions can
        // cast, instead of written bytes.
        Kernel kernel = new Kernel();
        kernel.load(new File("target/classes"));
        RequestContext context = new RequestContext(kernel, new Request(doc), null, null, null, null);
        // The file's bytes are sourced and converted by the module into an XdmNode.
        XdmNode node = (XdmNode) context.source(doc, XdmNode.class);
        // item(1) is the second item, so the answer is pear.
        assertEquals("pear", ((Document) context.transrept(node, Document.class)).getElementsByTagName("item").item(1).getTextContent());
        // getFirstValue answers the first of the two matching nodes, apple.
        assertEquals("apple", ((IHDSNode) context.transrept(node, IHDSNode.class)).getFirstValue("/items/item"));
        assertTrue(text(context.transrept(node, IReadableBinaryStreamRepresentation.class)).contains(ITEMS));
        TinyTreeAspect tree = (TinyTreeAspect) context.source(doc, TinyTreeAspect.class);
        assertEquals("apple", ((Document) context.transrept(tree, Document.class)).getDocumentElement().getFirstChild().getTextContent());
        assertTrue(text(context.transrept(tree, IReadableBinaryStreamRepresentation.class)).contains(ITEMS));
        // This plain byte-writing representation is not a tree, so asking for TinyTreeAspect
        // forces a parse of its bytes.
        IBinaryStreamRepresentation written = out -> out.write(ITEMS.getBytes(StandardCharsets.UTF_8));
        TinyTreeAspect parsed = (TinyTreeAspect) context.transrept(written, TinyTreeAspect.class);
        assertEquals("apple", ((Document) context.transrept(parsed, Document.class)).getDocumentElement().getFirstChild().getTextContent());
    }

    /**
     * Reads a converted byte representation back as UTF-8 text, for the contains checks.
     */
    private static String text(Object bytes) throws Exception
    {
        return new String(((IReadableBinaryStreamRepresentation) bytes).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
