// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.dorvitor.container.Space;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.request.IRequestScopeLevel;

public class NKProtocolHandlerRegistry
{
    /** A file: URL into the module folder of the scope's space for a res: or ffcpl: identifier. */
    public static URL getGlobalURL(INKFRequestContext context, IRequestScopeLevel scope, String identifier) throws MalformedURLException
    {
        Space space = (Space) scope.getSpace();
        return new File(space.getDirectory(), Space.getPath(identifier)).toURI().toURL();
    }
}
