/*
 * Base for report pages: it shows the reports icon and help token, is enabled only when the
 * product's features support reports, and adds CSS in the theme's colors for the report markup.
 * Subclasses supply a BIRT run-and-render task through getReportRenderTask. The three decorator
 * methods each wrap such a task in a ReportAttachmentController with an HTML, PDF or DOCX export
 * factory, so the same report can be streamed in any of those formats.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.eclipse.birt.report.engine.api.IRunAndRenderTask;

public abstract class DetailReportBase extends ReviewPageController
{
	public static final String REPORT_OPTIONS_FORM_NAME = "reportConfig";
	public static final String HTML_COMMAND_TOKEN = "report_html";

	@Override
	public IconImage getIcon()
	{
		return IconImage.REPORTS;
	}

	@Override
	public String getHelpContextToken()
	{
		return "ws-report";
	}

	@Override
	public boolean isEnabled()
	{
		return Product.getFeatures().supportsReports();
	}

	@Override
	public void printThemeStyles( HtmlWriter out ) throws IOException
	{
		// The parent's styles are printed first, so the rules below come later in the page and win
		// over parent rules with the same selectors.
		super.printThemeStyles( out );

		IWebUITheme webUITheme = getCurrentUserTheme();
		// With no theme for the current user, only the parent's styles are printed and no style
		// block is emitted.
		if( webUITheme == null )
			return;

		String workspaceBgColor = webUITheme.getWindowParts().getWorkspaceColor();
		String sectionBgColor = webUITheme.getSectionParts().getBackgroundColor();
		String sectionTextColor = webUITheme.getSectionParts().getTextColor();
		String sectionHeaderTextColor = webUITheme.getSectionParts().getHeaderTextColor();

		String tableHeaderBgColor = webUITheme.getGridParts().getHeaderBackgroundColor();
		String tableHeaderTextColor = webUITheme.getGridParts().getHeaderTextColor();
		String tableHeaderLeftBorderColor = webUITheme.getGridParts().getLineColor();
		// The right border reuses the grid line color, so both header borders always match.
		String tableHeaderRightBorderColor = tableHeaderLeftBorderColor;
		String tableOddRowColor = webUITheme.getGridParts().getOddRowColor();
		String tableEvenRowColor = webUITheme.getGridParts().getEvenRowColor();

		out.println( "<style type=\"text/css\">" );
		out.println( "DIV .dialog { background-color : " + sectionBgColor + "; }" );
		out.println( "DIV.dialog_content H2 { color : " + sectionTextColor + "; }" );
		out.println( "DIV.DetailReportMaterialSummaryDiv { background-color : " + workspaceBgColor + "; }" );
		out.println( "DIV.DetailReportMaterialSummaryDiv H2 { color : " + sectionHeaderTextColor + "; }" );
		out.println( "TABLE.DetailReportMaterialSummary { border : none; }" );
		out.println( "TABLE.DetailReportMaterialSummary TD { border-left : none; }" );
		out.println( "TABLE.FillContainerEx { border : none;}" );
		// The first cell of each row in these tables is styled as a header cell with the grid
		// header colors, and the other cells get only the grid line borders.
		out.println( "TABLE.DetailReportOverviewChild TD:first-child { background: " + tableHeaderBgColor + "; color : " + tableHeaderTextColor + ";}" );
		out.println( "TABLE.DetailReportOverviewChild TD { border-bottom : 1px solid " + tableHeaderRightBorderColor + "; border-left : 1px solid " + tableHeaderLeftBorderColor + "; border-top : 1px solid " + tableHeaderLeftBorderColor + "; }" );
		out.println( "TABLE.DetailReportMaterialSummaryChild TD:first-child { background: " + tableHeaderBgColor + "; color : " + tableHeaderTextColor + ";}" );
		out.println( "TABLE.DetailReportMaterialSummaryChild TD { border-bottom : 1px solid " + tableHeaderRightBorderColor + "; border-left : 1px solid " + tableHeaderLeftBorderColor + "; border-top : 1px solid " + tableHeaderLeftBorderColor + "; }" );
		// Odd and even rows take the theme's alternating grid colors.
		out.println( "TR.OddRow { background : " + tableOddRowColor + "; }" );
		out.println( "TR.EvenRow { background : " + tableEvenRowColor + "; }" );
		out.println( "</style>" );
	}

	protected ReportAttachmentController getPrintableReportDecorator()
	{
		// Overriding configureResponseHeaders with an empty body skips the header setup the
		// attachment controller would otherwise do, which the PDF and DOCX decorators keep.
		return new ReportAttachmentController( ReportExportManager.getFactory( "html" ), getReportRenderTask( false, getCurrentUser() ) )
		{
			@Override
			public void configureResponseHeaders()
			{
				// don't configure
			}
		};
	}

	protected ReportAttachmentController getPdfReportDecorator()
	{
		// Each call asks the subclass for a new render task for the current user.
		return new ReportAttachmentController( ReportExportManager.getFactory( "pdf" ), getReportRenderTask( false, getCurrentUser() ) );
	}

	protected ReportAttachmentController getDocxReportDecorator()
	{
		return new ReportAttachmentController( ReportExportManager.getFactory( "docx" ), getReportRenderTask( false, getCurrentUser() ) );
	}

	/**
	 * Implementations build the BIRT task for the given user; every decorator here passes false
	 * for printable.
	 */
	protected abstract IRunAndRenderTask getReportRenderTask( boolean printable, User user );
}
