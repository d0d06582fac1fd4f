package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler;

public interface IMaterialsDragAndDropView {
    /**
     * Sets this view's presenter
     * 
     * @param presenter The presenter; may be null
     */
    void setPresenter(MaterialsDragAndDropActivity presenter);

    /**
     * Upload listeners are added through this handler.
     */
    IUploadHandler getUploadHandler();

    /**
     * Hides the view
     */
    void hide();

    /**
     * Shows the view
     */
    void show();

    void addDragEventHandler();

    void interceptDragEnter();

    void removeInterceptDragEnter();

    void removeHandlers();

    /**
     * The activity adds and removes drag handling only when this is true.
     */
    boolean getIfDnDSupported();

    /**
     * Called with the files of a drop.
     */
    void startUpload(FileList fl);

}
