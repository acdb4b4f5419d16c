// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.urii.impl;

public class Version
{
    private final String mVersion;

    public Version(String version)
    {
        mVersion = version;
    }

    public String toString()
    {
        return mVersion;
    }
}
