/*
 * Drives DebugLogHandler with a proxy debug API that records each upload's batch and callback
 * instead of answering, so the test decides when an upload ends and how. stub supplies the other
 * services as proxies. The test publishes a record, fails the first upload through its callback,
 * publishes again, and expects a second upload whose batch starts with the new record.
 */
package com.welvitro.ccollab.webclient.debug;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The upload of the client's log in debug mode; the server's log calls are answered by hand.
 */
class DebugLogHandlerTest {

    /**
     * Answers methods returning int with 0 and methods returning an interface with a new stub of
     * that interface on each call; every other method returns null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType().isInterface() ? stub(method.getReturnType()) : null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void recordsAfterAFailedUploadAreUploaded() {
        final List<ArrayList<AlignedLogRecord>> batches = new ArrayList<ArrayList<AlignedLogRecord>>();
        final List<AsyncCallback<Void>> callbacks = new ArrayList<AsyncCallback<Void>>();
        // Assumes each API call passes the batch first and the callback second; it records both
        // and returns without answering.
        IUnversionedClientDebugApiAsync debugApi = (IUnversionedClientDebugApiAsync) Proxy.newProxyInstance(
                IUnversionedClientDebugApiAsync.class.getClassLoader(), new Class<?>[] {IUnversionedClientDebugApiAsync.class},
                (proxy, method, args) -> {
                    batches.add((ArrayList<AlignedLogRecord>) args[0]);
                    callbacks.add((AsyncCallback<Void>) args[1]);
                    return null;
                });
        DebugLogHandler handler = new DebugLogHandler(debugApi, stub(IErrorHandler.class), stub(IServerApiManager.class));

        handler.publish(new LogRecord(Level.INFO, "first"));
        // Only the failure of the first upload is delivered; its callback's success path never
        // runs.
        callbacks.get(0).onFailure(new RuntimeException("server unreachable"));
        handler.publish(new LogRecord(Level.INFO, "second"));

        // A failed upload must not stop later uploads: a second batch is sent, and its first
        // record is "second".
        assertEquals(2, batches.size());
        assertEquals("second", batches.get(1).get(0).getRecord().getMessage());
    }
}
