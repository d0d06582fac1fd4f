/*
 * Shows upload progress as a file list and a summary line, driven by listener callbacks.
 * setFilesNumberForUpload sets the remaining and total counters before the files start.
 * uploadStarted adds a row with a loading image for each file name, and uploadFinished and
 * uploadFailed lower the remaining count and rewrite the summary. At zero the dismiss button
 * appears. If nothing failed, two timers fade the list and then dismiss it, and dismissing resets
 * the failure and completion counters.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsActivity;

import java.util.ArrayList;
import java.util.Map;

public class UploadSummary extends Composite implements IUploadListenerEx {

    /**
     * The fade class is added 3000 ms after the last success, and the hide follows at 3650 ms.
     */
    private static final int DIALOG_AUTOHIDE_DELAY_MILLISECONDS = 3000;
    private static final int EXTRA_DELAY_MILLISECONDS = 650;
    private static final IWebclientStyle COMMON_STYLE;
    private static final Resources RESOURCES = GWT.create(Resources.class);
    private static UploadSummaryUiBinder uiBinder = GWT.create(UploadSummaryUiBinder.class);
    @UiField
    FlowPanel fileListContainer;
    @UiField
    HTML uploadSummary;
    @UiField
    FlowPanel fileList;
    @UiField
    Button dismissButton;
    /**
     * Rows are keyed by file name, so a second upload with the same name replaces the map entry
     * while both rows stay in fileList.
     */
    Map<String, HorizontalPanel> uploads = Maps.newHashMap();
    /**
     * Set by the first uploadStarted of a batch so the list is shown and the dismiss button hidden
     * only once; cleared when the remaining count reaches zero.
     */
    boolean uploading = false;
    private int numUploads = 0;
    private int numUploadsTotal = 0;
    /**
     * Failures and completions (numAll) build up across batches until dismissed, not per batch.
     */
    private int numUploadsFailed = 0;
    private int numAll = 0;
    private Timer opacityFadeOutTimer;
    private Timer displayHideTimer;

    static {
        IWebclientResources commonResources = GWT.create(IWebclientResources.class);
        COMMON_STYLE = commonResources.style();
        COMMON_STYLE.ensureInjected();
    }

    /**
     * The list stays hidden until the first upload starts.
     */
    public UploadSummary() {
        initWidget(uiBinder.createAndBindUi(this));
        setFileListVisible(false);
    }

    public void prepareUpload() {
    }

    @Override
    public void setMaterialsActivity(MaterialsActivity materialsActivity) {
    }

    /**
     * Each child ID derives from the base, e.g. base "s" gives "s.dismissButton".
     */
    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        fileListContainer.ensureDebugId(baseID + ".fileListContainer");
        uploadSummary.ensureDebugId(baseID + ".uploadSummary");
        fileList.ensureDebugId(baseID + ".fileList");
        dismissButton.ensureDebugId(baseID + ".dismissButton");
    }

    @Override
    public void batchUploadStarted(IUploadHandler uploadHandler, ArrayList<String> fileNames) {
    }

    @Override
    public void uploadStarted(IUploadHandler uploadHandler, String fileName) {
        // A new upload cancels any pending fade and hide and removes the fade class, so a list
        // that is fading becomes visible again.
        removeAutoHideStyleClass();
        if (!uploading) {
            uploading = true;
            setFileListVisible(true);
            dismissButton.setVisible(false);
        }
        HorizontalPanel panel = new HorizontalPanel();
        InlineLabel u = new InlineLabel(fileName);
        panel.add(u);
        panel.add(AbstractImagePrototype.create(RESOURCES.loading()).createImage());
        uploads.put(fileName, panel);
        fileList.add(panel);
        // Passes the unchanged remaining count, e.g. 3 of 3 remaining shows "Uploaded 0 of 3
        // files".
        setFileUploads(numUploads);
    }

    @Override
    public void uploadFinished(IUploadHandler uploadHandler, String fileName) {
        HorizontalPanel panel = uploads.get(fileName);
        panel.clear();
        remove(fileName);
        numAll++;
        // The pre-decrement gives the summary the new count: with a total of 3, going from 3
        // remaining to 2 shows "Uploaded 1 of 3 files".
        setFileUploads(--numUploads);
        // Schedules the auto-hide only when none remain and none have failed.
        addAutoHideStyleClass(DIALOG_AUTOHIDE_DELAY_MILLISECONDS);
    }

    @Override
    public void uploadFailed(IUploadHandler uploadHandler, String fileName, String errorMessage, String errorDescription) {
        HorizontalPanel panel = uploads.get(fileName);
        panel.clear();
        // The failed row stays visible with the message, and the description becomes its tooltip.
        InlineLabel u = new InlineLabel(fileName + " [ failed - " + errorMessage + " ]");
        if (!Strings.isNullOrEmpty(errorDescription)) {
            u.setTitle(errorDescription);
        }
        panel.add(u);
        remove(fileName);
        numUploadsFailed++;
        numAll++;
        setFileUploads(--numUploads);
    }

    private void remove(String filename) {
        uploads.remove(filename);
    }

    private void setFileUploads(int numUploads) {
        if (numUploads > 0) {
            uploadSummary.setText("Uploaded " + (numUploadsTotal - numUploads) + " of " + numUploadsTotal + (numUploadsTotal == 1 ? " file" : " files"));
        } else {
            if (numUploadsFailed == 0) {
                // On full success the rows are cleared at once; with failures they stay until
                // dismissed.
                fileList.clear();
                uploadSummary.setText("Uploads complete");
            } else {
                // Equal counts mean every completed upload failed, e.g. 2 failed of 2 gives
                // "Uploading failed!", while 1 failed of 3 gives "Uploads complete with errors".
                if (numAll == numUploadsFailed) {
                    uploadSummary.setText("Uploading failed!");
                } else {
                    uploadSummary.setText("Uploads complete with errors");
                }
            }
            dismissButton.setVisible(true);
            uploading = false;
        }
    }

    private void setFileListVisible(boolean visible) {
        fileListContainer.setVisible(visible);
    }

    @UiHandler("dismissButton")
    void onDismissButtonClick(ClickEvent event) {
        // numUploads and numUploadsTotal are not reset here; the next setFilesNumberForUpload sets
        // them.
        numUploadsFailed = 0;
        numAll = 0;
        fileList.clear();
        setFileListVisible(false);
    }

    @Override
    public void batchUploadFinished(IUploadHandler uploadHandler, boolean success) {
    }

    @Override
    public void setFilesNumberForUpload(int fileCounter) {
        // Must run before that batch's uploadStarted calls, or the summary counts from stale
        // values.
        numUploads = fileCounter;
        numUploadsTotal = numUploads;
    }

    /**
     * Once all uploads have succeeded, fades out the file list and then dismisses it.
     */
    private void addAutoHideStyleClass(int timeDelayMilliseconds) {
        if (numUploads > 0 || numUploadsFailed > 0) {
            return;
        }
        // Both one-shot timers are kept in fields so removeAutoHideStyleClass can cancel them if
        // another upload starts.
        opacityFadeOutTimer = new Timer() {
            @Override
            public void run() {
                fileListContainer.getElement().addClassName(COMMON_STYLE.fileListContainerFadeout());
            }
        };
        displayHideTimer = new Timer() {
            @Override
            public void run() {
                // The auto-hide simulates the dismiss click, so it resets the counters just as a
                // manual dismissal does.
                dismissButton.click();
            }
        };
        opacityFadeOutTimer.schedule(timeDelayMilliseconds);
        displayHideTimer.schedule(timeDelayMilliseconds + EXTRA_DELAY_MILLISECONDS);
    }

    private void removeAutoHideStyleClass() {
        if (opacityFadeOutTimer != null) {
            opacityFadeOutTimer.cancel();
        }
        if (displayHideTimer != null) {
            displayHideTimer.cancel();
        }
        fileListContainer.getElement().removeClassName(COMMON_STYLE.fileListContainerFadeout());
    }

    interface Resources extends ClientBundle {
        @Source("loading.gif")
        ImageResource loading();
    }

    interface UploadSummaryUiBinder extends UiBinder<Widget, UploadSummary> {
    }
}
