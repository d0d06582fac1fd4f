/*
 * Builds the GWT toolbar shown above a file in a review: links back to the review and to other
 * files, the file path and status icon, diff layout toggles, image mouse-tool and zoom controls,
 * search controls, and download, external diff, display-options and help buttons. User actions are
 * passed to the ReviewFileActivity given to setReviewFileActivity, and the activity sends state
 * back through setters such as setFilePath, setSearchResult and the why-not-enabled methods. The
 * constructor binds the template; initialize then sets the element ids that the embedded
 * JavaScript looks up and creates both popups, which the click handlers use. The selected zoom
 * level is saved per review and file in browser localStorage and restored in setFilePath.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.ImageSprite;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingProcessor;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help.IHelpView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search.ISearchableDiff;
import com.welvitro.util.GWTPathUtils;

import java.util.Objects;

/**
 * Composite whose widget tree comes from the UiBinder template; the UiField members below are
 * filled in by createAndBindUi in the constructor.
 */
public class FileToolbarViewImpl extends Composite implements FileToolbarView, IHasDebugName {
  public static final String DISPLAY_ORDER_BUTTON_TOOLTIP = "Toggle display order";
  public static final String SIDE_BY_SIDE_BUTTON_TOOLTIP = "Toggle the Side-by-side display mode";
  public static final String OVER_UNDER_BUTTON_TOOLTIP = "Toggle the Over/Under display mode";
  public static final String PIN_MODE_BUTTON_TOOLTIP =
      "Toggle between adding coordinate comments and panning the file contents";
  public static final String ZOOM_MODE_BUTTON_TOOLTIP =
      "Toggle between zooming and scrolling the file contents";
  public static final String LOCK_MODE_BUTTON_TOOLTIP = "Perform mouse actions on both panes simultaneously";
  private static final String DIFFVIEWER_TITLE_CAPTION = "Diff: ";

  /**
   * Time in milliseconds a popup's toolbar button stays disabled after the popup closes, before
   * the close-handler timer enables it again.
   */
  private static final int DEFAULT_DELAY_MILLIS = 200;

  interface FileToolbarViewImplUiBinder extends UiBinder<Widget, FileToolbarViewImpl> {
  }

  /**
   * Generated binder; one instance is shared by every toolbar created.
   */
  private static FileToolbarViewImplUiBinder uiBinder = GWT.create(FileToolbarViewImplUiBinder.class);

  @UiField
  FileToolbarStyle style;

  @UiField
  FlowPanel mainToolbar;

  @UiField
  FlowPanel navigationToolbar;

  @UiField
  ToolButton backToReviewSummaryButton;

  @UiField
  ToolButton prevFileButton;

  @UiField
  InlineLabel fileLabel;

  @UiField
  ToolButton nextFileButton;

  @UiField
  FlowPanel fileNameToolbar;

  @UiField
  Image fileStatus;

  @UiField
  InlineLabel filePathLabel;

  @UiField
  FlowPanel optionsToolbar;

  @UiField
  FlowPanel diffViewerModeGroup;

  @UiField
  ToolToggleButton sideBySideButton;

  @UiField
  ToolToggleButton overUnderButton;

  @UiField
  ToolToggleButton displayOrderButton;

  @UiField
  FlowPanel magnifyToolGroup;

  @UiField
  ToolToggleButton pinModeButton;

  @UiField
  ToolToggleButton dragZoomButton;

  @UiField
  ToolToggleButton dragLockButton;

  /**
   * Supplied by this class rather than the template, so the constructor can give the list a
   * renderer that shows each zoom level's label.
   */
  @UiField(provided = true)
  ValueListBox<PagedImageDiffZoomLevel> zoomLevelOptions;

  @UiField
  FlowPanel searchControlsGroup;

  @UiField
  TextBox searchBox;

  @UiField
  ToolButton prevSearchResultButton;

  @UiField
  InlineLabel searchResultText;

  @UiField
  ToolButton nextSearchResultButton;

  @UiField
  ToolButton externalDiffButton;

  @UiField
  ToolButton downloadButton;

  @UiField
  ToolButton displayButton;

  @UiField
  ToolButton helpButton;

  /**
   * Stays null unless initializeLocalSettings receives a factory, and onStartActivity then does
   * nothing.
   */
  private ILocalSettings localSettings;

  /**
   * Receiver of nearly every toolbar action; handlers that use it assume setReviewFileActivity has
   * already been called.
   */
  private ReviewFileActivity presenter;
  private IHelpView helpView;
  /**
   * Set to true by setFilePath when a saved zoom level is found; nothing in this class sets it
   * back to false.
   */
  private boolean isZoomFromLocalStorage = false;
  /**
   * Target passed to History.newItem by the back-to-review button; set by setReview.
   */
  private String targetHistoryToken = "";
  private PopupPanel optionsPopup;
  private PopupPanel helpPopup;
  /**
   * One timer shared by both popups' close handlers; while a timer is pending, a further close
   * schedules nothing.
   */
  private Timer timer;
  private SafeUri externalDiffUrl;
  private SafeUri downloadUrl;
  private DiffViewerModeToolbarController diffViewerModeToolbarController =
      new DiffViewerModeToolbarController();

  public void initialize() {
    // The controller receives the three layout buttons before its own initialize runs.
    diffViewerModeToolbarController.addButtons(sideBySideButton, overUnderButton, displayOrderButton);
    diffViewerModeToolbarController.initialize();
    dragLockButton.setDown(false);
    // These three ids are the ones getZoomSelected and its storage key read through
    // document.getElementById, so they must exist before the zoom list fires a change.
    backToReviewSummaryButton.getElement().setId("backToReviewSummaryButton");
    filePathLabel.getElement().setId("filePathLabel-text");
    zoomLevelOptions.getElement().setId("zoomLevelOptions-list");
    zoomLevelOptions.setValue(PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL);
    zoomLevelOptions.setAcceptableValues(PagedImageDiffZoomLevel.getAllValues());
    zoomLevelOptions.addHandler(
        (ChangeHandler) event -> {
          // getZoomSelected returns the selected option's value, which fromLabel maps back to a
          // zoom level; an unknown label falls back to the default. The call is made twice when
          // the label is known, and each call repeats the storage write and the page class update.
          presenter.setZoomLevel(
              PagedImageDiffZoomLevel.fromLabel(getZoomSelected()) == null ? PagedImageDiffZoomLevel
                  .DEFAULT_ZOOM_LEVEL : PagedImageDiffZoomLevel.fromLabel(getZoomSelected()));
        }, ChangeEvent.getType());
    searchBox.getElement().setAttribute("placeholder", "Search");
    helpButton.setVisible(true);
    // Auto-hides when the user clicks outside it and is not modal.
    helpPopup = new PopupPanel(true, false);
    helpPopup.addStyleName(style.optionsPopup());
    helpPopup.addCloseHandler(new CloseHandler<PopupPanel>() {
      @Override
      public void onClose(CloseEvent<PopupPanel> event) {
        // Re-enables the help button only after a delay, so it stays disabled for a short time
        // after the popup closes.
        if (timer == null) {
          timer = new Timer() {
            public void run() {
              helpButton.setEnabled(true);
              timer = null;
            }
          };
          timer.schedule(DEFAULT_DELAY_MILLIS);
        }
      }
    });

    optionsPopup = new PopupPanel(true, false);
    optionsPopup.addStyleName(style.optionsPopup());
    optionsPopup.addCloseHandler(new CloseHandler<PopupPanel>() {
      @Override
      public void onClose(CloseEvent<PopupPanel> event) {
        if (timer == null) {
          timer = new Timer() {
            public void run() {
              displayButton.setEnabled(true);
              timer = null;
            }
          };
          timer.schedule(DEFAULT_DELAY_MILLIS);
        }
      }
    });
    // The toolbar starts in pin (pointer) mode, with drag-zoom left up.
    pinModeButton.setDown(true);
  }

  /**
   * Reads the selected index of the zoom list, saves that option's value in localStorage under the
   * review button's HTML plus the file path label's HTML, swaps the js- prefixed class on the html
   * element so only the selected level's class remains, and returns the value. For example, if the
   * option values are A and B and B is selected, every js-A and js-B class is removed, then js-B
   * is added.
   */
  public native String getZoomSelected() /*-{

    function getReview() {
      return $wnd.jQuery(ElementByID('backToReviewSummaryButton')).html();
    }

    function ElementByID(element) {
      return $doc.getElementById(element);
    }

    function getFilePathTest() {
      return $wnd.jQuery(ElementByID('filePathLabel-text')).html();
    }

    function getSelectIndex() {
      return $wnd.jQuery(ElementByID('zoomLevelOptions-list')).prop('selectedIndex');
    }

    function getSelectId(dataOptions) {
      return 'js-' + dataOptions[getSelectIndex()].value;
    }

    function getDataOptions(id) {
      return ElementByID(id).getElementsByTagName('option');
    }

    function setZoomOnStorage(value, reviewFileID) {
      if (!localStorage) return;
      localStorage.setItem(reviewFileID, value);
    }

    var dataOptions = getDataOptions('zoomLevelOptions-list');
    var id = getSelectId(dataOptions);
    setZoomOnStorage(dataOptions[getSelectIndex()].value, getReview() + getFilePathTest())
    console.log('PreviousID: ' + id);
    for (var i = 0; i < dataOptions.length; i++) {
      $wnd.jQuery('html').removeClass('js-' + dataOptions[i].value);
    }
    $wnd.jQuery('html').addClass('js-' + dataOptions[getSelectIndex()].value);
    console.log('ReviewFile: ' + getReview() + getFilePathTest());

    return dataOptions[getSelectIndex()].value;
  }-*/;

  @Override
  public boolean isZoomFromLocalStorage() {
    return isZoomFromLocalStorage;
  }

  @Override
  public void setIsZoomFromLocalStorage(boolean isZoomFromLocalStorage) {
    this.isZoomFromLocalStorage = isZoomFromLocalStorage;
  }

  public void initToolButtons() {
    // Both buttons move the current window to their URL, and only when it is not empty; the URLs
    // come from setDownloadUrl and setExternalDiffUrl.
    downloadButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        String url = downloadUrl.asString();
        if (!Strings.isNullOrEmpty(url)) {
          Window.Location.assign(url);
        }
      }
    });

    externalDiffButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        String url = externalDiffUrl.asString();
        if (!Strings.isNullOrEmpty(url)) {
          Window.Location.assign(url);
        }
      }
    });
  }

  /**
   * A null factory leaves localSettings unset, so saved display order and orientation are neither
   * loaded nor passed to the controller.
   */
  public void initializeLocalSettings(ILocalSettingsFactory localSettingsFactory) {
    if (localSettingsFactory == null) return;

    localSettings = localSettingsFactory.getLocalSettings(FileToolbarViewImpl.class);
    diffViewerModeToolbarController.setLocalSettings(localSettings);
  }

  private void setElementIds() {
    mainToolbar.getElement().setId("diffviewer-file-toolbar-id");
    navigationToolbar.getElement().setId("diffviewer-file-navigation-toolbar-id");
    optionsToolbar.getElement().setId("diffviewer-file-options-toolbar-id");
  }

  public FileToolbarViewImpl() {
    // zoomLevelOptions is a provided field, so it must be created before the UI is bound
    zoomLevelOptions = new ValueListBox<PagedImageDiffZoomLevel>(
        new AbstractRenderer<PagedImageDiffZoomLevel>() {
          @Override
          public String render(PagedImageDiffZoomLevel object) {
            return object.getLabel();
          }
        });

    initWidget(uiBinder.createAndBindUi(this));
    // Element ids need the bound widgets, so this step comes after createAndBindUi.
    setElementIds();

    // hide the searchControlsGroup by default
    setupSearch(false);
    // initially make the diff buttons invisible
    enableDiffButtons(false);
  }

  /**
   * Restores the saved layout. Each setting falls back to its default (after on right, side by
   * side) unless the stored text matches case-insensitively, so "OVER_UNDER" selects over/under,
   * while a missing or unknown value keeps side by side.
   */
  @Override
  public void onStartActivity() {
    if (localSettings == null) return;

    DisplayOrder displayOrder = DisplayOrder.AFTER_ON_RIGHT;
    if ("after_on_left".equalsIgnoreCase(localSettings.load("DISPLAY_ORDER"))) {
      displayOrder = DisplayOrder.AFTER_ON_LEFT;
    }
    diffViewerModeToolbarController.setDisplayOrder(displayOrder);

    DiffOrientation orientation = DiffOrientation.SIDE_BY_SIDE;
    if ("over_under".equalsIgnoreCase(localSettings.load("ORIENTATION"))) {
      orientation = DiffOrientation.OVER_UNDER;
    }
    diffViewerModeToolbarController.setDiffOrientation(orientation);
  }

  @Override
  public IDiffViewerAppearance getDiffViewerAppearance() {
    return diffViewerModeToolbarController;
  }

  @Override
  public void setDownloadUrl(SafeUri downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  @Override
  public void setExternalDiffUrl(SafeUri externalDiffUrl) {
    this.externalDiffUrl = externalDiffUrl;
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);
    mainToolbar.ensureDebugId(baseID + ".mainToolbar");
    fileNameToolbar.ensureDebugId(baseID + ".fileNameToolbar");
    fileStatus.ensureDebugId(baseID + ".fileStatus");
    filePathLabel.ensureDebugId(baseID + ".filePathLabel");
    backToReviewSummaryButton.ensureDebugId(baseID + ".backToReviewSummaryPage");
    prevFileButton.ensureDebugId(baseID + ".prevFile");
    fileLabel.ensureDebugId(baseID + ".fileLabel");
    nextFileButton.ensureDebugId(baseID + ".nextFile");

    pinModeButton.ensureDebugId(baseID + ".pinModeButton");
    dragZoomButton.ensureDebugId(baseID + ".dragZoomButton");
    dragLockButton.ensureDebugId(baseID + ".dragLockButton");

    searchBox.ensureDebugId(baseID + ".search");
    prevSearchResultButton.ensureDebugId(baseID + ".prevSearchResult");
    searchResultText.ensureDebugId(baseID + ".searchResult");
    nextSearchResultButton.ensureDebugId(baseID + ".nextSearchResult");

    externalDiffButton.ensureDebugId(baseID + ".externalDiff");
    downloadButton.ensureDebugId(baseID + ".download");
    displayButton.ensureDebugId(baseID + ".display");
    helpButton.ensureDebugId(baseID + ".help");
  }

  /**
   * Same activity is given to the layout controller so its buttons can report changes too.
   */
  public void setReviewFileActivity(ReviewFileActivity reviewFileActivity) {
    presenter = reviewFileActivity;
    diffViewerModeToolbarController.setReviewFileActivity(reviewFileActivity);
  }

  @Override
  public void setHelpView(IHelpView helpView) {
    this.helpView = helpView;
  }

  @Override
  public String getDebugName() {
    // Class.toString adds the "class " prefix, giving "DEBUG: class " followed by the full class
    // name.
    return "DEBUG: " + this.getClass().toString();
  }

  @Override
  public void setReview(String name, String historyToken) {
    targetHistoryToken = historyToken;
    backToReviewSummaryButton.setText("Review " + name);
    backToReviewSummaryButton.setTitle("Return to Review Summary Page");
  }

  @UiHandler("backToReviewSummaryButton")
  void onBackToReviewSummaryButtonClick(ClickEvent event) {
    // Navigation is passed as a callback to a processor built over the comment form ids, so
    // leaving the page goes through that processor rather than happening directly; the previous
    // and next file buttons follow the same pattern.
    SaveBeforeLeavingProcessor saveBeforeLeavingProcessor =
        new SaveBeforeLeavingProcessor(ConvoFormViewImpl.COMMENT_IDS);
    saveBeforeLeavingProcessor.perform((DomEvent) event, () -> History.newItem(targetHistoryToken));
  }

  @UiHandler("prevFileButton")
  void onPrevFileButtonClick(ClickEvent event) {
    SaveBeforeLeavingProcessor saveBeforeLeavingProcessor =
        new SaveBeforeLeavingProcessor(ConvoFormViewImpl.COMMENT_IDS);
    saveBeforeLeavingProcessor.perform((DomEvent) event, () -> presenter.goToPreviousFile());
  }

  @UiHandler("nextFileButton")
  void onNextFileButtonClick(ClickEvent event) {
    SaveBeforeLeavingProcessor saveBeforeLeavingProcessor =
        new SaveBeforeLeavingProcessor(ConvoFormViewImpl.COMMENT_IDS);
    saveBeforeLeavingProcessor.perform((DomEvent) event, () -> presenter.goToNextFile());
  }

  private void setDocumentTitle(String fileName) {
    Window.setTitle(DIFFVIEWER_TITLE_CAPTION + fileName);
  }

  @Override
  public void setFilePath(String path) {
    String truncatedPath = GWTPathUtils.limitPathToLength(path, 80);
    filePathLabel.setText(truncatedPath);
    filePathLabel.setTitle(path);
    setDocumentTitle(GWTPathUtils.getFileName(path));

    // Select the file's zoom level from local storage, if present.
    // If no entry in local storage exists, set to default zoom.
    PagedImageDiffZoomLevel zoomSelected = PagedImageDiffZoomLevel.fromLabel(
            getZoomFromLocalStorage(backToReviewSummaryButton.getText() + truncatedPath));
    if (zoomSelected != null) {
      setIsZoomFromLocalStorage(true);
      zoomLevelOptions.setValue(zoomSelected);
    } else {
      zoomLevelOptions.setValue(PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL);
    }
  }

  /**
   * Returns undefined when the browser has no localStorage and null when no entry exists; in both
   * cases fromLabel yields no level and setFilePath uses the default.
   */
  public native String getZoomFromLocalStorage(String reviewFileID) /*-{
    function getZoomFromLocalStorage(reviewFileID) {
      if (typeof localStorage == 'undefined') return;
      return localStorage.getItem(reviewFileID);
    }
    return getZoomFromLocalStorage(reviewFileID);
  }-*/;

  @Override
  public void setFileStatusSprite(ImageSprite sprite) {
    // setStyleName replaces all existing styles with the lowercased enum constant name, so a
    // constant named X_Y gives the single style x_y.
    fileStatus.setStyleName(sprite.name().toLowerCase());
  }

  @Override
  public void setFileStatusAlt(String altText) {
    fileStatus.setAltText(altText);
    fileStatus.setTitle(altText);
  }

  @Override
  public void setWhyPrevFileButtonNotEnabled(String whyNot) {
    // An empty or null reason enables the button with its default tooltip; any other text disables
    // it and shows that text as the reason.
    boolean enabled = Strings.isNullOrEmpty(whyNot);
    prevFileButton.setEnabled(enabled);
    prevFileButton.setTitle(enabled ? "Go to previous file" : whyNot);
  }

  @Override
  public void setWhyNextFileButtonNotEnabled(String whyNot) {
    boolean enabled = Strings.isNullOrEmpty(whyNot);
    nextFileButton.setEnabled(enabled);
    nextFileButton.setTitle(enabled ? "Go to next file" : whyNot);
  }

  private void setMouseTool(IPagedImageDiffSideView.ToogleButtonType toogleButtonType) {
    // The second argument is the inverse of the lock button, so it is true while the lock is up.
    presenter.setMouseToolType(toogleButtonType, !dragLockButton.isDown());
  }

  public void enableDocumentAndImageDisplayOptions(boolean enable) {
    magnifyToolGroup.setVisible(enable);
  }

  @UiHandler("pinModeButton")
  void onPinModeButtonValueChange(ValueChangeEvent<Boolean> event) {
    // Pin and drag-zoom are kept opposite: whichever state pin ends in, drag-zoom is set the other
    // way and the matching tool is sent to the presenter.
    if (pinModeButton.isDown()) {
      dragZoomButton.setDown(false);
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.POINTER);
    } else {
      dragZoomButton.setDown(true);
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.DRAG);
    }
  }

  @UiHandler("dragZoomButton")
  void onDragZoomButtonValueChange(ValueChangeEvent<Boolean> event) {
    if (dragZoomButton.isDown()) {
      pinModeButton.setDown(false);
      // Dragging works only at a fixed zoom, so the fit-to-page and fit-to-width levels are
      // swapped for 100% in both the list and the presenter before the drag tool is set.
      if (Objects.equals(zoomLevelOptions.getValue(), PagedImageDiffZoomLevel.FULL_PAGE)
          || Objects.equals(zoomLevelOptions.getValue(), PagedImageDiffZoomLevel.PAGE_WIDTH)) {
        zoomLevelOptions.setValue(PagedImageDiffZoomLevel.ONE_HUNDRED);
        presenter.setZoomLevel(PagedImageDiffZoomLevel.ONE_HUNDRED);
      }
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.DRAG);
    } else {
      pinModeButton.setDown(true);
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.POINTER);
    }
  }

  @UiHandler("dragLockButton")
  void onDragLockButtonValueChange(ValueChangeEvent<Boolean> event) {
    // Resends the current tool so the presenter receives the new lock state with it.
    if (dragZoomButton.isDown()) {
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.DRAG);
    } else {
      setMouseTool(IPagedImageDiffSideView.ToogleButtonType.POINTER);
    }
  }

  /**
   * Flips pin and drag-zoom together and returns null as Void requires; these visit methods change
   * only button states and make no presenter call.
   */
  public Void visitPushpinOn() {
    if (pinModeButton.isDown()) {
      pinModeButton.setDown(false);
      dragZoomButton.setDown(true);
    } else {
      pinModeButton.setDown(true);
      dragZoomButton.setDown(false);
    }
    return null;
  }

  public Void visitLockOn() {
    if (dragLockButton.isDown()) {
      dragLockButton.setDown(false);
    } else {
      dragLockButton.setDown(true);
    }
    return null;
  }

  public Void visitZoomPanOn() {
    if (dragZoomButton.isDown()) {
      dragZoomButton.setDown(false);
      pinModeButton.setDown(true);
    } else {
      dragZoomButton.setDown(true);
      pinModeButton.setDown(false);
    }
    return null;
  }

  @Override
  public boolean isDragZoomButtonDown() {
    return dragZoomButton.isDown();
  }

  @Override
  public boolean isDragLockButtonDown() {
    // Returns the inverse of the button state, in the same way setMouseTool passes it to the
    // presenter.
    return !dragLockButton.isDown();
  }

  @Override
  public void enableDisplayButton(boolean enabled) {
    if(enabled){
      displayButton.setVisible(true);
    }else{
      displayButton.setVisible(false);
    }
  }

  /**
   * Hides the search buttons and controls if the diff is not a
   * {@link com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search.ISearchableDiff
   * Searchable Diff}
   *
   * @param diff
   *     Diff View to setup
   */
  @Deprecated
  public void setupSearch(IAbstractDiffView<?, ?> diff) {
    searchBox.setValue("");
    searchControlsGroup.setVisible(diff instanceof ISearchableDiff);
  }

  /**
   * Shows or hides the search buttons and controls
   *
   * @param isVisible
   *     A boolean indicating whether to show the search controls
   */
  public void setupSearch(boolean isVisible) {
    searchBox.setValue("");
    searchControlsGroup.setVisible(isVisible);
  }

  public void enableDiffButtons(boolean isEnabled) {
    // All four buttons are shown or hidden together; the constructor starts them hidden.
    externalDiffButton.setVisible(isEnabled);
    downloadButton.setVisible(isEnabled);
    displayButton.setVisible(isEnabled);
    helpButton.setVisible(isEnabled);
  }

  @Override
  public final void setSearchResult(int searchResultIndex, int searchResultCount) {
    // The result area is hidden only when there are no matches and the box is empty; typed text
    // with no matches shows "Not found".
    boolean hasSearchText = !Strings.isNullOrEmpty(searchBox.getValue());

    boolean hasResult = (searchResultCount > 0) || hasSearchText;
    if (!hasResult) {
      searchResultText.setVisible(false);
      prevSearchResultButton.setVisible(false);
      nextSearchResultButton.setVisible(false);
    } else {
      searchResultText.setVisible(true);
      prevSearchResultButton.setVisible(true);
      nextSearchResultButton.setVisible(true);

      String resultString;
      if (searchResultCount == 0) {
        resultString = "Not found";
      } else {
        // The index counts from zero, so index 2 of 5 displays "3 of 5".
        resultString = (searchResultIndex + 1) + " of " + searchResultCount;
      }
      searchResultText.setText(resultString);

      // Stepping is enabled only for two or more matches, so a single match shows "1 of 1" with
      // both buttons disabled.
      boolean buttonShouldbeEnabled = searchResultCount > 1;
      prevSearchResultButton.setEnabled(buttonShouldbeEnabled);
      nextSearchResultButton.setEnabled(buttonShouldbeEnabled);

      prevSearchResultButton.setTitle(buttonShouldbeEnabled ? "Go to previous result" : "No previous result");
      nextSearchResultButton.setTitle(buttonShouldbeEnabled ? "Go to next result" : "No next result");
    }
  }

  @Override
  public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel) {
    // The true argument asks the list box to fire a value-change event, and the presenter is then
    // told the new level directly.
    zoomLevelOptions.setValue(zoomLevel, true);
    presenter.setZoomLevel(zoomLevel);
  }

  @Override
  public PagedImageDiffZoomLevel getZoomLevel() {
    return zoomLevelOptions.getValue();
  }

  @UiHandler("searchBox")
  void onSearchBoxKeyUp(KeyUpEvent event) {
    // Only the Enter key starts a search, using the box's current text.
    if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
      presenter.search(searchBox.getText());
    }
  }

  @UiHandler("prevSearchResultButton")
  void onPrevSearchResultClick(ClickEvent event) {
    presenter.goToPrevSearchResult();
  }

  @UiHandler("nextSearchResultButton")
  void onNextSearchResultClick(ClickEvent event) {
    presenter.goToNextSearchResult();
  }

  public void updateOptionsPopup() {
    // Swaps in a fresh options view only while the popup is open; a closed popup gets its view on
    // the next display click.
    if (optionsPopup.isShowing()) {
      optionsPopup.setWidget(presenter.getOptionsView());
    }
  }

  @UiHandler("displayButton")
  void onDisplayButtonClick(ClickEvent event) {
    // The button stays disabled while the popup is open and is enabled again by the close
    // handler's timer.
    displayButton.setEnabled(false);
    // Navigating through browser history also hides the popup.
    optionsPopup.setAutoHideOnHistoryEventsEnabled(true);
    optionsPopup.setWidget(presenter.getOptionsView());
    optionsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      @Override
      public void setPosition(int offsetWidth, int offsetHeight) {
        int popupTopWidth = displayButton.getAbsoluteLeft();
        int popupRight = Window.getClientWidth();
        // The popup is placed under the button with its left edge at the button's left edge; if
        // that would pass the window's right edge it is right-aligned with the button instead. For
        // example, left 900, button full width 30, popup width 200 and window 1000 give 900 + 30 −
        // 200 = 730.
        if (popupTopWidth + offsetWidth > popupRight) {
          popupTopWidth += WebClientUtils.getWidgetFullWidth(displayButton);
          popupTopWidth -= offsetWidth;
        }
        int popupTopHeight = displayButton.getAbsoluteTop();
        popupTopHeight += displayButton.getOffsetHeight();
        optionsPopup.setPopupPosition(popupTopWidth, popupTopHeight);
      }
    });
  }

  @UiHandler("helpButton")
  void onHelpButtonClick(ClickEvent event) {
    // Uses the same disable, auto-hide and placement steps as the display button, but with the
    // help popup and the help view.
    helpButton.setEnabled(false);
    helpPopup.setAutoHideOnHistoryEventsEnabled(true);
    helpPopup.setWidget(helpView);
    helpPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      @Override
      public void setPosition(int offsetWidth, int offsetHeight) {
        int popupTopWidth = helpButton.getAbsoluteLeft();
        int popupRight = Window.getClientWidth();
        if (popupTopWidth + offsetWidth > popupRight) {
          popupTopWidth += WebClientUtils.getWidgetFullWidth(helpButton);
          popupTopWidth -= offsetWidth;
        }
        int popupTopHeight = helpButton.getAbsoluteTop();
        popupTopHeight += helpButton.getOffsetHeight();
        helpPopup.setPopupPosition(popupTopWidth, popupTopHeight);
      }
    });
  }
}
