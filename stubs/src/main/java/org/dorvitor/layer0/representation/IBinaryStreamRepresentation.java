// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
{
    void write(OutputStream out) throws IOException;
}
