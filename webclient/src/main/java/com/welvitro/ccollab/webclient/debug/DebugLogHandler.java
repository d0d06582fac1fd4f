package com.welvitro.ccollab.webclient.debug;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApiAsync;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;

import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Uploads log records in batches with at most one log call in flight. Records that arrive
 * meanwhile wait in the queue and go out when that call succeeds.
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
		debugApi.log(queue, errorHandler.defaultError(new SuccessCallback<Void>() {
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
        }));
        // The list just handed to log belongs to that call; later records go into a new list.
        queue = Lists.newArrayList();
	}
}
