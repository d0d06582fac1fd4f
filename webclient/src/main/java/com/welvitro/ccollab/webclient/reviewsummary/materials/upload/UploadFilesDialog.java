package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.google.gwt.core.client.GWT;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.dialog.BaseDialog;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.FileReaderUploadHandler;

/**
 * A dialog that allows you to select files to upload from an html 5 enhanced <input type='file'/> element
 */
public class UploadFilesDialog extends BaseDialog
{

    /**
     * The dialog owns one upload handler, built once per dialog, which the content passes the
     * chosen files to.
     */
    private static final String DIALOG_TITLE = "Upload Files";
    private static final IWebclientResources COMMON = GWT.create(IWebclientResources.class);
    private final UploadFilesDialogContent content;
    private FileReaderUploadHandler uploadHandler;

    /**
     * Injects the shared style once, when the class loads, before any dialog is drawn.
     */
    static
    {
        COMMON.style().ensureInjected();
    }

    public UploadFilesDialog(MaterialsViewImpl view, String mode)
    {
        setText(DIALOG_TITLE);
        content = new UploadFilesDialogContent(this, mode);
        setWidget(content);
        uploadHandler = new FileReaderUploadHandler(view);
    }

    /**
     * Shows a centered dialog with the Browse Button already clicked
     */
    @Override
    public void center()
    {
        // The plain center() opens the file picker straight away. Use center(false) to recenter
        // without opening it.
        center(true);
    }

    /**
     * Shows a centered dialog, if you pass true the Browse Button will be clicked to trigger the opening of the browse file dialog
     */
    public void center(boolean startBrowse)
    {
        // Shows and centers the dialog first, so the browse click happens on a visible dialog.
        super.center();
        if (startBrowse)
        {
            content.browseButton.click();
        }
    }

    public FileReaderUploadHandler getUploadHandler()
    {
        return uploadHandler;
    }
}
