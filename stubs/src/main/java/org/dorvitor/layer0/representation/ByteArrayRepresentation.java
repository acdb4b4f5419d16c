// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
    private final byte[] mBytes;

    public ByteArrayRepresentation(byte[] bytes)
    {
        mBytes = bytes;
    }

    public ByteArrayRepresentation(ByteArrayOutputStream bytes)
    {
        this(bytes.toByteArray());
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(mBytes);
    }

    public String getEncoding()
    {
        return null;
    }

    public void write(OutputStream out) throws IOException
    {
        out.write(mBytes);
    }
}
