/*
 * Routes every asynchronous server API call through one place. executeApiCall wraps the caller's
 * callback in a chain that handles server setup, login, licensing, logging and pending-call
 * counting. It then picks a request builder for caching, timing or debug headers, optionally
 * fetches an XSRF token, and invokes the call on a fresh GWT proxy. A count of in-flight calls
 * lets join() defer work, such as switching debug mode, until no call is outstanding. While such
 * work is queued, new calls are parked and re-submitted once it has run. The shared state is plain
 * fields with no locking, so it relies on calls and callbacks arriving on one thread, as in the
 * browser.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.rpc.XsrfTokenService;
import com.google.gwt.user.client.rpc.XsrfTokenServiceAsync;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.initserver.InitServerPresenter;
import com.welvitro.ccollab.webclient.login.ILoginView;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.nolicense.NoLicensePresenter;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Provider;

public abstract class AbstractServerApiImpl implements InternalGeneratedServerApi, IServerApiManager
{
    private static final Logger LOGGER = Logger.getLogger(AbstractServerApiImpl.class.getName());

    /**
     * Deferred tasks waiting for numPendingCalls to reach zero; they run in the order they were
     * added.
     */
    private final List<Runnable> joins = Lists.newArrayList();
    /**
     * Calls submitted while joins is non-empty, keyed by call object. Submitting the same call
     * object twice keeps only the last callback, and re-submission follows HashMap iteration
     * order, not arrival order.
     */
    private final Map<IServerApiCall<?>, AsyncCallback<?>> waitingCalls = Maps.newHashMap();

    /**
     * Calls started but not yet answered. executeApiCall raises it, and PendingCallDecrementer
     * lowers it on success or failure.
     */
    private int numPendingCalls = 0;

    /**
     * Raised once per started call; DebugRequestBuilder sends its current value in a header.
     */
    private int logAlignmentMarker = 0;

    /**
     * Base builder shared by all calls. setDebug adds or removes a DebugRequestBuilder layer
     * around it, while executeApiCall wraps it further per call without changing this field.
     */
    private ExtensibleRpcRequestBuilder rpcRequestBuilder = new WindowIdRequestBuilderWrapper(new ExtensibleRpcRequestBuilder());

    private AutoLoginCallbackFactory loginCallbackFactory;
    private Provider<InitServerPresenter> initServerPresenterProvider;
    private Provider<NoLicensePresenter> noLicensePresenterProvider;

    @Override
    @Inject
    public void initDependencies(
            Provider<ILoginView> loginViewProvider,
            LoginActivity.ILoginActivityFactory loginFactory,
            Provider<InitServerPresenter> initServerPresenterProvider,
            Provider<NoLicensePresenter> noLicensePresenterProvider,
            CollabGinjector injector)
    {
        // The factory keeps a back-reference to this object so its login retries can call
        // executeApiCall again.
        loginCallbackFactory = new AutoLoginCallbackFactory(this, loginViewProvider, loginFactory, injector);

        this.initServerPresenterProvider = initServerPresenterProvider;
        this.noLicensePresenterProvider = noLicensePresenterProvider;
    }

    private void logState(String message)
    {
        LOGGER.finest(message + "\njoins = " + joins.size() + "\nwaiting calls = " + waitingCalls.size() + "\npending calls = " + numPendingCalls);
    }

    @Override
    public void setDebug(final boolean debug, final SuccessCallback<Void> callback)
    {
        logState("set debug to " + debug);
        // Deferred until no call is in flight, which the assert inside checks; calls made
        // meanwhile wait in waitingCalls and then start with the new builder.
        join(new Runnable()
        {
            @Override
            public void run()
            {
                logState("set debug to " + debug);
                assert numPendingCalls == 0;
                // Each true adds another layer, so true, true, false leaves one debug layer; false
                // removes only an outermost debug layer and does nothing otherwise.
                if(debug)
                    rpcRequestBuilder = new DebugRequestBuilder(rpcRequestBuilder);
                else
                {
                    if(rpcRequestBuilder instanceof DebugRequestBuilder)
                        rpcRequestBuilder = ((DebugRequestBuilder)rpcRequestBuilder).getInner();
                }
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public int getLogAlignmentMarker()
    {
        return logAlignmentMarker;
    }

    /**
     * Runs the task now when nothing is pending; otherwise queues it, which also makes
     * executeApiCall park new calls until the queue drains.
     */
    private void join(Runnable runnable)
    {
        if(numPendingCalls == 0)
        {
            logState("join shortcut");
            runnable.run();
            return;
        }

        logState("enqueue join");
        joins.add(runnable);
    }

    /**
     * In the browser this uses GWT's query-string encoding; on a plain JVM it falls back to the
     * one-argument JDK encoder, which uses the platform default charset.
     */
    protected String encodeQueryString(String decodedURLComponent)
    {
        if(GWT.isClient())
            return URL.encodeQueryString(decodedURLComponent);
        else
        {
            return URLEncoder.encode(decodedURLComponent);
        }
    }

    protected <T> void executeApiCall(final IServerApiCall<T> call, AsyncCallback<T> callback)
    {
        logState("execute API call");

        // Once a join is queued, no new call starts, so the pending count can only fall until the
        // joins run.
        if(!joins.isEmpty())
        {
            logState("adding call to wait list");
            waitingCalls.put(call, callback);
            return;
        }

        // Each step encloses the previous callback, so a response passes through these in reverse
        // order: logging first, the server-not-initialized check last, then the caller.
        callback = new ServerNotInitializedCallback<>(callback, initServerPresenterProvider);
        callback = loginCallbackFactory.wrap(call, callback);
        callback = new NoLicenseCallback<>(callback, noLicensePresenterProvider);
        callback = new InitAfterDeserializeCallbackWrapper<>(call, callback);
        callback = new LoggingCallbackWrapper<>(call, callback);

        // Counted before the decrementer is attached, so every path that ends in onSuccess or
        // onFailure lowers it again, including a failed XSRF token fetch.
        numPendingCalls++;
        callback = new PendingCallDecrementer<>(callback);

        LOGGER.fine("Calling " + call.getMethodName());

        logAlignmentMarker++;
        // Local copy, so cache or timing wrappers apply to this call only and the shared builder
        // stays as setDebug left it.
        ExtensibleRpcRequestBuilder callRpcRequestBuilder = rpcRequestBuilder;

        // A new proxy per call keeps this call's request builder and XSRF token from carrying over
        // to other calls.
        final IUnversionedClientApiAsync api = GWT.create(IUnversionedClientApi.class);
        ServiceDefTarget serviceDefTarget = (ServiceDefTarget)api;

        // Cacheable calls go out through CacheRpcRequestBuilder, which may issue a GET; other
        // calls get timing only when FINE logging is on.
        if(call.isCache())
            callRpcRequestBuilder =
                new CacheRpcRequestBuilder(
                    callRpcRequestBuilder,
                    call,
                    serviceDefTarget.getSerializationPolicyName());
        else
        {
            if(LOGGER.isLoggable(Level.FINE))
                callRpcRequestBuilder =
                    new TimeLoggingRpcRequestBuilder(
                        call,
                        callRpcRequestBuilder);
        }

        serviceDefTarget.setRpcRequestBuilder(callRpcRequestBuilder);

        // The token comes from the relative entry point gwt/xsrf before the real call. The call
        // runs only inside the token callback, so a token failure goes straight to the wrapped
        // callback and the server API is never invoked.
        if(call.isXsrfProtected())
        {
            final XsrfTokenServiceAsync xsrf = GWT.create(
                    XsrfTokenService.class);
            ((ServiceDefTarget)xsrf).setServiceEntryPoint("gwt/xsrf");

            final AsyncCallback<T> originCallback = callback;

            xsrf.getNewXsrfToken(new AsyncCallback<XsrfToken>()
            {
                @Override
                public void onSuccess(XsrfToken token)
                {
                    //apply token
                    ((HasRpcToken)api).setRpcToken(token);

                    call.execute(api, originCallback);
                }

                @Override
                public void onFailure(Throwable caught)
                {
                    LOGGER.log(Level.WARNING, caught.getMessage());
                    originCallback.onFailure(caught);
                }
            });
        }
        else
        {
            call.execute(api, callback);
        }
    }

    /**
     * Adds debug and log-alignment headers when a request is finished. The marker is read at that
     * moment, so it is the counter's current value rather than a snapshot from when the call
     * started.
     */
    private final class DebugRequestBuilder extends RpcRequestBuilderWrapper
    {
        public DebugRequestBuilder(ExtensibleRpcRequestBuilder inner)
        {
            super(inner);
        }

        @Override
        protected void doFinish(RequestBuilder rb)
        {
            super.doFinish(rb);
            rb.setHeader("X-SmartBear-Debug", "true");
            rb.setHeader("X-SmartBear-LogAlignmentMarker", Integer.toString(logAlignmentMarker));
        }
    }

    /**
     * Outermost callback wrapper: it updates the count before forwarding, so inner wrappers and
     * the caller already see the lowered count, as does any call they start.
     */
    private class PendingCallDecrementer<T> extends AsyncCallbackWrapper<T>
    {
        public PendingCallDecrementer(AsyncCallback<T> callback)
        {
            super(callback);
        }

        private void decrementPendingCalls()
        {
            numPendingCalls--;
            logState("decremented pending calls");

            // Only the step down to zero releases deferred work. Joins run first, each removed
            // after it runs; then parked calls are re-submitted through executeApiCall, which
            // starts them now that joins is empty.
            if(numPendingCalls == 0)
            {
                logState("no pending calls");
                while(!joins.isEmpty())
                {
                    logState("running join");
                    Runnable runnable = joins.get(0);
                    runnable.run();
                    joins.remove(runnable);
                }

                for(Map.Entry<IServerApiCall<?>, AsyncCallback<?>> entry : waitingCalls.entrySet())
                {
                    logState("running waiting call");
                    @SuppressWarnings("unchecked")
                    IServerApiCall<Object> call = (IServerApiCall<Object>)entry.getKey();
                    @SuppressWarnings("unchecked")
                    AsyncCallback<Object> callback = (AsyncCallback<Object>)entry.getValue();
                    executeApiCall(call, callback);
                }

                // Cleared after the loop rather than during it, since removing entries from a
                // HashMap while iterating its entry set would throw.
                waitingCalls.clear();
            }
        }

        @Override
        public void onFailure(Throwable caught)
        {
            decrementPendingCalls();
            super.onFailure(caught);
        }

        @Override
        public void onSuccess(T result)
        {
            decrementPendingCalls();
            super.onSuccess(result);
        }
    }
}
