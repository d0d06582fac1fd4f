/*
 * Builds the reports landing page as titled boxes of report links. doPageLoad first runs the
 * parent's checks, then sends users without report access to Home with an error. print then writes
 * the boxes in a fixed order. The review detail box is printed unconditionally. The customizable
 * review, defect and user boxes, and the stored list-report templates, appear only when the
 * product feature set is not the free singleton. Each customizable link points at one of the
 * shared static controllers declared at the end of the class and carries a serialized ReportState.
 * Each detail link carries format parameters instead.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbFilters;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbFilters;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.InputStringFilter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.Workweek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportMain extends ReviewPageController {
	@SuppressWarnings("UnusedDeclaration")
	private static final Log log = LogFactory.getLog(ReportMain.class);

    /**
     * Plain page title used by the page framework; it has no custom-label placeholder, so it needs
     * no label substitution.
     */
    @Override
    public String getPageTitle() {
        return "Reports";
    }

	@Override
	public IconImage getIcon() {
		return IconImage.REPORTS;
	}

	/**
	 * The page is offered only when the product's feature set reports report support; the per-user
	 * access check happens separately in doPageLoad.
	 */
	@Override
	public boolean isEnabled() {
		return Product.getFeatures().supportsReports();
	}


	@Override
	public String getHelpContextToken() {
		return "ws-report";
	}

	/**
	 * Adds nothing beyond the parent's theme styles; the theme lookup result is not used past its
	 * null check.
	 */
	@Override
	public void printThemeStyles(HtmlWriter out) throws IOException {
		super.printThemeStyles(out);
		IWebUITheme webUITheme = getCurrentUserTheme();
		if (webUITheme == null) return;
	}

	/**
	 * 25 * 60 = 1500 seconds, so the page asks to be refreshed after 25 minutes.
	 */
	@Override
	public long getAutoRefreshTimeoutSeconds() {
		return 25*60;
	}

	@Override
	public Controller doPageLoad(boolean fillFormSuccessful) {
		// The parent's page-load result wins: if it already chose a redirect, the reports access
		// check is skipped and that redirect is returned unchanged.
		Controller redirect = super.doPageLoad(fillFormSuccessful);
		if (redirect != null) return redirect;

		// Access is decided by the system-wide show-reports setting for the current user; on
		// refusal a fresh Home controller carrying the error message becomes the redirect.
		// Returning null keeps the user on this page.
		if (!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(getCurrentUser())) {
			Home home = new Home();
			home.appendError("The system administrator has disabled your access to the reporting system.");
			return home;
		}
		return null;
	}

	@Override
	public void print(HtmlWriter out) throws IOException, CollabException {
		Product current = Product.current;
		// Identity comparison against the free feature-set singleton; any other feature set turns
		// on every section except the review detail box, which is printed regardless.
		boolean allowFullReports = Product.getFeatures() != FeatureSetFree.SINGLETON;

		// Reviews
		if (allowFullReports) {
			TitleBox tbox = new TitleBox("Customizable Review Reports");
			tbox.printTitleBoxStart(out);
				printCustomizableReports(out, getBuiltInReviewReports());
			tbox.printTitleBoxEnd(out);
		}

		// Printed with no feature check, so even the free feature set shows the two review detail
		// links.
		TitleBox tbox = new TitleBox("Review Detail Reports");
		tbox.printTitleBoxStart(out);
			printReviewDetailReports(out);
		tbox.printTitleBoxEnd(out);

		// Defects
		if (allowFullReports) {
			// The box title contains a brace placeholder that replaceCustomLabels fills from the
			// system globals, so a renamed defect label shows up in the heading.
			tbox = new TitleBox(DataModelUtils.replaceCustomLabels("Customizable {Defect} Reports", engine.getSystemGlobals()));
			tbox.printTitleBoxStart(out);
				printCustomizableReports(out, getBuiltInDefectReports());
			tbox.printTitleBoxEnd(out);
		}

		// Users
		if (allowFullReports) {
			tbox = new TitleBox("User Reports");
            tbox.printTitleBoxStart(out);
				printCustomizableReports(out, getBuiltInUserReports());
            tbox.printTitleBoxEnd(out);
		}

		// List Reports
		if (allowFullReports) {
			tbox = new TitleBox("List Reports");
			tbox.printTitleBoxStart(out);

			// Templates are grouped by walking the list in the order the engine returns it. A new
			// table starts whenever a template's category differs from the one before, so
			// templates that belong together must arrive next to each other.
			List<ReportTemplate> reportTemplates = engine.reportTemplatesGetAll();

			DataTable table = null;

			for (int i = 0; i < reportTemplates.size(); i++) {
				ReportTemplate template = reportTemplates.get(i);
				// Example with categories A, A, B: i=0 opens table A, i=1 adds to it, i=2 sees B ≠
				// A, prints table A plus a spacer paragraph, and opens table B. Interleaved
				// categories such as A, B, A would produce three separate tables.
				if (i == 0 || !template.getCategory().equals(reportTemplates.get(i-1).getCategory())) {
					// The null check skips printing on the first template, when no table exists
					// yet; each earlier table is printed only when a new category begins.
					if (table != null) {
						table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
						out.println("<p>&nbsp;</p>");
					}
					table = new DataTable();
					table.setBanded(false);
					// The first column's header is the category title, so each group's heading
					// comes from its first template; the second column holds the description.
					table.addColumn(new DataColumn(template.getCategory().getTitle()));
					table.addColumn(new DataColumnFormatted());
				}

				Object reportTitle = template.getTitle();
				// The report id is appended to the relative ReportShow URL, so the link opens that
				// stored template.
				reportTitle = new DataTable.WrappedRow(
						new ActionBase(reportTitle.toString(),
						CollabReusable.getUrlToControllerRelative("ReportShow")  + "&reportid=" + template.getId(),
						"View report"));

				// The title is wrapped twice: first into a link, then in bold tags around the
				// link, the same row shape addReportRow builds.
				reportTitle = new DataTable.WrappedRow(reportTitle, "<b>", "</b>");

				table.addRow(reportTitle, template.getDescription());
			}

			// Prints the last open table, which the loop never reaches. With no templates the
			// table stays null and the box is empty.
			if (table != null) {
				table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
			}

			tbox.printTitleBoxEnd(out);
		}

	}
	




	/**
	 * Builds a two-column table (linked bold title, description) with one row per report, in list
	 * order, and prints it immediately.
	 */
	private void printCustomizableReports(HtmlWriter out, List<ICustomReport> reports) throws IOException  {
		DataTable table;
		table = new DataTable();
		table.setBanded(false);
		table.addColumn(new DataColumn("Report"));
		table.addColumn(new DataColumnFormatted());

		for (ICustomReport report : reports) {
			addCustomReportTableRow(table, report);
		}

			table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator() );
	}

	private void addCustomReportTableRow(DataTable table, ICustomReport report) throws IOException {
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		// The link is the controller's own URL joined with "&" to the report state's query string
		// and then promptFirst=y. Both title and description pass through replaceCustomLabels, so
		// brace placeholders in either are filled from the system globals.
		addReportRow(table, DataModelUtils.replaceCustomLabels(report.getTitle(), systemGlobals),
				report.getReportController().getUrlToSelf() + "&" + report.getReportState().getStateAsQueryString() + "&" + "promptFirst" + "=" + "y",
				DataModelUtils.replaceCustomLabels(report.getDesc(), systemGlobals));
	}

	private void printReviewDetailReports(HtmlWriter out) throws IOException  {
		DataTable table;
		table = new DataTable();
		table.setBanded(false);
		table.addColumn(new DataColumn("Report"));
		table.addColumn(new DataColumnFormatted());


		// The three numbers are passed unchanged as the defectsFormat, materialsFormat and
		// commentsFormat parameters; the two rows differ only in those values and their text.
		addReviewDetailRow(table, "Brief Summary", "One-page summarization of the review.", 20, 10, 0);
		addReviewDetailRow(table, "Detailed Report", "Complete log of the review, including every comment.", 20, 20, 20);

		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}

	private void addReviewDetailRow(DataTable table, String title, String summary, int defectsFormat, int materialsFormat, int commentsFormat) throws
			IOException {
			// A new parameter map is built for each row and handed to the shared detail-report
			// controller, which turns it into that row's URL.
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("defectsFormat", String.valueOf(defectsFormat));
			params.put("materialsFormat", String.valueOf(materialsFormat));
			params.put("commentsFormat", String.valueOf(commentsFormat));
			params.put("formSubmittedreportConfig", "1");

			addReportRow(table, title,
					REVIEW_DETAIL_REPORT_PAGE.getUrlToSelf(params),
					summary);
	}

	/**
	 * Shared row builder for the customizable and detail sections. It wraps the title into a "View
	 * report" link and then in bold tags, matching the row shape the list-report loop builds
	 * inline.
	 */
	private void addReportRow(DataTable table, String title, String url, String desc) throws IOException  {
		Object reportTitle = new DataTable.WrappedRow(
				new ActionBase(title,
						url,
						"View report"));

		reportTitle = new DataTable.WrappedRow(reportTitle, "<b>", "</b>");
		table.addRow(reportTitle, desc);
	}

	/**
	 * Four review reports are added unconditionally. "Trivial Reviews" is added only when metrics
	 * collection is on, and "Overdue, In-Progress Reviews" only when deadlines are supported. Each
	 * anonymous report builds a new ReportState on every getReportState call, so user- and
	 * date-dependent filters are evaluated when the row is added during print.
	 */
	private List<ICustomReport> getBuiltInReviewReports() {
		ArrayList<ICustomReport> list = new ArrayList<ICustomReport>();

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "Reviews Currently In Progress";}
			public String getDesc() {return "Reviews in Planning, Inspection, or Rework phases.";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				// Review report titles are stored as written, without replaceCustomLabels; the
				// defect and user reports below do run their titles through it.
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				// Ordering position 0 is set to review id; the boolean is passed as false here,
				// while the user reports pass true.
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				// The phase choice value "inprogress" is used by this report and by the overdue
				// report; the stalled report uses "inreview" instead.
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
				return state;
			}
		});

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "My Reviews, Currently In Progress";}
			public String getDesc() {return "Reviews you're participating in which are currently in Planning, Inspection, or Rework phases.";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_FILES_COUNT, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
				// The participant filter takes the login of the user viewing this page, read when
				// the state is built, so each user's link encodes their own login.
				state.setChoiceFilter(ReviewDbFilters.createParticipantFilter(), getCurrentUser().getLogin());
				return state;
			}
		});

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "Recently Completed Reviews";}
			public String getDesc() {return "Reviews completed normally (i.e., not cancelled or rejected).";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_COMPLETION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_WALL_CLOCK_DURATION, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				// The completed phase is matched by its database code, converted to a string
				// because choice filter values are strings.
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), String.valueOf(Phase.COMPLETED.getDbCode()));
				// The filter is built in the user's time zone, but the bounds come from helpers
				// that use the default calendar. Run at any time on day D, the bounds are midnight
				// of D-14 and midnight of D+1, so the whole of today is covered.
				state.setDateFilter(ReviewDbFilters.createReviewCompletedOnFilter(userCurrent.getTimeZone()),
                        getFilterDateTwoWeeksAgo(), getFilterDateTomorrow(), getEngine());
				return state;
			}
		});

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "Stalled Reviews";}
			public String getDesc() {return "Reviews where no communication has happened for a while.";}
			public ReportState getReportState() {
			    // 12 * 60 * 60 = 43200 seconds, passed below as the first bound of the idle-time
			    // filter with null as the second.
			    final int SECONDS_FOR_STALLED_REVIEW = 12 * 60 * 60;    // Half a day.
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
				// Two ordering positions: idle time first, then creation date to order reviews
				// with equal idle time.
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_IDLE_TIME, false);
				state.setColumnOrdering(1, ReviewDbColumnSingletons.REVIEW_CREATION_DATE, false);
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inreview");
				state.setIntegerFilter(ReviewDbFilters.createIdleTimeFilter(), SECONDS_FOR_STALLED_REVIEW, null);
				return state;
			}
		});

		if (getEngine().getSystemGlobals().getCollectMetrics() ) {
			list.add(new ICustomReport() {
				public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
				public String getTitle() {return "Trivial Reviews";}
				public String getDesc() {return "Reviews completed normally but too quickly to have been done properly.";}
				public ReportState getReportState() {
					ReportState state = new ReportState();
					state.setReportTitle(getTitle());
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
					state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
					state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), Integer.toString(Phase.COMPLETED.getDbCode()));
					// The defect-count filter is given 0 for both bounds, so only reviews with
					// zero defects match. The reviewer-duration filter below is given 0 and 30 as
					// its bounds.
					state.setIntegerFilter(ReviewDbFilters.createNumDefectsFilter(), 0, 0);
					state.setIntegerFilter(ReviewDbFilters.createReviewReviewerDurationFilter(), 0, 30);
					return state;
				}
			});
		}

		if (getEngine().getSystemGlobals().getDeadlinesSupported() ) {
			list.add(new ICustomReport() {
				public AbstractDynReportController getReportController() {return REVIEW_CUSTOM_REPORT_PAGE;}
				public String getTitle() {return "Overdue, In-Progress Reviews";}
				public String getDesc() {return "Reviews still in progress but past the self-specified deadline date.";}
				public ReportState getReportState() {
					ReportState state = new ReportState();
					state.setReportTitle(getTitle());
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_DEADLINE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
					state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_DEADLINE, false);
					state.setColumnOrdering(1, ReviewDbColumnSingletons.REVIEW_CREATION_DATE, false);
					state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
					// The lower bound is one day after the engine's minimum database date and the
					// upper bound is midnight today. Deadlines falling before the current day
					// therefore match, combined with the in-progress phase filter.
					state.setDateFilter(ReviewDbFilters.createReviewDeadlineFilter(userCurrent.getTimeZone()),
                            getFilterDateGlobalMin(), getFilterDateToday(), getEngine());
					return state;
				}
			});
		}


		return list;
	}

	/**
	 * Three defect reports, all ordered by defect id with the same visible columns. The second
	 * adds an exact-match filter on the creator's login, and the third adds the open-state filter
	 * on top of that.
	 */
	private List<ICustomReport> getBuiltInDefectReports() {
		ArrayList<ICustomReport> list = new ArrayList<ICustomReport>();

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return DEFECT_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "All {Defects}";}
			public String getDesc() {return "List of all {defects} from all reviews";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				// Titles contain brace placeholders, so the state's title is filled from the
				// system globals before it is stored. The link text is filled separately in
				// addCustomReportTableRow.
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				return state;
			}
		});

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return DEFECT_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "My Recent {Defects}";}
			public String getDesc() {return "List of {defects} you created recently";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				// EQUALS against the viewer's own login limits rows to defects this user created.
				state.setStringFilter(DefectDbFilters.createDefectCreatorLoginFilter(), InputStringFilter.FilterType.EQUALS, getCurrentUser().getLogin());
				return state;
			}
		});

		list.add(new ICustomReport() {
			public AbstractDynReportController getReportController() {return DEFECT_CUSTOM_REPORT_PAGE;}
			public String getTitle() {return "My Open {Defects}";}
			public String getDesc() {return "List of {defects} you created and that are still open";}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				state.setStringFilter(DefectDbFilters.createDefectCreatorLoginFilter(), InputStringFilter.FilterType.EQUALS, getCurrentUser().getLogin());
				// The open state is passed as its code's string form, matching how choice filter
				// values are supplied elsewhere.
				state.setChoiceFilter(DefectDbFilters.createDefectStateFilter(), DefectState.OPEN.getCode().toString());
				return state;
			}
		});

		return list;
	}

	private List<ICustomReport> getBuiltInUserReports() {
		ArrayList<ICustomReport> reports = new ArrayList<ICustomReport>();
		// The time zone is read once, when the list is built, and captured by the two activity
		// reports for both the filter and the week boundaries.
		TimeZone timeZone = userCurrent.getTimeZone();

		reports.add(new ICustomReport() {
			public String getTitle(){return "Enabled Users";}
			public String getDesc() {return "List of users who are allowed to log into {Product Name}";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ADMIN, true);
				// The enabled filter is given "Y" here, "N" for disabled users, and "Y" again in
				// the administrators report.
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "Y");
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "Disabled Users";}
			public String getDesc() {return "List of users who are no longer allowed to log into {Product Name}";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "N");
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "Administrators";}
			public String getDesc() {return "List of active administrator accounts";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				// Both choice filters apply, so only accounts that are admins and also enabled are
				// listed.
				state.setChoiceFilter(UserDbColumnSingletons.createUserIsAdminFilter(), "Y");
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "Y");
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "All Users";}
			public String getDesc() {return "List of users that have been created in the system";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ADMIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ENABLED, true);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "Activity This Week";}
			public String getDesc() {return "List of users who were active in reviews this week";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ACTIVITY, true);
				// The current instant in the user's zone goes through Workweek.getMondayBefore.
				// The result is cloned before shifting because Calendar.add changes the object in
				// place; without the clone both bounds would be the same date.
				Calendar thisMonday = Workweek.getMondayBefore(Calendar.getInstance(timeZone));
				Calendar nextMonday = (Calendar) thisMonday.clone();
				// Adding 1 to WEEK_OF_MONTH moves the calendar forward seven days, giving the end
				// of the week that starts at thisMonday.
				nextMonday.add(Calendar.WEEK_OF_MONTH, 1);
				state.setDateFilter(UserDbColumnSingletons.createUserActivityFilter(timeZone), thisMonday.getTime(), nextMonday.getTime(), engine);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_ACTIVITY, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "Activity Last Week";}
			public String getDesc() {return "List of users who were active in reviews last week";}
			public AbstractDynReportController getReportController() {return USER_CUSTOM_REPORT_PAGE;}
			public ReportState getReportState() {
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ACTIVITY, true);
				Calendar thisMonday = Workweek.getMondayBefore(Calendar.getInstance(timeZone));
				Calendar lastMonday = (Calendar) thisMonday.clone();
				// Moving back seven days gives last week's start; thisMonday serves as the end
				// bound, so last week and this week share that boundary.
				lastMonday.add(Calendar.WEEK_OF_MONTH, -1);
				state.setDateFilter(UserDbColumnSingletons.createUserActivityFilter(timeZone), lastMonday.getTime(), thisMonday.getTime(), engine);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_ACTIVITY, true);
				return state;
			}
		});

		reports.add(new ICustomReport() {
			public String getTitle(){return "User Detail Report";}
			public String getDesc() {return "Detailed report of user information";}
			// Points at the user detail controller rather than a dynamic report list; its empty
			// ReportState still goes through getStateAsQueryString, and promptFirst=y is appended
			// like every other row.
			public Controller getReportController() {return USER_DETIAL_REPORT;}
			public ReportState getReportState() {
				return new ReportState();
			}
		});

		return reports;
	}

	/**
	 * Contract for one link in a customizable section: the target controller, a title and
	 * description that may hold brace placeholders, and the state serialized into the link. All
	 * four are read once per row in addCustomReportTableRow.
	 */
	private static interface ICustomReport {
		Controller getReportController();
		String getTitle();
		String getDesc();
		ReportState getReportState();
	}

	/**
	 * DateUtils.truncate returns a new Calendar with time fields cleared to midnight, in the JVM
	 * default time zone. Every call yields a fresh object, so the add calls in the helpers below
	 * never change another helper's result.
	 */
	private static Calendar getFilterDateToday() {
		return DateUtils.truncate(Calendar.getInstance(), Calendar.DAY_OF_MONTH);
	}

	private static Calendar getFilterDateTomorrow() {
		Calendar cal = getFilterDateToday();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}

	private static Calendar getFilterDateTwoWeeksAgo() {
		Calendar cal = getFilterDateToday();
		cal.add(Calendar.DAY_OF_MONTH, -14);
		return cal;
	}

	/**
	 * One day is added to Engine.MIN_DATABASE_DATE; this is used as the open-ended lower bound of
	 * the overdue deadline filter.
	 */
	private static Calendar getFilterDateGlobalMin() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(Engine.MIN_DATABASE_DATE);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}

	/**
	 * Controller instances created once when the class loads and shared by every ReportMain
	 * instance. The page only uses them to build URLs through getUrlToSelf.
	 */
	private static final AbstractDynReportController REVIEW_CUSTOM_REPORT_PAGE = new ReportReviewList();
	private static final AbstractDynReportController DEFECT_CUSTOM_REPORT_PAGE = new ReportDefectList();
	private static final AbstractDynReportController USER_CUSTOM_REPORT_PAGE = new ReportUserList();
	private static final Controller USER_DETIAL_REPORT = new UserDetailReport();
	private static final ReviewDetailReport REVIEW_DETAIL_REPORT_PAGE = new ReviewDetailReport();

}
