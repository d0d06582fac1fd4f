/*
 * Wraps API callbacks so that a NotAuthorizedException triggers one login prompt and a retry of
 * every call that failed that way, instead of reaching the caller. A login counter separates calls
 * started before and after the latest successful login. Older failures are retried at once, while
 * new failures during a pending login queue in retryInvocations until the login callback
 * re-submits them through executeApiCall. Each wrapper also checks that the logged-in user has not
 * changed since the first authenticated call, and reloads the page if it has.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.webclient.ClientSystemGlobalsProvider;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.login.ILoginView;
import com.welvitro.ccollab.webclient.login.LoginActivity;

import java.util.List;

import javax.inject.Provider;

class AutoLoginCallbackFactory
{
    private final AbstractServerApiImpl api;
    private final Provider<ILoginView> loginViewProvider;
    private final LoginActivity.ILoginActivityFactory loginPresenterFactory;
    private final IUnversionedClientSystemGlobals systemGlobals;

    /**
     * Incremented on each successful login; each wrapper snapshots it when created.
     */
    private int globalLoginCounter = 0;
    /**
     * Login seen on the first authenticated call; a later mismatch forces a reload.
     */
    private String loggedInUser;
    /**
     * Non-empty from the start of a login prompt until its success callback clears it; calls
     * queued here are retried after that login.
     */
    private final List<PendingRetryInvocation<?>> retryInvocations = Lists.newArrayList();

    @Inject
    public AutoLoginCallbackFactory(AbstractServerApiImpl api, Provider<ILoginView> loginViewProvider, LoginActivity.ILoginActivityFactory loginPresenterFactory, CollabGinjector injector)
    {
        this.api = api;
        this.loginViewProvider = loginViewProvider;
        this.loginPresenterFactory = loginPresenterFactory;

        ClientSystemGlobalsProvider clientSystemGlobalsProvider = injector.getClientSystemGlobalsProvider();
        // Captured once: if the globals are not ready when the factory is built, every consistency
        // check is skipped for the factory's lifetime.
        this.systemGlobals = clientSystemGlobalsProvider.isInitialized() ? clientSystemGlobalsProvider.get() : null;
    }

    public <T> AsyncCallback<T> wrap(IServerApiCall<T> call, AsyncCallback<T> callback)
    {
        return new AutoLoginCallback<T>(call, callback);
    }

    private class AutoLoginCallback<T> extends AsyncCallbackWrapper<T>
    {
        private final IServerApiCall<T> call;
        private final AsyncCallback<T> callback;
        /**
         * Snapshot taken at construction; if a login has succeeded since then, this call's auth
         * failure predates it and the call is retried at once without a new prompt.
         */
        private final int instanceLoginCounter = globalLoginCounter;

        private AutoLoginCallback(IServerApiCall<T> call, AsyncCallback<T> callback)
        {
            super(callback);
            this.call = call;
            this.callback = callback;
            assertLoginConsistency();
        }

        @Override
        public void onSuccess(T result)
        {
            if(call.isAuthRequired())
                assertLoginConsistency();
            super.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable caught)
        {
            // Auth failures are not forwarded, so the caller only hears from the retried call. The
            // outer pending-call decrementer has already run for this attempt.
            if(caught instanceof NotAuthorizedException)
                onAuthFailure();
            else
            {
                if(call.isAuthRequired())
                    assertLoginConsistency();
                super.onFailure(caught);
            }
        }

        private void onAuthFailure()
        {
            // Example: the wrapper was created with counter 2 and a login elsewhere raised it to
            // 3; since 2 < 3, the call is re-sent directly.
            if(instanceLoginCounter < globalLoginCounter)
            {
                //some other call already did the deferred work, just retry the current one
                api.executeApiCall(call, callback);
            }
            else if(!retryInvocations.isEmpty())
            {
                //deferred work already requested, defer current call
                retryInvocations.add(new PendingRetryInvocation<T>(call, callback));
            }
            else
            {
                //start deferred work
                retryInvocations.add(new PendingRetryInvocation<T>(call, callback));
                LoginActivity loginActivity = loginPresenterFactory.create();
                loginActivity.setCallback(new SuccessCallback<String>()
                {
                    @Override
                    public void onSuccess(String login)
                    {
                        // Raised before the retries, so the re-submitted calls' new wrappers carry
                        // the new value.
                        globalLoginCounter++;
                        for(PendingRetryInvocation<?> invocation : retryInvocations)
                            invocation.execute(api);
                        // Cleared only after all queued calls are re-submitted, so further auth
                        // failures keep queuing until the loop ends.
                        retryInvocations.clear();
                    }
                });
                loginActivity.requireLogin();
            }
        }

        private void assertLoginConsistency()
        {
            if(systemGlobals == null)
                return; // can't verify it at startup before the system is initialized

            // The first auth-required call records the current login; calls that need no auth
            // never set it.
            if(loggedInUser == null && call.isAuthRequired())
                loggedInUser = systemGlobals.getSelf().getLogin();

            // Once a login is recorded, any check whose globals show a different user reloads the
            // browser.
            if(loggedInUser != null && !loggedInUser.equals(systemGlobals.getSelf().getLogin()))
                WebClientUtils.reloadBrowser();
        }
    }

    private static class PendingRetryInvocation<T>
    {
        public final IServerApiCall<T> call;
        public final AsyncCallback<T> callback;

        public PendingRetryInvocation(IServerApiCall<T> call, AsyncCallback<T> callback)
        {
            this.call = call;
            this.callback = callback;
        }

        /**
         * Goes back through executeApiCall, so the retry is counted, wrapped and possibly parked
         * like a new call.
         */
        private void execute(AbstractServerApiImpl api)
        {
            api.executeApiCall(call, callback);
        }
    }
}
