// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.xml.util;

import java.io.IOException;

import org.dorvitor.container.RequestContext;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sources external entities through the kernel. A relative system id resolves against the
 * identifier of the request in hand.
 */
public class NKFEntityResolver implements EntityResolver
{
    private final INKFRequestContext mContext;

    public NKFEntityResolver(INKFRequestContext context)
    {
        mContext = context;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        String id = RequestContext.resolve(systemId, mContext.getThisRequest().getIdentifier());
        try
        {
            IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) mContext.source(id, IReadableBinaryStreamRepresentation.class);
            InputSource in = new InputSource(rep.getInputStream());
            in.setPublicId(publicId);
            in.setSystemId(id);
            return in;
        }
        catch (NKFException e)
        {
            throw new SAXException(e);
        }
    }
}
