// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

public class RequestScopeLevelImpl implements IRequestScopeLevel
{
    private final ISpace mSpace;

    private RequestScopeLevelImpl(ISpace space)
    {
        mSpace = space;
    }

    /** A scope of space alone: nothing of the parent scope is searched. */
    public static IRequestScopeLevel createOrphanedRootScopeLevel(ISpace space, IRequestScopeLevel parent)
    {
        return new RequestScopeLevelImpl(space);
    }

    public ISpace getSpace()
    {
        return mSpace;
    }
}
