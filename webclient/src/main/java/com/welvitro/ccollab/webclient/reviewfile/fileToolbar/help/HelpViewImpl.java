/*
 * Builds the help toolbar widget from its UiBinder template: a legend button and a keyboard button
 * each open a modal dialog built in code, and the help content anchor links out to the help page.
 * Styles come from the help resource bundle, which is injected once when the class loads. The
 * presenter sets the help link through setHelpLink and attaches itself through setPresenter.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingClickHandler;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

public class HelpViewImpl extends Composite implements IHelpView
{
	public static final IHelpResources HELP_RESOURCES = GWT.create(IHelpResources.class);

	/**
	 * Injects the help CSS when the class loads, so the style class names used in the dialogs are
	 * in place before any dialog is built.
	 */
	static
	{
		HELP_RESOURCES.style().ensureInjected();
	}

	interface HelpViewImplUiBinder extends UiBinder<Widget, HelpViewImpl>
	{
	}

	private static HelpViewImplUiBinder uiBinder = GWT.create(HelpViewImplUiBinder.class);
	@UiField
	Anchor legendButton;
	@UiField
	Anchor keyboardButton;
	@UiField
	Anchor helpContentButton;
	private HelpPresenter presenter;

	public HelpViewImpl()
	{
		// The UI fields stay null until this bind runs, so onEnsureDebugId and the handlers depend
		// on it having happened in the constructor.
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	protected void onEnsureDebugId(final String baseID)
	{
		// Calls the base implementation first so the composite's own element gets baseID before
		// the child anchors get theirs.
		super.onEnsureDebugId(baseID);
		legendButton.ensureDebugId(baseID + ".legendButton");
		keyboardButton.ensureDebugId(baseID + ".keyboardButton");
		helpContentButton.ensureDebugId(baseID + ".helpContentButton");
	}

	@Override
	public void setPresenter(final HelpPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void setHelpLink(final String url)
	{
		helpContentButton.setHref(url);
		// Each call adds another click handler, so calling setHelpLink twice attaches the
		// save-before-leaving handler twice.
		helpContentButton.addClickHandler(new SaveBeforeLeavingClickHandler(helpContentButton, ConvoFormViewImpl.COMMENT_IDS));
	}

	@UiHandler("legendButton")
	void onLegendButtonClick(final ClickEvent event)
	{
		// Change. In yellow background color.
		final Label label_Change = new InlineLabel("Change");
		label_Change.addStyleName(HELP_RESOURCES.style().labelYellow());

		// Add. In green background color.
		final Label label_Add = new InlineLabel("Add");
		label_Add.addStyleName(HELP_RESOURCES.style().labelGreen());

		// Delete. In red background color.
		final Label label_Delete = new InlineLabel("Delete");
		label_Delete.addStyleName(HELP_RESOURCES.style().labelRed());

		// Container for other widgets.
		VerticalPanel panel = new VerticalPanel();
		// Centres the three legend labels horizontally within the panel column.
		panel.setHorizontalAlignment(VerticalPanel.ALIGN_CENTER);

		panel.add(label_Change);
		panel.add(label_Add);
		panel.add(label_Delete);

		panel.addStyleName(HELP_RESOURCES.style().legendLabel());

		// Adding and show widgets.
		StandardDialog d = new StandardDialog();
		d.setText("Legend");
		d.setModal(true);
		// Glass plus modal blocks interaction with the page until the dialog is closed.
		d.setGlassEnabled(true);
		// Hides cancel, since the dialog only shows information and has nothing to cancel.
		d.getCancelButton().setVisible(false);
		d.setWidget(panel);
		d.center();
		// Width is set after center(), so the centring position was computed from the dialog's
		// size before this width applied.
		d.setWidth("150px");
	}

	@UiHandler("keyboardButton")
	void onKeyboardButtonClick(final ClickEvent event)
	{
		// Container for other widgets.
		VerticalPanel panel = new VerticalPanel();

		// The first row is a column header, styled like every other row.
		addKeyBoardShortCutDescription("Key", "Action", panel);
		addKeyBoardShortCutDescription("Alt-P", "Mouse Pointer", panel);
		// The trailing spaces in these key strings are shown as they stand in the label.
		addKeyBoardShortCutDescription("Alt-L ", "Lock", panel);
		addKeyBoardShortCutDescription("Alt-Z ", "Drag Or Zoom", panel);
		addKeyBoardShortCutDescription("Ctrl-> or F8", "Next Location", panel);
		addKeyBoardShortCutDescription("Ctrl-< or F7", "Previous Location", panel);
		addKeyBoardShortCutDescription("Ctrl-[", "Previous File", panel);
		addKeyBoardShortCutDescription("Ctrl-]", "Next File", panel);
		addKeyBoardShortCutDescription("Ctrl-Shift->", "Next Line", panel);
		addKeyBoardShortCutDescription("Ctrl-Shift-<", "Previous Line", panel);
		addKeyBoardShortCutDescription("Ctrl-\"", "Create Comment", panel);
		addKeyBoardShortCutDescription("Ctrl-Shift-\"", "Create Defect", panel);
		addKeyBoardShortCutDescription("Ctrl-Home", "Go To First Page", panel);
		addKeyBoardShortCutDescription("Ctrl-End", "Go To Last Page", panel);
		addKeyBoardShortCutDescription("Page Up", "Previous Page", panel);
		addKeyBoardShortCutDescription("Page Down", "Next Page", panel);

		StandardDialog d = new StandardDialog();
		d.setText("Keyboard Shortcuts");
		d.setModal(true);
		d.setGlassEnabled(true);
		d.getCancelButton().setVisible(false);
		d.setWidget(panel);
		d.center();
	}

	/**
	 * Adds a widget that describes the action of key.
	 *
	 * @param key     The name of the key.
	 * @param action  The description of the action that this key does.
	 * @param bottomMost     The panel the key and action row is added to.
	 */
	private void addKeyBoardShortCutDescription(String key, String action, VerticalPanel bottomMost)
	{
		// Container for widgets.
		HorizontalPanel horizontalPanel = new HorizontalPanel();

		// Key and action each go into their own inline label so labelKey and labelAction can style
		// the two columns separately.
		final Label label_Key = new InlineLabel(key);
		final Label label_Action = new InlineLabel(action);
		label_Key.addStyleName(HELP_RESOURCES.style().labelKey());
		label_Action.addStyleName(HELP_RESOURCES.style().labelAction());

		horizontalPanel.add(label_Key);
		horizontalPanel.add(label_Action);

		bottomMost.add(horizontalPanel);
	}
}
