// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that turns a representation into another class. */
public abstract class StandardTransreptorImpl
{
    private Class mFrom;
    private Class mTo;

    protected void declareThreadSafe()
    {
    }

    protected void declareFromRepresentation(Class from)
    {
        mFrom = from;
    }

    protected void declareToRepresentation(Class to)
    {
        mTo = to;
    }

    /** Null when any representation is taken. */
    public Class getFromRepresentation()
    {
        return mFrom;
    }

    public Class getToRepresentation()
    {
        return mTo;
    }

    public abstract void onTransrept(INKFRequestContext context) throws Exception;
}
