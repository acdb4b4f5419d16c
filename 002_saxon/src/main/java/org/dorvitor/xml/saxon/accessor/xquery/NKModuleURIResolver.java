package org.dorvitor.xml.saxon.accessor.xquery;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.query.ModuleURIResolver;
import net.sf.saxon.trans.XPathException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * Loads imported XQuery modules through the DorviTor context, so location hints are resolved as
 * DorviTor identifiers.
 */
public class NKModuleURIResolver implements ModuleURIResolver
{
	private INKFRequestContext mContext = null;

	public NKModuleURIResolver(INKFRequestContext aContext)
	{
		mContext = aContext;
	}
	  /**
     * Resolve a module URI. Called by Saxon at compile time for an "import module" declaration.
     *
     * @param moduleURI    the module URI, specified in the "import module" declaration in the query
     * @param baseURI      the base URI of the query module containing the "import module" declaration
     * @param locations    the location hints specified in the "import module" declaration
     * @return an array holding a single StreamSource for the first location hint that could be sourced
     * @throws XPathException if no location hint could be sourced
     */
	public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations) throws XPathException
    {
		try
		{ //try each location hint in turn
			IReadableBinaryStreamRepresentation aStream = null;
			String aURI = null;
			// Hints are tried in declared order, and the first non-null stream wins. Only a null
			// result moves on. A hint whose source call throws ends the search.
			for (int i = 0; i < locations.length; i++)
			{							
				aURI = locations[i];
				aStream = (IReadableBinaryStreamRepresentation) mContext.source(aURI.toString(), IReadableBinaryStreamRepresentation.class);	
				if (aStream != null)
				{
					break;
				}
			}
	    	
            if (aStream != null)
            {
            	StreamSource[] res = new StreamSource[1]; 
            	// The hint becomes the system id, so relative imports inside the module resolve
            	// against it.
            	res[0] = new StreamSource(aStream.getInputStream(), aURI);
            	return res;
            }
            else
            {
            	throw new XPathException("can't create a StreamSource for XQuery Module URI[" + moduleURI + "] at [" + aURI + "]");
            }
		} 
		catch (Exception e)
		{
			// Every failure, including the one thrown above, is wrapped in an XPathException, the
			// only checked type this method may throw.
			throw new XPathException(e);
		}
	}

}
