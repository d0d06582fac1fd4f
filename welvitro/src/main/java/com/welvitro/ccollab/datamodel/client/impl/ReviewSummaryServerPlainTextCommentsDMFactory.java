/*
 * Assembles the whole review summary one user sees, building on the materials logic inherited from
 * ReviewSummaryServerDMFactory. build drives everything: it walks the review's chat threads once
 * to split the overall conversation from file conversations, and reuses the same thread set for
 * the defect log. It then gathers general information, phase and permissions, participants,
 * checklists, materials and remote system links into one DMReviewSummary. A single
 * ConversationServerDMFactory is passed to the helpers that need users, roles, defects or
 * contributors. Most helpers pair each result with a reason the user may not act, where null means
 * allowed.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;

/**
 * Builds the whole review as the versioned clients show it to a user (its summary page): general
 * information, where it stands and what the user can do to move it on, participants, checklists,
 * conversations and the defect log, materials (see ReviewSummaryServerDMFactory) and remote system
 * items, with the comments' text as written (plain text, not formatted as HTML).
 */
public class ReviewSummaryServerPlainTextCommentsDMFactory extends ReviewSummaryServerDMFactory
{
    /** A factory for the user's view of the review (see ReviewSummaryServerDMFactory). */
    public ReviewSummaryServerPlainTextCommentsDMFactory( Review review, Map<String, ScmConsolidationMethod> consolidationMethods, User user,
                                                          String clientGuid, int clientBuild, String updateToken )
    {
        super( review, consolidationMethods, user, clientGuid, clientBuild, updateToken );
    }

    /**
     * The review summary. The review's conversations are those about its files, each on the
     * version it was started on; the review's overall conversation comes apart (empty while
     * nobody wrote in it).
     */
    public DMReviewSummary build()
    {
        // One instance serves conversations, the defect log, participants and checklists, so
        // everything rendered for this user comes from the same object.
        final ConversationServerDMFactory parts = new ConversationServerDMFactory( review, user, clientGuid, clientBuild );
        final ChatThreadSetFactory threads = new ChatThreadSetFactory( review );
        final ChatThreadSet threadSet = threads.getThreadSet( null, null );
        DMConversation overall = null;
        final ArrayList<DMConversation> conversations = new ArrayList<DMConversation>();
        for ( ChatThread thread : threadSet.getAllThreads( false ) )
        {
            // The overall thread has no file, so it is rendered with an empty version list; file
            // threads pass their file's full version history.
            final List<LogicalVersion> versions = thread.isOverall() ? new ArrayList<LogicalVersion>() : thread.getLogicalVersion().getHistory().getVersions();
            final DMConversation conversation = parts.conversation( thread, versions, threads, null );
            if ( thread.isOverall() )
                overall = conversation;
            else
                conversations.add( conversation );
        }
        // Guarantees the summary always carries an overall conversation, even when nobody has
        // written one.
        if ( overall == null )
            overall = parts.emptyConversation( null );
        final ArrayList<DMDefectLogEntry> defectLog = defectLog( parts, threadSet );
        boolean openDefects = false;
        // Scans all review defects rather than the threads, so an open defect anywhere sets the
        // flag.
        for ( Defect defect : review.getDefects() )
            openDefects |= defect.getState() == DefectState.OPEN;
        final String whyNotComment = parts.whyNotAllowedToCreateComment();
        // whyNotComment is passed both as a boolean (null means the user may comment) and as the
        // reason itself.
        final DMReviewSummary summary =
            new DMReviewSummary( review.getId(), review.getDisplayText( false ), review.getEngine().getSystemGlobals().getMinimumRefreshInterval(),
                                 generalInfo(), movingOn(), participants( parts ), templateChecklists(), reviewChecklists( parts ), openDefects,
                                 isCommitTodo(), overall, conversations, review.getDisplayText( false ), whyNotComment == null, whyNotComment,
                                 parts.whyNotAllowedToCreateDefect(), parts.whyNotAllowedToMarkRead(),
                                 review.getNoChangelistAttachMessage( user, null ), parts.getContributors(), defectLog,
                                 new ArrayList<DMScmMaterials>( buildMaterials().getMaterials().values() ), remoteSystemItems() );
        return summary;
    }

    /** Whether the review is completed with changes that were never checked in (local changelists) among its materials. */
    private boolean isCommitTodo()
    {
        // A review that is not completed never asks for a commit, even when its materials include
        // local changelists.
        if ( review.getPhase() != Phase.COMPLETED )
            return false;
        for ( Changelist changelist : review.getChangelists() )
            if ( changelist.isLocal() )
                return true;
        return false;
    }

    /**
     * Each defect of the review where it stands now (on the latest version of its file) and
     * where it was found; a defect about the review overall has no file.
     */
    private ArrayList<DMDefectLogEntry> defectLog( ConversationServerDMFactory parts, ChatThreadSet threads )
    {
        final ArrayList<DMDefectLogEntry> log = new ArrayList<DMDefectLogEntry>();
        // Reuses the thread set built in build, so log entries refer to the same threads as the
        // conversations.
        for ( ChatThread thread : threads.getAllThreads( true ) )
            for ( Defect defect : thread.getDefects() )
                log.add( new DMDefectLogEntry( parts.defect( defect ), thread.isOverall() ? null : thread.getLogicalVersion().getHistory().getFilePath(),
                                               thread.isOverall() ? null : thread.getVersion().getId(), thread.getLocator(), thread.getOriginLocation(),
                                               thread.getOriginVersion() == null ? null : thread.getOriginVersion().getId() ) );
        return log;
    }

    /**
     * The general information: title, creator, group (All Users for none), access, deadline, completion, the reason
     * it was rejected for, its template (ServerDMFactory.newReviewTemplate), its custom field
     * values and what the user may not do to it.
     */
    private DMReviewGeneralInfo generalInfo()
    {
        final SystemGlobals globals = review.getEngine().getSystemGlobals();
        // a review of no group is one of All Users (as the web client shows it)
        final GroupDescription group = review.getGroup() != null ? review.getGroup()
            : review.getEngine().groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS );
        final ReviewTemplate template = review.getTemplate();
        // Without a template there are no field descriptions, so no custom field values are
        // produced.
        final List<MetaDataDescription> fields = template == null ? new ArrayList<MetaDataDescription>() : template.getReviewFieldDescriptions( true );
        final String whyNotModify = review.whyIsNotAllowedToModify( user );
        final String whyNotChecklist = review.whyIsNotAllowedToModifyChecklist( user );
        return new DMReviewGeneralInfo( review.getTitle(), template == null ? null : ServerDMFactory.newReviewTemplate( user, template, false, clientBuild ),
                                        ServerDMFactory.newUser( review.getCreator() ), review.getCreationDate(),
                                        ServerDMFactory.newGroup( group ), review.getReviewAccess(), review.isUploadRestricted(),
                                        review.getDeadline(), deadlineText( review.getDeadline() ), review.getCompletionDate(),
                                        Collab7001.getRejectReason( review ), review.canAccessContent( user ), globals.getAllowToArchiveReviewInAnyPhase(),
                                        whyNotModify, whyNotModify, review.whyIsNotAllowedToModifyParticipants( user ), whyNotChecklist,
                                        review.whyIsNotAllowedToModifyChecklistIgnoreCompleted( user ),
                                        review.whyIsNotAllowedToCreateReviewPoolAssignment( user ), review.whyIsNotAllowedToArchiveReview( user ),
                                        review.whyIsNotAllowedToCancelReview( user ), Collab7001.whyIsNotAllowedToUncancelReview( review, user ),
                                        Collab7001.whyIsNotAllowedToRejectReview( review, user ),
                                        Collab7001.whyIsNotAllowedToReopenReview( review, user ),
                                        new CustomFieldServerDMFactory( clientBuild ).getValues( fields, review.getUserDefinedFields(), null ) );
    }

    /** The deadline as seen from today ("Due today", "Due in 3 days", "Overdue by 1 day"), null without a deadline. */
    static String deadlineText( Date deadline )
    {
        if ( deadline == null )
            return null;
        // toDays truncates toward zero. For example, 36 hours ahead gives 1 ("Due in 1 day"), and
        // 10 hours past gives 0, which the before check turns into "Overdue today".
        final long days = TimeUnit.MILLISECONDS.toDays( deadline.getTime() - System.currentTimeMillis() );
        if ( days == 0 )
            return deadline.before( new Date() ) ? "Overdue today" : "Due today";
        if ( days > 0 )
            return "Due in " + days + ( days == 1 ? " day" : " days" );
        // days is negative here, so negating it prints a positive count. For example, -3 gives
        // "Overdue by 3 days".
        return "Overdue by " + -days + ( days == -1 ? " day" : " days" );
    }

    /**
     * Where the review stands for the user: its phase explained with where the user stands, the
     * review's name for the author role, whether the user is an author, the signatures, and why
     * the user may not annotate, finish or wait (the same for every activity waited for).
     */
    private DMReviewMovingOn movingOn()
    {
        // Falls back to "Author" when no possible role is an author role; with several, the last
        // one's display name wins.
        String authorRoleName = "Author";
        for ( Role role : review.getPossibleRoles() )
            if ( role.isAuthor() )
                authorRoleName = role.getDisplayName();
        // Can be null when the user has no assignment; then no status sentence is added to the
        // explanation.
        final Assignment assignment = review.getAssignmentForUser( user );
        boolean author = false;
        boolean needsSignatures = false;
        for ( Assignment participant : review.getUserAssignments() )
        {
            // The user counts as an author only when one of their own assignments has an author
            // role.
            author |= participant.getUser().equals( user ) && participant.getRole().isAuthor();
            // True as soon as any participant has a signature status, meaning the review uses
            // signatures.
            needsSignatures |= review.getSignatureStatus( participant.getUser() ) != null;
        }
        // before inspection, finishing begins the review (Workflow.finishPlanningPhase): those who may change the review may
        final String whyNotFinish = review.getPhase().isPreInspection() ? review.whyIsNotAllowedToModify( user )
            : Workflow.whyIsNotAllowedToFinishReview( assignment );
        final String whyNotWait = Workflow.whyIsNotAllowedToWaitForResponse( assignment );
        final HashMap<ActivityType, String> whyNotAllowedToFinish = new HashMap<ActivityType, String>();
        final HashMap<ActivityType, String> whyNotAllowedToWait = new HashMap<ActivityType, String>();
        // Every activity type maps to the same finish reason and the same wait reason, so clients
        // can look up any activity.
        for ( ActivityType activity : ActivityType.values() )
        {
            whyNotAllowedToFinish.put( activity, whyNotFinish );
            whyNotAllowedToWait.put( activity, whyNotWait );
        }
        // No button text is given when finishing is not allowed; otherwise authors see "Finish"
        // and everyone else "Approve".
        final String approveText = whyNotFinish != null ? null : author ? "Finish" : "Approve";
        String explanation = explanation( review.getPhase(), authorRoleName );
        if ( assignment != null )
            explanation += " Your status: " + assignment.getState().getDescription( authorRoleName, review.getPhase() == Phase.COMPLETED ) + ".";
        return new DMReviewMovingOn( review.getPhase(), authorRoleName, author, needsSignatures, approveText, explanation, review.getSignatureStatus(),
                                     review.whyIsNotAllowedToAnnotateReview( user ), whyNotAllowedToFinish, whyNotAllowedToWait );
    }

    /** What happens in the phase. */
    private static String explanation( Phase phase, String authorRoleName )
    {
        switch ( phase )
        {
            case PLANNING:
                return "The review is being planned: its participants and materials are set up.";
            case ANNOTATING:
                // Lowercased with the ROOT locale so the text does not depend on the server's
                // default locale. For example, role "Author" gives "The authors annotate...".
                return "The " + authorRoleName.toLowerCase( java.util.Locale.ROOT ) + "s annotate the materials before the inspection.";
            case INSPECTING:
                return "The participants inspect the materials and finish when they are done.";
            case REWORK:
                return "The " + authorRoleName.toLowerCase( java.util.Locale.ROOT ) + "s fix the open defects.";
            default:
                // Phases without their own sentence, such as a completed one, fall back to the
                // phase's name in lower case.
                return "The review is " + phase.getName().toLowerCase( java.util.Locale.ROOT ) + ".";
        }
    }

    /**
     * The review's participants, review pools nobody took included: who, in which role, where
     * they stand, their signature and custom field values, and what the user may not do to them.
     */
    private HashSet<DMReviewParticipant> participants( ConversationServerDMFactory parts )
    {
        final ReviewTemplate template = review.getTemplate();
        final List<MetaDataDescription> fields = template == null ? new ArrayList<MetaDataDescription>()
            : template.getParticipantFieldDescriptions( true );
        final CustomFieldServerDMFactory values = new CustomFieldServerDMFactory( clientBuild );
        final String whyNotModify = review.whyIsNotAllowedToModifyParticipants( user );
        final HashSet<DMReviewParticipant> participants = new HashSet<DMReviewParticipant>();
        // Unlike getUserAssignments, this includes review pool assignments that no user has taken
        // yet.
        for ( Assignment assignment : review.getAllAssignments() )
        {
            final User participant = assignment.getUser();
            final GroupDescription pool = assignment.getPoolGroup();
            // Pool assignments have no user, so they get no signature status and later default to
            // UNSIGNED.
            final SignatureStatus signature = participant == null ? null : review.getSignatureStatus( participant );
            participants.add( new DMReviewParticipant( participant == null ? null : ServerDMFactory.newUser( participant ),
                                                       pool == null ? null : ServerDMFactory.newGroup( pool ),
                                                       participant == null ? pool.getTitle() : participant.getDisplayName(),
                                                       participant == null ? null : participant.getEmail(),
                                                       participant == null ? null : participant.getPhone(),
                                                       ConversationServerDMFactory.role( assignment.getRole() ), assignment.getState(),
                                                       signature == null ? SignatureStatus.UNSIGNED : signature, null,
                                                       participant == null ? null : review.whyIsNotAllowedToAccessContent( participant ), whyNotModify,
                                                       assignment.whyIsNotAllowedToBePokedBy( user ), whyNotModify, whyNotTake( assignment ),
                                                       "This server creates no issue tracker tickets for participants.",
                                                       values.getValues( fields, review.getParticipantFields(), participant ) ) );
        }
        return participants;
    }

    /** Why the user may not take the review pool assignment (see Workflow.takeReviewPoolAssignment), null when the user may. */
    private String whyNotTake( Assignment assignment )
    {
        // An assignment that already has a user, or one that is not a pool, counts as taken and
        // cannot be taken again.
        if ( assignment.getUser() != null || assignment.getPoolGroup() == null )
            return "This Review Pool selection has already been taken.";
        // Group membership is checked before the general participation rule, so non-members get
        // the more specific message.
        if ( !review.getEngine().groupsByUser( user ).contains( assignment.getPoolGroup() ) )
            return "Only members of " + assignment.getPoolGroup().getTitle() + " can take this Review Pool selection.";
        return review.isAllowedToParticipate( user ) ? null : "You are not allowed to take part in " + review.getDisplayText( false ) + ".";
    }

    /** The checklists the review's template offers (none without a template). */
    private ArrayList<DMTemplateChecklist> templateChecklists()
    {
        final ArrayList<DMTemplateChecklist> result = new ArrayList<DMTemplateChecklist>();
        final ReviewTemplate template = review.getTemplate();
        if ( template != null )
            for ( Checklist checklist : template.getChecklists() )
                result.add( new DMTemplateChecklist( checklist.getId(), checklist.getTitle(), checklist.isEnabled() ) );
        return result;
    }

    /**
     * The checklists added to the review with their items (who checked each and when, and its
     * custom field values); mandatory as the review's template says. The DM form of the
     * checklists' custom fields is the template's part (ServerDMFactory), left out here.
     */
    private ArrayList<DMReviewChecklist> reviewChecklists( ConversationServerDMFactory parts )
    {
        final ReviewTemplate template = review.getTemplate();
        final List<ReviewTemplateChecklists> relations = template == null ? new ArrayList<ReviewTemplateChecklists>()
            : review.getEngine().reviewTemplateChecklistsFind( false, template.getId() );
        final CustomFieldServerDMFactory values = new CustomFieldServerDMFactory( clientBuild );
        final ArrayList<DMReviewChecklist> result = new ArrayList<DMReviewChecklist>();
        for ( Checklist checklist : review.getChecklists() )
        {
            boolean mandatory = false;
            for ( ReviewTemplateChecklists relation : relations )
                mandatory |= relation.getChecklistId().equals( checklist.getId() ) && relation.isChecklistMandatory();
            final ArrayList<DMChecklistItem> items = new ArrayList<DMChecklistItem>();
            for ( ReviewChecklistItem item : review.getChecklistItems( checklist.getId() ) )
                items.add( new DMChecklistItem( item.getId(), item.getTitle(), item.isChecked(),
                                                item.getActor() == null ? null : parts.contributor( item.getActor() ), item.getDateModified(),
                                                values.getValues( checklist.getMetaDataFieldDescriptions( true ), item.getChecklistItemCustomFields(),
                                                                  null ) ) );
            // The checklist-level custom fields are always sent empty here.
            result.add( new DMReviewChecklist( checklist.getId(), checklist.getTitle(), mandatory, items, new ArrayList<DMCustomField>() ) );
        }
        return result;
    }

    /** The items of remote systems (issues, pull requests) the review is linked to, with their titles as plain text. */
    private ArrayList<DMRemoteSystemItem> remoteSystemItems()
    {
        final ArrayList<DMRemoteSystemItem> result = new ArrayList<DMRemoteSystemItem>();
        // Relations are looked up by this review's id and turned into one item each, in the order
        // they are found.
        for ( RemoteSystemReviewRelation relation : review.getEngine().remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null ) )
        {
            final RemoteSystem remoteSystem = relation.getRemoteSystem();
            // getTitleWithoutHtml keeps the plain-text form this factory sends instead of HTML.
            result.add( new DMRemoteSystemItem( relation.getId(), new DMRemoteSystem( remoteSystem.getId(), remoteSystem.getTitle(), remoteSystem.getType() ),
                                                relation.getTitleWithoutHtml(), relation.getUrl(), relation.getStatus() ) );
        }
        return result;
    }
}
