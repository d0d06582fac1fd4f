package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsActivity;

import java.util.ArrayList;

/**
 * An interface for receiving upload related callbacks from the Upload modules.
 * This interface has /all/ callbacks required for upload process.
 * Note you are not /required/ to handle all upload callbacks for file upload but it is good practice to do so
 */
public interface IUploadListener
{
    /**
     * Called when a batch upload is started
     *
     * @param uploadHandler
     * @param fileNames
     */
    public void batchUploadStarted(IUploadHandler uploadHandler, ArrayList<String> fileNames);

    /**
     * Called when an upload is started
     *
     * @param uploadHandler
     * @param fileName
     */
    public void uploadStarted(IUploadHandler uploadHandler, String fileName);

    /**
     * Called when an upload is finished
     *
     * @param uploadHandler
     * @param fileName
     */
    public void uploadFinished(IUploadHandler uploadHandler, String fileName);

    /**
     * Called for an "upload has failed" event
     *
     * @param uploadHandler
     * @param fileName
     * @param errorMessage
     * @param errorDescription
     */
    public void uploadFailed(IUploadHandler uploadHandler, String fileName, String errorMessage, String errorDescription);

    /**
     * Called when a batch upload is finished
     *
     * @param uploadHandler
     * @param success
     */
    public void batchUploadFinished(IUploadHandler uploadHandler, boolean success);

    /**
     * Hands the listener its owning activity; both listeners in this package ignore it.
     */
    public void setMaterialsActivity(MaterialsActivity materialsActivity);
}
