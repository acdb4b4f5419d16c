// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier
{
    private final String mIdentifier;

    public SimpleIdentifierImpl(String identifier)
    {
        mIdentifier = identifier;
    }

    public String toString()
    {
        return mIdentifier;
    }
}
