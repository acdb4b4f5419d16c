package org.dorvitor.xml.saxon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvitor.container.Kernel;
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

    private String file(String name, String content) throws Exception
    {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return path.toUri().toString();
    }

    private String run(String identifier, String... modules) throws Exception
    {
        String[] args = new String[modules.length + 2];
        args[0] = "target/classes";
        System.arraycopy(modules, 0, args, 1, modules.length);
        args[args.length - 1] = identifier;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Kernel.run(args, out);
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
        assertEquals("<r>Ann:apple,pear</r>", run("active:xslt2+operand@" + doc + "+operator@" + style + "+who@data:text/plain,Ann"));
    }
}
