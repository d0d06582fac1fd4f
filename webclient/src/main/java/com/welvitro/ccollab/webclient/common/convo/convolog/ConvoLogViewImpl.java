/*
 * Renders a review conversation as partitions (a header plus a body per author run) holding
 * comment divs, shown either as one combined log or as three tabs for user chat, system messages
 * and everything. The presenter feeds it through addPartition and addComment, and comments always
 * land in the body of the most recent partition of each panel. With tabs enabled each comment
 * exists twice in the DOM: once under "comment-<id>" in the user or system tab and once under
 * "comment-<id>-tab-all-msg" in the all tab. Later state changes (read, redacted, editable,
 * edited, deleted) are applied to both copies by looking them up by id in the document. Clicks on
 * a comment's delete or edit anchor are routed back to the presenter or to the parent form.
 */
package com.welvitro.ccollab.webclient.common.convo.convolog;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlDivBuilder;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.webclient.common.AwesomeButton;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.convo.ConvoViewImpl;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.linkify.ElementHasHtml;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IDateTimeTemplates;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.logging.Logger;

public class ConvoLogViewImpl extends Composite implements IConvoLogView {
  private static final Logger LOGGER = Logger.getLogger(ConvoLogViewImpl.class.getName());
  private static final String STYLE_NAME = "ccollab-ConvoLog";
  /**
   * Suffix appended to the current user's login to form the localStorage key that remembers the
   * selected tab per user.
   */
  private static final String TAB_KEY_LS = "-selected-tab";
  private static final String TAB_USER_ID = "userMessageTab";
  private static final String TAB_SYSTEM_ID = "systemMessageTab";
  private static final String TAB_ALL_ID = "allMessageTab";
  private static GeneralChatViewImplUiBinder uiBinder = GWT.create(GeneralChatViewImplUiBinder.class);
  /**
   * Maps a comment type to its CSS class; built in the constructor only after UiBinder has
   * injected the style.
   */
  private final IConvoLogStyle.CommentTypeStyleVisitor commentTypeStyleVisitor;
  @UiField IWebclientResources common;
  @UiField IConvoLogStyle style;
  @UiField AwesomeButton markReadButton;
  @UiField AwesomeButton markAcceptedButton;
  @UiField TabLayoutPanel tabPanel;
  @UiField FlowPanel chatLogUser;
  @UiField FlowPanel chatLogSystem;
  @UiField FlowPanel chatLogAll;
  @UiField ChatLogContentPanel chatLogContentPanelUser;
  @UiField ChatLogContentPanel chatLogContentPanelSystem;
  @UiField ChatLogContentPanel chatLogContentPanelAll;
  @UiField InlineLabel updateIcon;
  private UserDateTimeFormat userDateTimeFormat;
  /**
   * Body element of the most recent partition in each panel; addComment appends into these, and
   * clearTabs resets them to null.
   */
  private Element lastPartitionBodyUser;
  private Element lastPartitionBodySystem;
  private Element lastPartitionBodyAll;
  /**
   * Counts partitions ever added; used only in debug ids of headers and bodies and never reset, so
   * ids stay distinct across resets.
   */
  private int numPartitions = 0;
  /**
   * Set by onEnsureDebugId; while null, partition headers and bodies get no id.
   */
  private String debugId;
  private ConvoLogActivity presenter;
  /**
   * Must be set before any tab switch or comment click, since both reach through it to the form's
   * text area and edit actions.
   */
  private ConvoViewImpl parentForm;
  private boolean tabsViewEnabled = false;

  public ConvoLogViewImpl() {
    // Binding must come first so the style field is injected before the visitor below wraps it.
    initWidget(uiBinder.createAndBindUi(this));
    commentTypeStyleVisitor = new IConvoLogStyle.CommentTypeStyleVisitor(style);

    initTabs();
    setStyleName(STYLE_NAME);
    chatLogUser.addStyleName("ccollab-ConvoLogChatLogUser");
    chatLogSystem.addStyleName("ccollab-ConvoLogChatLogSystem");
    chatLogAll.addStyleName("ccollab-ConvoLogChatLogAll");
    tabPanel.addDomHandler(getTabClickHandler(), ClickEvent.getType());
    ClickHandler commentClickHandler = getCommentClickHandler();
    // The system panel gets no comment click handler, so its delete and edit anchors do nothing
    // there.
    chatLogUser.addDomHandler(commentClickHandler, ClickEvent.getType());
    chatLogAll.addDomHandler(commentClickHandler, ClickEvent.getType());
  }

  /**
   * The ids set here are what the tab click handler matches on. Until enableTabs is called the
   * view shows only the combined log, with the tab strip hidden.
   */
  private void initTabs() {
    tabPanel.getTabWidget(0).getElement().setId(TAB_USER_ID);
    tabPanel.getTabWidget(1).getElement().setId(TAB_SYSTEM_ID);
    tabPanel.getTabWidget(2).getElement().setId(TAB_ALL_ID);
    tabsViewEnabled = false;
    chatLogUser.setVisible(false);
    chatLogSystem.setVisible(false);
    chatLogAll.setVisible(true);
    tabPanel.setVisible(false);
    clearTabs();
  }

  private void clearTabs() {
    chatLogContentPanelUser.clear();
    chatLogContentPanelSystem.clear();
    chatLogContentPanelAll.clear();
    lastPartitionBodyUser = null;
    lastPartitionBodySystem = null;
    lastPartitionBodyAll = null;
  }

  /**
   * Switches to the tabbed layout with the user tab visible. Later addComment calls then create
   * the extra all-tab copy, so call this before comments are added.
   */
  @Override
  public void enableTabs() {
    tabsViewEnabled = true;
    chatLogUser.setVisible(true);
    chatLogSystem.setVisible(false);
    chatLogAll.setVisible(false);
    tabPanel.setVisible(true);
  }

  @Override
  public boolean isTabsEnabled() {
    return tabsViewEnabled;
  }

  private ClickHandler getTabClickHandler() {
    // Resolves which tab header was clicked by id. If the clicked element has no id, the first
    // child of its first child is checked instead, so a click that lands on the tab's outer
    // wrapper is still recognized.
    return event -> {
      LOGGER.finest("Examining click event in convo log");
      EventTarget target = event.getNativeEvent().getEventTarget();
      if (!Element.is(target)) {
        LOGGER.finest("Click was not on an element");
        return;
      }

      Element targetElement = Element.as(target);
      String tabId = targetElement.getId();
      if (Strings.isNullOrEmpty(tabId)) {
        Element child = targetElement.getFirstChildElement();
        Element grandChild = child == null ? null : child.getFirstChildElement();
        tabId = grandChild == null ? "" : Strings.nullToEmpty(grandChild.getId());
      }

      // Tab ids map to 1-based numbers, the same scheme stored in localStorage, where 0 means
      // nothing stored.
      switch (tabId) {
        case TAB_USER_ID:
          switchToTab(1);
          break;
        case TAB_SYSTEM_ID:
          switchToTab(2);
          break;
        case TAB_ALL_ID:
          switchToTab(3);
          break;
        default:
          LOGGER.finest("Click was not on a tab element");
          break;
      }

    };
  }

  /**
   * Shows only the chosen log. Choosing 1 shows user, 2 shows system, and any other value falls
   * through to all. On the system tab the mark buttons are hidden and the text area is disabled.
   * The choice is persisted only when a presenter exists, since the key needs the current login.
   */
  private void switchToTab(int selectedTab) {
    chatLogUser.setVisible(false);
    chatLogSystem.setVisible(false);
    chatLogAll.setVisible(false);
    if (selectedTab == 1) {
      chatLogUser.setVisible(true);
      makeButtonsVisible(true);
    } else if (selectedTab == 2) {
      chatLogSystem.setVisible(true);
      makeButtonsVisible(false);
    } else {
      chatLogAll.setVisible(true);
      makeButtonsVisible(true);
    }

    // TabLayoutPanel is 0-based, so tab 3 selects index 2.
    tabPanel.selectTab(selectedTab - 1);
    if (Objects.nonNull(presenter)) {
      updateSelectedTabInLocalStorage(presenter.getCurrentUserLogin() + TAB_KEY_LS, selectedTab);
    }
  }

  public native void updateSelectedTabInLocalStorage(String key, int selectedTab) /*-{
    if ($wnd.localStorage) {
      $wnd.localStorage.setItem(key, selectedTab);
    }
  }-*/;

  /**
   * Returns 0 when storage is unavailable or the key was never written. setPresenter treats that 0
   * as keep the default tab.
   */
  public native int getSelectedTabFromLocalStorage(String key) /*-{
    if ($wnd.localStorage && $wnd.localStorage.hasOwnProperty(key)) {
      return $wnd.localStorage.getItem(key);
    }

    return 0;
  }-*/;

  private void makeButtonsVisible(boolean enable) {
    markAcceptedButton.setVisible(enable);
    markReadButton.setVisible(enable);
    parentForm.getForm().enableTextArea(enable);
  }

  /**
   * Acts only on clicks whose target carries the redact or edit anchor class. The anchor's parent
   * is the comment div, whose id may carry the all-tab suffix. The suffix is stripped before the
   * id is parsed, so both copies of a comment resolve to the same comment.
   */
  private ClickHandler getCommentClickHandler() {
    return event -> {
      LOGGER.finest("Examining click event in convo log");
      EventTarget target = event.getNativeEvent().getEventTarget();
      if (!Element.is(target)) {
        LOGGER.finest("Click was not on an element");
        return;
      }

      Element targetElement = Element.as(target);
      if (!Strings.nullToEmpty(targetElement.getClassName()).contains(style.redactAnchor())
              && !Strings.nullToEmpty(targetElement.getClassName()).contains(style.editAnchor())) {
        LOGGER.finest("Click was not on a redact anchor");
        return;
      }

      LOGGER.info("Handling redact click");
      // Stops the anchor's default navigation and keeps the click from reaching outer handlers.
      event.stopPropagation();
      event.preventDefault();
      Element commentElement = targetElement.getParentElement();
      assert commentElement.getClassName() != null && commentElement.getClassName().contains(style.comment());
      int commentId = IConvoLogView.getCommentId(targetElement.getParentElement().getId().replace("-tab-all-msg", ""));

      // Edit is allowed only if the comment div has the editable class. Delete is allowed only if
      // it has the redactable class, and then an editable comment is deleted after confirmation
      // while any other comment is marked redacted.
      if (commentElement.getClassName().contains(style.editable())
              && Strings.nullToEmpty(targetElement.getClassName()).contains(style.editAnchor())) {
        parentForm.getForm().editComment(commentElement, commentId);
      } else if (commentElement.getClassName().contains(style.redactable())
              && Strings.nullToEmpty(targetElement.getClassName()).contains(style.redactAnchor())) {
        if (commentElement.getClassName().contains(style.editable())) {
          deleteCommentConfirmation(commentId);
        } else {
          presenter.markRedacted(commentId);
        }

      } else {
        LOGGER.warning("Comment not redactable");
      }

    };
  }

  public ConvoLogActivity getPresenter() {
    return presenter;
  }

  /**
   * On confirm, deletes the comment and then runs the form's post-edit actions, with the update
   * indicator shown around these calls before the dialog closes. Cancel only closes the dialog.
   */
  private void deleteCommentConfirmation(final int commentId) {
    ConfirmDialog confirmPopup = new ConfirmDialog(
            "Confirm to delete comment",
            "Please confirm that you would like to delete the comment.",
            "Confirm",
            "Cancel") {

      @Override
      protected void performOk() {
        showUpdateIndicator();
        presenter.deleteComment(commentId);
        parentForm.getForm().postEditActions();
        hideUpdateIndicator();
        super.performOk();
      }

      @Override
      protected void performCancel() {
        super.performCancel();
      }
    };
    confirmPopup.center();
  }

  public void setParentForm(ConvoViewImpl parentForm) {
    this.parentForm = parentForm;
  }

  private static String getCommentElementId(String commentId) {
    return "comment-" + commentId;
  }

  /**
   * Looks the id up in the whole document, so it throws NoSuchElementException when the comment is
   * not rendered or the view is detached.
   */
  private static Element getCommentElement(String commentId) throws NoSuchElementException {
    Element commentElement = getCommentElementIfAttached(commentId);
    if (commentElement == null) {
      throw new NoSuchElementException("Comment " + commentId + " not found in DOM");
    }
    return commentElement;
  }

  private static Element getCommentElementIfAttached(String commentId) {
    return Document.get().getElementById(getCommentElementId(commentId));
  }

  /**
   * When tabs are enabled, restores the tab this user last picked, if one was stored.
   */
  @Override
  public void setPresenter(ConvoLogActivity presenter) {
    this.presenter = presenter;
    if (Objects.nonNull(presenter) && isTabsEnabled()) {
      int selectedTab = getSelectedTabFromLocalStorage(presenter.getCurrentUserLogin() + TAB_KEY_LS);
      if (selectedTab > 0) {
        switchToTab(selectedTab);
      }
    }
  }

  @Override
  public void setWhyNotAllowedToAccept(String whyNot) {
    markAcceptedButton.setEnabled(Strings.isNullOrEmpty(whyNot));
    markAcceptedButton.setTitle(MoreObjects.firstNonNull(whyNot, "Mark Accepted"));
  }

  @Override
  public void setWhyNotAllowedToMarkRead(String whyNot) {
    markReadButton.setEnabled(Strings.isNullOrEmpty(whyNot));
    markReadButton.setTitle(Strings.nullToEmpty(whyNot));
  }

  /**
   * Opens a new partition: user-chat types go to the user panel and other types to the system
   * panel, and every partition is also added to the all panel, with tabs enabled or not. The
   * remote system title is shown only for REMOTE_SYSTEM comments.
   */
  @Override
  public void addPartition(String creatorName,
                           String initials,
                           Date creationDate,
                           boolean outdated,
                           CommentType commentType,
                           String remoteSystemTitle) {
    // Incremented before the elements are built so the header and body ids carry this partition's
    // number, starting at 1.
    numPartitions++;
    String remoteSystemName = "";
    if (Objects.equals(CommentType.REMOTE_SYSTEM, commentType)) {
      remoteSystemName = remoteSystemTitle;
    }
    if (CommentType.isUserChatDriven(commentType)) {
      lastPartitionBodyUser = addPartitionToChat(chatLogContentPanelUser, creatorName, initials, creationDate, outdated, remoteSystemName);
    } else {
      lastPartitionBodySystem = addPartitionToChat(chatLogContentPanelSystem, creatorName, initials, creationDate, outdated, remoteSystemName);
    }

    lastPartitionBodyAll = addPartitionToChat(chatLogContentPanelAll, creatorName, initials, creationDate, outdated, remoteSystemName);
  }

  private Element addPartitionToChat(ChatLogContentPanel chatLog,
                                     String creatorName,
                                     String initials,
                                     Date creationDate,
                                     boolean outdated,
                                     String remoteSystemName) {
    Element header = createCommentHeader(creatorName, initials, creationDate, outdated, remoteSystemName);
    Element body = createCommentBody();
    chatLog.addPartition(header, body, initials);
    return body;
  }

  @Override
  public ChatLogContentPanel getAllMessagesTabContent() {
    return chatLogContentPanelAll;
  }

  /**
   * Requires addPartition to have been called since the last reset: without tabs it appends
   * straight to the all body. For example, with tabs on, comment 42 of a user type becomes
   * "comment-42" in the user tab and "comment-42-tab-all-msg" in the all tab.
   */
  @Override
  public void addComment(int commentId,
                         String text,
                         CommentType type,
                         Date creationDate,
                         boolean read,
                         String whyNotAllowedToRedact,
                         PublishState publishState,
                         Boolean isEditable) {
    Element commentElement = createCommentElement(String.valueOf(commentId), text, type, creationDate, read, whyNotAllowedToRedact, publishState, isEditable);
    if (!isTabsEnabled()) {
      lastPartitionBodyAll.appendChild(commentElement);
      return;
    }

    if (lastPartitionBodyUser != null && CommentType.isUserChatDriven(type)) {
      lastPartitionBodyUser.appendChild(commentElement);
    }

    if (lastPartitionBodySystem != null && !CommentType.isUserChatDriven(type)) {
      lastPartitionBodySystem.appendChild(commentElement);
    }

    // The all-messages tab gets its own copy, with a suffixed id to keep DOM ids unique
    if (lastPartitionBodyAll != null) {
      Element commentElementWithSuffixId = createCommentElement(isTabsEnabled() ? commentId + "-tab-all-msg" : String.valueOf(commentId), text, type, creationDate, read, whyNotAllowedToRedact, publishState, isEditable);
      lastPartitionBodyAll.appendChild(commentElementWithSuffixId);
    }
  }

  /**
   * Builds the comment div. Its class list encodes state: unread, redacted, redactable when no
   * reason blocks redaction, and editable. The click handler and the set/mark methods read and
   * toggle these classes. Children are in a fixed order (image, text, delete anchor, optional edit
   * anchor), and other code relies on the text div being child 1.
   */
  private Element createCommentElement(String commentId,
                                       String text,
                                       CommentType type,
                                       Date creationDate,
                                       boolean read,
                                       String whyNotAllowedToRedact,
                                       PublishState publishState,
                                       Boolean isEditable) {
    HtmlDivBuilder comment = HtmlBuilderFactory.get().createDivBuilder();
    comment.id(getCommentElementId(commentId));
    StringBuilder classNameBuilder = new StringBuilder(style.comment());
    classNameBuilder.append(' ').append(type.accept(commentTypeStyleVisitor));
    if (!read) {
      classNameBuilder.append(' ').append(style.unread());
    }
    if (publishState == PublishState.REDACTED) {
      classNameBuilder.append(' ').append(style.redacted());
    }
    if (Strings.isNullOrEmpty(whyNotAllowedToRedact)) {
      classNameBuilder.append(' ').append(style.redactable());
    }
    if (isEditable) {
      classNameBuilder.append(' ').append(style.editable());
    }
    comment.className(classNameBuilder.toString());
    // In compact view the date is not shown in a header, so it goes into the comment's tooltip
    // instead.
    if (WebClientUtils.isCompactView()) {
      String formattedDateTime = getCreationDateText(creationDate);
      comment.title(formattedDateTime);
    }
    comment.startDiv().className(style.commentImage()).endDiv();
    // The text is escaped and its newlines become line breaks, so user text cannot inject markup.
    comment.startDiv().className(style.commentText()).html(
            new SafeHtmlBuilder().appendEscapedLines(text).toSafeHtml()
    ).endDiv();
    // The delete anchor is always present. Its tooltip is "Delete", or the reason redaction is not
    // allowed.
    comment.startAnchor().title(Strings.isNullOrEmpty(whyNotAllowedToRedact) ? "Delete" : whyNotAllowedToRedact).className(style.redactAnchor()).endAnchor();
    if (isEditable) {
      comment.startAnchor().title("Edit").className(style.editAnchor()).endAnchor();
    }
    return comment.finish();
  }

  @Override
  public ElementHasHtml getCommentHasHtml(String commentId) {
    return new CommentHasHtml(commentId);
  }

  /**
   * Updates the plain-id copy and, with tabs on, the all-tab copy. Each throws
   * NoSuchElementException if that copy is not in the document.
   */
  @Override
  public void markedRead(int commentId) {
    getCommentElement(String.valueOf(commentId)).removeClassName(style.unread());
    if (isTabsEnabled()) {
      getCommentElement(commentId + "-tab-all-msg").removeClassName(style.unread());
    }
  }

  @Override
  public void redacted(int commentId) {
    getCommentElement(String.valueOf(commentId)).addClassName(style.redacted());
    if (isTabsEnabled()) {
      getCommentElement(commentId + "-tab-all-msg").addClassName(style.redacted());
    }
  }

  @Override
  public void setRedactable(int commentId, boolean redactable) {
    applyRedactableStyles(String.valueOf(commentId), redactable);
    if (isTabsEnabled()) {
      applyRedactableStyles(commentId + "-tab-all-msg", redactable);
    }
  }

  /**
   * Toggles the redactable class that the click handler checks before allowing delete or redact.
   */
  private void applyRedactableStyles(String commentId, boolean redactable) {
    Element elementTabAll = getCommentElement(commentId);
    if (redactable) {
      elementTabAll.addClassName(style.redactable());
    } else {
      elementTabAll.removeClassName(style.redactable());
    }
  }

  @Override
  public void setEditable(int commentId, boolean editable) {
    applyEditableStyles(String.valueOf(commentId), editable);
    if (isTabsEnabled()) {
      applyEditableStyles(commentId + "-tab-all-msg", editable);
    }
  }

  private void applyEditableStyles(String commentId, boolean editable) {
    Element elementTabAll = getCommentElement(commentId);
    if (editable) {
      elementTabAll.addClassName(style.editable());
    } else {
      elementTabAll.removeClassName(style.editable());
    }
  }

  @Override
  public void setTextEdited(int commentId, String text) {
    applyEditedText(String.valueOf(commentId), text);
    if (isTabsEnabled()) {
      applyEditedText(commentId + "-tab-all-msg", text);
    }
  }

  /**
   * Replaces only the text div (child 1) with escaped text. A comment with two or fewer children,
   * such as one already emptied by applyDeletedComment, is left unchanged.
   */
  private void applyEditedText(String commentId, String text) {
    NodeList<Node> childNodesTabAll = getCommentElement(commentId).getChildNodes();
    if (childNodesTabAll.getLength() > 2) {
      Element commentDiv = (Element) childNodesTabAll.getItem(1);
      commentDiv.setInnerHTML(new SafeHtmlBuilder().appendEscapedLines(text).toSafeHtml().asString());
    }
  }

  @Override
  public void commentDeleted(int commentId) {
    applyDeletedComment(String.valueOf(commentId));
    if (tabsViewEnabled) {
      applyDeletedComment(commentId + "-tab-all-msg");
    }
  }

  /**
   * Empties the comment div but keeps the element with its id and classes, so later id lookups
   * still find it.
   */
  private void applyDeletedComment(String commentId) {
    Element commentElementTabAll = getCommentElement(commentId);
    commentElementTabAll.setInnerHTML("");
  }

  @Override
  public void preserveScroll(Runnable runnable) {
    WebClientUtils.preserveScroll(runnable);
  }

  @Override
  public void reset() {
    clearTabs();
    hideUpdateIndicator();
  }

  @Override
  public void showUpdateIndicator() {
    updateIcon.setVisible(true);
  }

  @Override
  public void hideUpdateIndicator() {
    updateIcon.setVisible(false);
  }

  @UiHandler("markReadButton")
  void onMarkReadAnchorClick(ClickEvent event) {
    showUpdateIndicator();
    presenter.markRead();
  }

  @UiHandler("markAcceptedButton")
  void onMarkAcceptedAnchorClick(ClickEvent event) {
    // The button is disabled at once so the action cannot be repeated while the request is
    // pending.
    showUpdateIndicator();
    presenter.markAccepted();
    markAcceptedButton.setEnabled(false);
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);
    markReadButton.ensureDebugId(baseID + ".markReadButton");
    markAcceptedButton.ensureDebugId(baseID + ".markAcceptedButton");
    chatLogContentPanelUser.ensureDebugId(baseID + ".chatLogUser");
    chatLogContentPanelSystem.ensureDebugId(baseID + ".chatLogSystem");
    chatLogContentPanelAll.ensureDebugId(baseID + ".chatLogAll");
    tabPanel.ensureDebugId("chatTabPanel");
    debugId = baseID;
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    presenter.viewAttached();
    hideUpdateIndicator();
  }

  /**
   * With a debugId of "convo", the third partition's header gets id
   * "convochatLog.partition_3.header", with no separator added. The date span shows the full text
   * with a leading space and repeats it as its tooltip.
   */
  private Element createCommentHeader(String creatorName, String initials, Date creationDate, boolean outdated, String remoteSystemName) {
    DivBuilder builder = ElementBuilderFactory.get().createDivBuilder();
    builder.className(style.partitionHeader());
    if (debugId != null) {
      builder.id(debugId + "chatLog.partition_" + numPartitions + ".header");
    }

    if (outdated) {
      builder.startDiv().className(style.outdatedComment()).title("This comment can be outdated as a result of rebase operations.").endDiv();
    }

    builder.startSpan().className(style.userName()).text(creatorName).endSpan();
    builder.startSpan().className(style.initials()).text(initials).endSpan();
    String creationDateStyle = style.creationDate();
    String formattedDateTime = getCreationDateText(creationDate);
    String creationDateText = " " + formattedDateTime;
    builder.startSpan().className(creationDateStyle).title(formattedDateTime).text(creationDateText).endSpan();
    if (!Strings.isNullOrEmpty(remoteSystemName)) {
      builder.startSpan().className(style.creationDate()).text(" on " + remoteSystemName).endSpan();
    }
    return builder.finish();
  }

  private Element createCommentBody() {
    DivBuilder builder = ElementBuilderFactory.get().createDivBuilder();
    builder.className(style.partitionBody() + " " + "ccollab-ConvoLogPartitionBody");
    if (debugId != null) {
      builder.id(debugId + "chatLog.partition_" + numPartitions + ".body");
    }

    return builder.finish();
  }

  /**
   * Formats the date and the time separately with the user's formats, then merges them through the
   * shared date-at-time template.
   */
  private String getCreationDateText(Date creationDate) {
    final UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
    final DateTimeFormat dateFormat = userDateTimeFormat.getDateFormat();
    final String formattedDate = dateFormat.format(creationDate);
    final DateTimeFormat timeFormat = userDateTimeFormat.getTimeFormat();
    final String formattedTime = timeFormat.format(creationDate);
    final IDateTimeTemplates dateTimeTemplates = DateUtils.getDateTimeTemplates();
    final SafeHtml dateTimeTemplate = dateTimeTemplates.getOnDateAtTime(formattedDate, formattedTime);
    return dateTimeTemplate.asString();
  }

  /**
   * Falls back lazily to a default format until setUserDateTimeFormat supplies one.
   */
  private UserDateTimeFormat getUserDateTimeFormat() {
    if (userDateTimeFormat == null) {
      userDateTimeFormat = new UserDateTimeFormat();
    }
    return userDateTimeFormat;
  }

  @Override
  public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
    this.userDateTimeFormat = userDateTimeFormat;
    updateDateTimeFormats();
  }

  private void updateDateTimeFormats() {
    if (presenter == null) {
      return;
    }
    presenter.updateComments();
  }

  interface GeneralChatViewImplUiBinder extends UiBinder<Widget, ConvoLogViewImpl> {
  }

  /**
   * Gives HTML access to a comment's text div by comment id, where the id may carry the all-tab
   * suffix. Equality and hash use only that id.
   */
  public static final class CommentHasHtml extends ElementHasHtml {
    private final String commentId;

    public CommentHasHtml(String commentId) {
      this.commentId = commentId;
    }

    @Override
    public boolean equals(Object obj) {
      return (obj instanceof CommentHasHtml) && Objects.equals(((CommentHasHtml) obj).commentId, commentId);
    }

    @Override
    public int hashCode() {
      return commentId.hashCode();
    }

    @Override
    protected boolean isAttached() {
      // Checks the plain-id copy even for an all-tab id, so both copies count as attached whenever
      // the primary one is rendered.
      return getCommentElementIfAttached(commentId.replace("-tab-all-msg", "")) != null;
    }

    @Override
    protected Element getElement() throws NoSuchElementException {
      // Returns child 1, the text div built by createCommentElement. Throws if the comment is not
      // in the document.
      Element commentElement = getCommentElement(commentId);
      assert commentElement.getChildCount() > 2 : "Expected more elements under comment";
      return Element.as(commentElement.getChild(1));
    }
  }

}
