// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.urii.ISpace;

/** A loaded module: its folder and the endpoints that its module.xml registers. */
public class Space implements ISpace
{
    private final String mUri;
    private final String mVersion;
    private final File mDirectory;
    private final Map<String, StandardAccessorImpl> mAccessors = new LinkedHashMap<String, StandardAccessorImpl>();
    private final List<StandardTransreptorImpl> mTransreptors = new ArrayList<StandardTransreptorImpl>();

    public Space(String uri, String version, File directory)
    {
        mUri = uri;
        mVersion = version;
        mDirectory = directory;
    }

    public String getUri()
    {
        return mUri;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public File getDirectory()
    {
        return mDirectory;
    }

    public void addAccessor(String grammar, StandardAccessorImpl accessor)
    {
        mAccessors.put(grammar, accessor);
    }

    public StandardAccessorImpl getAccessor(String grammar)
    {
        return mAccessors.get(grammar);
    }

    public void addTransreptor(StandardTransreptorImpl transreptor)
    {
        mTransreptors.add(transreptor);
    }

    public List<StandardTransreptorImpl> getTransreptors()
    {
        return mTransreptors;
    }

    /** The path of a res: or ffcpl: identifier, such as /etc/system/XMLCatalog.xml. */
    public static String getPath(String identifier)
    {
        return identifier.substring(identifier.indexOf(':') + 1);
    }

    /** The file that a res: or ffcpl: identifier names in this module's folder, or null. */
    public File find(String identifier)
    {
        if (mDirectory == null)
        {
            return null;
        }
        File file = new File(mDirectory, getPath(identifier));
        return file.isFile() ? file : null;
    }

    /** The message that id names in etc/messages.properties, formatted with args. */
    public String format(String id, Object[] args)
    {
        Properties messages = new Properties();
        File file = find("res:/etc/messages.properties");
        if (file != null)
        {
            try (InputStream in = new FileInputStream(file))
            {
                messages.load(in);
            }
            catch (Exception e)
            {
                return id + " " + e;
            }
        }
        return MessageFormat.format(messages.getProperty(id, id), args);
    }
}
