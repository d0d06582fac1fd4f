/*
 * Checks enums of the client model that dispatch through visitors or map to stored codes: Phase,
 * ActionItemType, SignatureStatus, PagedImageDiffZoomLevel and AssignmentState. The visitors
 * return a value unique to each visit method, which is compared with the constant itself, so a
 * constant wired to the wrong method fails. Round trips through database codes and char codes
 * check that each constant reads back as itself. The rest pins edge cases: the ends of the zoom
 * scale, the messages shown when signing is blocked, and the wording of assignment states.
 */
package com.welvitro.ccollab.datamodel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VisitorEnumsTest
{
	/** Answers the name of the visit method, so each constant must reach its own method. */
	private static final Phase.IPhaseVisitor<String> PHASE_NAMES = new Phase.IPhaseVisitor<String>()
	{
		public String visitPlanning() { return "PLANNING"; }
		public String visitAnnotating() { return "ANNOTATING"; }
		public String visitInspecting() { return "INSPECTING"; }
		public String visitRework() { return "REWORK"; }
		public String visitCompleted() { return "COMPLETED"; }
		public String visitRejected() { return "REJECTED"; }
		public String visitCancelled() { return "CANCELLED"; }
	};

	@Test
	void eachPhaseVisitsItsOwnMethodAndKeepsItsDatabaseCode()
	{
		for (Phase phase : Phase.values())
		{
			assertEquals(phase.name(), phase.accept(PHASE_NAMES));
			// Every phase must read back from its own code, while code 0 belongs to none and makes
			// fromDbCode throw.
			assertEquals(phase, Phase.fromDbCode(phase.getDbCode()));
		}
		assertThrows(IllegalArgumentException.class, () -> Phase.fromDbCode(0));
		// getCustomName puts the given word into REWORK's label, giving "Fixing Bugs" for "Bugs".
		assertEquals("Fixing Bugs", Phase.REWORK.getCustomName("Bugs"));
		// Exactly the three closing phases may be terminal; terminal() asks every constant in
		// turn.
		assertEquals(EnumSet.of(Phase.COMPLETED, Phase.REJECTED, Phase.CANCELLED), terminal());
	}

	private static Set<Phase> terminal()
	{
		Set<Phase> result = EnumSet.noneOf(Phase.class);
		for (Phase phase : Phase.values())
			if (phase.isTerminal())
				result.add(phase);
		return result;
	}

	@Test
	void eachActionItemTypeVisitsItsOwnMethod()
	{
		// Each visit method returns the constant it is meant for, so accept returns the constant
		// itself only when the enum calls its own method.
		ActionItemType.IActionItemTypeVisitor<ActionItemType> visitor = new ActionItemType.IActionItemTypeVisitor<ActionItemType>()
		{
			public ActionItemType visitComplete() { return ActionItemType.REVIEW_COMPLETE; }
			public ActionItemType visitCanceled() { return ActionItemType.REVIEW_CANCELED; }
			public ActionItemType visitRejected() { return ActionItemType.REVIEW_REJECTED; }
			public ActionItemType visitNeedsCommit() { return ActionItemType.REVIEW_NEEDS_COMMIT; }
			public ActionItemType visitNeedsSignature() { return ActionItemType.REVIEW_NEEDS_SIGNATURE; }
			public ActionItemType visitWaitingForSignature() { return ActionItemType.REVIEW_WAITING_FOR_SIGNATURE; }
			public ActionItemType visitWaitingForComment() { return ActionItemType.REVIEW_WAITING_FOR_COMMENT; }
			public ActionItemType visitWaitingForRework() { return ActionItemType.REVIEW_WAITING_FOR_REWORK; }
			public ActionItemType visitWaitingForReviewers() { return ActionItemType.REVIEW_WAITING_FOR_REVIEWERS; }
			public ActionItemType visitInPlanning() { return ActionItemType.REVIEW_IN_PLANNING; }
			public ActionItemType visitAnnotatingRequest() { return ActionItemType.REVIEW_ANNOTATING_REQUEST; }
			public ActionItemType visitAnnotatingRespond() { return ActionItemType.REVIEW_ANNOTATING_RESPOND; }
			public ActionItemType visitReviewPoolRequest() { return ActionItemType.REVIEW_POOL_REQUEST; }
			public ActionItemType visitReviewPoolRespond() { return ActionItemType.REVIEW_POOL_RESPOND; }
			public ActionItemType visitInRework() { return ActionItemType.REVIEW_IN_REWORK; }
			public ActionItemType visitInProgressRespond() { return ActionItemType.REVIEW_IN_PROGRESS_RESPOND; }
			public ActionItemType visitInProgressAttack() { return ActionItemType.REVIEW_IN_PROGRESS_ATTACK; }
			public ActionItemType visitUserNotConfigured() { return ActionItemType.USER_NOT_CONFIGURED; }
			public ActionItemType visitUnrecognized() { return ActionItemType.UNRECOGNIZED; }
		};
		for (ActionItemType type : ActionItemType.values())
		{
			assertEquals(type, type.accept(visitor));
			// An item either waits for the user, waits for others, or is closed.
			assertFalse(type.isUserActionRequired() && type.isTerminalReview(), type.name());
		}
		// A review needing a commit waits on the user; one waiting for rework does not.
		assertTrue(ActionItemType.REVIEW_NEEDS_COMMIT.isUserActionRequired());
		assertFalse(ActionItemType.REVIEW_WAITING_FOR_REWORK.isUserActionRequired());
	}

	@Test
	void signingIsBlockedOnceSignedOrDeclinedOrWhenNotAllowed()
	{
		// null, meaning signing is open, comes only when both statuses are UNSIGNED and the flag
		// is true; a SIGNED second argument gives the user's message even when allowed, and a
		// SIGNED first argument gives the review's message even when the flag is false.
		assertNull(SignatureStatus.getNoSignStatusText(SignatureStatus.UNSIGNED, SignatureStatus.UNSIGNED, true));
		assertEquals("You have signed this review.",
				SignatureStatus.getNoSignStatusText(SignatureStatus.UNSIGNED, SignatureStatus.SIGNED, true));
		assertEquals("This review has been signed.",
				SignatureStatus.getNoSignStatusText(SignatureStatus.SIGNED, SignatureStatus.UNSIGNED, false));
		assertEquals("You are not allowed to sign this review.",
				SignatureStatus.getNoSignStatusText(SignatureStatus.UNSIGNED, SignatureStatus.UNSIGNED, false));
		// Every status must read back from its own char code.
		for (SignatureStatus status : SignatureStatus.values())
			assertEquals(status, SignatureStatus.fromCharCode(status.getCharCode()));
	}

	@Test
	void zoomLevelsStepThroughThePercentagesAndFittingLevelsStepToOneHundred()
	{
		// Steps go to the neighbouring percentage, 100 up to 125 and down to 75; at 1000 and at 10
		// the end comes back unchanged rather than wrapping, and PAGE_WIDTH steps up to 100.
		assertEquals(PagedImageDiffZoomLevel.ONE_HUNDRED_TWENTY_FIVE, PagedImageDiffZoomLevel.getNext(PagedImageDiffZoomLevel.ONE_HUNDRED));
		assertEquals(PagedImageDiffZoomLevel.SEVENTY_FIVE, PagedImageDiffZoomLevel.getPrevious(PagedImageDiffZoomLevel.ONE_HUNDRED));
		assertEquals(PagedImageDiffZoomLevel.ONE_THOUSAND, PagedImageDiffZoomLevel.getNext(PagedImageDiffZoomLevel.ONE_THOUSAND));
		assertEquals(PagedImageDiffZoomLevel.TEN, PagedImageDiffZoomLevel.getPrevious(PagedImageDiffZoomLevel.TEN));
		assertEquals(PagedImageDiffZoomLevel.ONE_HUNDRED, PagedImageDiffZoomLevel.getNext(PagedImageDiffZoomLevel.PAGE_WIDTH));
		// Only a listed percentage matches its label, so "51%" gives null.
		assertEquals(PagedImageDiffZoomLevel.FIFTY, PagedImageDiffZoomLevel.fromLabel("50%"));
		assertNull(PagedImageDiffZoomLevel.fromLabel("51%"));
	}

	@Test
	void completedReviewsCountReworkersAsApproved()
	{
		// REWORKED reads as sent to rework when the second argument is false and as approved when
		// it is true, and the first argument fills the author's role name, as "Waiting for Coder"
		// shows.
		assertEquals("Sent to rework", AssignmentState.REWORKED.getDescription("Author", false));
		assertEquals("Approved", AssignmentState.REWORKED.getDescription("Author", true));
		assertEquals("Waiting for Coder", AssignmentState.WAITING_FOR_AUTHOR.getDescription("Coder", false));
		// WAITING_FOR_FILE_CHANGES belongs to the File activity, WAITING_FOR_POKE counts as
		// waiting and ACTIVE does not.
		assertEquals(ActivityType.File, AssignmentState.WAITING_FOR_FILE_CHANGES.getActivityType());
		assertTrue(AssignmentState.WAITING_FOR_POKE.isWaiting());
		assertFalse(AssignmentState.ACTIVE.isWaiting());
	}
}
