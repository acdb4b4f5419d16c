// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * The context of one endpoint call: the request in hand, the space of the endpoint, and for a
 * transreptor the representation it transrepts and the context that asked for it.
 */
public class RequestContext implements INKFRequestContext
{
    private final Kernel mKernel;
    private final Request mRequest;
    private final Space mSpace;
    private final RequestContext mParent;
    private final StandardTransreptorImpl mTransreptor;
    private final Object mPrimary;
    private String mCWU;
    private Response mResponse;

    public RequestContext(Kernel kernel, Request request, Space space, RequestContext parent, StandardTransreptorImpl transreptor, Object primary)
    {
        mKernel = kernel;
        mRequest = request;
        mSpace = space;
        mParent = parent;
        mTransreptor = transreptor;
        mPrimary = primary;
    }

    /** ref against base when ref has no scheme and base is a hierarchical identifier; else ref. */
    public static String resolve(String ref, String base)
    {
        if (base == null || ref.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*"))
        {
            return ref;
        }
        try
        {
            return URI.create(base).resolve(ref).toString();
        }
        catch (IllegalArgumentException e)
        {
            return ref;
        }
    }

    /** True when transreptor already runs on representation in this context or one that asked for it. */
    boolean isRunning(StandardTransreptorImpl transreptor, Object representation)
    {
        for (RequestContext c = this; c != null; c = c.mParent)
        {
            if (c.mTransreptor == transreptor && c.mPrimary == representation)
            {
                return true;
            }
        }
        return false;
    }

    Object getResponse()
    {
        return mResponse == null ? null : mResponse.mRepresentation;
    }

    public Kernel getKernel()
    {
        return mKernel;
    }

    public IRequestScopeLevel getRequestScope()
    {
        return mRequest.getRequestScope();
    }

    public INKFRequest getThisRequest()
    {
        return mRequest;
    }

    public RequestContext getKernelContext()
    {
        return this;
    }

    public Object source(String identifier) throws NKFException
    {
        return source(identifier, null);
    }

    public Object source(String identifier, Class cls) throws NKFException
    {
        String id = identifier;
        if (id.startsWith("arg:"))
        {
            id = mRequest.getArgumentValue(id.substring(4));
            if (id == null)
            {
                throw new NKFException("No argument: " + identifier);
            }
        }
        Object rep;
        if (mRequest.isByValue(id))
        {
            rep = mRequest.getByValue(id);
        }
        else
        {
            Request request = new Request(id);
            rep = issueRequest(request);
            id = request.getIdentifier();
        }
        return cls == null ? rep : mKernel.transrept(rep, cls, id, this);
    }

    public Object sourcePrimary(Class cls) throws NKFException
    {
        return mKernel.transrept(mPrimary, cls, mRequest.getIdentifier(), this);
    }

    public boolean exists(String identifier)
    {
        try
        {
            source(identifier);
            return true;
        }
        catch (NKFException | RuntimeException e)
        {
            return false;
        }
    }

    public void sink(String identifier, Object representation) throws NKFException
    {
        if (!identifier.startsWith("file:"))
        {
            throw new NKFException("Cannot sink to " + identifier);
        }
        IReadableBinaryStreamRepresentation rep = (IReadableBinaryStreamRepresentation) transrept(representation, IReadableBinaryStreamRepresentation.class);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rep.write(out);
            Files.write(Paths.get(URI.create(identifier)), out.toByteArray());
        }
        catch (Exception e)
        {
            throw new NKFException(identifier, "cannot be written", e);
        }
    }

    public Object transrept(Object representation, Class cls) throws NKFException
    {
        return mKernel.transrept(representation, cls, mRequest.getIdentifier(), this);
    }

    public INKFRequest createRequest(String identifier)
    {
        return new Request(identifier);
    }

    /**
     * Issues request after two replacements: an argument value arg:X becomes this request's
     * argument X, and a relative identifier is resolved against the CWU.
     */
    public Object issueRequest(INKFRequest request) throws NKFException
    {
        Request r = (Request) request;
        r.setBase(resolve(r.getBase(), mCWU));
        for (int i = 0; i < r.getArgumentCount(); i++)
        {
            String value = r.getArgumentValue(i);
            if (r.isByValue(value))
            {
                continue;
            }
            if (value.startsWith("arg:") && mRequest.argumentExists(value.substring(4)))
            {
                String mine = mRequest.getArgumentValue(value.substring(4));
                if (mRequest.isByValue(mine))
                {
                    r.setArgumentByValue(i, mRequest.getByValue(mine));
                }
                else
                {
                    r.setArgumentValue(i, mine);
                }
            }
            else
            {
                r.setArgumentValue(i, resolve(value, mCWU));
            }
        }
        return mKernel.issue(r);
    }

    public INKFResponse createResponseFrom(Object representation)
    {
        mResponse = new Response(representation);
        return mResponse;
    }

    public void setCWU(String cwu)
    {
        mCWU = cwu;
    }

    public String getCWU()
    {
        return mCWU;
    }

    public void logRaw(int level, String message)
    {
        System.err.println(message);
    }

    public void logFormatted(int level, String id, Object[] args)
    {
        System.err.println(mSpace.format(id, args));
    }

    private static class Response implements INKFResponse
    {
        private final Object mRepresentation;
        private String mMimeType;

        Response(Object representation)
        {
            mRepresentation = representation;
        }

        public void setMimeType(String mimeType)
        {
            mMimeType = mimeType;
        }
    }
}
