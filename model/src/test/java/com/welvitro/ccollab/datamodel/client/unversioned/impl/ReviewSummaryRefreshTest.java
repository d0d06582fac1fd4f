/*
 * Builds client review summaries and materials from plain constructors, then checks how a newer
 * copy is merged into the summary that listeners watch. updateFrom and updateFiles return, and a
 * contributor's merge fills, a list of IUpdate objects that runAll executes. Each test runs those
 * updates before comparing the events its listener adapters recorded and the objects the watched
 * summary holds. The helper methods build new objects on every call and share only the REVIEWER
 * role, so a newer copy is always a distinct object that the merge must match to what the summary
 * already holds.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.impl.DMDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystem;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewChecklist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMRole;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMTemplateChecklist;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * The refresh of the client's review summary: the server sends a whole new copy, and only what
 * differs reaches the listeners.
 */
class ReviewSummaryRefreshTest
{
	/**
	 * The one role used throughout: every participant has it, and it is the only role in the
	 * template's role list.
	 */
	private static final DMRole REVIEWER = new DMRole(2, "Reviewer", "reviewer", "", 0, -1, false, false);

	/**
	 * A participant whose user has the given id and the display name "User n". The first test
	 * relies on a newer participant with the same user id updating the existing object rather than
	 * replacing it.
	 */
	private static DMReviewParticipant participant(int userId, AssignmentState state)
	{
		return new DMReviewParticipant(new DMUser(new DMUser.InitData(userId, "User " + userId)), null, "User " + userId,
				null, null, REVIEWER, state, SignatureStatus.UNSIGNED, null, null, null, null, null, null, null,
				new HashMap<String, HashSet<String>>());
	}

	/**
	 * The same empty map serves as both activity maps; only the phase differs between the copies
	 * the tests build.
	 */
	private static DMReviewMovingOn movingOn(Phase phase)
	{
		HashMap<ActivityType, String> none = new HashMap<ActivityType, String>();
		return new DMReviewMovingOn(phase, "Author", false, false, "Approve", "", SignatureStatus.UNSIGNED, null, none, none);
	}

	/**
	 * A summary with the given phase, open-defects flag and participants, and every other part
	 * empty or fixed. Two calls with the same arguments therefore differ only in object identity,
	 * which is what makes an identical refresh report nothing.
	 */
	private static DMUnversionedReviewSummary summary(Phase phase, boolean openDefects, DMReviewParticipant... participants)
	{
		DMReviewTemplate template = new DMReviewTemplate(1, "Default", "", true, true, new ArrayList<DMCustomField>(),
				new ArrayList<DMCustomField>(), new ArrayList<DMCustomField>(), new ArrayList<DMRole>(Arrays.asList(REVIEWER)),
				null, null, false, false, false);
		DMReviewGeneralInfo generalInfo = new DMReviewGeneralInfo("Review", template, null, new Date(0), null,
				ReviewAccess.ANYONE, false, null, null, null, null, false, false, null, null, null, null, null, null, null,
				null, null, null, null, new HashMap<String, HashSet<String>>());
		// Empty locator map for the review's overall conversation, which has no comments or
		// defects.
		HashMap<Integer, ILocator> overall = new HashMap<Integer, ILocator>();
		DMConversation overallConversation = new DMConversation(0, null, overall, OverallLocator.INSTANCE, null, null, true,
				UserThreadState.NO_COMMENT, new ArrayList<DMComment>(), new ArrayList<DMDefect>(), null, null);
		DMUnversionedReviewSummary summary = new DMUnversionedReviewSummary(12, "t1", 30, false, generalInfo, movingOn(phase),
				new ArrayList<DMReviewParticipant>(Arrays.asList(participants)), new ArrayList<DMTemplateChecklist>(),
				new ArrayList<DMReviewChecklist>(), openDefects, false, overallConversation, new ArrayList<DMConversation>(),
				"", null, null, null, new ArrayList<DMUnversionedContributor>(), new ArrayList<DMDefectLogEntry>(),
				new ArrayList<DMRemoteSystemItem>(), false, 0);
		// Both the watched summary and every newer copy pass through initAfterDeserialize here, so
		// whatever that call prepares is present on both sides of updateFrom.
		summary.initAfterDeserialize();
		return summary;
	}

	/**
	 * Runs the updates in list order; the event order that the tests assert is the order in which
	 * the updates were produced.
	 */
	private static void runAll(List<IUpdate> updates)
	{
		for (IUpdate update : updates)
			update.run();
	}

	@Test
	void aRefreshTellsOnlyWhatChanged()
	{
		// Kept so that the test can check later that this very object survives the refresh.
		DMReviewParticipant first = participant(1, AssignmentState.ACTIVE);
		DMUnversionedReviewSummary current = summary(Phase.INSPECTING, false, first);
		final List<String> events = new ArrayList<String>();
		// Records only participant additions and open-defect changes; every other callback falls
		// through to the adapter's empty methods.
		current.addReviewSummaryListener(new ReviewSummaryAdapter()
		{
			@Override
			public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> added)
			{
				events.add("added " + added.get(0).getUser().getId());
			}

			@Override
			public void hasOpenDefectsChanged(IReviewSummary reviewSummary, boolean hasOpenDefects)
			{
				events.add("openDefects " + hasOpenDefects);
			}
		});
		// Phase changes are reported by the moving-on object's own listener, not by the summary
		// listener.
		current.getMovingOn().addMovingOnListener(new ReviewMovingOnAdapter()
		{
			@Override
			public void phaseChanged(IReviewMovingOn movingOn, Phase phase)
			{
				events.add("phase " + phase);
			}
		});

		// An equal copy must yield an empty update list, not merely updates that change nothing.
		assertTrue(current.updateFrom(summary(Phase.INSPECTING, false, participant(1, AssignmentState.ACTIVE))).isEmpty());

		// Differs in four ways: phase REWORK, participant 1 now REWORKED, participant 2 new, and
		// open defects true.
		DMUnversionedReviewSummary newer = summary(Phase.REWORK, true, participant(1, AssignmentState.REWORKED),
				participant(2, AssignmentState.ACTIVE));
		runAll(current.updateFrom(newer));
		// Three events in this order. Participant 1's state change produces none here because this
		// adapter does not record state changes.
		assertEquals(Arrays.asList("phase REWORK", "added 2", "openDefects true"), events);
		// The existing participant object is kept and updated in place, not replaced by the newer
		// copy's.
		assertSame(first, current.getParticipants().iterator().next());
		assertEquals(AssignmentState.REWORKED, first.getState());
		// The added participant, second in iteration order, must point back at the watched summary
		// rather than at the copy it arrived in.
		assertSame(current, current.getParticipants().toArray(new IReviewParticipant[0])[1].getReviewSummary());
	}

	@Test
	void aContributorTakesTheNewerNameInitialsAndEmail()
	{
		// Ids match (7), so merge treats the newer object as the same contributor.
		DMUnversionedContributor contributor = new DMUnversionedContributor(7, "Ann Lee", "AL", "ann@example.com");
		List<IUpdate> updates = new ArrayList<IUpdate>();
		contributor.merge(new DMUnversionedContributor(7, "Ann Moore", "AM", "ann.moore@example.com"), updates);
		// The fields are checked only after the updates have run.
		runAll(updates);
		assertEquals("Ann Moore AM ann.moore@example.com",
				contributor.getDisplayName() + " " + contributor.getInitials() + " " + contributor.getEmail());
	}

	@Test
	void loadedMaterialsAreAddedAndTheirChangelistsMerged()
	{
		// Starts with no materials; the first updateFiles must add them.
		DMUnversionedReviewSummary current = summary(Phase.INSPECTING, false);
		final List<String> events = new ArrayList<String>();
		current.addReviewSummaryListener(new ReviewSummaryAdapter()
		{
			@Override
			public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> added)
			{
				// A changelist's presenter reads the widths as soon as its materials come.
				assertEquals(new ColWidths(40), ((DMUnversionedReviewSummary) reviewSummary).getMaterialsColWidths());
				events.add("materials " + added.get(0).getDisplayName());
			}
		});
		// Brings SCM materials 3 ("Git") with changelist 4, whose table is "<tr>v1</tr>", and
		// column widths of 40.
		runAll(current.updateFiles(materials("<tr>v1</tr>")));
		IScmMaterials git = current.getMaterials().get(0);
		// Both back-links are set: the added materials point to the summary and their changelist
		// points to the materials.
		assertSame(current, git.getReviewSummary());
		assertSame(git, git.getChangelists().get(0).getScmMaterials());
		assertEquals(new ColWidths(40), current.getMaterialsColWidths());

		// Collects every table that the changelist reports after the listener is attached.
		final List<SafeHtml> tables = new ArrayList<SafeHtml>();
		((DMUnversionedReviewSummaryChangelist) git.getChangelists().get(0)).addUnversionedChangelistListener(
				new DMUnversionedReviewSummaryChangelistAdapter()
				{
					@Override
					public void tableChanged(com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist changelist,
							SafeHtml table)
					{
						tables.add(table);
					}
				});
		// Same materials id and changelist id, new table "<tr>v2</tr>": the existing changelist
		// must take the new table instead of new materials being added.
		runAll(current.updateFiles(materials("<tr>v2</tr>")));
		// Still only the one materials event from the first load.
		assertEquals(Arrays.asList("materials Git"), events);
		// Exactly one table change, carrying the v2 table.
		assertEquals(Arrays.asList(SafeHtmlUtils.fromTrustedString("<tr>v2</tr>")), tables);
	}

	@Test
	void addedAndRemovedRemoteSystemItemsAreTold()
	{
		DMRemoteSystem jira = new DMRemoteSystem(5, "Jira", "JIRA");
		DMUnversionedReviewSummary current = summary(Phase.INSPECTING, false);
		// Item 7 is put straight into the list, before any listener exists, so only the refresh
		// can produce events.
		current.getRemoteSystemItems().add(new DMRemoteSystemItem(7, jira, "Old", "u7", "OPEN"));
		final List<String> events = new ArrayList<String>();
		current.addReviewSummaryListener(new ReviewSummaryAdapter()
		{
			@Override
			public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> added)
			{
				events.add("added " + added.get(0).getId());
			}

			@Override
			public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deleted)
			{
				events.add("deleted " + deleted.get(0).getId());
			}
		});
		DMUnversionedReviewSummary newer = summary(Phase.INSPECTING, false);
		// The newer copy holds item 8 only, so item 7 is gone and item 8 is new.
		newer.getRemoteSystemItems().add(new DMRemoteSystemItem(8, jira, "Crash on start", "u8", "OPEN"));
		runAll(current.updateFrom(newer));
		// Additions are reported before deletions.
		assertEquals(Arrays.asList("added 8", "deleted 7"), events);
		// The item that remains, 8, points back at the watched summary.
		assertSame(current, current.getRemoteSystemItems().get(0).getReviewSummary());
	}

	@Test
	void aKnownFileConversationTakesEachNewCommentOnce()
	{
		DMUnversionedReviewSummary current = summary(Phase.INSPECTING, false);
		DMUnversionedReviewMaterials first = materials("<tr>v1</tr>");
		// File conversation 5 without comments, keyed by its id.
		first.getFileConversations().put(5, fileConversation());
		runAll(current.updateFiles(first));
		// After the first load the file conversation appears in the summary's conversation list.
		DMConversation known = current.getConversations().get(0);

		DMUnversionedReviewMaterials second = materials("<tr>v1</tr>");
		second.getFileConversations().put(5, fileConversation(comment(6)));
		// Same conversation id, now with comment 6.
		runAll(current.updateFiles(second));
		// The known conversation object is kept, and its comments grow from 0 to 1.
		assertSame(known, current.getConversations().get(0));
		assertEquals(1, known.getComments().size());

		// The periodic refresh brings the conversation both as the review's and as its files'.
		DMUnversionedReviewSummary newer = summary(Phase.INSPECTING, false);
		DMConversation refreshed = fileConversation(comment(6), comment(7));
		// The same object goes into both the review's list and the files' map, so comment 6
		// arrives twice and comment 7 twice.
		newer.getConversations().add(refreshed);
		DMUnversionedReviewMaterials third = materials("<tr>v1</tr>");
		third.getFileConversations().put(5, refreshed);
		newer.setFiles(third);
		runAll(current.updateFrom(newer));
		// Two comments, not three or four: comment 6 is not added again and comment 7 is added
		// once, although both arrive twice.
		assertEquals(2, known.getComments().size());
	}

	/**
	 * Comments differ only by id, which is what the merge uses to tell a new comment from a known
	 * one.
	 */
	private static DMComment comment(int id)
	{
		return new DMComment(id, "Off by one", CommentType.USER_COMMENT, new DMContributor(1, "Ann Lee", "AL"), new Date(0), false,
				false, true, PublishState.SENT, null);
	}

	/**
	 * Same id, locators and line on every call, so each copy is the same conversation to the merge
	 * and only the comments vary.
	 */
	private static DMConversation fileConversation(DMComment... comments)
	{
		HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
		locators.put(3, new LineLocator(10));
		return new DMConversation(5, 50, locators, new LineLocator(10), 3, "md5", true, UserThreadState.NO_COMMENT,
				new ArrayList<DMComment>(Arrays.asList(comments)), new ArrayList<DMDefect>(), null, null);
	}

	/**
	 * One SCM materials object (id 3, "Git") holding one changelist (key 4) whose table is the
	 * given string taken as trusted HTML, with no file conversations and column widths of 40.
	 * Tests add file conversations to the returned object's map.
	 */
	private static DMUnversionedReviewMaterials materials(String table)
	{
		DMUnversionedReviewSummaryChangelist changelist = new DMUnversionedReviewSummaryChangelist(
				new HashSet<Integer>(Arrays.asList(4)), "abc123", "abc123", "Fix", new Date(0), new ArrayList<String>(),
				new ArrayList<DMReviewSummaryFile>(), new ArrayList<com.welvitro.ccollab.datamodel.client.IReviewSummaryChange>(), 0,
				new HashMap<String, FileModifications>(), new HashSet<String>(), SafeHtmlUtils.fromTrustedString(table),
				new LinkedHashMap<String, SafeHtml>(), new LinkedHashMap<String, SafeHtml>(), new HashMap<Integer, SafeHtml>(),
				new HashMap<Integer, SafeHtml>(), false);
		HashMap<Integer, DMReviewSummaryChangelist> changelists = new HashMap<Integer, DMReviewSummaryChangelist>();
		changelists.put(4, changelist);
		DMScmMaterials git = new DMScmMaterials(3, "Git", "git", ScmConsolidationMethod.CONSOLIDATE_NONE,
				changelists, new HashSet<Integer>(), null);
		HashMap<Integer, DMScmMaterials> byId = new HashMap<Integer, DMScmMaterials>();
		byId.put(3, git);
		return new DMUnversionedReviewMaterials(byId, new HashMap<Integer, DMConversation>(), new ColWidths(40));
	}
}
