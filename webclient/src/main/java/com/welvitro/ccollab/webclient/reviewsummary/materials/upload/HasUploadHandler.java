package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

/**
 * A Class that implements this interface indicates that it has an associated uploadHandler that can be retrieved with
 * a call to getUploadHandler()
 *
 */
public interface HasUploadHandler {
    /**
     * Implementations expose the handler used to start, cancel and observe uploads.
     */
    IUploadHandler getUploadHandler();
}
