package com.welvitro.ccollab.webclient.debug;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;

import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Uploads log records in batches with at most one log call in flight. Records that arrive
 * meanwhile wait in the queue and go out when that call succeeds; a failed call drops them.
 */
public class DebugLogHandler extends Handler {

	private final IUnversionedClientDebugApiAsync debugApi;
	private final IErrorHandler errorHandler;
	private final IServerApiManager serverApiManager;
    /**
     * null means no upload is in flight. Non-null means one is running, and the list collects
     * records for the next one.
     */
    private ArrayList<AlignedLogRecord> queue;
	private boolean closed = false;

	@Inject
	public DebugLogHandler(IUnversionedClientDebugApiAsync debugApi, IErrorHandler errorHandler,
			IServerApiManager serverApiManager) {
		this.debugApi = debugApi;
		this.errorHandler = errorHandler;
		this.serverApiManager = serverApiManager;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		flush();
		closed = true;
		// After close, publish returns at once and a pending success stops the upload chain.
		queue = null;
	}

	@Override
	public void publish(LogRecord record) {
		if (closed) {
			return;
		}
		AlignedLogRecord alignedRecord = new AlignedLogRecord(record, serverApiManager.getLogAlignmentMarker());
		if (queue != null) {
			queue.add(alignedRecord);
		}
		else {
			queue = Lists.newArrayList(alignedRecord);
			// The first record after an idle period starts an upload immediately.
			doPublish();
		}
	}

	private void doPublish() {
		ArrayList<AlignedLogRecord> records = queue;
        // The list handed to log belongs to that call; later records go into a new list. Set
        // first, as a call that cannot be sent fails before log returns.
        queue = Lists.newArrayList();
		debugApi.log(records, new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable caught) {
                errorHandler.onError(caught);
                // Idle again once the failure is reported, so the next record starts an upload;
                // the records queued meanwhile, the report's own among them, are dropped, or each
                // failure would start the next one.
                queue = null;
            }

            @Override
            public void onSuccess(Void result) {
                if (closed) {
                    return;
				}
                if (!queue.isEmpty()) {
                    doPublish();
                }
                else {
                    queue = null;
                }
            }
        });
	}
}
