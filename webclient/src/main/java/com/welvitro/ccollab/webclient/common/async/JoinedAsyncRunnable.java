/*
 * Runs two asynchronous tasks and reports one combined outcome. Each task gets its own
 * sub-callback, and only when both have called back does the outer callback receive either a Pair
 * of both results or a failure. A single failure is forwarded as is, and two failures are wrapped
 * together in an UmbrellaException. Each run creates a fresh joiner, so separate runs keep
 * separate state.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.UmbrellaException;
import com.welvitro.collections.Pair;

public class JoinedAsyncRunnable<A, B> implements AsyncRunnable<Pair<A, B>> {
    private final AsyncRunnable<A> aRunnable;
    private final AsyncRunnable<B> bRunnable;

    public JoinedAsyncRunnable(AsyncRunnable<A> a, AsyncRunnable<B> b) {
        aRunnable = a;
        bRunnable = b;
    }

    public static <A, B> JoinedAsyncRunnable<A, B> create(AsyncRunnable<A> a, AsyncRunnable<B> b) {
        return new JoinedAsyncRunnable<A, B>(a, b);
    }

    @Override
    public void run(AsyncCallback<Pair<A, B>> callback) {
        AsyncCallbackJoiner joinedCallback = new AsyncCallbackJoiner(callback);
        // a is started before b, but either may finish first; the completion check lives in
        // whichever sub-callback arrives second.
        aRunnable.run(joinedCallback.aCallback);
        bRunnable.run(joinedCallback.bCallback);
    }

    private class AsyncCallbackJoiner {
        private final SubAsyncCallback<A> aCallback = new SubAsyncCallback<A>();
        private final SubAsyncCallback<B> bCallback = new SubAsyncCallback<B>();
        private final AsyncCallback<Pair<A,B>> callback;

        public AsyncCallbackJoiner(AsyncCallback<Pair<A,B>> callback) {
            this.callback = callback;
        }

        /**
         * Reached only after both sub-callbacks fired and at least one failed. Example: a fails
         * with X and b succeeds, so aCallback.caught is X, bCallback.caught is null, and X is
         * forwarded alone.
         */
        private void onFailure() {
            if (aCallback.caught == null)
                callback.onFailure(bCallback.caught);
            else if (bCallback.caught == null)
                callback.onFailure(aCallback.caught);
            else
                callback.onFailure(
                        new UmbrellaException(
                                ImmutableSet.of(aCallback.caught, bCallback.caught)));
        }

        private class SubAsyncCallback<T> implements AsyncCallback<T> {
            private boolean calledBack = false;
            private T result;
            private Throwable caught;
            @Override
            public void onFailure(Throwable caught) {
                calledBack = true;
                this.caught = caught;
                // Only the second arrival sees both flags set, so the outer callback fires once,
                // after both tasks finish.
                if (aCallback.calledBack && bCallback.calledBack)
                    AsyncCallbackJoiner.this.onFailure();
            }

            @Override
            public void onSuccess(T result) {
                calledBack = true;
                this.result = result;
                if (aCallback.calledBack && bCallback.calledBack) {
                    // A success arriving second still turns into a failure if the other task
                    // failed earlier.
                    if (aCallback.caught == null && bCallback.caught == null)
                        callback.onSuccess(Pair.of(aCallback.result, bCallback.result));
                    else
                        AsyncCallbackJoiner.this.onFailure();
                }
            }
        }
    }
}
