// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
{
    public NKFException(String message)
    {
        super(message);
    }

    public NKFException(String id, String message, Throwable cause)
    {
        super(id + ": " + message, cause);
    }
}
