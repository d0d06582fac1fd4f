package com.welvitro.ccollab.webframework;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.component.ErrorsAndMessages;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.themes.IWebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;
import com.welvitro.ccollab.datamodel.themes.WebUIActiveTheme;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.statistic.GenerateReportEvent;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemProvider;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.WrappableLineDecorator;
import com.welvitro.html.form.Form;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.util.DateFormats;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Emit HTML content for a page.  Most of the details are up to the subclass,
 * which should implement the print method.
 * @see #print
 */
public abstract class HtmlPageController extends Controller implements ITitledPage
{


	/**
	 * @return The MIME type to be used for this page
	 */
	@Override
	public final String getMimeType()
		{
		return "text/html";
		}


	/**
	 * @return The page token to be used for documentation for this page
	 */
	abstract public String getHelpContextToken();

	/**
	 * @return The title of this page
	 */
	@Override
	abstract public String getPageTitle();

	/**
	 * Specify the timeout for automatic reloading of this page.
	 *
	 * @return The number of seconds before the page should refresh.
	 * 0 indicates that the page should not refresh
	 */
	public long getAutoRefreshTimeoutSeconds()
		{
		return 0;
		}

	/**
	 * Does this page want the standard enterprise-styles.css stylesheet to be included?
	 * Includes various inputs styling. Defaults to true.
	 *
	 * @return do we want standard styles
	 */
	public boolean wantStandardStyles()
		{
		return true;
		}

	/**
	 * Does this page want a complete page wrapper?  Default is true.
	 *
	 * @return do we want a complete wrapper
	 */
	@Override
	public boolean wantPageWrapper()
		{
		return true;
		}

	/**
	 * Does this page want the collaborator header/footer for this page. Default is true.
	 *
	 * @return do we want a complete wrapper
	 */
	public boolean wantStandardWrapper()
		{
		return true;
		}

	/**
	 * Page-specific CSS. Default is empty.
	 *
	 * @return ready-to-send HTML boilerplate CSS
	 */
	public String getStyle()
		{
		return "";
		}

	/**
	 * @return A list of strings naming relative URIs for JavaScript files to be
	 * included in this page; empty for no includes.
	 */
	public List<String> getScriptIncludes()
		{
		return Collections.emptyList();
		}

	/**
	 * @return An array of strings naming relative URIs for CSS files to be
	 * included in this page, or null for no includes.
	 */
	public String[] getCssIncludes()
		{
		return null;
		}

	/**
	 * @return JavaScript to be fired when the page loads, or null if none
	 */
	public String getOnload()
		{
		return null;
		}

	/**
	 * @return True if scrolling is allowed, false if we want to display the window without scrolling.
	 * Default is true.
	 */
	public boolean showScroll()
		{
		return true;
		}

	/**
	 * @return The page title, HTML-encoded
	 */
	@Override
	public String getPageTitleHtml()
		{
		return ESAPI.encoder().encodeForHTML(getPageTitle());
		}

	/**
	 * Copies the inherited set rather than adding to it, then includes this page's
	 * errors-and-messages component.
	 */
	@Override
	protected Set<? extends Component> getComponents()
		{
		Set<Component> components = new HashSet<Component>(super.getComponents());
		components.add(errorsAndMessages);
		return components;
		}

	/**
	 * Emit the page-specific HTML.
	 *
	 * @param out HtmlWriter to emit HTML for the page
	 * @throws IOException Throws when an IO exception occurs
	 * @throws CollabException Throws when a collaborator exception occurs
	 */
	public abstract void print(HtmlWriter out) throws IOException, CollabException;

	/**
	 * Assemble and emit both the boilerplate and the page-specific HTML
	 *
	 * @throws IOException Throws when an IO exception occurs
	 * @throws CollabException Throws when a collaborator exception occurs
	 */
	@Override
	public void emitResponse() throws IOException, CollabException
		{
		// Async calls get only the page body: no head, menubar, footer, page-variable form or
		// error block.
		HtmlWriter out = new HtmlWriter(getResponse().getWriter(), Browser.fromRequest(getRequest()));

		if (isAsyncCall()){
			printPage(out);
			return;
		}

		// The same check guards the footer below, so the opening and closing html/body tags are
		// always written as a pair.
		if (wantPageWrapper())
			printHtmlHeader(out);

		// This is written before printPage, so the menubar, footer and PageContent opening all
		// come ahead of the page's own HTML in the output.
		if (wantStandardWrapper())
			printStandardHeaderFooter(out);

		printPage(out);

		if (wantPageWrapper())
			printHtmlFooter(out);
		}

	/**
	 * A CollabException from print is logged and dropped, so whatever was already written stays
	 * and the caller still writes the footer. IOException still propagates.
	 */
	public final void printPage(HtmlWriter out) throws IOException {
		if (isAsyncCall()){
			try {
				print(out);
			} catch (CollabException e) {
				LOG.warn("Exception occurred printing page: ", e);
			}
			return;
		}

		emitPageVariableForm(out);

		// Errors, warnings and messages must be loaded before printAutoRefresh and print, which
		// read them.
		errorsAndMessages.setErrorsAndMessages(getEncodedErrors(), getEncodedWarnings(), getEncodedMessages());
		errorsAndMessages.printAutoRefresh(out);

		try {
			print(out);
		} catch (CollabException e) {
			LOG.warn("Exception occurred printing page: ", e);
		}
	}

	/**
	 * Define an empty hook for subclasses to emit their page-specific headers.
	 * @param out The output writer
	 * @throws IOException
	 */
	public void emitPageSpecificHeaders(HtmlWriter out) throws IOException
	{}

	/**
	 * With no theme for the current user, no style block is written at all. The theme values are
	 * inserted into the CSS as they are.
	 */
	public void printThemeStyles(HtmlWriter out) throws IOException
		{
		IWebUITheme webUITheme = getCurrentUserTheme();
		if (webUITheme == null)
			return;

		IWebUIWindowParts windowParts = webUITheme.getWindowParts();
		String windowWorkspaceColor = windowParts.getWorkspaceColor();

		out.println("<style type=\"text/css\">");

		IWebUISystemParts systemParts = webUITheme.getSystemParts();
		String footerBackgroundColor = systemParts.getFooterBackgroundColor();
		String footerHoverTextColor = systemParts.getFooterHoverTextColor();
		String footerTextColor = systemParts.getFooterTextColor();
		String defaultGap = WebUIActiveTheme.getDefaultGap();
		out.println("DIV.Footer { background : " + footerBackgroundColor + "; " + "color : " + footerTextColor + "; }");
		out.println("DIV.Footer A, DIV.Footer A:visited, DIV.Footer A:link { text-decoration : underline; " + "color: " + footerTextColor + "; }");
		out.println("DIV.Footer A:hover, DIV.Footer A:visited:hover, DIV.Footer A:link:hover { color: " + footerHoverTextColor + "; }");
		out.println(".footerItem { padding-left: " + defaultGap + "; padding-right: " + defaultGap + "; }");

		out.println("body { background-color : " + windowWorkspaceColor + " };");
		out.println("</style>");
		}

	/**
	 * Emit the HTML header(s) needed for most pages
	 *
	 * @param out HtmlWriter to emit HTML for the page
	 * @throws IOException Throws when an IO exception occurs
	 */
	protected void printHtmlHeader(HtmlWriter out) throws IOException
		{
		// The version is appended as a query string to stylesheet and script URLs, so each product
		// version requests distinct URLs.
		String productVersion = Product.current.getProductVersionNumber();

		CommonHtml.printDocumentType(out, getDocumentType());
		out.println("<html><head profile=\"http://a9.com/-/spec/opensearch/1.1/\">");

		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

		// P3P header so cookies can be sent via iframe content.
		out.println("<meta http-equiv=\"P3P\" content='CP=\"NON CUR OUR LEG PHY ONL\"'>");

		// if autoRefresh is requested (return value > 0), then automatically reload the page
		if (getAutoRefreshTimeoutSeconds() > 0)
			{
			// This path reads the current user without a null check, so pages with a positive
			// timeout must only be served to a logged-in user. Each refresh also updates that
			// user's last activity.
			out.println("<meta http-equiv=\"refresh\" content=\"" + getAutoRefreshTimeoutSeconds() + ";\">");
			User user = getCurrentUser();
			user.updateLastActivity(false, LicenseUtils.getWebUISourceWithAddress( getRequest().getRemoteAddr() ));
			}

		String favoritesIconUrl = CollabReusable.getContextPath() + '/' + Product.getFeatures().getFavoritesIconPath();
		out.println("<link href='" + favoritesIconUrl + "' type='image/x-icon' rel='SHORTCUT ICON'>");

		// For OpenSearch
		String openSearchUrl = CollabReusable.getContextPath() + "/opensearch.xml";
		out.println("<link rel='search' type='application/opensearchdescription+xml' href='"
				+ openSearchUrl + "' title='Review search'/>");

		out.println("<title>" + ESAPI.encoder().encodeForHTML(getPageTitle()) + "</title>");

		// Include any per-controller stylesheets
		String[] cssIncludes = getCssIncludes();
		// A null array means no extra stylesheets. Each entry gets the version query appended.
		if (cssIncludes != null)
			{
			for (String cssInclude : cssIncludes)
				out.printCssExternal(getContextUrl(cssInclude) + "?" + productVersion);
			}

		// Include ExtJS main stylesheet. Yes, even if this page does not actually
		// use Ext.
		out.println("<link rel=\"stylesheet\" href=" + getContextUrl("ext/resources/css/ext-all.css") + ">");

		// Include enterprise-specific styles
		if (wantStandardStyles())
			out.println("<link rel=\"stylesheet\" href="
					+ getContextUrl("css/enterprise-styles.css?" + productVersion) + ">");

		out.println("<link rel=\"stylesheet\" href=\"fontawesome-pro-5.10.0-11/css/all.css\">");
		out.println("<link rel=\"stylesheet\" href=\"fontawesome-pro-5.10.0-11/css/v4-shims.css\">");

		out.println("<link rel=\"stylesheet\" href=\"css/common_styles.css?" + productVersion + "\">");

		printThemeStyles(out);

		// The library scripts come first so page scripts can rely on Ext being loaded.
		// ImmutableList rejects nulls, so getScriptIncludes must return a list without null
		// elements.
		List<String> scriptIncludes = ImmutableList.<String>builder()
				.addAll(Product.current.isProduction() ? PRODUCTION_JAVASCRIPT_LIBRARIES : DEVELOPMENT_JAVASCRIPT_LIBRARIES)
				.addAll(getScriptIncludes())
				.build();

		for (String includeFile : scriptIncludes)
		{
			String include = includeFile + "?" + productVersion;
			out.printJavaScriptExternal(getContextUrl(include));
		}

		// Runs after all stylesheets and scripts and before the form setup script and the closing
		// head tag.
		emitPageSpecificHeaders(out);

		// Any form fields that want to be set up after a page is ready?
		String formInitialization = getEncodedFormInitialization();
		// When there is no form setup, the whole script block is skipped, including the statistics
		// initialization script.
		if(StringUtils.isNotBlank(formInitialization))
			{
			out.printJavaScriptStart();
			out.println("Ext.onReady( function() {");
			out.print(formInitialization); // formInitialization ends in newline
			out.println("});");

			if (StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem().isEnabled())
				out.println(GenerateReportEvent.getInitializeScript());

			out.printJavaScriptEnd();
			}

		out.println( "</head>" );
		out.flush(); // all done with the head, lets get writing...

		StringBuilder body = new StringBuilder(50).append("<body id=\"body\" ");
		// The license token is appended straight after "collaborator" with no space, so the two
		// form one class name.
		body.append("class=\"collaborator").append(getEngine().getSystemGlobals().getLicenseProductToken()).append("\" ");

		String onload = getOnload();

		// The onload text is placed verbatim inside a double-quoted attribute.
		if (StringUtils.isNotBlank(onload))
			body.append("onload=\"").append(onload).append("\" ");

		if (!showScroll())
			body.append("scroll=\"no\" ");

		body.append( '>');
		body.append("<div style=\"display: none\" class=\"loader\"></div>");

		out.println(body.toString());
		}

	/**
	 * Emit the HTML footer common to most pages
	 *
	 * @param out HtmlWriter to emit HTML for the page
	 * @throws IOException Throws when an IO exception occurs
	 */
	protected void printHtmlFooter(HtmlWriter out) throws IOException
		{
		// Scroll position is only restored when the page has no errors, warnings or messages.
		if (!haveErrors() && !haveWarnings() && !haveMessages())
			{
			// Restore scroll position if specified.
			String offsetX = getRequest().getParameter("offsetX");
			String offsetY = getRequest().getParameter("offsetY");
			if (offsetX != null && offsetY != null)
				{
				// Parsing only validates. The original strings are written out, and if either
				// value fails, both become 0. For example, offsetX "120" with offsetY "abc"
				// scrolls to 0, 0.
				try
					{
					// Fall back to 0 if values are not numbers
					Integer.parseInt(offsetX);
					Integer.parseInt(offsetY);
					}
				catch (NumberFormatException number_format_exception)
					{
					offsetX = "0";
					offsetY = "0";
					}

				if (out.getBrowser().jsSupportsScrollTo())
					{
					// Scroll once immediately and once more after a short time-out.
					out.printJavaScriptStart();
					out.println("window.scrollTo( " + offsetX + ", " + offsetY + " );");
					// A second scrollTo runs after a 1 ms timeout, in addition to the immediate
					// one.
					out.println("setTimeout( 'window.scrollTo( " + offsetX + ", " + offsetY + " );', 1 );");
					out.printJavaScriptEnd();
					}
				}
			}

		out.println("</body></html>\r\n");
		}

	/**
	 * Order: menubar, footer, opening of PageContent, administrator message, then page title.
	 */
	protected void printStandardHeaderFooter(HtmlWriter out) throws IOException
		{
		(new Menubar()).print(out, this);

		printStandardFooter(out, getEngine());

		out.println("<div class=\"PageContent\"> ");

		// Print Engine system-wide message
		printHeaderMessage(out, "Message from the administrator", getEngine().getSystemGlobals().getSystemWideMessage());
		printStandardPageTitle(out);
		}

	private void printHeaderMessage(HtmlWriter out, String title, String message) throws IOException
		{
		// A null or blank message writes nothing, not even the container.
		if (StringUtils.isNotBlank(message))
			{
			out.println("<div class=\"adminMessageContainer\"> ");
			CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.SYSTEM_MESSAGE);
			out.println("<h2>" + title + "</h2>");
			CompositeTextDecorator newDecorator = new CompositeTextDecorator();
			newDecorator.addDecorator(CollabReusable.getDefaultTextDecorator());
			newDecorator.addDecorator(new WrappableLineDecorator(out.getBrowser(), 15));
			out.println("<div class=\"messageScrollingBlock\">");
			out.println(newDecorator.decorate(message, HtmlContentEncoder.INSTANCE));
			out.println("</div>");
			CommonHtml.printNoteBarEnd(out);
			out.println("</div>"); // adminMessageContainer
			}
		}
	/**
	 * How does this web page display and organize its title?
	 *
	 * @param out for the title to be emitted to
	 * @throws IOException throws on IO exception
	 */
	protected void printStandardPageTitle(HtmlWriter out) throws IOException
		{
		CommonHtml.printPageTitle(out, this);
		}

	/**
	 * prints information for the current logged-in user
	 * i.e., name (if a user is logged in)
	 *
	 * @param out
	 * @throws IOException
	 */
	private void printCurrentUser(HtmlWriter out) throws IOException
		{
		User user = getCurrentUser();

		if (user == null)
			{
			return;
			}

		String userSettingsLink = "<a class=\"footerItem footerLastItem\" href=\"" + WebUi.getUserPreferenciesLink() + "\">" + ESAPI.encoder().encodeForHTML(user.getDisplayName()) + "</a>";

		out.print(userSettingsLink);
		}

	/**
	 * Prints information for Collaborator to place in the footer
	 * i.e., support email, system status dump link, version, and copyright
	 *
	 * @param out
	 * @param engine
	 * @throws IOException
	 */
	protected void printStandardFooter(HtmlWriter out, Engine engine) throws IOException
		{
		// A null engine falls back to the product's default support email, shows no license
		// details and omits the System link.
		SystemGlobals systemGlobals;
		LicenseCode displayLicenseCode;
		if (engine == null)
			{
			systemGlobals = null;
			displayLicenseCode = null;
			}
		else
			{
			systemGlobals = engine.getSystemGlobals();
			displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);
			}
		String supportEmail = systemGlobals == null ? Product.current.getProductSupportEmail() : systemGlobals.getSupportEmailAddress();
		User currentUser = getCurrentUser();

		out.println();
		out.println("</div>");
		out.print("<div class=\"Footer\" >");
		out.print("<div>");
		printCurrentUser(out);

		if (Product.getFeatures().receivesSupport())
			{
			out.print( "<span class=\"footerItem\">" );
			out.print( "<a  href=\"mailto:");
			out.print( HtmlWriter.urlEncode(supportEmail));
			out.print("?subject=");
			out.print(Product.current.getProductName());
			out.print(" v");
			out.print(Product.current.getProductVersionNumber());
			out.print( " Support Request\" title=\"Send support request\">Support</a>" );

			// add support expiration date and company key to the link
			if (displayLicenseCode != null)
				{
				Date supportUntilDate = displayLicenseCode.getUpgradeExpirationDate();
				// The support expiration date is always formatted in UTC, whatever the server's
				// time zone.
				String supportUntil = DateFormats.DATE.format( supportUntilDate, TimeZone.getTimeZone("utc"));
				String companyKey = displayLicenseCode.getCompanyKey();
				out.print( "\t until <a title=\"" + companyKey + "\">" + supportUntil + "</a>" );
				}

			out.print("</span>");
			}

		// && binds tighter than ||, so the link needs system globals, plus either dumps being
		// shown to users or an administrator being logged in.
		if (systemGlobals != null && (systemGlobals.getShowSystemDumpToUsers() || currentUser != null && currentUser.isAdministrator()))
			{
			// The reviewid is used for scoping the system dump.  Not all pages may have a reviewid, so it is
			// optional.
			String reviewid = registerPageState("reviewid", null);
			// The reviewid parameter is added only when the page has one. Otherwise the URL
			// carries no parameters.
			Map<String, String> params = reviewid == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("reviewid", reviewid);
			String systemDumpUrl = CollabReusable.getUrlToControllerRelative("SystemDump", params);
			out.print( "\t<a class=\"footerItem\" href=\"" + systemDumpUrl + "\" title=\"Show system and client configuration\">System</a>");
			}

		out.print("<span class=\"footerItem\" >");
		out.print(Product.current.getProductVersionNumber());
		out.print("</span>");

		out.print("<span class=\"footerItem\" >");
		out.print("&copy; ");
		out.print(Product.current.getCopyrightYears());
		out.print(" " );
		out.print("<a href=\"");
		out.print(Product.current.getCompanyUrl());
		out.print("\" title=\"Company web site\" target=\"_blank\">");
		out.print(ESAPI.encoder().encodeForHTML(Product.current.getCompanyLegalName()));
		out.print("</a>");
		out.print("</span>");

		out.print("</div>");
		out.print("</div>");
		}

	/**
	 * Return the initialization scripts for all forms on the page.
	 *
	 * @return the encoded content
	 */
	public String getEncodedFormInitialization()
		{
		// Each form's script is made to end in a newline, which the head script relies on. For
		// example, scripts "a()" and "" give "a()\n". The empty one adds nothing, because the text
		// already ends in '\n'.
		StringBuilder result = new StringBuilder(300);

		for (Form form : getForms())
			{
			result.append(form.getEncodedInitializationScript());

			if (result.length() > 0 && result.charAt(result.length() - 1) != '\n')
				result.append('\n');
			}

		return result.toString();
		}

	/**
	 * The type of document being generated; defaults to quirks mode
	 * If you are generating a complex or form-based document you probably don't
	 * want this; if you are generating a simple html doc then quirks mode works
	 * fine.
	 *
	 * @return the type of document we will output.
	 */
	public DocumentType getDocumentType()
		{
		// Subclasses that build complex or form-based documents override this.
		return DocumentType.QUIRKS;
		}

	private static void jdbcConnectionError(HtmlWriter out, SQLException sqlError)
			throws ServletException,
			IOException
		{
		out.println( "<h1>" + Product.current.getProductName() + " Database Connectivity Error</h1>" );

		String errorMessage = sqlError.getMessage();

		// Deliver a specific error message for each known cause.
		if ( errorMessage.indexOf("Unknown database") >= 0 )
			{
			out.println( "<h2>Database does not exist</h2>" );
			out.println( "<p>The database server claims the database does not exist.</p>" );
			out.println( "<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>" );
			}
		else if ( errorMessage.indexOf("java.net.ConnectException") >= 0 )
			{
			out.println( "<h2>Database server not found on the network</h2>" );
			out.println( "<p>The database server is not available on the network.  This might be because it is not running, or because the machine it is running on is not available.</p>" );
			}
		else if ( errorMessage.toLowerCase().indexOf("access denied") >= 0 )
			{
			out.println( "<h2>Database user authentication error</h2>" );
			out.println( "<p>The database username and/or password is incorrect, or the user does not have full access rights to the database.</p>" );
			out.println( "<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>" );
			}
		else
			{
			out.println( "<h2>Unrecognized problem</h2>" );
			out.println( "<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>" );
			}

		String serverXmlPath = new File(CollabReusable.getPathOnDisk("../../conf/Catalina/localhost/context.xml")).getCanonicalPath();
		out.println( "<h4>How to Fix:</h4>" );
		out.println( "<p>First make sure you can connect to your database using some other tool.</p>" );
		out.println( "<p>If that works, the database configuration provided to " + Product.current.getProductName() + " is probably incorrect.</p>" );
		out.println( "<p>The " + Product.current.getProductName() + " database configuration appears at the bottom of:<br><tt>" );
		out.println( serverXmlPath );
		out.println( "</tt><br>Make sure the JDBC connection URL is pointing to the right hostname and database.  Also make sure the username (and optional password) is correct.</p>" );
		out.println( "<p>Once the configuration is updated, restart the <tt>ccollab-server</tt> service to pick up the changes.  Then refresh this page.</p>" );
		out.println( "<p>Contact us at <a href=\"mailto:" + Product.current.getProductSupportEmail() + "\">" + Product.current.getProductSupportEmail() + "</a> or " + Product.current.getProductSupportPhone() + " for assistance.</p>" );
		out.println( "<h3>Additional Error Information:</h3>" );
		out.printStackTrace( sqlError );
		LOG.fatal( "JDBC Exception", sqlError );
		}

	/**
	 * One instance per controller, reported through getComponents and filled in printPage.
	 */
	private ErrorsAndMessages errorsAndMessages = new ErrorsAndMessages();

	/**
	 * Must list the same libraries in the same order as the development list, since only one of
	 * the two is loaded depending on isProduction.
	 */
	private final static List<String> PRODUCTION_JAVASCRIPT_LIBRARIES = ImmutableList.of("ext/adapter/ext/ext-base.js",
			"ext/ext-all.js",
			"script/all-min.js");
	private final static List<String> DEVELOPMENT_JAVASCRIPT_LIBRARIES = ImmutableList.of("ext/adapter/ext/ext-base-debug.js",
			"ext/ext-all-debug.js",
			"script/all.js");
	private static final Log LOG = LogFactory.getLog(HtmlPageController.class);
}
