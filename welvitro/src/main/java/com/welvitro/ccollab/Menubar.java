/*
 * Writes the top menu bar of an HTML page as raw markup straight to the HtmlWriter. print first
 * emits the search-box script and then nested divs. They hold a logo panel, a left list of Home,
 * Review, Reports and optional Admin links, and a right list with a user dropdown, a help link and
 * a search box. Link targets come from WebUi and stay empty when the engine has no system globals.
 * getAnchorTag builds each text link, and the controller's type decides which link is marked
 * active.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.controllers.Admin;
import com.welvitro.ccollab.controllers.UserPrefs;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedServerDMFactory;
import com.welvitro.ccollab.datamodel.images.IImageManager;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.List;

public final class Menubar {
	private static final String ANCHOR_TAG_GO_TO_HOME_PAGE_TITLE = "Go to the home page";
	private static final String ANCHOR_TAG_GO_TO_HOME_PAGE_TEXT = "Home";
	private static final String ANCHOR_TAG_REVIEW_TEXT = "Review";
	private static final String ANCHOR_TAG_REPORTS_TITLE = "Reports";
	private static final String ANCHOR_TAG_REPORTS_TEXT = "Reports";
	private static final String ANCHOR_TAG_ADMIN_TITLE = "Site-Wide Administration";
	private static final String ANCHOR_TAG_ADMIN_TEXT = "Admin";
	private static final String ANCHOR_TAG_USER_SETTINGS_TITLE = "User Settings";
	private static final String ANCHOR_TAG_USER_SETTINGS_TEXT = "Settings";
	private static final String ANCHOR_TAG_LOGOUT_TEXT = "Logout";
	/**
	 * CSS classes for top-level and dropdown links; getAnchorTag puts them before the optional
	 * active class.
	 */
	private static final String ANCHOR_TAG_NAVIGATION_ITEM_CLASS_NAME = "navigation_item_link";
	private static final String ANCHOR_TAG_NAVIGATION_SUBITEM_CLASS_NAME = "sub_navigation_item_link";

	public void print(HtmlWriter writer, Controller controller) throws IOException {
		// Printed first, so onSearchBoxKeyUp is defined before the search input that calls it is
		// written.
		printSearchBoxScripts(writer);
		Engine engine = controller.getEngine();
		SystemGlobals systemGlobals = engine.getSystemGlobals();
		// anchorTagHref is shared by all links and is reassigned only when system globals exist.
		// With no system globals every link keeps an empty href, because the Review step resets it
		// to empty.
		String anchorTag = "";
		String anchorTagHref = "";

		writer.println("<div class=\"MenuBar \"> ");
		writer.println("<div class=\"topMenu\">");
		writer.println("<div class=\"page_navigation\" id=\"page_navigation\">");
		// <editor-fold defaultstate="collapsed" desc="LOGOS panel">
		{
			writer.println("<div class=\"logosPanel\">");
			// <editor-fold defaultstate="collapsed" desc="get logo strings">
			String customLogoBase64String = "";
			{
				// Any IOException while reading the stored logo leaves an empty string, which
				// selects the default logo below.
				try {
					IImageManager imageManager = engine.getImageManager();
					customLogoBase64String = imageManager.getLogoImageBase64(LogoType.CUSTOM_LOGO, false); //Data of image in base64 string representation
				} catch (IOException ex) {
					customLogoBase64String = "";
				}
			}
			// </editor-fold>
			if (systemGlobals != null && systemGlobals.getShowCompanyLogo()
					&& !customLogoBase64String.equals("")) { //show custom logo only in case it's enabled and valid
				// The custom logo needs both the show-company-logo setting and a non-empty image
				// string, which is used as the img src unchanged.
				writer.println("<div class=\"customLogoPanel\">");
				writer.println("<img class=\"customLogoImage\" src=\"" + customLogoBase64String + "\" />");
				writer.println("</div>");
			} else { //case of default logo
				writer.println("<div class=\"logoPanel\">");
				writer.println("<div class=\"logo\"></div>");
				writer.println("</div>");
			}

			writer.println("</div>");
		}
		// </editor-fold>
		// <editor-fold defaultstate="collapsed" desc="center navigation left list">
		{
			writer.println("<ul class=\"navigation_list\">");

			writer.println("<li class=\"pull_left navigation_item\">");
			writer.println("<h1>");
			if (systemGlobals != null) {
				// Home goes to the dashboard and is never marked active.
				anchorTagHref = WebUi.getDashboardLink().toString();
			}
			anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_ITEM_CLASS_NAME,
					ANCHOR_TAG_GO_TO_HOME_PAGE_TITLE,
					anchorTagHref,
					ANCHOR_TAG_GO_TO_HOME_PAGE_TEXT,
					false);
			writer.println(anchorTag);
			writer.println("</h1>");
			writer.println("</li>");

			writer.println("<li class=\"pull_left navigation_item\">");
			// <editor-fold defaultstate="collapsed" desc="Recent review opened">
			writer.println("<h1>");
			// The list is used directly, so it must not be null. Only its first entry is linked;
			// with an empty list the Review link is still printed, with an empty href.
			List<Integer> recentReviewIds = controller.getCurrentUser().getRecentReviewIds();
			anchorTagHref = "";
			if (!recentReviewIds.isEmpty() && (systemGlobals != null)) { // we have at least one
				anchorTagHref = WebUi.getReviewSummaryLink(recentReviewIds.get(0)).toString();
			}
			anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_ITEM_CLASS_NAME,
					"",
					anchorTagHref,
					ANCHOR_TAG_REVIEW_TEXT,
					false);
			writer.println(anchorTag);
			writer.println("</h1>");
			// </editor-fold>
			writer.println("</li>");

			writer.println("<li class=\"pull_left navigation_item\">");
			writer.println("<h1>");
			if (systemGlobals != null) {
				anchorTagHref = WebUi.getReportsMainPageLink().toString();
			}
			// Reports is highlighted on every page except Admin and user preferences, so it serves
			// as the default active tab.
			anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_ITEM_CLASS_NAME,
					ANCHOR_TAG_REPORTS_TITLE,
					anchorTagHref,
					ANCHOR_TAG_REPORTS_TEXT,
					!isControllerAdminOrUserPrefs(controller)); //adding 'active' class unless user is on 'Admin' or 'UserPrefs' page
			writer.println(anchorTag);
			writer.println("</h1>");
			writer.println("</li>");

			// The Admin item is written only when shouldShowAdminMenu allows it for the current
			// user and the product features.
			if (UnversionedServerDMFactory.shouldShowAdminMenu(controller.getCurrentUser(), Product.getFeatures())) {
				writer.println("<li class=\"pull_left navigation_item\">");
				writer.println("<h1>");
				if (systemGlobals != null) {
					anchorTagHref = WebUi.getAdminPageLink().toString();
				}
				anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_ITEM_CLASS_NAME,
						ANCHOR_TAG_ADMIN_TITLE,
						anchorTagHref,
						ANCHOR_TAG_ADMIN_TEXT,
						isControllerAdmin(controller)); //adding 'active' class if user is on 'Admin' page
				writer.println(anchorTag);
				writer.println("</h1>");
				writer.println("</li>");
			}

			writer.println("</ul>");
		}
		// </editor-fold>
		// <editor-fold defaultstate="collapsed" desc="center navigation right list">
		{
			writer.println("<ul class=\"navigation_list\">");

			writer.println("<li class=\"pull_right navigation_item\">");
			writer.println("<a class=\"navigation_item_link\">");
			// A zero-width space follows the icon, so the icon-only link holds text without
			// showing anything extra.
			writer.println("<i aria-hidden=\"true\" class=\"fal fa-user-circle\"></i>&#8203;</a> ");
			writer.println("<ul class=\"sub_navigation_list dropdown_menu\">");

			{
				writer.println("<li class=\"sub_navigation_item\">");
				if (systemGlobals != null) {
					// Settings is never marked active, and Reports is turned off on the
					// user-preferences page, so no item is highlighted there.
					anchorTagHref = WebUi.getUserPreferenciesLink().toString();
				}
				anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_SUBITEM_CLASS_NAME,
						ANCHOR_TAG_USER_SETTINGS_TITLE,
						anchorTagHref,
						ANCHOR_TAG_USER_SETTINGS_TEXT,
						false);
				writer.println(anchorTag);
				writer.println("</li>");
			}
			{
				writer.println("<li class=\"sub_navigation_item\">");
				if (systemGlobals != null) {
					// Unlike the other WebUi links, the logout link takes the system globals as an
					// argument.
					anchorTagHref = WebUi.getLogoutLink(systemGlobals).toString();
				}
				anchorTag = getAnchorTag(ANCHOR_TAG_NAVIGATION_SUBITEM_CLASS_NAME,
						"",
						anchorTagHref,
						ANCHOR_TAG_LOGOUT_TEXT,
						false);
				writer.println(anchorTag);
				writer.println("</li>");
			}

			writer.println("</ul>");
			writer.println("</li>");
			writer.println("<li class=\"pull_right navigation_item\">");
			//<editor-fold defaultstate="collapsed" desc="help button">
			if (Product.getFeatures().supportsInProductManual() && controller instanceof HtmlPageController) {
				HtmlPageController htmlPageController = (HtmlPageController) controller;
				anchorTagHref = CommonHtml.getUrlToHelpPage(htmlPageController.getHelpContextToken());
			} else {

				anchorTagHref = "http://support.welvitro.com/docs/collaborator/about-collab-editions";
			}
			writer.println("<a class=\"navigation_item_link\" href=\"" + anchorTagHref + "\">");
			writer.println("<i aria-hidden=\"true\" class=\"fal fa-question-circle\"></i>&#8203;</a> ");
			//</editor-fold>
			writer.println("</li>");
			//		<editor-fold defaultstate="collapsed" desc="search button">
			writer.println("<li class=\"pull_right navigation_item\">");
			// The id and the handler name must match printSearchBoxScripts, whose script finds the
			// box by this id.
			writer.println("<input type=\"text\" class=\"searchBox\" id=\"adminSearchBoxId\" title=\"Search\" placeholder=\"Search\" onkeyup=\"onSearchBoxKeyUp(event)\"/>");
			writer.println("<i class=\"fa fa-search\"></i></a> ");
			//</editor-fold>
			writer.println("</li>");

			writer.println("</ul>");
		}
		// </editor-fold>
		writer.println("</div></div></div>");
	}

	/**
	 * Emits a script defining onSearchBoxKeyUp. On Enter it appends the URI-encoded box text to a
	 * relative SuperSearch URL and navigates there, so typing "a b" loads the search page with
	 * superSearchField=a%20b. In the format string, %n becomes the platform line separator and %s
	 * receives the URL.
	 */
	public static void printSearchBoxScripts(HtmlWriter writer) throws IOException {
		//target url
		final String url = "go?page=SuperSearch&source=quickSearchBox&superSearchField="; //go to page with search result
		//search box via enter
		final String jsResult = String.format(
				"function onSearchBoxKeyUp(e) {%n"
				+ "  if (e.key === \"Enter\") {%n"
				+ "      var searchBox = document.getElementById('adminSearchBoxId');%n"
				+ "      var searchUrl = '%s';%n"
				+ "      searchUrl += encodeURIComponent(searchBox.value);%n"
				+ "      window.location.assign(searchUrl);%n"
				+ "  }%n"
				+ "}%n", url);
		writer.printJavaScriptStart();
		writer.print(jsResult);
		writer.printJavaScriptEnd();
	}

	/**
	 * The title attribute is always written, even when empty. An active link gets a double space
	 * in its class list, as in class="navigation_item_link  active". An inactive one ends with a
	 * trailing space, which browsers ignore when splitting classes.
	 */
	private String getAnchorTag(String className, String title, String href, String text, boolean active) {
		return "<a class=\"" + className + " " + (active ? " active" : "") + "\" title= \""
				+ title + "\" href=\"" + href + "\">" + text + "</a>";
	}

	/**
	 * These are instanceof checks, so subclasses of Admin or UserPrefs count too.
	 */
	private boolean isControllerAdminOrUserPrefs(Controller controller) {
		return controller instanceof Admin || controller instanceof UserPrefs;
	}

	private boolean isControllerAdmin(Controller controller) {
		return controller instanceof Admin;
	}
}
