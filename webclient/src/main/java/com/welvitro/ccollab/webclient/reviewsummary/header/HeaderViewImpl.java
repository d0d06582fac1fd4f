/*
 * Builds the review page header from a UiBinder template: a review number and title, a phase
 * diagram, drop-downs for action items, recent reviews and review actions, a row of page anchors,
 * and a content panel for the current page. Each action click goes through a
 * SaveBeforeLeavingProcessor and then calls the presenter or an ActionsViewImpl, and setPresenter
 * creates both. So setPresenter must come before any action, confirmation or why-not call.
 * onEnsureDebugId must come before setPresenter for the actions view to get the debug id. After
 * any activation call, exactly one page anchor carries the active style.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingClickHandler;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingProcessor;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.NextStepsActivityCommon;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.ActionsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.IActionsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.controls.PhaseDiagram;
import com.welvitro.ccollab.webclient.reviewsummary.overview.RejectReviewDialog;

import java.util.Arrays;
import java.util.Map;

public class HeaderViewImpl extends Composite implements IHeaderView {

  private static HeaderViewImplUiBinder uiBinder = GWT.create(HeaderViewImplUiBinder.class);
  @UiField
  Anchor actionItemsAnchor;
  @UiField
  InlineHTML actionItemsIcon;
  @UiField
  HTMLPanel actionItemsHtml;
  @UiField
  Anchor recentReviewsAnchor;
  @UiField
  HTMLPanel recentReviewsIcon;
  @UiField
  HTMLPanel recentReviewsPanelList;
  @UiField
  HTMLPanel recentReviewsHtml;
  @UiField
  HTMLPanel reviewTitleHtml;
  @UiField
  InlineHTML reviewNumber;
  @UiField
  InlineHTML reviewTitle;
  @UiField
  HTMLPanel reviewActionsIcon;
  @UiField
  HTMLPanel reviewActionsHtml;
  @UiField
  SimplePanel contentPanel;
  @UiField
  Anchor detailsAnchor;
  @UiField
  Anchor copyReviewAnchor;
  @UiField
  Anchor cancelAnchor;
  @UiField
  Anchor uncancelAnchor;
  @UiField
  Anchor deleteAnchor;
  @UiField
  Anchor reopenAnchor;
  @UiField
  Anchor rejectAnchor;
  @UiField
  Anchor archiveAnchor;
  @UiField
  Anchor summaryAnchor;
  @UiField
  Anchor participantsAnchor;
  @UiField
  Anchor systemLinksAnchor;
  @UiField
  Anchor defectLogAnchor;
  @UiField
  Anchor chatAnchor;
  @UiField
  Anchor reviewMaterialsAnchor;
  @UiField
  PhaseDiagram phaseDiagram;
  @UiField
  Anchor reviewActionsAnchor;

  /**
   * Shared by all instances and injected once in the static block below, so the class names from
   * header.css apply before any header is built.
   */
  private static final IResources.IStyle STYLE;

  static {
    IResources resource = GWT.create(IResources.class);
    STYLE = resource.style();
    STYLE.ensureInjected();
  }

  /**
   * Set by onEnsureDebugId and null until then. setPresenter and showRejectReviewDialog read it.
   */
  private String baseID;
  /**
   * Set only by setPresenter, as a cast of the NextStepsActivityCommon it receives. The click
   * handlers call it without a null check.
   */
  private IActionsActivity presenter;

  /**
   * Created again on each setPresenter call with the baseID of that moment. The confirmation and
   * why-not methods delegate to it.
   */
  private ActionsViewImpl actionsView;

  public HeaderViewImpl() {

    // Binds the template first, because every field used below stays null until this returns.
    initWidget(uiBinder.createAndBindUi(this));

    // Append icons to their anchors.
    DOM.appendChild(actionItemsAnchor.getElement(), actionItemsIcon.getElement());
    DOM.appendChild(recentReviewsAnchor.getElement(), recentReviewsIcon.getElement());
    DOM.appendChild(reviewActionsAnchor.getElement(), reviewActionsIcon.getElement());

    // Register event on actionItemAnchor for save before leaving processor
    actionItemsAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(actionItemsAnchor, Arrays.asList("commentTextarea")));

    // Register event on detailsAnchor for save before leaving processor
    detailsAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(detailsAnchor, Arrays.asList("commentTextarea")));
  }

  @Override
  public void refreshReviewTitleWidth() {
    // Deferred so the widths are measured after the browser has laid out the new content, not
    // before a just-set widget has its final size.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      public void execute() {
        // Sums the full widths of the three drop-down blocks and the content panel, plus 4 pixels.
        // For widths 100, 120, 80 and 200 the title gets calc(100% - 504px).
        int reviewTitleHtmlWidth = WebClientUtils.getWidgetFullWidth(actionItemsHtml)
          + WebClientUtils.getWidgetFullWidth(recentReviewsHtml)
          + WebClientUtils.getWidgetFullWidth(reviewActionsHtml)
          + WebClientUtils.getWidgetFullWidth(contentPanel) + 4;
        // Setting the whole style attribute replaces any other inline style on the title element.
        reviewTitleHtml.getElement().setAttribute("style", "width: calc(100% - " + reviewTitleHtmlWidth + "px);");
      }
    });
  }

  @Override
  public void setPresenter(NextStepsActivityCommon presenter) {
    // A non-null presenter that is not an IActionsActivity throws ClassCastException here. A null
    // presenter passes, and the label update below is skipped.
    this.presenter = (IActionsActivity) presenter;
    // Takes baseID as it stands now, so a debug id set later does not reach this actions view.
    actionsView = new ActionsViewImpl((IActionsActivity) presenter, baseID);
    if (this.presenter != null) {
      defectLogAnchor.setText(this.presenter.getDefectsLabel());
    }
  }

  @Override
  public void setWidget(IsWidget w) {
    // Each content change measures the title width again, because the content panel's width is
    // part of the sum.
    contentPanel.setWidget(w);
    refreshReviewTitleWidth();
  }

  @Override
  public void setEmptyWidget() {
    // An empty panel rather than null, so the width refresh still runs; as an IsWidget, so that this
    // view's setWidget takes it rather than Composite's setWidget(Widget), which initialises the view again.
    setWidget((IsWidget) new SimplePanel());
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);
    // Kept so the actions view and the reject dialog can derive their own debug ids from it.
    this.baseID = baseID;
  }

  public void setReviewNumber(int number) {
    // For example, 42 gives "REVIEW #42".
    reviewNumber.setHTML("REVIEW #" + number);
  }

  public void setReviewTitle(String title) {
    reviewTitle.setText(title);
  }

  public void setSignatureStatus(Phase phase, SignatureStatus status) {
    phaseDiagram.setSignatureStatus(phase, status);
  }

  public void setDefaultAnchorActive() {
    // Summary is the page taken as the default.
    setSummaryAnchorActive();
  }

  public void setPhase(Phase phase) {
    phaseDiagram.setPhase(phase);
  }

  @UiHandler("cancelAnchor")
  void onCancelAnchorClick(ClickEvent event) {
    // Acts only when the anchor is enabled. Un-cancel, delete and reopen have the same guard; copy
    // and reject do not.
    if (cancelAnchor.isEnabled()) {
      final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
      // The processor gets the click event and the presenter's check-and-cancel as the action,
      // with the same one-id list that every action here passes.
      saveBeforeLeavingProcessor.perform(event, () -> presenter.checkAndCancel());
    }
  }

  @Override
  public void showCancelConfirmation(IPullRequestInfo pullRequestInfo) {
    actionsView.showCancelConfirmation(pullRequestInfo);
  }

  @UiHandler("copyReviewAnchor")
  void onCopyReviewAnchorClick(ClickEvent event) {
    final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
    saveBeforeLeavingProcessor.perform(event, () -> presenter.doCopyReview());
  }

  @UiHandler("uncancelAnchor")
  void onUnCancelAnchorClick(ClickEvent event) {
    if (uncancelAnchor.isEnabled()) {
      final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
      // Un-cancel goes straight to the actions view's confirmation rather than through the
      // presenter, as reopen does.
      saveBeforeLeavingProcessor.perform(event, () -> actionsView.showUnCancelConfirmation());
    }
  }

  @UiHandler("deleteAnchor")
  void onDeleteAnchorClick(ClickEvent event) {
    if (deleteAnchor.isEnabled()) {
      final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
      saveBeforeLeavingProcessor.perform(event, () -> presenter.checkAndDelete());
    }
  }

  @Override
  public void showDeleteConfirmation(IPullRequestInfo pullRequestInfo) {
    actionsView.showDeleteConfirmation(pullRequestInfo);
  }

  @UiHandler("reopenAnchor")
  void onReopenAnchorClick(ClickEvent event) {
    if (reopenAnchor.isEnabled()) {
      final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
      saveBeforeLeavingProcessor.perform(event, () -> actionsView.showReopenConfirmation());
    }
  }

  @UiHandler("rejectAnchor")
  void onRejectAnchorClick(ClickEvent event) {
    final SaveBeforeLeavingProcessor saveBeforeLeavingProcessor = new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"));
    saveBeforeLeavingProcessor.perform(event, () -> presenter.checkAndReject());
  }

  @Override
  public void showRejectReviewDialog(IPullRequestInfo pullRequestInfo) {
    RejectReviewDialog dialog = new RejectReviewDialog(presenter, pullRequestInfo);
    // Without a debug id from onEnsureDebugId the dialog gets none. Otherwise its id is the base
    // id followed by ".rejectDialog".
    if (baseID != null) {
      dialog.ensureDebugId(baseID + ".rejectDialog");
    }
    // center shows the dialog in the middle of the window.
    dialog.center();
  }

  @Override
  public void showRejectConfirmation(IPullRequestInfo pullRequestInfo) {
    actionsView.showRejectConfirmation(pullRequestInfo);
  }

  public void setDetailsUri(SafeUri detailsUri) {
    // asString gives the URI as text for the href.
    detailsAnchor.setHref(detailsUri.asString());
  }

  public void setDeleteVisibility(boolean visible) {
    deleteAnchor.setVisible(visible);
  }

  public void setCancelVisibility(boolean visible) {
    cancelAnchor.setVisible(visible);
  }

  public void setDetailsVisibility(boolean visible) {
    detailsAnchor.setVisible(visible);
  }

  public void setWhyNotAllowedToCancel(String whyNot) {
    // Needs setPresenter to have run, since actionsView is null before it. Each why-not setter
    // passes its own anchor and a fixed label.
    actionsView.setButtonWhyNot(cancelAnchor, "Cancel Review", whyNot);
  }

  public void setUnCancelVisibility(boolean visible) {
    uncancelAnchor.setVisible(visible);
  }

  public void setWhyNotAllowedToUnCancel(String whyNot) {
    actionsView.setButtonWhyNot(uncancelAnchor, "Un-cancel Review", whyNot);
  }

  public void setReopenVisibility(boolean visible) {
    reopenAnchor.setVisible(visible);
  }

  public void setWhyNotAllowedToReopen(String whyNot) {
    actionsView.setButtonWhyNot(reopenAnchor, "Reopen Review", whyNot);
  }

  public void setRejectVisibility(boolean visible) {
    rejectAnchor.setVisible(visible);
  }

  public void setArchiveVisibility(boolean visible) {
    archiveAnchor.setVisible(visible);
  }

  @Override
  public void setArchiveFileUrl(String url) {
    archiveAnchor.setHref(url);
  }

  public void setWhyNotAllowedToReject(String whyNot) {
    actionsView.setButtonWhyNot(rejectAnchor, "Reject Review", whyNot);
  }

  public void setWhyNotAllowedToArchive(String whyNot) {
    actionsView.setButtonWhyNot(archiveAnchor, "Archive Review", whyNot);
  }

  /**
   * Populates the drop-down list with the user's recent reviews, skipping the first entry (the review on screen).
   *
   * @param recentReviewInfo holds a map where the review id is key and is mapped to the text shown for that review.
   */
  @Override
  public void setRecentReviewsPanelList(Map<Integer, String> recentReviewInfo) {
    // The page's view outlives its review, so the list of the review shown before goes first.
    recentReviewsPanelList.clear();
    // clear removes the previous anchors as widgets. removeAllChildren then drops the old ul
    // element, which was added with DOM calls and is not a widget.
    recentReviewsPanelList.getElement().removeAllChildren();
    // The first entry is skipped, so one entry or fewer gives nothing to list and no list element
    // is created. The server answers the user's latest review first: the one on screen.
    if (recentReviewInfo.size() > 1) {
      // HTML UL element is created and appended to panel manually to place an <LI> anchor tag inside it.
      Element ulElement = DOM.createElement("ul");
      ulElement.setAttribute("class", "dropdownList");
      DOM.appendChild(recentReviewsPanelList.getElement(), ulElement);

      boolean skipFirstReview = true;
      // Order follows the map's own iteration order, so the skipped entry is whichever that order
      // yields first. For keys 7, 5, 3 in that order, the list shows #5 and #3.
      for (Map.Entry<Integer, String> reviewInfo : recentReviewInfo.entrySet()) {

        if (skipFirstReview) {
          skipFirstReview = false;
          continue;
        }
        Anchor anchor = new Anchor();
        anchor.getElement().setAttribute("class", "actionButton");

        anchor.setText("#" + reviewInfo.getKey() + " " + reviewInfo.getValue());
        // Each link goes to the review with that id, for example ui#review:id=5 for key 5.
        anchor.setHref("ui#review:id=" + reviewInfo.getKey());
        Element liElement = DOM.createElement("li");
        ulElement.appendChild(liElement);
        // Adding the anchor into the li element keeps it a child widget of the panel, so its click
        // handler fires and clear removes it.
        recentReviewsPanelList.add(anchor, liElement);

        //event on anchor for save before leaving processor
        anchor.addClickHandler(new SaveBeforeLeavingClickHandler(anchor, Arrays.asList("commentTextarea")));
      }

    }
  }

  public void setParticipantsAnchorActive() {
    setActivePageAnchor(participantsAnchor);
  }

  public void setSummaryAnchorActive() {
    setActivePageAnchor(summaryAnchor);
  }

  public void setSystemLinksAnchorActive() {
    setActivePageAnchor(systemLinksAnchor);
  }

  public void setDefectLogAnchorActive() {
    setActivePageAnchor(defectLogAnchor);
  }

  public void setChatAnchorActive() {
    setActivePageAnchor(chatAnchor);
  }

  public void setReviewMaterialsAnchorActive() {
    setActivePageAnchor(reviewMaterialsAnchor);
  }

  @UiHandler("summaryAnchor")
  void onSummaryAnchorClick(ClickEvent event) {
    setSummaryAnchorActive();
  }

  @UiHandler("participantsAnchor")
  void onParticipantsAnchorClick(ClickEvent event) {
    setParticipantsAnchorActive();
  }

  @UiHandler("systemLinksAnchor")
  void onSystemLinksAnchorClick(ClickEvent event) {
    setSystemLinksAnchorActive();
  }

  @UiHandler("defectLogAnchor")
  void onDefectLogAnchorClick(ClickEvent event) {
    setDefectLogAnchorActive();
  }

  @UiHandler("chatAnchor")
  void onChatAnchorClick(ClickEvent event) {
    setChatAnchorActive();
  }

  @UiHandler("reviewMaterialsAnchor")
  void onReviewMaterialsAnchorClick(ClickEvent event) {
    setReviewMaterialsAnchorActive();
  }

  private void setActivePageAnchor(Anchor pageAnchor) {
    // Clears the active class from all six page anchors before setting it on one. A new page
    // anchor must be added to this list, or two anchors could show as active.
    summaryAnchor.getElement().removeClassName(STYLE.active());
    participantsAnchor.getElement().removeClassName(STYLE.active());
    systemLinksAnchor.getElement().removeClassName(STYLE.active());
    defectLogAnchor.getElement().removeClassName(STYLE.active());
    chatAnchor.getElement().removeClassName(STYLE.active());
    reviewMaterialsAnchor.getElement().removeClassName(STYLE.active());
    pageAnchor.getElement().addClassName(STYLE.active());
  }

  interface HeaderViewImplUiBinder extends UiBinder<Widget, HeaderViewImpl> {
  }

  public interface IResources extends ClientBundle {
    /**
     * The IStyle methods return the class names that header.css defines. Only active is read in
     * this class.
     */
    @Source("header.css")
    IStyle style();

    interface IStyle extends CssResource {
      String reviewTitle();

      String active();

      String anchor_link_div();

      String anchor_link();

      String reviewNumberPanel();

      String reviewNumber();

      String page_anchors();
    }
  }

}
