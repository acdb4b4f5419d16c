// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.xml.util;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.dorvitor.container.RequestContext;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/** Sources the documents that a transform asks for through the kernel. */
public class NKFURIResolver implements URIResolver
{
    private final INKFRequestContext mContext;

    public NKFURIResolver(INKFRequestContext context)
    {
        mContext = context;
    }

    public Source resolve(String href, String base) throws TransformerException
    {
        String id = RequestContext.resolve(href, base);
        try
        {
            IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) mContext.source(id, IReadableBinaryStreamRepresentation.class);
            return new StreamSource(rep.getInputStream(), id);
        }
        catch (Exception e)
        {
            throw new TransformerException(e);
        }
    }
}
