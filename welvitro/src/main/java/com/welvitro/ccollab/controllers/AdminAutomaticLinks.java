/*
 * Admin wizard page for listing, creating, editing and deleting Automatic Links, each a regular
 * expression, URL format and optional tooltip that turn matching user text into hyperlinks. doInit
 * reads the externalLinkId request parameter, loads that link unless the id is -1, and builds an
 * ExternalLinkEditForm. doAdminPageLoad then turns the action parameter into an Action, saves a
 * submitted form, and deletes the loaded link on DELETE. print lists the stored links through
 * ExternalLinkList and shows the edit form only for EDIT or NEW. Every link in the list points
 * back to this page with externalLinkId and action query parameters, which is how the steps are
 * chained.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputUrl;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.text.NullTextDecorator;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminAutomaticLinks extends AbstractAdminWizardPage
{
	private static final Log LOG = LogFactory.getLog(AdminAutomaticLinks.class);
	/**
	 * Id placed in the hidden field for a link that has not been stored yet; doInit and
	 * createExternalLinkIfNotExists both treat it as "create new".
	 */
	private static final int NEW_EXTERNAL_INTEGRATION_ID = -1;
	/**
	 * Fallback that parseInteger returns for a non-numeric id, kept apart from -1 so a malformed
	 * parameter is reported as an error instead of opening a new-link form.
	 */
	private static final int INVALID_EXTERNAL_INTEGRATION_ID = -99999;
	private static final String REGULAR_EXPRESSION_HELP_TEXT = " regular expression with at least one capturing group.<br>" +
			"Example: <b>case\\s*(\\d+)</b><br>" +
			"This would match a string like \"<code>Case 143</code>\" but not \"<code>500 cases</code>\".";
	/**
	 * Set on every request in doAdminPageLoad; print uses it to decide whether to show the edit
	 * form.
	 */
	private Action action;
	/**
	 * Null when no id was given or the id is -1; in that case the form creates the link when it is
	 * saved.
	 */
	private ExternalLink externalLink;
	private ExternalLinkEditForm externalLinkEditForm;

	/**
	 * The constant names are the literal values of the action query parameter, read with valueOf
	 * and written with name(), so renaming one changes the URLs that are produced and accepted.
	 */
	enum Action
	{
		NEW,
		EDIT,
		DELETE,
		LIST
	}

	@Override
	public boolean hasEmDash()
	{
		return true;
	}

	@Override
	public String getPageTitle()
	{
		return " Automatic Links";
	}

	@Override
	protected boolean isIndent() {
		return true;
	}

	@Override
	public IconImage getIcon()
	{
		return null;
	}

	@Override
	public String getHelpContextToken()
	{
		return null;
	}

	@Override
	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsExternalLinks();
	}

	@Override
	public String getWhyNotEnabled(User currentUser)
	{
		if( !isFeatureSupported() )
			return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
		if( Product.getFeatures() instanceof FeatureSetDemoServer )
			return "You cannot run server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		if( !currentUser.canEditAutomaticLinks() )
			return "You are not allowed to access the Automatic Links screens.";

		return null;
	}

	@Override
	public String getWhyCanNotChange()
	{
		User currentUser = getCurrentUser();
		String whyNotEnabled = getWhyNotEnabled( currentUser );
		if( StringUtils.isNotBlank( whyNotEnabled ) )
			return whyNotEnabled;
		if( !currentUser.isSystemAdministrator() )
		{
			if( Product.getFeatures() instanceof FeatureSetDemoServer )
				return "You cannot change server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		}

		if( !currentUser.canEditAutomaticLinks() )
			return "You are not allowed to change the " + " Automatic Links settings.";
		return null;
	}

	@Override
	public void doInit()
	{
		super.doInit();

		// A missing parameter gives a blank new-link form, and "-1" does the same; "abc" parses to
		// -99999 and an unknown id loads null, and both report an error and return before the form
		// is created, which leaves externalLinkEditForm null.
		String externalLinkParam = getRequest().getParameter( "externalLinkId" );
		if( externalLinkParam != null )
		{
			int externalLinkId = NumberUtils.parseInteger( externalLinkParam, INVALID_EXTERNAL_INTEGRATION_ID );
			if( externalLinkId == INVALID_EXTERNAL_INTEGRATION_ID )
			{
				appendError( "Invalid Automatic Link specified.  Please use the links provided." );
				return;
			}
			if( externalLinkId != NEW_EXTERNAL_INTEGRATION_ID )
			{
				externalLink = getEngine().loadEngineObjectById( ExternalLink.class, externalLinkId );
				if( externalLink == null )
				{
					appendError( "No Automatic Link with id " + externalLinkId );
					return;
				}
			}
		}
		// With externalLink null the form starts empty and its hidden id field holds -1.
		externalLinkEditForm = new ExternalLinkEditForm( getEngine(), externalLink );
		externalLinkEditForm.setName( "externalLinkEditForm" );
		addForm( externalLinkEditForm );
	}

	@Override
	public Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabException
	{
		// valueOf is case-sensitive, so "delete" or any unknown word logs a warning and falls back
		// to LIST, as a blank value does.
		String actionString = getRequest().getParameter( "action" );
		if( StringUtils.isNotBlank( actionString ) )
		{
			try
			{
				action = Action.valueOf( actionString );
			}
			catch( IllegalArgumentException e )
			{
				LOG.warn( "Could not parse action '" + actionString + "'" );
				action = Action.LIST;
			}
		}
		else
			action = Action.LIST;

		// If the form failed to fill, action is forced to EDIT so print shows the form again with
		// its errors, overriding the action parameter.
		if( fillFormSuccessful )
		{
			if( externalLinkEditForm != null && externalLinkEditForm.wasSubmitted() )
			{
				if (externalLinkEditForm.validateInputs(this))
				{
					externalLinkEditForm.updateExternalLink();
				}
				else
					action = Action.EDIT;
			}
		}
		else
			action = Action.EDIT;

		// Deletion happens after any save, and only when doInit loaded a link by id, so DELETE
		// without a valid id does nothing.
		if( action == Action.DELETE && externalLink != null )
			externalLink.delete();

		return null;
	}

	@Override
	protected void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException
	{
		out.println( "<h2 class=\"workspace-header\">Automatic Link Configuration</h2>" );
		printTutorial(out);
		// The list is fetched after doAdminPageLoad has saved or deleted, so it already reflects
		// this request's change; the arguments passed are 1000 and 0.
		List<ExternalLink> externalLinks = getEngine().externalLinksFind( 1000, 0 );
		ExternalLinkList externalLinkList = new ExternalLinkList( getEngine(), getUrlToSelf(), externalLinks );
		externalLinkList.emit( out );

		if( ( action == Action.EDIT || action == Action.NEW ) && externalLinkEditForm != null )
		{
			// The title depends on whether a link was loaded, not on the action, so NEW with an id
			// still reads "Edit".
			String title = (externalLink == null ? "New" : "Edit") + " Automatic Link";
			CommonHtml.printTitleBoxStart( out, title );
			CommonHtml.printTitleBoxStartContent( out );
			externalLinkEditForm.printAsLongForm( this, out );
			CommonHtml.printTitleBoxEnd( out );
		}
	}

	private void printTutorial(HtmlWriter out) throws IOException
	{
		CommonHtml.printTutorialBoxStart(out, false);
		out.println("<p>" + Product.current.getProductName() + " creates links in text that is typed by users as review comments, custom fields, etc...  Several types of links are created automatically:" +
				"</p><ul>" +
				"\t<li>URLs create links to that URL</li>" +
				"   <li>Names of files in the review create links that open that file in the diff viewer</li>" +
				"   <li>Line numbers (e.g. 'line 345') in a file comment create links to that line in the diff viewer</li>" +
				"</ul>" +
				"</p>" +
				"<p>This wizard allows you to integrate " +
				Product.current.getProductName() + " with external systems by defining your own Automatic Links.  Each Automatic Link consists of a regular expression pattern, URL format, and optionally a tooltip.  When a match is found, " +
				Product.current.getProductName() + " creates a hyperlink around the matching text.  The URL of the hyperlink and the tooltip are constructed by replacing references to groups with the text selected by the corresponding capturing groups in the regular expression.</p>");
		CommonHtml.printTutorialBoxEnd(out);
	}

	/**
	 * Renders the stored links as a table with an icon, a title and Edit/Delete actions per row,
	 * plus a toolbar item for adding a new link.
	 */
	private static class ExternalLinkList implements IHtmlObject
	{
		private final List<ExternalLink> externalLinks;
		private final String parentUrl;
		private Engine engine;

		public ExternalLinkList( Engine engine, String parentUrl, List<ExternalLink> externalLinks )
		{
			this.engine = engine;
			this.parentUrl = parentUrl;
			this.externalLinks = externalLinks;
		}

		/* (non-Javadoc)
		 * @see com.welvitro.html.IHtmlObject#emit(com.welvitro.html.HtmlWriter)
		 */
		public void emit( HtmlWriter output ) throws IOException
		{
			CommonHtml.printTitleBoxStart( output, "Automatic Links");
			// The new-link URL carries only action=NEW and no id, so doInit builds an empty form.
			CommonHtml.printTitleBoxToolbarItem( output, null, IconImage.EXTERNAL_LINK_ADD, "New Automatic Link", "Create a new Automatic Link", parentUrl + "&action=" + Action.NEW.name() );
			CommonHtml.printTitleBoxStartContent( output );
			getDataTable().print( output, engine, NullTextDecorator.INSTANCE );
			CommonHtml.printTitleBoxEnd( output );
		}

		/**
		 * Create a data table with a list of the existing external links
		 *
		 * @return The data table
		 */
		private DataTable getDataTable()
		{
			DataTable result = new DataTable();
			result.addColumn(new DataColumnHtml());
			result.addColumn(new DataColumn("Title")).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
			result.addColumn(new DataColumnAction());

			// A null list produces a table that has only its columns and no rows.
			if (externalLinks != null)
			{
				for( ExternalLink externalLink : externalLinks )
				{
					// For id 7 the Delete action becomes parentUrl +
					// "&externalLinkId=7&action=DELETE", which gives doInit the link to load and
					// doAdminPageLoad the action to take.
					String externalLinkUrl = parentUrl + "&externalLinkId=" + externalLink.getId();

					result.addRow(
							new Icon(IconImage.EXTERNAL_LINK, CollabReusable.getContextPath()).setEncodedTitle("Automatic Link").getHtml(),
							externalLink.getTitle(),
							new IAction[]{
									new ActionBase("Edit", externalLinkUrl + "&action=" + Action.EDIT.name(), "Edit this automatic link"),
									new ActionBase("Delete", externalLinkUrl + "&action=" + Action.DELETE.name(), "Delete this automatic link") });
				}

			}

			return result;
		}
	}

	/**
	 * User interface for editing/adding external links
	 *
	 * Holds html input fields and has methods for updating and validating the user input.
	 */
	public static class ExternalLinkEditForm extends Form
	{
		/**
		 * The link being edited; it is null for a new link until createExternalLinkIfNotExists
		 * assigns it.
		 */
		ExternalLink externalLink;
		Engine engine;

		InputHidden externalLinkIdInput;
		InputText titleInput;
		InputRegex regexInput;
		InputBoolean caseSensitiveInput;
		InputUrl urlFormatInput;
		InputText tooltipInput;

		public ExternalLinkEditForm( Engine engine, ExternalLink externalLink )
		{
			this.engine = engine;
			this.externalLink = externalLink;

			// The hidden field carries the id through the form post; "-1" marks a new link,
			// otherwise it holds the stored id.
			String externalLinkId = externalLink == null ? Integer.toString( NEW_EXTERNAL_INTEGRATION_ID ) : externalLink.getId().toString();
			externalLinkIdInput = new InputHidden("externalLinkId", externalLinkId);
			addInput(externalLinkIdInput);

			titleInput = new InputText();
			titleInput.setTitle( "Title" );
			titleInput.setName( "externalLinkTitle" );
			titleInput.setValue(externalLink == null ? "" : externalLink.getTitle());
			titleInput.setMinLength(1);
			titleInput.setEncodedHelpDoc("Human-readable title for this automatic link, used in configuration dialogs.");
			addInput(titleInput);

			regexInput = new InputRegex();
			regexInput.setTitle("Regular Expression");
			regexInput.setName("externalLinkRegex");
			regexInput.setValue(externalLink == null ? "" : externalLink.getRegex());
			regexInput.setMinLength(1);
			// At least one capturing group is required, and at most nine, so that $1 to $9
			// references in the URL and tooltip stay single-digit.
			regexInput.setMinGroups(1);
			regexInput.setMaxGroups(9 /* single digit replacements */);
			regexInput.setEncodedHelpDoc(
					"<a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression with at least one capturing group.<br>" +
					"Example: <b>case\\s*(\\d+)</b><br>" +
					"This would match a string like \"<code>Case 143</code>\" but not \"<code>500 cases</code>\".");
			addInput(regexInput);

			caseSensitiveInput = new InputBoolean( "No", "Yes" );
			caseSensitiveInput.setTitle( "Case Sensitive" );
			caseSensitiveInput.setName( "externalLinkCaseSensitive" );
			caseSensitiveInput.setValue(externalLink == null ? false : externalLink.isCaseSensitive());
			caseSensitiveInput.setEncodedHelpDoc("Evaluate regular expression case-sensitively.");
			addInput(caseSensitiveInput);

			urlFormatInput = new InputUrl();
			urlFormatInput.setTitle( "URL Format" );
			urlFormatInput.setName("externalLinkUrlFormat");
			urlFormatInput.setValue(externalLink == null ? "" : externalLink.getUrlFormat());
			urlFormatInput.setMinLength(1);
			urlFormatInput.setEncodedHelpDoc("URL to link to, with references to groups captured in the regular expression above, in the form <b>$groupNumber</b>.<br>Example using FogBugz:<br><b>http://fogbugz.bugserver/?$1</b>");
			addInput(urlFormatInput);

			tooltipInput = new InputText();
			tooltipInput.setTitle( "Tooltip" );
			tooltipInput.setName( "externalLinkTooltip" );
			tooltipInput.setValue(externalLink == null ? "" : externalLink.getTooltip());
			// Minimum length 0 makes the tooltip the only optional text field; the title, regex
			// and URL format each need at least one character.
			tooltipInput.setMinLength(0);
			tooltipInput.setEncodedHelpDoc( "Optional tooltip for link, with references to groups captured in the regular expression above, in the form <b>$groupNumber</b>.<br>Example:<br><b>Go to Case $1</b>" );
			addInput(tooltipInput);
		}

		/**
		 * The order matters: the link must exist before updateGeneralFields writes to it, and
		 * saveAll then persists both the field changes and any template changes.
		 */
		void updateExternalLink() {
			createExternalLinkIfNotExists();
			updateGeneralFields();
			engine.saveAll();
		}

		private boolean validateInputs( Controller controller )
		{
			return true;
		}

		private void createExternalLinkIfNotExists()
		{
			// A link is created only when none was loaded and the hidden id parses to -1; a
			// non-numeric hidden value also yields -1 through the fallback.
			if (externalLink == null && NumberUtils.parseInteger(externalLinkIdInput.getValue(), -1) == -1)
			{
				externalLink = engine.externalLinkCreate( titleInput.getValue(),
						regexInput.getValue(),
						caseSensitiveInput.getValueBoolean(),
						urlFormatInput.getValue(),
						tooltipInput.getValue(),
						0 /* remoteSystemId */ );
				// Only a newly created link is disabled in templates; editing an existing link
				// leaves its template settings unchanged.
				disableExternalLinkForAllTemplates();
			}
		}

		/**
		 * Disable the newly created external link in all templates
		 */
		private void disableExternalLinkForAllTemplates()
		{
			// The templates come from getReviewTemplatesList(1000), and each one returned gets the
			// new link disabled.
			List<ReviewTemplate> reviewTemplates = engine.getReviewTemplatesList( 1000 );
			for (ReviewTemplate reviewTemplate : reviewTemplates)
			{
				reviewTemplate.disableExternalLink(externalLink);
			}
		}

		private void updateGeneralFields()
		{
			// Every field is overwritten from the inputs, even right after creation with the same
			// values, and the remote system id is always set to 0, matching the value used at
			// creation.
			externalLink.setTitle( titleInput.getValue() );
			externalLink.setRegex( regexInput.getValue() );
			externalLink.setCaseSensitive( caseSensitiveInput.getValueBoolean() );
			externalLink.setUrlFormat( urlFormatInput.getValue() );
			externalLink.setTooltip(tooltipInput.getValue() );
			externalLink.setRemoteSystemId( 0 );
		}
	}
}
