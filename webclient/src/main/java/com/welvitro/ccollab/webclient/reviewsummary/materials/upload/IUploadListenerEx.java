package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

/**
 * Adds the batch size, so a listener can show progress against a total.
 */
public interface IUploadListenerEx extends IUploadListener
{
    /**
     * Sets number of files to upload, so that the
     * IUploadListenerEx instance may adjust its UI if necessary.
     */
    public void setFilesNumberForUpload(int fileCounter);
}
