/*
 * Prepares deserialized RPC results before the caller gets them. onSuccess calls
 * initAfterDeserialize directly on a result that implements InitAfterDeserialize, or walks a
 * collection, map or array result depth-first to reach such objects inside it. One visited set is
 * made per result and shared by the whole walk.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.impl.InitAfterDeserialize;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Calls initAfterDeserialize on results before passing them on, searching collections, maps and
 * arrays for objects that need it.
 */
class InitAfterDeserializeCallbackWrapper<T> extends AsyncCallbackWrapper<T> implements AsyncCallback<T>
{
    private static final Logger LOGGER = Logger.getLogger(InitAfterDeserializeCallbackWrapper.class.getName());

    /**
     * Used only for its method name in log messages.
     */
    private IServerApiCall<T> call;

    public InitAfterDeserializeCallbackWrapper(IServerApiCall<T> call, AsyncCallback<T> callback)
    {
        super(callback);
        this.call = call;
    }

    @Override
    public void onSuccess(T result)
    {
        // A result that implements InitAfterDeserialize is initialized itself and not searched
        // inside; a null result takes the logging branch.
        if(result instanceof InitAfterDeserialize)
            init(((InitAfterDeserialize)result));
        else if(result instanceof Iterable || result instanceof Map || result != null && result.getClass().isArray())
            init(Sets.newHashSet(), result);
        else
            LOGGER.fine("Result of call " + call.getMethodName() + " does not implement " + InitAfterDeserialize.class.getName());
        // Initialization finishes before the caller sees the result.
        super.onSuccess(result);
    }

    private void init(InitAfterDeserialize obj)
    {
        LOGGER.fine("Initializing result of " + call.getMethodName() + " after deserialize");
        obj.initAfterDeserialize();
        LOGGER.fine("Initialized result of " + call.getMethodName() + " after deserialize");
    }

    /**
     * Objects reached that implement InitAfterDeserialize are initialized but not searched inside.
     * Null elements are recorded and match no branch.
     */
    private void init(Set<Object> visited, Object obj)
    {
        // The visited set compares with equals and hashCode, so equal elements are initialized
        // once and cycles end.
        if(visited.add(obj))
        {
            if(obj instanceof InitAfterDeserialize)
                init(((InitAfterDeserialize)obj));
            else if(obj instanceof Iterable)
            {
                for(Object element : (Iterable)obj)
                    init(visited, element);
            }
            else if(obj instanceof Object[])
            {
                // Primitive arrays pass the array test in onSuccess but match none of these
                // branches, so they are skipped.
                for(Object element : (Object[])obj)
                    init(visited, element);
            }
            else if(obj instanceof Map)
            {
                // Keys are walked before values, so every key of a map is initialized before any
                // of its values.
                for(Object key : ((Map)obj).keySet())
                    init(visited, key);
                for(Object value : ((Map)obj).values())
                    init(visited, value);
            }
        }
    }
}
