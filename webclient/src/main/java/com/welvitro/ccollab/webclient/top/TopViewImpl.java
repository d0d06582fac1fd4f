package com.welvitro.ccollab.webclient.top;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncContext;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TopViewImpl extends Composite implements ITopView, ProvidesResize
{
	/**
	 * The logger is named after the ITopView interface rather than this class, so log settings for
	 * that name control these messages.
	 */
	private static final Logger LOGGER = Logger.getLogger(ITopView.class.getName());

	private static final IWebclientStyle COMMON_STYLE;
	private static final IResources.IStyle STYLE;
	/**
	 * This block runs once per class load; ensureInjected adds the CSS to the document so the
	 * class names returned by compact() and displayFullScreen() have matching rules.
	 */
	static
	{
		IWebclientResources commonResources = GWT.create(IWebclientResources.class);
		COMMON_STYLE = commonResources.style();
		COMMON_STYLE.ensureInjected();

		IResources resource = GWT.create(IResources.class);
		STYLE = resource.style();
		STYLE.ensureInjected();
	}

	interface IResources extends ClientBundle
	{
		@Source("style.css")
		IStyle style();

		interface IStyle extends CssResource
		{
			String systemMessage();

			String systemMessageHeader();

			String systemMessageContent();

			String systemMessageText();

			String licenseStatusMessage();

			String footer();

			String footerItem();

			String footerCompanyLink();

			String footerLastItem();

			String bottom();

			String topViewContent();

			String common();

			String displayFullScreen();
		}
	}

	interface TopViewImplUiBinder extends UiBinder<Widget, TopViewImpl>
	{
	}

	private static TopViewImplUiBinder uiBinder = GWT.create(TopViewImplUiBinder.class);
	@UiField
	InlineLabel supportDateLabel;
	@UiField
	SimplePanel content;

	@UiField
	Anchor loggedUserNameLabel;
	@UiField
	Anchor reportErrorAnchor;
	@UiField
	Anchor systemAnchor;

	@UiField
	InlineLabel versionLabel;
	@UiField
	InlineHTML copyrightHtml;

	@UiField
	Anchor companyLink;
	@UiField
	InlineLabel licenseStatusMessage;
	@UiField
	DockLayoutPanel contentDockPanel;

	@UiField
	FlowPanel systemMessageContainer;
	@UiField
	SystemWideMessage systemMessageControl;
	@UiField
	FlowPanel systemWarningContainer;
	@UiField
	SystemWideMessage systemWarningControl;

	@UiField
	DockLayoutPanel mainDockPanel;

	@UiField
	TopToolbar topToolbar;

	@UiField
	FlowPanel footer;

	/**
	 * The base debug ID stays null until onEnsureDebugId runs. Widgets set into content before
	 * then get no debug ID.
	 */
	private String debugId;
	private ITopView.Presenter presenter;

	public TopViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));
		loggedUserNameLabel.setHref("go?page=UserPrefs");
		systemWarningControl.setMessageTitle("WARNINGS");
		systemMessageControl.setMessageTitle("Message from the administrator");
	}


	@Override
	public DockLayoutPanel getMainDockPanel()
	{
		return mainDockPanel;
	}

	@Override
	public DockLayoutPanel getContentDockPanel()
	{
		return contentDockPanel;
	}

	@Override
	public TopToolbar getToolbarHeader()
	{
		return topToolbar;
	}


	@Override
	public void setCompact()
	{
		// The class goes on the body element, so it affects the whole document, and nothing here
		// removes it.
		RootPanel.getBodyElement().addClassName(COMMON_STYLE.compact());
	}


	@Override
	public void setProductStyleName(String productStyleName)
	{
		RootPanel.getBodyElement().addClassName(productStyleName);
	}

	@Override
	public void setFavicon(String faviconPath)
	{
		// The page must have a head element; getItem(0) gives null when there is none.
		Element head = Document.get().getElementsByTagName("head").getItem(0);
		LinkElement link = Document.get().createLinkElement();
		// The leading slash makes the path start at the server root, so img/icon.ico becomes
		// /img/icon.ico.
		link.setHref("/" + faviconPath);
		link.setType("image/x-icon");
		link.setRel("SHORTCUT ICON");
		head.appendChild(link);
	}

	@Override
	public void addToRootPanel()
	{
		RootPanel.get().add(this);
	}

	@Override
	public void setHelpLinkHref(String href)
	{
		topToolbar.setHelpLinkHref(href);
	}

	@Override
	public void setLogoutInvisible()
	{
		topToolbar.setLogoutInvisible();
	}

	@Override
	public void setPresenter(ITopView.Presenter presenter)
	{
		this.presenter = presenter;
		topToolbar.setPresenter(presenter);
	}

	@Override
	public void setAdminLinkVisible(boolean admin)
	{
		topToolbar.setAdminLinkVisible(admin);
	}

	@Override
	public void setReportsLinkVisible(boolean visible)
	{
		topToolbar.setReportsLinkVisible(visible);
	}

	@Override
	public void setReviewUrl(String url)
	{
		topToolbar.setReviewUrl(url);
	}

	/**
	 * This helper is shared by setSystemWarning, which passes raw HTML, and setSystemMessage,
	 * which passes plain text to be linkified.
	 */
	private void setSystemMessage(final SystemWideMessage control, final Widget controlContainer, final String text, final boolean asRawHtml)
	{
		// We have to defer this code since we need to update the view height ,
		// and the view container must be properly attached to the DOM to determine its height.
		Scheduler.get().scheduleDeferred(new Command()
		{
			public void execute()
			{
				// Raw HTML is inserted into the control as given. Plain text instead goes through
				// the presenter's linkifier together with a TextContainerCleaner built from the
				// same text.
				if(asRawHtml)
				{
					control.setHTML(text);
				}
				else
				{
					IHtmlLinkifier linkifier = presenter.getLinkifier();
					linkifier.setUserText(control, new AsyncContext(), text, new TextContainerCleaner(text));
				}
				// The control's height, measured after its content is set, becomes the container's
				// size in the dock panel. For a 40-high control, the dock reserves 40 units for
				// that container. forceLayout then applies the new size immediately.
				int offsetHeight = control.getHeight();
				contentDockPanel.setWidgetSize(controlContainer, offsetHeight);
				contentDockPanel.forceLayout();
			}
		});
	}


	@Override
	public void setSystemWarning(String text)
	{
		setSystemMessage(systemWarningControl, systemWarningContainer, text, true);
	}

	@Override
	public void setSystemMessage(String text)
	{
		setSystemMessage(systemMessageControl, systemMessageContainer, text, false);
	}

	@Override
	public void setWidget(IsWidget w)
	{
		// Checking the level first avoids building the debug string when FINE logging is off.
		if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine("Setting top view child widget to " + WebClientUtils.toDebugString(w));
		}
		content.setWidget(w);

		// Passing null clears the content without naming it or notifying the presenter. The
		// full-screen style is still removed below, because null is not an IDisplayFullScreen.
		if(w != null)
		{
			Widget widget = w.asWidget();
			// A child's ID is the base, a dot, and its own debug name, so top plus review gives
			// top.review. Widgets that have no debug name only produce a warning.
			if(!Strings.isNullOrEmpty(debugId))
			{
				if(widget instanceof IHasDebugName)
				{
					widget.ensureDebugId(debugId + "." + ((IHasDebugName)widget).getDebugName());
				}
				else
				{
					LOGGER.warning("Widget " + w.getClass() + " set in " + getClass() + " doesn't implement " + IHasDebugName.class);
				}
			}

			presenter.widgetChanged(widget);
		}

		// The full-screen class is set again on every swap, so moving from a full-screen widget to
		// any other widget removes it.
		if(w instanceof IDisplayFullScreen)
		{
			RootPanel.get().addStyleName(STYLE.displayFullScreen());
		}
		else
		{
			RootPanel.get().removeStyleName(STYLE.displayFullScreen());
		}
	}

	@Override
	public void setProductVersion(String productVersion, String buildDescription)
	{
		versionLabel.setText(productVersion);
		// A null build description leaves any earlier tooltip in place.
		if(buildDescription != null)
		{
			versionLabel.setTitle(buildDescription);
		}
	}

	@Override
	public void setLicenseInfo(String supportUntilDate, String companyKey)
	{
		// The company key is shown only as the label's tooltip.
		supportDateLabel.setText("Support until " + supportUntilDate);
		supportDateLabel.setTitle(companyKey);
	}

	@Override
	public void setLicenseInfoVisible(boolean visible)
	{
		supportDateLabel.setVisible(visible);
	}

	@Override
	public void setReportErrorLinkVisible(boolean visible)
	{
		reportErrorAnchor.setVisible(visible);
	}

	@Override
	public void setSystemDumpLinkHref(String href)
	{
		systemAnchor.setHref(href);
	}

	@Override
	public void setSystemDumpLinkVisible(boolean visible)
	{
		systemAnchor.setVisible(visible);
	}

	@Override
	public void setProductCopyrightYearsString(String copyrightString)
	{
		copyrightHtml.setHTML(new SafeHtmlBuilder()
				.append(SafeHtmlUtils.fromSafeConstant("&copy; "))
				.appendEscaped(copyrightString)
				.toSafeHtml());
	}

	@Override
	public void setCompanyUrl(String companyUrl)
	{
		companyLink.setHref(companyUrl);
	}

	@Override
	public void setCompanyLegalName(String companyLegalName)
	{
		companyLink.setText(companyLegalName);
	}

	@Override
	public void setLicenseStatusMessage(String message)
	{
		// null hides the label, while an empty string shows it with no text.
		if(message == null)
		{
			licenseStatusMessage.setVisible(false);
		}
		else
		{
			licenseStatusMessage.setVisible(true);
			licenseStatusMessage.setText(message);
		}
	}

	@Override
	public void setDisplayName(String displayName)
	{
		loggedUserNameLabel.setText(displayName);
	}

	@UiHandler("reportErrorAnchor")
	void onReportErrorClick(ClickEvent event)
	{
		// Each click builds a new dialog. Its OK action closes the dialog first and then asks the
		// presenter to start the error report.
		StandardDialog dialog = new StandardDialog()
		{
			@Override
			protected void performOk()
			{
				hide();
				presenter.reportError();
			}
		};
		dialog.setText("Report an error");
		dialog.setModal(true);
		dialog.setGlassEnabled(true);
		dialog.getOkButton().setText("Capture debugging log");
		dialog.setWidget(new Label("Please Click 'Capture debugging log', reproduce the error, " +
				"and then click 'Done' to submit an error report.", true));
		dialog.center();
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		topToolbar.ensureDebugId(baseID + ".topToolbar");
		content.ensureDebugId(baseID + ".content");
		systemWarningControl.ensureDebugId(baseID + ".systemWarningControl");
		systemMessageControl.ensureDebugId(baseID + ".systemMessageControl");
		licenseStatusMessage.ensureDebugId(baseID + ".licenseStatusMessage");
		loggedUserNameLabel.ensureDebugId(baseID + ".loggedUserNameLabel");
		reportErrorAnchor.ensureDebugId(baseID + ".reportErrorLink");
		systemAnchor.ensureDebugId(baseID + ".systemLink");
		versionLabel.ensureDebugId(baseID + ".versionLabel");
		copyrightHtml.ensureDebugId(baseID + ".copyright");
		companyLink.ensureDebugId(baseID + ".companyLink");
		// The base is stored after the children are named, so later setWidget calls can build
		// their child IDs from it.
		debugId = baseID;
	}

	@Override
	public void setActiveMenuItem(Anchor anchorMenu)
	{
		// The active class is cleared only from the home and review anchors before it is added to
		// the anchor passed in.
		topToolbar.homeAnchor.getElement().removeClassName("active");
		topToolbar.reviewAnchor.getElement().removeClassName("active");
		anchorMenu.getElement().addClassName("active");
	}
}
