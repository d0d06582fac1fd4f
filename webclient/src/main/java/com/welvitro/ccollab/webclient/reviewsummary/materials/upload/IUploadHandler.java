package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.google.gwt.safehtml.shared.SafeUri;

/**
 * An interface through which the file upload interface may be controlled.
 * These are the primary actions defined for a file upload
 *
 */
public interface IUploadHandler
{
	/**
	 * Initialize the uploadUrl the item is intended for.
	 */
    public void setUploadUrl(SafeUri uri);
    
    /**
     * Start the upload process
     */
    public void startUpload();

    /**
     * Cancel the upload process
     */
    public void cancelUpload();

    /**
     * To add callbacks for the upload process
     *
     * @param listener
     */
    public void addUploadListener(IUploadListener listener);

    /**
     * To remove this upload listener
     *
     * @param listener
     */
    public void removeUploadListener(IUploadListener listener);
}
