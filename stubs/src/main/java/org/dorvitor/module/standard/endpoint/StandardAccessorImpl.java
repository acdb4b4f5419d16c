// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that answers the requests for its grammar. */
public abstract class StandardAccessorImpl
{
    protected void declareThreadSafe()
    {
    }

    public abstract void onSource(INKFRequestContext context) throws Exception;
}
