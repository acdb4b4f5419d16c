// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.RequestContext;

/**
 * What an endpoint sees of the request in hand and of the kernel.
 */
public interface INKFRequestContext
{
    INKFRequest getThisRequest();

    RequestContext getKernelContext();

    Object source(String identifier) throws NKFException;

    Object source(String identifier, Class cls) throws NKFException;

    /** In a transreptor: the representation being transrepted, as cls. */
    Object sourcePrimary(Class cls) throws NKFException;

    boolean exists(String identifier);

    void sink(String identifier, Object representation) throws NKFException;

    Object transrept(Object representation, Class cls) throws NKFException;

    INKFRequest createRequest(String identifier);

    Object issueRequest(INKFRequest request) throws NKFException;

    INKFResponse createResponseFrom(Object representation);

    void setCWU(String cwu);

    String getCWU();

    void logRaw(int level, String message);

    void logFormatted(int level, String id, Object[] args);
}
