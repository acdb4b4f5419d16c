// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.xml.util;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The host's XML helpers. */
public class XMLUtils
{
    public static DocumentBuilder newDocumentBuilder()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Document newDocument()
    {
        return newDocumentBuilder().newDocument();
    }

    public static Document parse(Reader reader) throws Exception
    {
        return newDocumentBuilder().parse(new InputSource(reader));
    }
}
