// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.container;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * A request. An active: identifier is active:NAME+arg1@value1+arg2@value2, each name and value
 * percent-decoded; a value passed by value is named pbv:NAME.
 */
public class Request implements INKFRequest
{
    private String mBase;
    private final List<String> mNames = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();
    private final Map<String, Object> mByValue = new HashMap<String, Object>();
    private IRequestScopeLevel mScope;

    public Request(String identifier)
    {
        String[] parts = identifier.startsWith("active:") ? identifier.split("\\+") : new String[] { identifier };
        mBase = parts[0];
        for (int i = 1; i < parts.length; i++)
        {
            int at = parts[i].indexOf('@');
            String name = at < 0 ? parts[i] : parts[i].substring(0, at);
            String value = at < 0 ? "" : parts[i].substring(at + 1);
            addArgument(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    String getBase()
    {
        return mBase;
    }

    void setBase(String base)
    {
        mBase = base;
    }

    public String getIdentifier()
    {
        StringBuilder b = new StringBuilder(mBase);
        for (int i = 0; i < mNames.size(); i++)
        {
            b.append('+').append(encode(mNames.get(i))).append('@').append(encode(mValues.get(i)));
        }
        return b.toString();
    }

    private static String encode(String s)
    {
        return s.replace("%", "%25").replace("+", "%2B").replace("@", "%40").replace(" ", "%20");
    }

    public int getArgumentCount()
    {
        return mNames.size();
    }

    public String getArgumentName(int index)
    {
        return mNames.get(index);
    }

    public String getArgumentValue(int index)
    {
        return mValues.get(index);
    }

    void setArgumentValue(int index, String identifier)
    {
        mValues.set(index, identifier);
    }

    public String getArgumentValue(String name)
    {
        int index = mNames.indexOf(name);
        return index < 0 ? null : mValues.get(index);
    }

    public boolean argumentExists(String name)
    {
        return mNames.contains(name);
    }

    public void addArgument(String name, String identifier)
    {
        mNames.add(name);
        mValues.add(identifier);
    }

    public void addArgumentByValue(String name, Object value)
    {
        addArgument(name, null);
        setArgumentByValue(mNames.size() - 1, value);
    }

    /** Passes argument index by value: its identifier becomes pbv:NAME, which sources value. */
    void setArgumentByValue(int index, Object value)
    {
        mValues.set(index, "pbv:" + mNames.get(index));
        mByValue.put(mValues.get(index), value);
    }

    boolean isByValue(String identifier)
    {
        return mByValue.containsKey(identifier);
    }

    Object getByValue(String identifier)
    {
        return mByValue.get(identifier);
    }

    public void setRequestScope(IRequestScopeLevel scope)
    {
        mScope = scope;
    }

    IRequestScopeLevel getRequestScope()
    {
        return mScope;
    }
}
