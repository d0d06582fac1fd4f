package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Response;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.welvitro.ccollab.webclient.common.IConstantNameLookup;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener;
import com.welvitro.util.ListenerList;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegates the uploads to the platform implementation. This uses XMLHTTPRequests
 * to do the uploads without a page reload.
 */
public class FileReaderUploadHandler implements IUploadHandler {

    private static final Logger LOGGER = Logger.getLogger(FileReaderUploadHandler.class.getName());
    /**
     * Turns Response status codes into constant names for the log; unknown codes log as
     * "unrecognized status N".
     */
    private static final XMLHttpRequestStatusLookup ERROR_STATUS_LOOKUP = GWT.create(XMLHttpRequestStatusLookup.class);

    private final String UNSUPPORTED_MEDIA_TYPE_STATUS_TEXT = "Unsupported Media Type";

    @IConstantNameLookup.ConstantClass(Response.class)
    interface XMLHttpRequestStatusLookup extends IConstantNameLookup {
    }

    private final String ERROR_CALL_SET_UPLOAD_LIST_FIRST = "This method should not be called directly, call setUploadList first";

    private MaterialsViewImpl view = null;

    /**
     * available listeners
     */
    private ListenerList<IUploadListener> listeners = new ListenerList<IUploadListener>();

    public FileReaderUploadHandler(MaterialsViewImpl view) {
        super();
        this.view = view;
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#setUploadUrl(com.google.gwt.safehtml.shared.SafeUri)
     */
    @Override
    public void setUploadUrl(SafeUri uploadUrl) {
        // This handler never uploads by itself; setUploadList gives listeners a per-batch handler
        // that takes these calls.
        throw new UnsupportedOperationException(ERROR_CALL_SET_UPLOAD_LIST_FIRST);
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#startUpload()
     */
    @Override
    public void startUpload() {
        throw new UnsupportedOperationException(ERROR_CALL_SET_UPLOAD_LIST_FIRST);
    }

    /**
     *
     * Sets the list of files to be uploaded and notifies the listeners
     * with a FileReaderRequestHandler created from the FileList.
     *
     * @param uploadList 	The upload list.
     * @param mode	The form field name the files are posted under.
     */
    public void setUploadList(FileList uploadList, String mode) {
        // Each batch gets its own handler, so request, file index and cancel flag are never shared
        // between batches. Nothing is sent here; a listener must set the URL and call startUpload
        // on the handler it receives.
        FileReaderRequestHandler requestHandler = new FileReaderRequestHandler(uploadList, view, mode);
        // Names are collected before any listener runs, so each listener gets the full list in
        // file-list order.
        ArrayList<String> fileNames = Lists.newArrayList();
        for (int i = 0; i < uploadList.getLength(); ++i) {
            fileNames.add(uploadList.item(i).getName());
        }
        for (IUploadListener listener : listeners.getListeners()) {
            listener.batchUploadStarted(requestHandler, fileNames);
        }
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#cancelUpload()
     */
    @Override
    public void cancelUpload() {
        throw new UnsupportedOperationException(ERROR_CALL_SET_UPLOAD_LIST_FIRST);
    }

    /**
     * Notify a file upload has finished. 
     * 
     * @param filename the name of the finished file.
     */
    private void uploadFinished(String filename) {
        throw new UnsupportedOperationException(ERROR_CALL_SET_UPLOAD_LIST_FIRST);
    }

    /**
     * Notify a file upload has failed. 
     * 
     * @param filename the name of the failed file.
     */
    private void uploadFailed(String filename) {
        throw new UnsupportedOperationException(ERROR_CALL_SET_UPLOAD_LIST_FIRST);
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#addUploadListener(com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener)
     */
    @Override
    public void addUploadListener(IUploadListener listener) {
        listeners.add(listener);
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#removeUploadListener(com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener)
     */
    @Override
    public void removeUploadListener(IUploadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Uploads the files one at a time with one reused request; the next file starts only after the
     * previous request completes.
     */
    private class FileReaderRequestHandler implements IUploadHandler {

        /**
         * A status of 0 means no HTTP response arrived, which is reported as an unreachable
         * server.
         */
        private static final int STATUS_CODE_SERVER_OFFLINE = 0;
        private static final String ERROR_SERVER_UNREACHABLE = "Server is unreachable";
        private static final String ERROR_DESC_SERVER_UNREACHABLE = "The upload failed because we could not reach the server. Is your network up?";

        int currentUpload;
        private SafeUri uploadUrl;
        private FileList fileList;
        private boolean cancelled;
        private String mode;

        /**
         * Cleared once the batch ends, so a finished handler cannot start another batch.
         */
        private XMLHttpRequest uploader = XMLHttpRequest.create();

        private MaterialsViewImpl view;

        public FileReaderRequestHandler(FileList fileList, MaterialsViewImpl view, String mode) {
            this.fileList = fileList;
            this.view = view;
            this.mode = mode;
        }

        /**
         * @param uploadUrl
         */
        @Override
        public void setUploadUrl(SafeUri uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        /* (non-Javadoc)
         * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#startUpload()
         */
        @Override
        public void startUpload() {
            // Expects setUploadUrl to have been called and the list to hold at least one file;
            // item(0) and the URL are used at once.
            view.getUploadSummary().setFilesNumberForUpload(fileList.getLength());
            this.cancelled = false;
            this.currentUpload = 0;
            startUpload(fileList.item(currentUpload));
        }

        /**
         * Starts the next file, or finishes the batch when all files are done or the upload was cancelled.
         */
        private void uploadNext() {
            // Increments first, so with 3 files the call after the third sees 3 and ends the
            // batch; success is reported as not cancelled.
            currentUpload++;
            if (!cancelled && currentUpload < fileList.getLength()) {
                startUpload(fileList.item(currentUpload));
            } else {
                for (IUploadListener listener : listeners.getListeners()) {
                    listener.batchUploadFinished(this, !cancelled);
                }
                uploader = null;
            }
        }

        private void startUpload(File f) {
            // Listeners hear of each file before its request is sent.
            for (IUploadListener listener : listeners.getListeners()) {
                listener.uploadStarted(this, f.getName());
            }
            uploadFile(uploader, f, uploadUrl.asString(), mode);
        }

        /**
         * Posts a multipart form with ajax=true and the file under the field named by mode. Only
         * the completed state is handled: 200 or 201 is success, any other status, including 0,
         * goes to uploadFailed.
         */
        private final native void uploadFile(XMLHttpRequest xhr, File f, String url, String mode) /*-{
		var xhr, formData, progress;
		var handler = this;

		formData = new FormData();
		formData.append("ajax", "true");
		formData.append(mode, f);

		xhr.onreadystatechange = function() {
			if (xhr.readyState == 4) {
				if (xhr.status == 200 || xhr.status == 201)
					handler.@com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.FileReaderUploadHandler.FileReaderRequestHandler::uploadFinished(Ljava/lang/String;)(f.name);
					else
					handler.@com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.FileReaderUploadHandler.FileReaderRequestHandler::uploadFailed(Lcom/google/gwt/xhr/client/XMLHttpRequest;Ljava/lang/String;)(xhr, f.name);
		}
	};

		xhr.open("POST", url, true);
		xhr.send(formData);
	}-*/;

        /* (non-Javadoc)
         * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#cancelUpload()
         */
        @Override
        public void cancelUpload() {
            // The flag is set and the completion callback is detached before aborting, so the
            // aborted request neither reports a failure nor starts the next file; the batch ends here.
            cancelled = true;
            uploader.clearOnReadyStateChange();
            uploader.abort();
            for (IUploadListener listener : listeners.getListeners()) {
                listener.batchUploadFinished(this, false);
            }
            uploader = null;
        }

        /**
         * Notify a file upload has finished.
         *
         * @param filename the name of the finished file.
         */
        private void uploadFinished(String filename) {
            for (IUploadListener listener : listeners.getListeners()) {
                listener.uploadFinished(this, filename);
            }

            uploadNext();
        }

        /**
         * Notify a file has failed to upload.
         *
         * @param request
         * @param filename the name of the failed file.
         */
        private void uploadFailed(XMLHttpRequest request, String filename) {
            // The full report is built only when severe logging is on, since it copies headers and
            // the response body.
            int requestStatus = request.getStatus();

            if (LOGGER.isLoggable(Level.SEVERE)) {
                StringBuilder sb = new StringBuilder("Upload error for ").append(filename).append("\n");
                sb.append("Status: ").append(ERROR_STATUS_LOOKUP.getConstantName(requestStatus, "unrecognized status " + requestStatus)).append("\n");
                sb.append(request.getAllResponseHeaders()).append("\n");
                sb.append("Response text: ").append(request.getResponseText()).append("\n");
                sb.append("Status text: ").append(request.getStatusText());
                LOGGER.severe(sb.toString());
            }

            // The status text is the message. A 415 with no status text gets a fixed message,
            // because responses may carry none.
            String errorMessage = request.getStatusText();

            if (requestStatus == Response.SC_UNSUPPORTED_MEDIA_TYPE && Strings.isNullOrEmpty(errorMessage)) {
                errorMessage = UNSUPPORTED_MEDIA_TYPE_STATUS_TEXT;
            }

            String errorDescription = request.getResponseText();

            // Only when message and body are both empty and the status is 0 are the unreachable
            // texts used; other empty cases stay empty.
            if (Strings.isNullOrEmpty(errorMessage) && Strings.isNullOrEmpty(errorDescription)) {
                boolean isServerOffline = requestStatus == STATUS_CODE_SERVER_OFFLINE;
                if (isServerOffline) {
                    errorMessage = ERROR_SERVER_UNREACHABLE;
                    errorDescription = ERROR_DESC_SERVER_UNREACHABLE;
                }
            }

            // Example: "Bad file\ntrace..." becomes "Bad file". A description starting with a
            // newline is kept whole, since the check needs a position above 0.
            int firstLineEnd = errorDescription.indexOf('\n');

            if (firstLineEnd > 0) {
                // Keep only the first line of the description
                errorDescription = errorDescription.substring(0, firstLineEnd);
            }

            for (IUploadListener listener : listeners.getListeners()) {
                listener.uploadFailed(this, filename, errorMessage, errorDescription);
            }

            uploadNext();
        }

        /* (non-Javadoc)
         * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#addUploadListener(com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener)
         */
        @Override
        public void addUploadListener(IUploadListener listener) {
            // Listeners live on the outer handler, so adding one here affects every batch from it.
            FileReaderUploadHandler.this.addUploadListener(listener);
        }

        /* (non-Javadoc)
         * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler#removeUploadListener(com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener)
         */
        @Override
        public void removeUploadListener(IUploadListener listener) {
            FileReaderUploadHandler.this.removeUploadListener(listener);
        }
    }
}
