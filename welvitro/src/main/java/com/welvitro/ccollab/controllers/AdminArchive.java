/*
 * Admin wizard page that copies the stored content of files from reviews completed within a date
 * range out of the server's content cache into a chosen directory, or only counts what would be
 * copied. doInit builds the form with a start date, an end date, a directory and an extra Preview
 * button. On a valid submission doAdminPageLoad checks the date order and then either counts or
 * archives. It keeps the ArchiveResult and the preview flag in fields, which print reads later in
 * the same request to show the outcome above the form. On a Hypersonic database the form is shown
 * disabled and submissions are ignored.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputDate;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminArchive extends AbstractAdminWizardPage
{

	/**
	 * Estimated characters per failed file name, used only to presize the log buffer; for example,
	 * 3 failed files give an initial capacity of 102.
	 */
	private static final int CONTENT_CACHE_FILENAME_LENGTH = 34;
	private static Log log = LogFactory.getLog(AdminArchive.class);

	public static final String ARCHIVE = "Archive";
	private static String HSQL_NOT_SUPPORTED = "Archive functionality is not supported for HSQL DB";
	/**
	 * Written by doAdminPageLoad and read by print during the same request; it stays null until a
	 * supported submission succeeds, so print then shows no result box.
	 */
	private ArchiveResult result;

	public AdminArchive()
	{
		super();
	}

	@Override
	public String getPageTitle()
	{
		return ARCHIVE;
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.ARCHIVE;
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin_archiving_content_cache_data";
	}

	@Override
	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsFileArchiving();
	}

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();

		archiveForm = new com.welvitro.html.form.Form();
		archiveForm.setName("archive");
		archiveForm.setSubmitTitle(ARCHIVE);
		archiveForm.setHasRevert(false);
		addForm(archiveForm);

		archiveAfter = new InputDate(userCurrent.getTimeZone());
		archiveAfter.setName("archiveAfter");
		archiveAfter.setTitle("Start Date");
		archiveForm.addInput(archiveAfter);

		archiveBefore = new InputDate(userCurrent.getTimeZone());
		archiveBefore.setName("archiveBefore");
		archiveBefore.setTitle("End Date");
		archiveForm.addInput(archiveBefore);

		archiveDirectory = new InputText();
		archiveDirectory.setName("archiveDirectory");
		archiveDirectory.setTitle("Path to archive");
		archiveDirectory.setMinLength(1);
		// The validator rejects a path that exists but is not a directory, and any path where
		// File.canWrite is false, which includes a path that does not exist yet, so the directory
		// must already exist and be writable.
		archiveDirectory.setValidator(new IInputValidator()
		{
			public String validate(String input)
			{
				File file = new File(input);
				if (file.exists() && !file.isDirectory())
					return "A regular file exists at archive path.";
				if (!file.canWrite())
					return "Archive path is not writable.";
				return null;
			}
		});
		archiveForm.addInput(archiveDirectory);

		archivePreview = new InputButton();
		archivePreview.setTitle("Preview");
		archivePreview.setName("archivePreview");
		archiveForm.addSubmit(archivePreview);
		// On Hypersonic the whole form renders disabled, and both submit buttons carry the same
		// explanation as their hint.
		if (!isSupported())
		{
			archiveForm.setEnabled(false);
			archivePreview.setHint(HSQL_NOT_SUPPORTED);
			archiveForm.setSubmitHint(HSQL_NOT_SUPPORTED);
		}
	}

	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful)
			throws CollabAdminChangeException
	{
		// Acts only when the inputs filled and validated, this form was the one submitted, and the
		// database is supported; otherwise the page just redraws.
		if (fillFormSuccessful && archiveForm.wasSubmitted() && isSupported())
		{
			// Equal dates pass this check; returning early leaves result as it was, so no result
			// box is printed.
			if (archiveBefore.getValueAsDate().before(archiveAfter.getValueAsDate()))
			{
				appendError("End Date can't be before Start Date.");
				return null;
			}
			if (archivePreview.wasClicked())
			{
				// Preview copies the submitted values into the defaults so the form shows them
				// again, and a later Archive click sends the same range and path;
				// versionsArchiveCount only counts.
				preview = true;
				archiveDirectory.setDefaultValue(archiveDirectory.getValue());
				archiveBefore.setDefaultValue(archiveBefore.getValue());
				archiveAfter.setDefaultValue(archiveAfter.getValue());
				result = engine.versionsArchiveCount(archiveAfter.getValueAsDate(), archiveBefore.getValueAsDate());
			}
			else
			{
				preview = false;
				// Versions are archived first, and that call's result object goes to
				// archiveAttachments together with the same dates and directory, so the message
				// reports a single combined result.
				result = engine.versionsArchive(archiveAfter.getValueAsDate(), archiveBefore.getValueAsDate(), 
						archiveDirectory.getValue());
				engine.archiveAttachments(result, archiveAfter.getValueAsDate(), archiveBefore.getValueAsDate(), 
						archiveDirectory.getValue());
			}
		}
		return null;
	}

	@Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
    {
		// The cache size estimate is fetched on every render, whether or not anything was
		// archived.
		ILargeObjectStore.IObjectSummary lobSummary = engine.getLargeObjectStore().getObjectSummaryEstimate();

		out.println("<h2 class=\"workspace-header\">File Content Archiving</h2>");
		
		CommonHtml.printTitleBoxStart(out, "Information");
		CommonHtml.printTitleBoxStartContent(out);

		out.println("<p>");
		out.println(Product.current.getProductName() + " stores the contents of files under review on the server.");
		out.println("Over time, this cache will grow to be quite large, and will periodically need to be purged.");
		out.println("Use the form below to copy older files to an archive directory, which can then be backed up");
		out.println("or deleted.");
		out.println("</p><p>");
		out.println("Currently the content cache contains approximately <b>" + lobSummary.getNumObjects() + " files</b> ");
		out.println("and uses <b>" + Strings.byteCountToDisplaySize(lobSummary.getTotalBytes()) + "</b>.");
		out.println("</p>");
		
		CommonHtml.printTitleBoxEnd(out);

		CommonHtml.printTitleBoxStart(out, "Archiving");
		CommonHtml.printTitleBoxStartContent(out);

		out.println("<p>");
		out.println("To reduce the size of your file content cache, use the form below.  The content of files older than the specified date will be moved to the specified directory for archival.  After archiving, you may move the contents of the archive directory to long term storage before deleting it from your server.  For the purposes of archiving, a file is considered older than the date if: ");
		out.println("<ul>");
		out.println("<li>Files will be archived if: The review was completed on/between the specified dates and they are part of a Completed, Rejected or Cancelled review.");
		out.println("</ul>");
		out.println("</p><p>");

		if (result != null)
		{
			if (preview)
			{
				out.println("<div class=\"info\">");
				out.println("Archiving items with a completion date on/between " + archiveBefore.getValue() + " and " + archiveAfter.getValue() + " will result in <br>");
				out.println("" + result.getArchivedFileCount() + " files (");
				out.println(Strings.byteCountToDisplaySize(result.getArchivedBytes()));
				out.println(") being archived (not including some non-reviewed attachments)");
				out.println("</div>");
			}
			else
			{
				out.println("<div class=\"info\">");
				out.println("Archive complete.  <br> Files from reviews completed on/between " + archiveBefore.getValue() + " and " + archiveAfter.getValue() + " have been archived.<br>");
				out.println("" + result.getArchivedFileCount() + " files (");
				out.println(Strings.byteCountToDisplaySize(result.getArchivedBytes()));
				out.println(") moved to " + archiveDirectory.getValue() + ".");
				// The page shows only the failure count, and the names of the failed files go to
				// the error log, one per line.
				if(result.getFailedFileCount() > 0)
				{
					out.println("" + result.getFailedFileCount() + " files could not be archived.");
					out.println("Consult the server log for the list of files not archived.");
					StringBuilder buffer = new StringBuilder(CONTENT_CACHE_FILENAME_LENGTH*result.getFailedFileCount()); 
					for(String file: result.getFailedFiles())
						buffer.append(file).append('\n');
					log.error("Archive failed for the following files: \n" + buffer.toString());
				}
				out.println("</div>");
			}
		}
		out.println("<div >");
		archiveForm.printAsLongForm(this, out);
		out.println("</p>");
		
		CommonHtml.printTitleBoxEnd(out);
	}
	
	/**
	 * Archiving is allowed on every database type except Hypersonic, compared against the value
	 * DatabaseManager reports.
	 */
	private boolean isSupported() {
		return !DatabaseManager.DB_HYPERSONIC.equals(DatabaseManager.getDatabaseType());
	}

	/**
	 * Tells print which message to show for result: a forecast count when true, a completion
	 * report when false.
	 */
	private boolean preview = false;

	private Form archiveForm;
	private InputDate archiveBefore;
	private InputDate archiveAfter;
	private InputText archiveDirectory;
	private InputButton archivePreview;

};
