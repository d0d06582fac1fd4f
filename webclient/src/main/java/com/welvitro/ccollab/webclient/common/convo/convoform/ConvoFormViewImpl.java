/*
 * Builds the comment form widget from a UiBinder template and forwards user actions to an
 * AbstractConvoFormPresenter. It switches between three button layouts: normal add mode, edit mode
 * for an existing comment (tracked by editCommentId), and defect mode with the defect panel open.
 * Text typed in the rich text area is mirrored into the embedded defect form through value-change
 * events. Actions that call the presenter show the update icon first. Most of them leave it
 * visible until hideUpdateIndicator is called later. setPresenter must be called before any button
 * handler runs, because the handlers call the presenter without a null check.
 */
package com.welvitro.ccollab.webclient.common.convo.convoform;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.webclient.common.AwesomeButton;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormViewImpl;
import com.welvitro.ccollab.webclient.common.defect.form.IDefectFormView;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.richtextarea.RichTextArea;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Widget for adding / editing a comment
 */
public class ConvoFormViewImpl
        extends Composite
        implements IConvoFormView, HasFocusHandlers {
    /**
     * Created once through GWT.create and shared by all instances.
     */
    private static ConvoFormViewImplUiBinder uiBinder = (ConvoFormViewImplUiBinder)GWT.create(ConvoFormViewImplUiBinder.class);

    public static final String COMMENT_ID = "commentTextarea";
    public static final String FILE_COMMENT_ID = "fileCommentTextarea";

    /**
     * Unmodifiable list holding both textarea ids; this class assigns only COMMENT_ID itself.
     */
    public static final List<String> COMMENT_IDS = Collections.unmodifiableList(Arrays.asList(COMMENT_ID, FILE_COMMENT_ID));

    @UiField
    RichTextArea text;
    @UiField
    AwesomeButton acceptButton;
    @UiField
    Button addButton;
    @UiField
    Button addAsDefectButton;
    @UiField
    Button saveEditButton;
    @UiField
    Button cancelEditButton;
    @UiField
    FlowPanel defectPanel;
    @UiField
    DefectFormViewImpl defectForm;
    @UiField
    Button addDefectButton;
    @UiField
    Button cancelAddDefectButton;
    @UiField
    InlineLabel updateIcon;

    private AbstractConvoFormPresenter presenter;

    /**
     * Whether or not the Accept button will be visible
     */
    private boolean showAccept = false;

    /**
     * Non-null only while an existing comment is being edited. editComment sets it and
     * postEditActions clears it, and the save handler does nothing while it is null.
     */
    private Integer editCommentId;

    private void prepareElementIdForTestCompleteTests() {
        text.getElement().setId(COMMENT_ID);
        text.getElement().addClassName(COMMENT_ID);
        addAsDefectButton.getElement().setId("addAsDefectButton");
        addDefectButton.getElement().setId("addDefectButton");
        defectPanel.getElement().setId("defectPanel");
    }

    /**
     * Starts in add mode: the edit buttons are hidden, Accept follows showAccept (false at this
     * point), the defect panel is closed and no spinner shows.
     */
    public ConvoFormViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));

        prepareElementIdForTestCompleteTests();
        text.getElement().setAttribute("autocomplete", "no");
        saveEditButton.setVisible(false);
        cancelEditButton.setVisible(false);

        acceptButton.setVisible(showAccept);

        defectPanel.setVisible(false);

        hideUpdateIndicator();

        initConfirmationDialog();
    }

    public AbstractConvoFormPresenter getPresenter() {
        return presenter;
    }

    /**
     * Returns at once if the window has no "$" property. Otherwise it registers a load handler
     * that sets up the #confirm-save element as a 400x200 modal dialog that does not open
     * automatically. It falls back to attachEvent, and then to assigning onload, which replaces
     * any existing onload handler.
     */
    private native void initConfirmationDialog() /*-{
        if (!$wnd.hasOwnProperty("$")) {
            return;
        }

        var saveFunction = function() {
            $wnd.$("#confirm-save").dialog({
                title: 'Warning! Unsaved changes',
                resizable: false,
                height:200,
                width:400,
                autoOpen: false,
                modal: true
            });
        };
        if ($wnd.hasOwnProperty("addEventListener")) {
            $wnd.addEventListener('load', saveFunction, false);
        }
        else if ($wnd.hasOwnProperty("attachEvent")) {
            $wnd.attachEvent('onload', saveFunction, false);
        }
        else {
            $wnd.onload = saveFunction;
        }

    }-*/;

    /**
     * Child ids are derived from the base, for example base "convo" gives "convo.text" and
     * "convo.addDefect".
     */
    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        text.ensureDebugId(baseID + ".text");
        acceptButton.ensureDebugId(baseID + ".accept");
        addButton.ensureDebugId(baseID + ".add");
        addAsDefectButton.ensureDebugId(baseID + ".addAsDefect");
        defectPanel.ensureDebugId(baseID + ".defectExpando");
        defectForm.ensureDebugId(baseID + ".defectForm");
        addDefectButton.ensureDebugId(baseID + ".addDefect");
        cancelAddDefectButton.ensureDebugId(baseID + ".cancelAddDefectButton");
    }

    /**
     * Example: a defect label of "Defect" gives the button texts "Add As Defect" and "Add Defect".
     * A null presenter leaves the texts unchanged.
     */
    public void setPresenter(AbstractConvoFormPresenter presenter) {
        this.presenter = presenter;
        if (presenter != null) {
            addAsDefectButton.setText("Add As " + presenter.getDefectLabel());
            addDefectButton.setText("Add " + presenter.getDefectLabel());
        }
    }

    public IDefectFormView getDefectForm() { return defectForm; }

	public RichTextArea getText()
	{
		return text;
	}

	public void setWhyNotAllowedToCreateComment(String whyNot)
	{
		// A null or empty reason enables the button with a default tooltip; any other value
		// disables it and shows the reason as its tooltip.
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		addButton.setTitle(enabled ? "Add Comment" : whyNot);
		addButton.setEnabled(enabled);
	}

	public void editComment(Element commentElement, int commentId)
	{
		NodeList<Node> childNodes = commentElement.getChildNodes();
		// Expects at least two child nodes, the second holding the comment's text (see
		// ConvoLogViewImpl.createCommentElement). Anything shorter is ignored and edit mode is not entered.
		if(childNodes.getLength() >= 2)
		{
			// The second child's inner HTML is loaded as trusted HTML and fires a value change, so
			// the defect form receives the same text through onTextChanged.
			Element commentDiv = (Element) childNodes.getItem(1);
			editCommentId = commentId;
			text.setValue(SafeHtmlUtils.fromTrustedString(commentDiv.getInnerHTML()),true);
			text.focusTail();
			switchButtonsEditMode(false);
		}
	}

	public void enableTextArea(boolean show)
	{
		// Leaves edit mode and empties the text first, so a hidden area keeps no half-edited
		// comment.
		postEditActions();
		text.setVisible(show);
		addButton.setVisible(show);
		addAsDefectButton.setVisible(show);
		defectForm.setVisible(show);
	}

	@UiHandler("cancelEditButton")
	void onCancelEditButtonClick(ClickEvent event)
	{
		// Discards the edited text; the comment itself is not changed.
		postEditActions();
		focusTextBox();
	}

	@UiHandler("saveEditButton")
	void onSaveEditButtonClick(ClickEvent event)
	{
		if(Objects.nonNull(editCommentId))
		{
			// An edit that leaves the text empty turns into a delete, and only after the user
			// confirms.
			if(ExtendedSafeHtmlUtils.isNullOrEmpty(text.getValue()))
			{
				saveEmptyComment();
				return;
			}
			showUpdateIndicator();
			presenter.editComment(text.getValue().asString(), editCommentId);
			postEditActions();
			focusTextBox();
			hideUpdateIndicator();
		}
	}

	/**
	 * Called only from the save handler after it has checked editCommentId, so the unboxing to int
	 * cannot hit null.
	 */
	private void saveEmptyComment()
	{
		deleteCommentConfirmation(editCommentId);
		focusTextBox();
	}

	/**
	 * Both Confirm and Cancel reset edit mode. On Cancel the comment is kept and the emptied edit
	 * text is dropped.
	 */
	private void deleteCommentConfirmation(final int commentId)
	{
		ConfirmDialog confirmPopup = new ConfirmDialog("Confirm to delete comment", "Please confirm that you would like " +
				"to delete the comment.", "Confirm", "Cancel")
		{
			@Override
			protected void performOk()
			{
				showUpdateIndicator();
				presenter.deleteComment(commentId);
				hideUpdateIndicator();
				postEditActions();
				text.setFocus(true);

				super.performOk();
			}

			@Override protected void performCancel()
			{
				postEditActions();

				super.performCancel();
			}
		};
		confirmPopup.center();
	}

	/**
	 * The text is cleared with events off, so the defect form keeps its previous text.
	 * doAddComment clears with events on.
	 */
	public void postEditActions()
	{
		editCommentId = null;
		switchButtonsEditMode(true);
		text.setValue(SafeHtmlUtils.EMPTY_SAFE_HTML,false);
	}

	/**
	 * true shows the add buttons and hides Save/Cancel edit; false does the reverse and enters
	 * edit mode.
	 */
	private void switchButtonsEditMode(boolean editStarted)
	{
		addButton.setVisible(editStarted);
		addAsDefectButton.setVisible(editStarted);
		saveEditButton.setVisible(!editStarted);
		cancelEditButton.setVisible(!editStarted);
	}

	public void setWhyNotAllowedToCreateDefect(String whyNot)
	{
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		// Reads the presenter's defect label only when enabled; a disabling reason is used as the
		// tooltip as is.
		String title = enabled ? "Create a " + presenter.getDefectLabel() : whyNot;
		addDefectButton.setTitle(title);
		addDefectButton.setEnabled(enabled);

		if (!enabled) {
			//try to disable "Add as..." button in the same way
			if(whyNot.contains("are disabled")) {
				addAsDefectButton.setTitle(title);
				addAsDefectButton.setEnabled(enabled);
			}
		}
	}

	/**
	 * Resets the form to add mode with the defect panel closed and the spinner hidden, then sets
	 * each button's state. Accept depends only on whyNotValid. Add As is enabled only when both
	 * whyNotValid and whyNotAllowedToCreateDefect are empty, and whyNotValid wins the tooltip when
	 * both are set. Example: whyNotValid null and a defect reason "R" give Add As the title "R"
	 * and disable it.
	 */
	public void setEnableButtons(String whyNotValid, String whyNotAllowedToCreateComment, String whyNotAllowedToCreateDefect)
	{
		boolean enabled = Strings.isNullOrEmpty(whyNotValid);
		acceptButton.setTitle(enabled ? "Mark Accepted" : whyNotValid);
		acceptButton.setEnabled(enabled);
		setWhyNotAllowedToCreateComment(whyNotAllowedToCreateComment);

		defectPanel.setVisible(false);
		updateAnchorVisibility(false);

		hideUpdateIndicator();

		String addAsDefectAnchorTitle;
		if(enabled)
		{
			if(Strings.isNullOrEmpty(whyNotAllowedToCreateDefect))
			{
				addAsDefectAnchorTitle = "Create a " + presenter.getDefectLabel();
			}
			else
			{
				addAsDefectAnchorTitle = whyNotAllowedToCreateDefect;
				enabled = false;
			}
		}
		else
		{
			addAsDefectAnchorTitle = whyNotValid;
		}
		addAsDefectButton.setTitle(addAsDefectAnchorTitle);
		addAsDefectButton.setEnabled(enabled);
	}

	public void focusTextBox()
	{
		text.setFocus(true);
	}

	public HandlerRegistration addFocusHandler(FocusHandler handler)
	{
		// One registration covers the text area, Accept and Add; removing it removes all three
		// handlers.
		MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
		handlerRegistration.add(this.text.addFocusHandler(handler));
		handlerRegistration.add(acceptButton.addFocusHandler(handler));
		handlerRegistration.add(addButton.addFocusHandler(handler));
		return handlerRegistration;
	}

	public void setShowAccept(boolean show)
	{
		this.showAccept = show;
		// Recomputes button visibility while keeping the current panel mode, so Accept stays
		// hidden while the defect panel is open.
		updateAnchorVisibility(defectPanel.isVisible());
	}

	public boolean isShowAccept()
	{
		return showAccept;
	}

	/**
	 * The spinner is hidden only by a later hideUpdateIndicator call, for example from the
	 * presenter side.
	 */
	private void doAccept()
	{
		showUpdateIndicator();
		presenter.accept();
	}

	/**
	 * Keeps the defect form's text equal to the comment text.
	 */
	private void textChanged(SafeHtml text)
	{
		defectForm.setText(text);
	}


	@UiHandler("text")
	public void onTextChanged(ValueChangeEvent<SafeHtml> event) {
		textChanged(this.text.getValue());
	}

	@UiHandler("acceptButton")
	void onAcceptAnchorClick(ClickEvent event)
	{
		doAccept();
	}

	@UiHandler("acceptButton")
	void onAcceptAnchorKeyUp(KeyUpEvent event)
	{
		// Only Enter triggers the action; other keys are ignored.
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			doAccept();
		}
	}

	private void doAddComment()
	{
		// Empty text adds nothing and shows no spinner.
		if(ExtendedSafeHtmlUtils.isNullOrEmpty(text.getValue()))
		{
			return;
		}

		showUpdateIndicator();

		presenter.addComment(text.getValue().asString());

		// Clearing with events on empties the mirrored defect form text as well.
		text.setValue(SafeHtmlUtils.EMPTY_SAFE_HTML,true);
		text.setFocus(true);
	}

	@UiHandler("addButton")
	void onAddAnchorClick(ClickEvent event)
	{
		doAddComment();
	}

	@UiHandler("addAsDefectButton")
	void onAddAsDefectAnchorClick(ClickEvent event)
	{
		openDefectPanel();
	}

	@UiHandler("cancelAddDefectButton")
	void onCancelAddAsDefectAnchorClick(ClickEvent event)
	{
		closeDefectPanel();
	}

	@UiHandler("addButton")
	void onAddAnchorKeyUp(KeyUpEvent event)
	{
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			doAddComment();
		}
	}

	/**
	 * Adds without checking for empty text; the defect form holds its own text. The comment text
	 * is cleared, then the panel is closed.
	 */
	private void doAddDefect()
	{
		showUpdateIndicator();

		presenter.addDefect();

		text.setValue(SafeHtmlUtils.EMPTY_SAFE_HTML,true);
		closeDefectPanel();
	}

	@UiHandler("addDefectButton")
	void onAddDefectAnchorClick(ClickEvent event)
	{
		doAddDefect();
	}

	@UiHandler("addDefectButton")
	void onAddDefectAnchorKeyUp(KeyUpEvent event)
	{
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			doAddDefect();
		}
	}

	/**
	 * Defect mode shows only Add Defect and Cancel. Comment mode shows Add, Add As and, if
	 * showAccept is set, Accept. The edit buttons are not touched here.
	 */
	private void updateAnchorVisibility(boolean asDefect)
	{
		acceptButton.setVisible(!asDefect && showAccept);
		addButton.setVisible(!asDefect);
		addAsDefectButton.setVisible(!asDefect);
		addDefectButton.setVisible(asDefect);
		cancelAddDefectButton.setVisible(asDefect);
	}

	private void doOpenDefectPanel()
	{
		// The presenter is rebound before the defect form is filled and before the add-defect
		// button state is refreshed.
		presenter.rebind();
		updateAnchorVisibility(true);

		SafeHtml textValue = text.getValue();
		textChanged(textValue);
		// Focus moves to the text area only when there is no text yet to turn into a defect.
		if (ExtendedSafeHtmlUtils.isNullOrEmpty(textValue))
		{
			focusTextBox();
		}

		presenter.updateAddDefectButton();
	}

	@Override
	public void openDefectPanel()
	{
		doOpenDefectPanel();
		// The panel is shown after the form is prepared and then scrolled into view.
		defectPanel.setVisible(true);
		Element defectPanelElement = defectPanel.getElement();
		defectPanelElement.scrollIntoView();
	}

	public void closeDefectPanel()
	{
		defectPanel.setVisible(false);
		updateAnchorVisibility(false);
		// Like opening, refocuses only when the text is empty.
		if(ExtendedSafeHtmlUtils.isNullOrEmpty(text.getValue()))
		{
			focusTextBox();
		}
	}

    @Override
    public void emailInvitePrompt(String prompt, final SafeUri mailto)
    {
        StandardDialog dialog = new StandardDialog()
        {
            @Override
            protected void performOk()
            {
                // A null or empty mailto URI just closes the dialog without navigating.
                if (mailto != null && !Strings.isNullOrEmpty(mailto.asString()))
                {
                    Window.Location.assign(mailto.asString());
                }
                hide();
            }
        };
        dialog.setText("Invite Email to Review");
        // The prompt is HTML-escaped line by line, so any markup in it appears as plain text.
        dialog.setWidget(new HTML(new SafeHtmlBuilder().appendEscapedLines(prompt).toSafeHtml()));
        // With a mailto link, Yes/No asks whether to send. Without one, only the OK button
        // remains.
        if (mailto != null)
        {
            dialog.getOkButton().setText("Yes");
            dialog.getCancelButton().setText("No");
        }
        else
        {
            dialog.getCancelButton().setVisible(false);
        }
        // Modal with a glass overlay, and hidden automatically when the browser history changes.
        dialog.setAutoHideOnHistoryEventsEnabled(true);
        dialog.setGlassEnabled(true);
        dialog.setModal(true);
        dialog.center();
    }


	interface ConvoFormViewImplUiBinder extends UiBinder<Widget, ConvoFormViewImpl> {
	}

	@Override
	public void showUpdateIndicator()
	{
		updateIcon.setVisible(true);
	}

	@Override
	public void hideUpdateIndicator()
	{
		updateIcon.setVisible(false);
    }

}
