/*
 * Collects the review report's column definitions as shared static instances and picks which ones
 * a report may offer. Each column pairs a key, a group heading and a table (or a SQL aggregate),
 * and most are used both here and by ReviewDbFilters through its static import. getAllColumns
 * builds a new list on each call and adds optional columns only when the product feature flag or
 * the engine's system settings allow them. Because the fields are static and final, every report
 * and filter shares the same column objects.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewCreationDate;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewGroupTitle;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserFullName;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserLogin;
import com.welvitro.ccollab.dynreport.impl.DbTableUser;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members and is final, so it is never subclassed.
 */
public final class ReviewDbColumnSingletons {

	// @formatter:off
	private static final String REVIEW_CREATOR_TITLE_PREFIX = "Creator ";
	/**
	 * Each role's prefix is passed as the last constructor argument of both the login column and
	 * the full-name column for that role, so the two columns share the same prefix.
	 */
	private static final String REVIEW_AUTHOR_TITLE_PREFIX = "Author ";
	private static final String REVIEW_REVIEWER_TITLE_PREFIX = "Reviewer ";
	private static final String REVIEW_OBSERVER_TITLE_PREFIX = "Observer ";
	private static final String REVIEW_MODERATOR_TITLE_PREFIX = "Moderator ";
	// @formatter:on
	
	/**
	 * Categories to group fields into.
	 */
	public static final String
			GROUP_REVIEW = "Review",
			GROUP_REVIEW_CREATOR = "Review Creator",
			GROUP_REVIEW_AUTHOR = "Review Author",
			GROUP_REVIEW_REVIEWER = "Review Reviewer",
			GROUP_REVIEW_OBSERVER = "Review Observer",
			GROUP_REVIEW_MODERATOR = "Review Moderator",
			GROUP_DEFECTS = "Defects",
			GROUP_COMMENTS = "Comments",
			GROUP_FILES = "Files";

	/**
	 * REVIEW_GROUP_ID is never added in getAllColumns; ReviewDbFilters uses it as the key column
	 * of the group hierarchy filter.
	 */
	public static final IDbColumn
			REVIEW_ID = new DbColumnReviewId(),
			REVIEW_ID_SECRET = new DbColumnReviewIdSecret(),
			REVIEW_TITLE = new DbColumnReviewTitle(),
			REVIEW_CREATION_DATE = new DbColumnReviewCreationDate("reviewCreationDate", GROUP_REVIEW, DbTableReview.SINGLETON),
			REVIEW_COMPLETION_DATE = new DbColumnReviewCompletionDate("reviewCompletionDate", GROUP_REVIEW, DbTableReview.SINGLETON),
			REVIEW_GROUP_ID = new AbstractDbColumn("groupId", GROUP_REVIEW, DbTableReview.SINGLETON) {
				@Override
				public IDataColumn getDataColumn() {
					// The same brace token appears in the group filter's label in ReviewDbFilters,
					// so the column heading and the filter label match.
					return new DataColumn("{Group} ID");
				}

				@Override
				public String getFieldSql(final IDatabaseDialect dialect) {
					// Builds a fresh dialect table for the Review entity on every call, in the
					// same way DbViewReviewSignatures builds its view table.
					final DialectTable review = new DialectTable(dialect, Review.class);
					// The alias must be the one DbTableReview.SINGLETON reports, so that the
					// qualified field below points at the review table under the alias the query
					// uses for it.
					review.setAlias(DbTableReview.SINGLETON.getAlias());
					return review.getFieldWithAlias("groupId");
				}
			};
	/**
	 * This column reads from DbTableGroup rather than the review table. getAllColumns offers it
	 * only when groups are supported.
	 */
	public static final DbColumnReviewGroupTitle
			REVIEW_GROUP = new DbColumnReviewGroupTitle("groupTitle", GROUP_REVIEW, DbTableGroup.SINGLETON);
	public static final IDbColumn
			REVIEW_WORKFLOW = new DbColumnWorkflowName(),
			REVIEW_PHASE = new DbColumnPhaseName(),
			REVIEW_DEADLINE = new DbColumnReviewDeadline();
	/**
	 * Kept as its concrete type because ReviewDbFilters passes it to DbFilterSignatureStatus.
	 */
	public static final DbColumnSignatureStatus
			REVIEW_SIGNATURE_STATUS = new DbColumnSignatureStatus();
	/**
	 * The creator columns read from DbTableUser, while author, reviewer, observer and moderator
	 * read from role-specific DbTableParticipant instances. Each role's login and full-name
	 * columns share one key. The file-summary columns take a key, a heading and an aggregate over
	 * the aliases v and metrics. Note that the key locChanged is headed "LOC Reworked" and sums
	 * added, removed and modified lines, while the key locModified is headed "LOC Changed".
	 */
	public static final IDbColumn
			REVIEW_RESTRICT_ACCESS = new DbColumnReviewRestrictAccess(),
			REVIEW_WALL_CLOCK_DURATION = new DbColumnReviewWallClockDuration(),
			REVIEW_PERSON_DURATION = new DbColumnReviewPersonDuration(),
			REVIEW_REVIEWER_DURATION = new DbColumnReviewReviewerDuration(),
			REVIEW_AUTHOR_DURATION = new DbColumnReviewAuthorDuration(),
			REVIEW_CREATOR_LOGIN = new DbColumnUserLogin("reviewCreator", GROUP_REVIEW_CREATOR, DbTableUser.SINGLETON_REVIEW_CREATOR, REVIEW_CREATOR_TITLE_PREFIX),
			REVIEW_CREATOR_FULL_NAME = new DbColumnUserFullName("reviewCreator", GROUP_REVIEW_CREATOR, DbTableUser.SINGLETON_REVIEW_CREATOR, REVIEW_CREATOR_TITLE_PREFIX),
			REVIEW_AUTHOR_LOGIN = new DbColumnUserLogin("reviewAuthor", GROUP_REVIEW_AUTHOR, DbTableParticipant.SINGLETON_AUTHOR, REVIEW_AUTHOR_TITLE_PREFIX),
			REVIEW_AUTHOR_FULL_NAME = new DbColumnUserFullName("reviewAuthor", GROUP_REVIEW_AUTHOR, DbTableParticipant.SINGLETON_AUTHOR, REVIEW_AUTHOR_TITLE_PREFIX),
			REVIEW_REVIEWER_LOGIN = new DbColumnUserLogin("reviewReviewer", GROUP_REVIEW_REVIEWER, DbTableParticipant.SINGLETON_REVIEWER, REVIEW_REVIEWER_TITLE_PREFIX),
			REVIEW_REVIEWER_FULL_NAME = new DbColumnUserFullName("reviewReviewer", GROUP_REVIEW_REVIEWER, DbTableParticipant.SINGLETON_REVIEWER, REVIEW_REVIEWER_TITLE_PREFIX),
			REVIEW_OBSERVER_LOGIN = new DbColumnUserLogin("reviewObserver", GROUP_REVIEW_OBSERVER, DbTableParticipant.SINGLETON_OBSERVER, REVIEW_OBSERVER_TITLE_PREFIX),
			REVIEW_OBSERVER_FULL_NAME = new DbColumnUserFullName("reviewObserver", GROUP_REVIEW_OBSERVER, DbTableParticipant.SINGLETON_OBSERVER, REVIEW_OBSERVER_TITLE_PREFIX),
			REVIEW_MODERATOR_LOGIN = new DbColumnUserLogin("reviewModerator", GROUP_REVIEW_MODERATOR, DbTableParticipant.SINGLETON_MODERATOR, REVIEW_MODERATOR_TITLE_PREFIX),
			REVIEW_MODERATOR_FULL_NAME = new DbColumnUserFullName("reviewModerator", GROUP_REVIEW_MODERATOR, DbTableParticipant.SINGLETON_MODERATOR, REVIEW_MODERATOR_TITLE_PREFIX),
			REVIEW_NUM_DEFECTS = DbColumnNumDefects.SINGLETON,
			REVIEW_NUM_OPEN_DEFECTS = new DbColumnNumOpenDefects(),
			REVIEW_NUM_COMMENTS = new DbColumnNumComments(),
			REVIEW_LATEST_COMMENT = new DbColumnLatestCommentDate(),
			REVIEW_IDLE_TIME = new DbColumnIdleTime(),
			REVIEW_FILES_COUNT = new DbColumnFileSummary("fileCount", "File Count", "COUNT( DISTINCT(v.version_filepath ) )"),
			REVIEW_FILES_LOC = new DbColumnFileSummary("loc", "LOC", "SUM( metrics.filemetrics_lines )"),
			REVIEW_FILES_LOC_CHANGED = new DbColumnFileSummary("locChanged", "LOC Reworked", "SUM( metrics.filemetrics_linesadded + metrics.filemetrics_linesremoved + metrics.filemetrics_linesmodified )"),
			REVIEW_FILES_LOC_ADDED = new DbColumnFileSummary("locAdded", "LOC Added", "SUM( metrics.filemetrics_linesadded )"),
			REVIEW_FILES_LOC_REMOVED = new DbColumnFileSummary("locRemoved", "LOC Removed", "SUM( metrics.filemetrics_linesremoved )"),
			REVIEW_FILES_LOC_MODIFIED = new DbColumnFileSummary("locModified", "LOC Changed", "SUM( metrics.filemetrics_linesmodified )"),
			REVIEW_FILES_LOC_DELTA = new DbColumnFileSummary("locDelta", "LOC Delta", "SUM( metrics.filemetrics_linesdelta )");

	/**
	 * Return all columns that this class knows about.
	 */
	public static List<IDbColumn> getAllColumns(final Engine engine) {
		// Seventeen columns are added unconditionally. With every option on, 23 more are added,
		// for 40 in all, so the list can grow past its initial capacity of 30.
		final ArrayList<IDbColumn> list = new ArrayList<IDbColumn>(30);
		list.add(REVIEW_ID);
		list.add(REVIEW_TITLE);
		list.add(REVIEW_CREATION_DATE);
		list.add(REVIEW_COMPLETION_DATE);
		// A product-wide feature check, unlike the engine settings read below.
		if (Product.getFeatures().supportsGroups()) {
			list.add(REVIEW_GROUP);
		}
		list.add(REVIEW_WORKFLOW);
		list.add(REVIEW_PHASE);
		if (engine.getSystemGlobals().getDeadlinesSupported()) { 
			list.add(REVIEW_DEADLINE);
		}
		if (engine.getSystemGlobals().getEnableESigs()) {
			list.add(REVIEW_SIGNATURE_STATUS);
		}
		list.add(REVIEW_RESTRICT_ACCESS);
		list.add(REVIEW_CREATOR_LOGIN);
		list.add(REVIEW_CREATOR_FULL_NAME);
		list.add(REVIEW_MODERATOR_LOGIN);
		list.add(REVIEW_MODERATOR_FULL_NAME);
		list.add(REVIEW_AUTHOR_LOGIN);
		list.add(REVIEW_AUTHOR_FULL_NAME);
		list.add(REVIEW_REVIEWER_LOGIN);
		list.add(REVIEW_REVIEWER_FULL_NAME);
		list.add(REVIEW_OBSERVER_LOGIN);
		list.add(REVIEW_OBSERVER_FULL_NAME);
		// Every defect, comment, file-metric and duration column depends on metrics collection,
		// including the singletons that are not fields of this class.
		if (engine.getSystemGlobals().getCollectMetrics()) {
			list.add(REVIEW_NUM_DEFECTS);
			list.add(DbColumnDefectsPerHour.SINGLETON);
			list.add(REVIEW_NUM_OPEN_DEFECTS);
			list.add(REVIEW_NUM_COMMENTS);
			list.add(REVIEW_LATEST_COMMENT);
			list.add(REVIEW_IDLE_TIME);
			list.add(REVIEW_FILES_COUNT);
			list.add(REVIEW_FILES_LOC);
			list.add(REVIEW_FILES_LOC_CHANGED);
			list.add(REVIEW_FILES_LOC_ADDED);
			list.add(REVIEW_FILES_LOC_REMOVED);
			list.add(REVIEW_FILES_LOC_MODIFIED);
			list.add(REVIEW_FILES_LOC_DELTA);
			list.add(REVIEW_WALL_CLOCK_DURATION);
			list.add(REVIEW_PERSON_DURATION);
			list.add(REVIEW_REVIEWER_DURATION);
			list.add(REVIEW_AUTHOR_DURATION);
			list.add(DbColumnNumParticipants.SINGLETON);
			list.add(DbColumnAverageParticipantDuration.SINGLETON);
		}
		// The column is added last, and only when report access is set to respect permissions.
		if (engine.getSystemGlobals().getShowReportsAccess() == SystemGlobals.UserAccess.RESPECT_PERMS) {
			list.add(REVIEW_ID_SECRET);
		}
		// A new list is built on each call, so changes to the engine's settings show up on the
		// next call. The wrapper stops callers from changing it.
		return Collections.unmodifiableList(list);
	}

}
