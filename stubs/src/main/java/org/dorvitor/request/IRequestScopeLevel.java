// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** The space that a request is confined to. */
public interface IRequestScopeLevel
{
    ISpace getSpace();
}
