// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
{
    /** A new stream over the whole content at each call. */
    InputStream getInputStream() throws IOException;

    /** Null when the bytes name no encoding of their own. */
    String getEncoding();
}
