/*
 * Declares the site-wide frame view that holds one content widget at a time and offers setters for
 * header links, product, licence and notification text. It also exposes the dock panels and
 * toolbar its presenter needs for layout. The nested Presenter supplies globals, linkifier, search
 * URLs and logo loading, and is told which widget is now shown.
 */
package com.welvitro.ccollab.webclient.top;

import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

/** The "TopView" should contain a role of the contents common to most views across the entire site, such as a banner image, header
	text, and links to common areas like Search and Admin
 */
public interface ITopView extends IsWidget, AcceptsOneWidget
{
	/**
	 * TopPresenter calls this right after addToRootPanel in its constructor, before it reads the
	 * toolbar and dock panels.
	 */
	public void setPresenter(Presenter p);
	public void setAdminLinkVisible(boolean b);
	public void setReportsLinkVisible(boolean b);
	/**
	 * TopPresenter passes null here and to setSystemMessage to clear both when a review summary or
	 * review file view is shown.
	 */
	public void setSystemWarning(String text);
	public void setSystemMessage(String text);
	public void setProductVersion(String version, String buildDescription);
	public void setLicenseInfo(String supportUntil, String companyKey);
	public void setReportErrorLinkVisible(boolean b);
	public void setSystemDumpLinkHref(String href);
	public void setSystemDumpLinkVisible(boolean b);
	public void setProductCopyrightYearsString(String copyrightYears);
	public void setCompanyUrl(String url);
	public void setCompanyLegalName(String company);
	public void setLicenseStatusMessage(String licenseStatusMessage);
	public void setDisplayName(String name);
	public void setHelpLinkHref(String url);
	public void setLicenseInfoVisible(boolean b);
	public void setCompact();
	public void setProductStyleName(String name);
	public void setFavicon(String path);
	public void addToRootPanel();
	public void setLogoutInvisible();
	public void setReviewUrl(String url);

	/**
	 * TopPresenter measures the toolbar's size inside this panel and moves the content panel's
	 * container within it to slide the header away.
	 */
	public DockLayoutPanel getMainDockPanel();
	public DockLayoutPanel getContentDockPanel();
	public TopToolbar getToolbarHeader();

	public void setActiveMenuItem(Anchor menuItem);

	public static interface Presenter
	{
		IUnversionedClientSystemGlobals getSystemGlobals();
		IHtmlLinkifier getLinkifier();
		String getSearchUrl(String searchText);
		public void reportError();
		public boolean isSSOEnabled();
		public String getSSOLogoutUrl();
		public void initializeCompanyLogo(Image imageControl);
		public void widgetChanged(Widget widget);
	}
}
