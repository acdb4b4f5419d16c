// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;

public interface IKernel
{
    /** The loaded space of that uri whose version lies from min to max; null when none is. */
    ISpace getSpace(IIdentifier uri, Version min, Version max);
}
