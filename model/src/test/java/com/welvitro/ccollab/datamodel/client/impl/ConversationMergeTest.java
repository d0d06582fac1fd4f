/*
 * Tests DMConversation: where a new comment goes on a review-level conversation, and how merging a
 * newer copy works. merge only collects IUpdate steps; nothing changes and no listener hears
 * anything until the test runs them in order. Each step then shows up through a listener on the
 * conversation, a comment, a defect or a defect's custom field. A second merge with the same copy
 * must queue nothing, showing the first brought the two copies level.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;

class ConversationMergeTest
{
	private static final DMContributor ANN = new DMContributor(1, "Ann Lee", "AL");

	/**
	 * All comments share one author and date, so the tests vary only id, text and read flag.
	 */
	private static DMComment comment(int id, String text, boolean read)
	{
		return new DMComment(id, text, CommentType.USER_COMMENT, ANN, new Date(0), read, false, true, PublishState.SENT, null);
	}

	private static DMDefect defect(int id, DefectState state, String severity)
	{
		HashMap<String, HashSet<String>> values = new HashMap<String, HashSet<String>>();
		values.put("Severity", new HashSet<String>(Arrays.asList(severity)));
		// Only the Severity custom field is set, to one value; the other optional arguments stay
		// null.
		return new DMDefect(id, "Null check", state, null, ANN, new Date(0), values, null, null, null);
	}

	/**
	 * Every conversation gets the same ids, locator map, line locator and hash text, so two of
	 * them differ only in read flag, thread state, comments and defects.
	 */
	private static DMConversation conversation(boolean read, UserThreadState state, DMComment[] comments, DMDefect... defects)
	{
		HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
		locators.put(3, new LineLocator(10));
		return new DMConversation(5, 50, locators, new LineLocator(9), 2, "md5", read, state,
				new ArrayList<DMComment>(Arrays.asList(comments)), new ArrayList<DMDefect>(Arrays.asList(defects)), null, null);
	}

	@Test
	void aCommentOnTheReviewGoesWhereItsConversationStarted()
	{
		// A review-level conversation with no version and empty lists; asked with a null version,
		// it must hand back the shared OverallLocator instance itself.
		DMConversation overall = new DMConversation(0, null, new HashMap<Integer, ILocator>(), OverallLocator.INSTANCE, null, null, true,
				UserThreadState.NO_COMMENT, new ArrayList<DMComment>(), new ArrayList<DMDefect>(), null, null);
		assertSame(OverallLocator.INSTANCE, overall.getNewCommentLocator(null), "no version: the review level");
	}

	@Test
	void mergingANewerCopyAppliesEachChangeAndTellsTheListeners()
	{
		DMConversation current = conversation(true, UserThreadState.DEFECT_OPEN,
				new DMComment[] { comment(1, "Why?", true), comment(2, "typo", true) }, defect(7, DefectState.OPEN, "Major"));
		// Compared with current, newer edits comment 1, drops comment 2, adds comment 3, moves
		// defect 7 to FIXED with severity Minor, adds defect 8, and turns read and thread state to
		// false and DEFECT_FIXED.
		DMConversation newer = conversation(false, UserThreadState.DEFECT_FIXED,
				new DMComment[] { comment(1, "Why not?", true), comment(3, "Fixed", false) }, defect(7, DefectState.FIXED, "Minor"),
				defect(8, DefectState.OPEN, "Minor"));
		final List<String> events = new ArrayList<String>();
		current.addConversationListener(new ConversationAdapter()
		{
			@Override
			public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments)
			{
				events.add("commentsAdded " + newComments.get(0).getId());
			}

			@Override
			public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects)
			{
				events.add("defectsAdded " + newDefects.get(0).getId());
			}

			@Override
			public void isReadChanged(IConversation conversation, boolean isRead)
			{
				events.add("read " + isRead);
			}

			@Override
			public void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState)
			{
				events.add("state " + userThreadState);
			}
		});
		current.getComments().get(0).addCommentListener(new CommentAdapter()
		{
			@Override
			public void textChanged(IComment comment, String newText)
			{
				events.add("text " + newText);
			}
		});
		current.getComments().get(1).addCommentListener(new CommentAdapter()
		{
			@Override
			public void commentDeleted(IComment comment)
			{
				events.add("deleted " + comment.getId());
			}
		});
		DMDefect defect = current.getDefects().get(0);
		defect.addDefectListener(new DefectAdapter()
		{
			@Override
			public void stateChanged(IDefect source, DefectState newState)
			{
				events.add("defect " + newState);
			}
		});
		// A separate selection field named Severity with options Minor and Major; the severity
		// event later shows that a change to the defect's Severity value reaches a listener
		// registered with this field object.
		ICustomField severity = new DMCustomFieldSelection(9, "Severity", "", false, null, null, null, false, null,
				Arrays.asList("Minor", "Major"));
		defect.addCustomFieldListener(severity, new ICustomFieldListener()
		{
			@Override
			public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue)
			{
				events.add("severity " + newValue);
			}
		});

		List<IUpdate> updates = new ArrayList<IUpdate>();
		// merge only fills the list, which the next assertion checks by finding no events yet.
		current.merge(newer, updates);
		assertTrue(events.isEmpty(), "nothing changes before the updates run");
		for (IUpdate update : updates)
			update.run();

		// Comment changes come first, then defect changes, then the conversation's own read and
		// state flags; within comments and defects, edits and deletions come before additions.
		assertEquals(Arrays.asList("text Why not?", "deleted 2", "commentsAdded 3", "defect FIXED", "severity [Minor]",
				"defectsAdded 8", "read false", "state DEFECT_FIXED"), events);
		// Comment 2 is gone and 3 follows 1, and the defects now hold both 7 and 8.
		assertEquals(Arrays.asList(1, 3), Arrays.asList(current.getComments().get(0).getId(), current.getComments().get(1).getId()));
		assertEquals(2, current.getDefects().size());

		updates.clear();
		// current now matches newer in everything merge compares, so reusing the cleared list
		// shows whether any step was queued.
		current.merge(newer, updates);
		assertTrue(updates.isEmpty(), "a second merge of the same copy changes nothing");
	}
}
