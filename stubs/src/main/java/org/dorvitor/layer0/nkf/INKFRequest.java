// Stand-in for the host kernel (see README): only the members that the two parts call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

/**
 * A request: an identifier with its arguments, each an identifier or a value passed by value.
 */
public interface INKFRequest
{
    String getIdentifier();

    int getArgumentCount();

    String getArgumentName(int index);

    String getArgumentValue(int index);

    /** Null when there is no such argument. */
    String getArgumentValue(String name);

    boolean argumentExists(String name);

    void addArgument(String name, String identifier);

    void addArgumentByValue(String name, Object value);

    void setRequestScope(IRequestScopeLevel scope);
}
