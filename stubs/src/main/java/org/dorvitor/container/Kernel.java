// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads module folders, routes requests to their endpoints by identifier and transrepts
 * representations between classes. The host's own endpoints answer after the modules'.
 */
public class Kernel implements IKernel
{
    private final List<Space> mSpaces = new ArrayList<Space>();
    private final Space mHost = HostEndpoints.createSpace();

    /**
     * Usage: Kernel MODULE_FOLDER... IDENTIFIER. Loads each folder, issues one request for the
     * identifier and prints the response.
     */
    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            System.err.println("usage: Kernel MODULE_FOLDER... IDENTIFIER");
            System.exit(2);
        }
        try
        {
            run(args, System.out);
            System.out.println();
        }
        catch (Exception e)
        {
            for (Throwable t = e; t != null; t = t.getCause())
            {
                System.err.println(t);
            }
            System.exit(1);
        }
    }

    /** Writes the bytes of a response that transrepts to them, else its toString(); nothing for none. */
    public static void run(String[] args, OutputStream out) throws Exception
    {
        Kernel kernel = new Kernel();
        for (int i = 0; i < args.length - 1; i++)
        {
            kernel.load(new File(args[i]));
        }
        RequestContext context = new RequestContext(kernel, new Request(args[args.length - 1]), null, null, null, null);
        Object response = context.source(args[args.length - 1]);
        if (response == null)
        {
            return;
        }
        IReadableBinaryStreamRepresentation bytes;
        try
        {
            bytes = (IReadableBinaryStreamRepresentation) context.transrept(response, IReadableBinaryStreamRepresentation.class);
        }
        catch (NKFException e)
        {
            bytes = new ByteArrayRepresentation(response.toString().getBytes(StandardCharsets.UTF_8));
        }
        bytes.write(out);
        out.flush();
    }

    /** Loads the module whose module.xml lies in directory, creating its endpoints. */
    public Space load(File directory) throws Exception
    {
        Element module = XMLUtils.newDocumentBuilder().parse(new File(directory, "module.xml")).getDocumentElement();
        Space space = new Space(text(module, "uri"), text(module, "version"), directory);
        NodeList accessors = module.getElementsByTagName("accessor");
        for (int i = 0; i < accessors.getLength(); i++)
        {
            Element accessor = (Element) accessors.item(i);
            space.addAccessor(text(accessor, "grammar"), (StandardAccessorImpl) create(text(accessor, "class")));
        }
        NodeList transreptors = module.getElementsByTagName("transreptor");
        for (int i = 0; i < transreptors.getLength(); i++)
        {
            space.addTransreptor((StandardTransreptorImpl) create(text((Element) transreptors.item(i), "class")));
        }
        mSpaces.add(space);
        return space;
    }

    private static String text(Element element, String name)
    {
        return element.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static Object create(String className) throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The loaded modules in load order. */
    public List<Space> getSpaces()
    {
        return Collections.unmodifiableList(mSpaces);
    }

    public ISpace getSpace(IIdentifier uri, Version min, Version max)
    {
        for (Space space : mSpaces)
        {
            if (space.getUri().equals(uri.toString()) && space.getVersion().compareTo(min.toString()) >= 0 && space.getVersion().compareTo(max.toString()) <= 0)
            {
                return space;
            }
        }
        return null;
    }

    private List<Space> getEndpointSpaces()
    {
        List<Space> spaces = new ArrayList<Space>(mSpaces);
        spaces.add(mHost);
        return spaces;
    }

    /** The representation that request's identifier names. */
    Object issue(Request request) throws NKFException
    {
        String id = request.getBase();
        if (id.startsWith("active:"))
        {
            for (Space space : getEndpointSpaces())
            {
                StandardAccessorImpl accessor = space.getAccessor(id);
                if (accessor != null)
                {
                    RequestContext context = new RequestContext(this, request, space, null, null, null);
                    return call(context, id, () -> accessor.onSource(context));
                }
            }
        }
        else if (id.startsWith("file:"))
        {
            try
            {
                return new ByteArrayRepresentation(Files.readAllBytes(Paths.get(URI.create(id))));
            }
            catch (Exception e)
            {
                throw new NKFException(id, "cannot be read", e);
            }
        }
        else if (id.startsWith("res:") || id.startsWith("ffcpl:"))
        {
            IRequestScopeLevel scope = request.getRequestScope();
            for (Space space : scope != null ? List.of((Space) scope.getSpace()) : mSpaces)
            {
                File file = space.find(id);
                if (file != null)
                {
                    return issue(new Request(file.toURI().toString()));
                }
            }
        }
        else if (id.startsWith("data:") && id.contains(","))
        {
            return id.substring(id.indexOf(',') + 1);
        }
        throw new NKFException("Cannot resolve " + id);
    }

    /**
     * representation as cls: a transreptor to cls whose declared from-class representation is an
     * instance of, else one that declares none, else the one-String constructor of cls.
     */
    Object transrept(Object representation, Class cls, String identifier, RequestContext parent) throws NKFException
    {
        if (cls.isInstance(representation))
        {
            return representation;
        }
        if (representation == null)
        {
            throw new NKFException("No representation for " + identifier);
        }
        for (boolean declared : new boolean[] { true, false })
        {
            for (Space space : getEndpointSpaces())
            {
                for (StandardTransreptorImpl transreptor : space.getTransreptors())
                {
                    Class from = transreptor.getFromRepresentation();
                    Class to = transreptor.getToRepresentation();
                    boolean fromFits = declared ? from != null && from.isInstance(representation) : from == null;
                    if (to != null && cls.isAssignableFrom(to) && fromFits && (parent == null || !parent.isRunning(transreptor, representation)))
                    {
                        RequestContext context = new RequestContext(this, new Request(identifier), space, parent, transreptor, representation);
                        return call(context, transreptor.getClass().getName(), () -> transreptor.onTransrept(context));
                    }
                }
            }
        }
        Constructor constructor;
        try
        {
            constructor = cls.getConstructor(String.class);
        }
        catch (NoSuchMethodException e)
        {
            throw new NKFException("No transreptor from " + representation.getClass().getName() + " to " + cls.getName());
        }
        String text = (String) transrept(representation, String.class, identifier, parent);
        try
        {
            return constructor.newInstance(text.trim());
        }
        catch (Exception e)
        {
            throw new NKFException(cls.getName(), String.valueOf(e.getMessage()), e);
        }
    }

    private interface Call
    {
        void run() throws Exception;
    }

    /** Runs an endpoint, answering the response it created; a failure becomes an NKFException. */
    private static Object call(RequestContext context, String id, Call call) throws NKFException
    {
        try
        {
            call.run();
            return context.getResponse();
        }
        catch (NKFException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new NKFException(id, String.valueOf(e.getMessage()), e);
        }
    }
}
