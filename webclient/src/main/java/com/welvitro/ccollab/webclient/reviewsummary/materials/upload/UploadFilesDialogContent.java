package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.File;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.FileList;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.FileReaderUploadHandler;

/**
 * The content of the {@link UploadFilesDialog}
 * The browse button will open a file dialog when clicked, and multiple files may be selected
 * The window is in one of two states:
 * The "has files" state, which shows a list of files matching the files displayed to be uploaded, and an enabled upload button
 * The "no files" state, which shows some text indicating that no files have been selected and a disabled upload button
 *
 */
public class UploadFilesDialogContent extends Composite {
  public static final String NO_FILES_LABEL = "Select the files you wish to upload with the Browse button below.";
  public static final String HAS_FILES_LABEL = "The following files will be uploaded:";
  public static final String CANCEL_BUTTON = "Cancel";
  public static final String UPLOAD_BUTTON = "Upload";
  public static final String BROWSE_BUTTON = "Browse...";
  private static final String UPLOAD_BUTTON_HINT = "Click 'Browse...' to select some files";
  private static final String PROPERTY_MULTIPLE = "multiple";
  private static final String EMPTY_STRING = "";
  private static final String LINE_BREAK = "\n";
  private static FileListWidgetUiBinder uiBinder = GWT.create(FileListWidgetUiBinder.class);
  private final UploadFilesDialog dialog;
  @UiField
  FileUpload fileUpload;
  @UiField
  Button cancelButton;
  @UiField
  Button uploadButton;
  @UiField
  Button browseButton;
  @UiField
  FlowPanel noFilesPanel;
  @UiField
  FlowPanel hasFilesPanel;
  @UiField
  TextArea fileList;
  private FileList selectedFiles;
  private String mode;

  UploadFilesDialogContent(UploadFilesDialog dialog, String mode)
  {
    this.dialog = dialog;
    this.mode = mode;
    initWidget(uiBinder.createAndBindUi(this));
    // Sets the input's "multiple" property so the picker accepts several files at once.
    enableFileUploadMultiSelect();
    // Starts in the "no files" state, with the upload button disabled and its hint shown.
    setFiles(null);
  }

  private void enableFileUploadMultiSelect() {
    Element element = fileUpload.getElement();
    element.setPropertyString(PROPERTY_MULTIPLE, PROPERTY_MULTIPLE);
  }

  /**
   * Extracts the selected files from the file input element
   *
   * @param element the file input element
   * @return a FileList that may or may not be null (wrapping the files in its fl field, as FileList reads them)
   */
  private native FileList getFiles(com.google.gwt.dom.client.Element element) /*-{
    return element.files ? { fl: element.files } : null;
  }-*/;

  /**
   * @param selected the FileList owned by the file selection dialog
   * @return true if any files were selected, false otherwise
   */
  private boolean hasFiles(FileList selected) {
    // Null and a zero-length list both count as "no files".
    return selected != null && (selected.getLength() > 0);
  }

  private void startUpload() {
    FileReaderUploadHandler uploadHandler = dialog.getUploadHandler();
    // Passes on only the last set of files chosen. The upload button is disabled until that set
    // has at least one file.
    uploadHandler.setUploadList(selectedFiles, mode);
    dialog.hide();
  }

  private void updateUploadButton(boolean enabled) {
    uploadButton.setEnabled(enabled);
    // An empty title clears the hint once files are selected.
    String buttonHint = EMPTY_STRING;
    if (!enabled) {
      buttonHint = UPLOAD_BUTTON_HINT;
    }
    uploadButton.setTitle(buttonHint);
  }

  private void updateFileList(FileList files) {
    // Builds one name per line and skips null or empty names. For example, files "a.txt", "" and
    // "b.txt" give "a.txt\nb.txt".
    StringBuilder multiLineValue = new StringBuilder(EMPTY_STRING);
    if (files != null) {
      for (int i = 0; i < files.getLength(); i++) {
        File item = files.item(i);
        String fileName = item.getName();
        if (!Strings.isNullOrEmpty(fileName)) {
          if (multiLineValue.length() > 0) {
            multiLineValue.append(LINE_BREAK);
          }
          multiLineValue.append(fileName);
        }
      }
    }
    fileList.setText(multiLineValue.toString());
  }

  /**
   * @param files may or may not be null.
   *              if null or empty the 'no files state' is displayed
   *              if non-null and non-empty the 'files state' is displayed
   */
  public void setFiles(FileList files) {
    boolean hasFiles = hasFiles(files);
    hasFilesPanel.setVisible(hasFiles);
    noFilesPanel.setVisible(!hasFiles);
    updateUploadButton(hasFiles);
    updateFileList(files);
  }

  @UiHandler("cancelButton")
  public void cancelButtonClick(ClickEvent event) {
    dialog.hide();
  }

  @UiHandler("uploadButton")
  public void uploadButtonClick(ClickEvent event) {
    startUpload();
  }

  @UiHandler("browseButton")
  public void browseButtonClick(ClickEvent event) {
    fileUpload.click();
  }

  @UiHandler("fileUpload")
  public void fileUploadChange(ChangeEvent event) {
    // Replaces the earlier selection. An empty selection switches back to the "no files" state.
    selectedFiles = getFiles(fileUpload.getElement());
    //store them as a filelist to use for the file reader upload handler
    setFiles(selectedFiles);
    // Recenters for the resized content, with false so the picker is not opened again.
    dialog.center(false);
  }

  interface FileListWidgetUiBinder extends UiBinder<HTMLPanel, UploadFilesDialogContent> {
  }
}
