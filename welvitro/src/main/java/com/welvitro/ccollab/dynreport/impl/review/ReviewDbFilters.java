/*
 * Creates the filters a review report can apply, each one a new object built around a column from
 * ReviewDbColumnSingletons. The column's kind decides the filter type: integer, string, user,
 * date, duration, or a participant-by-role filter. getAllFilters assembles them behind the same
 * product and engine checks that gate the columns, and calls the date factories with the caller's
 * time zone. Because every call builds new filter instances, no filter state is shared between
 * reports.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import static com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons.*;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.DbFilterByUser;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.ccollab.dynreport.impl.DbFilterDuration;
import com.welvitro.ccollab.dynreport.impl.DbFilterInteger;
import com.welvitro.ccollab.dynreport.impl.DbFilterPhase;
import com.welvitro.ccollab.dynreport.impl.DbFilterRestrictAccess;
import com.welvitro.ccollab.dynreport.impl.DbFilterString;
import com.welvitro.ccollab.dynreport.impl.DbFilterTimestampAsDate;
import com.welvitro.ccollab.dynreport.impl.DbFilterUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every factory returns a new filter on each call, so callers may hold and change their own
 * instances.
 */
public final class ReviewDbFilters {
	// Review Fields:
	/**
	 * Reviews have a unique, numeric ID.
	 */
	public static IDbFilter createReviewIdFilter() {
		// All integer filters in this class are created with the same trailing arguments, 0 and
		// null.
		return new DbFilterInteger(REVIEW_ID, 0, null);
	}

	/**
	 * Reviews have a text title.
	 */
	public static IDbFilter createReviewTitleFilter() {
		return new DbFilterString(REVIEW_TITLE);
	}

	/**
	 * Reviews have a creator.
	 */
	public static IDbFilter createReviewCreatorFilter() {
		// The creator is matched through the creator login column, unlike the other roles, which
		// use participant-type filters with no column.
		return new DbFilterUser(REVIEW_CREATOR_LOGIN);
	}

	/**
	 * Participant Filter.
	 */
	public static IDbFilter createParticipantFilter() {
		// ANY matches a user in any participant role. This filter is added first in getAllFilters.
		return new DbFilterByUser(DbFilterByUser.ParticipantType.ANY, "Participant");
	}
	
	/**
	 * Reviews have a moderator.
	 */
	public static IDbFilter createReviewModeratorFilter() {
		return new DbFilterByUser(DbFilterByUser.ParticipantType.MODERATOR, "Moderator Login");
	}

	/**
	 * Reviews have a author.
	 */
	public static IDbFilter createReviewAuthorFilter() {
		return new DbFilterByUser(DbFilterByUser.ParticipantType.AUTHOR, "Author Login");
	}

	/**
	 * Reviews have a reviewer.
	 */
	public static IDbFilter createReviewReviewerFilter() {
		return new DbFilterByUser(DbFilterByUser.ParticipantType.REVIEWER, "Reviewer Login");
	}

	/**
	 * Reviews have an observer.
	 */
	public static IDbFilter createReviewObserverFilter() {
		return new DbFilterByUser(DbFilterByUser.ParticipantType.OBSERVER, "Observer Login");
	}

	/**
	 * Review Sign Status.
	 */
	private static List<IDbFilter> createSignatureStatusFilters(Engine engine) {
		// The capacity is one filter for the overall status plus one filter per SignatureStatus
		// constant.
		final List<IDbFilter> filters = Lists.newArrayListWithCapacity(SignatureStatus.values().length + 1);
		filters.add(new DbFilterSignatureStatus(REVIEW_SIGNATURE_STATUS));
		
		// The role set is read once and shared by every per-status filter built in the loop.
		final Set<SystemGlobals.ESigRole> signatureRoles = engine.getSystemGlobals().getESigRoles();
		for (SignatureStatus signatureStatus : SignatureStatus.values()) {
			// The label is the status display name followed by " By". A status whose display name
			// is "Signed" would be labelled "Signed By".
			filters.add(new DbFilterByUser(signatureStatus.getDisplayName() + " By", signatureStatus, signatureRoles));
		}
		// Returns a mutable list. getAllFilters only copies its elements through addAll, so the
		// list is never exposed to callers.
		return filters;
	}

	/**
	 * Reviews have creation dates.
	 */
	public static IDbFilter createReviewCreatedOnFilter(final TimeZone timezone) {
		return new DbFilterDate(REVIEW_CREATION_DATE, timezone);
	}

	/**
	 * Reviews have completion dates.
	 */
	public static IDbFilter createReviewCompletedOnFilter(final TimeZone timezone) {
		// Completion date is the only date here that uses the timestamp-as-date filter. Creation
		// date, deadline and latest comment use DbFilterDate.
		return new DbFilterTimestampAsDate(REVIEW_COMPLETION_DATE, timezone);
	}

	/**
	 * Reviews have deadline dates.
	 */
	public static IDbFilter createReviewDeadlineFilter(final TimeZone timezone) {
		return new DbFilterDate(REVIEW_DEADLINE, timezone);
	}

	/**
	 * The workflow field is just a string.
	 */
	public static IDbFilter createWorkflowFilter() {
		return new DbFilterString(REVIEW_WORKFLOW);
	}

	/**
	 * The group hierarchy is a tree.
	 */
	public static IDbFilter createGroupFilter() {
		// Filters on the numeric group ID column, not on the group title column that getAllColumns
		// lists.
		return new DbFilterReviewGroupHierarchy(GROUP_REVIEW, "{Group}", REVIEW_GROUP_ID);
	}

	/**
	 * Phases are named entities.
	 */
	public static IDbFilter createPhaseFilter() {
		return new DbFilterPhase();
	}

	/**
	 * Restrict access is boolean.
	 */
	public static IDbFilter createRestrictAccessFilter() {
		return new DbFilterRestrictAccess();
	}

	/**
	 * Durations are numbers.
	 */
	public static IDbFilter createReviewWallDurationFilter() {
		return new DbFilterDuration(REVIEW_WALL_CLOCK_DURATION);
	}

	/**
	 * Durations are numbers.
	 */
	public static IDbFilter createReviewPersonDurationFilter() {
		return new DbFilterDuration(REVIEW_PERSON_DURATION);
	}

	/**
	 * Durations are numbers.
	 */
	public static IDbFilter createReviewReviewerDurationFilter() {
		return new DbFilterDuration(REVIEW_REVIEWER_DURATION);
	}

	/**
	 * Durations are numbers.
	 */
	public static IDbFilter createReviewAuthorDurationFilter() {
		return new DbFilterDuration(REVIEW_AUTHOR_DURATION);
	}

	/**
	 * Defect counts are numbers.
	 */
	public static IDbFilter createNumDefectsFilter() {
		return new DbFilterInteger(REVIEW_NUM_DEFECTS, 0, null);
	}

	/**
	 * Open defect counts are numbers.
	 */
	public static IDbFilter createNumOpenDefectsFilter() {
		return new DbFilterInteger(REVIEW_NUM_OPEN_DEFECTS, 0, null);
	}

	/**
	 * Comment counts are numbers.
	 */
	public static IDbFilter createNumCommentsFilter() {
		return new DbFilterInteger(REVIEW_NUM_COMMENTS, 0, null);
	}

	/**
	 * Latest comment times are dates.
	 */
	public static IDbFilter createLatestCommentDateFilter(final TimeZone timezone) {
		return new DbFilterDate(REVIEW_LATEST_COMMENT, timezone);
	}

	/**
	 * Durations are numbers.
	 */
	public static IDbFilter createIdleTimeFilter() {
		return new DbFilterDuration(REVIEW_IDLE_TIME);
	}

	/**
	 * File count is a number.
	 */
	public static IDbFilter createFileCountFilter() {
		return new DbFilterInteger(REVIEW_FILES_COUNT, 0, null);
	}

	/**
	 * File LOC is a number.
	 */
	public static IDbFilter createFilesLocFilter() {
		return new DbFilterInteger(REVIEW_FILES_LOC, 0, null);
	}

	/**
	 * File LOC changed is a number.
	 */
	public static IDbFilter createFilesLocChangedFilter() {
		return new DbFilterInteger(REVIEW_FILES_LOC_CHANGED, 0, null);
	}

	/**
	 * @return An immutable list of all filters.
	 */
	public static List<IDbFilter> getAllFilters(final Engine engine, final TimeZone timezone) {
		// Thirteen filters are always added. Group support, deadlines and metrics add one, one and
		// twelve more, and e-signatures add one more than the number of SignatureStatus constants.
		final ArrayList<IDbFilter> list = new ArrayList<IDbFilter>(50);
		list.add(createParticipantFilter());
		list.add(createReviewIdFilter());
		list.add(createReviewTitleFilter());
		list.add(createReviewCreatedOnFilter(timezone));
		list.add(createReviewCompletedOnFilter(timezone));
		list.add(createWorkflowFilter());
		// These checks mirror the ones in ReviewDbColumnSingletons.getAllColumns, except that no
		// filter depends on the report-access setting.
		if (Product.getFeatures().supportsGroups()) {
			list.add(createGroupFilter());
		}
		list.add(createPhaseFilter());
		if (engine.getSystemGlobals().getDeadlinesSupported()) {
			list.add(createReviewDeadlineFilter(timezone));
		}
		list.add(createRestrictAccessFilter());
		list.add(createReviewCreatorFilter());
		list.add(createReviewModeratorFilter());
		list.add(createReviewAuthorFilter());
		list.add(createReviewReviewerFilter());
		list.add(createReviewObserverFilter());
		if (engine.getSystemGlobals().getEnableESigs()) {
			list.addAll(createSignatureStatusFilters(engine));
		}
		// Only some metric columns get filters here. The LOC added, removed, modified and delta
		// columns and the per-hour and participant columns have none.
		if (engine.getSystemGlobals().getCollectMetrics()) {
			list.add(createNumDefectsFilter());
			list.add(createNumOpenDefectsFilter());
			list.add(createReviewWallDurationFilter());
			list.add(createReviewPersonDurationFilter());
			list.add(createReviewReviewerDurationFilter());
			list.add(createReviewAuthorDurationFilter());
			list.add(createNumCommentsFilter());
			list.add(createLatestCommentDateFilter(timezone));
			list.add(createIdleTimeFilter());
			list.add(createFileCountFilter());
			list.add(createFilesLocFilter());
			list.add(createFilesLocChangedFilter());
		}
		// Rebuilt on each call and wrapped so callers cannot add or remove filters.
		return Collections.unmodifiableList(list);
	}
}
