package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The steps of the review process that change several objects of the data model at once.
 */
public final class Workflow
{
    private Workflow()
    {
    }

    /**
     * Adds the user's comment of the type to the conversation, or, when none is given, to the
     * review's conversation about the version (null: the review overall) at the location; the
     * comment is saved at once.
     */
    public static Comment addComment( Review review, User user, Version version, ILocator locator, String text, Conversation conversation,
                                      CommentType type )
    {
        // The engine comes from the review, so the review must not be null even when a
        // conversation is given.
        final Engine engine = review.getEngine();
        // When a conversation is given, version and locator are ignored; otherwise the review's
        // conversation for that version and location is reused or created.
        final Conversation target = conversation != null ? conversation : engine.conversationFindOrCreate( review, version, locator );
        final Comment comment = new Comment( engine, target, user, type, text );
        comment.save( true );
        // Reading wakes nobody; any other comment type wakes the participants other than the user
        // who wait for any activity.
        if ( type != CommentType.MARK_READ )
            wakeParticipants( review, user, ActivityType.Any );
        return comment;
    }

    /**
     * Records that the user is at work on the review now through the source (e.g. "Web UI"): the
     * time since the user's last activity counts as time spent on the review when it is short
     * enough (see Engine.ACTIVITY_IDLE_MILLIS) and was on the same review, else a new span of
     * activity begins. The time of the review's authors is kept apart from the reviewing time
     * (see Activity). Nothing is recorded without a user or a review.
     */
    public static void registerUserActivity( User user, Review review, String source )
    {
        // A user without an id is skipped like a missing one.
        if ( user == null || user.getId() == null || review == null )
            return;
        user.getEngine().activityRegister( user, review, source );
    }

    /** Adds the user's annotation of the version (a FILE_ANNOTATION comment at the version's annotation location). */
    public static Comment annotateVersion( Review review, User user, Version version, String text )
    {
        // No conversation is passed, so the annotation always goes to the version's conversation
        // at the annotation location, found or created.
        return addComment( review, user, version, com.welvitro.ccollab.datamodel.client.AnnotationLocator.INSTANCE, text, null,
                           CommentType.FILE_ANNOTATION );
    }

    /**
     * Records that the user has read the conversation, or, when none is given, the review's
     * conversation about the version (null: the review overall) at the location: a MARK_READ
     * comment, which is not shown.
     */
    public static Comment markConversationRead( Review review, User user, Version version, ILocator locator, Conversation conversation )
    {
        // The marker's text is empty; who read is its creator.
        return addComment( review, user, version, locator, "", conversation, CommentType.MARK_READ );
    }

    /**
     * Moves the review to the phase on the actor's behalf (the review records when); its pull
     * requests follow (see PullRequestProcessor.reviewChanged).
     */
    public static void changeReviewPhase( User actor, Review review, com.welvitro.ccollab.datamodel.client.Phase phase )
    {
        review.changePhase( phase );
        createCommitTodos( review );
        // Called on every phase change, including moves back to inspection or on to rework.
        com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor.reviewChanged( review, false, false );
    }

    /** Ends the planning (or annotating) of the review: it goes on to Inspection; a review past that stays as it is. */
    public static void finishPlanningPhase( User actor, Review review )
    {
        // Planning and annotating count as before inspection; any later phase, rework or completed
        // included, makes this a no-op.
        if ( review.getPhase().isPreInspection() )
            changeReviewPhase( actor, review, com.welvitro.ccollab.datamodel.client.Phase.INSPECTING );
    }

    /**
     * Moves the defect to the state on the actor's behalf and records the change as a review
     * event (the fixes feed lists those to FIXED); a defect already in the state stays as it is.
     */
    public static void changeDefectState( User actor, Defect defect, com.welvitro.ccollab.datamodel.client.DefectState state )
    {
        // Returning here records no event for a repeated state.
        if ( defect.getState() == state )
            return;
        // An unsaved defect is saved first, so it has an id before its state changes and the event
        // is recorded for it.
        if ( defect.getId() == null )
            defect.save( true );
        defect.setState( state );
        new ReviewEvent( defect.getEngine(), defect, state, actor ).save();
    }

    /**
     * Sends the notification of the type about the review on the actor's behalf, to the user, or
     * to the members of the group's review pool when no user is given; the texts are those of the
     * type's template ({reviewId}, {reviewTitle}, {phase}, {user}: the actor's name); nothing is
     * sent when the template is suppressed.
     */
    static void notifyAbout( NotificationTemplate.TemplateType type, User actor, User user, GroupDescription group, Review review )
    {
        final Engine engine = review.getEngine();
        // Looked up by type; the template decides both whether anything is sent and the wording.
        final NotificationTemplate template = engine.notificationTemplateByTemplateType( type );
        if ( template.isSuppressed() )
            return;
        // Each pair is a placeholder and its value; a null actor leaves {user} empty. Example: the
        // title template "Review {reviewId} is in {phase}" for review 42 in a phase named Rework
        // gives "Review 42 is in Rework".
        final String[][] values = { { "{reviewId}", String.valueOf( review.getId() ) }, { "{reviewTitle}", review.getTitle() },
                                    { "{phase}", review.getPhase().getName() },
                                    { "{user}", actor == null ? "" : actor.getDisplayName() } };
        String title = template.getTitleTemplate();
        String message = template.getMessageTemplate();
        for ( String[] value : values )
        {
            // String.replace replaces every occurrence literally, so a placeholder may appear
            // several times or not at all.
            title = title.replace( value[0], value[1] );
            message = message.replace( value[0], value[1] );
        }
        // Links to the review's summary in the web client with the same token as
        // WebUi.getReviewSummaryLink, but as an absolute address.
        final String url = engine.getSystemGlobals().getUrlExternal( true ) + "/ui#review:id=" + review.getId();
        // The message is passed twice, once as substituted and once with HTML special characters
        // escaped.
        engine.notificationSend( new Notification( engine, actor, user, group, review, title, message,
                                                   org.apache.commons.lang.StringEscapeUtils.escapeHtml( message ), url, null, false ) );
    }

    /**
     * The participant finishes with the review until the activity (see Assignment.wake): a
     * participant who leaves defects open sends the review to rework, else approves it. When every
     * role that must finish has done so (Role.getMinimumNumberRequiredToFinish of its
     * participants, 0: all), the review moves on: from inspection to rework while defects are
     * open, else to completed; from rework back to inspection once its authors have finished, which
     * is the authors' activity.
     *
     * @throws IllegalStateException when the review is not under inspection or rework, or the
     *             participant's role may not finish reviews
     */
    public static void finishReview( Assignment assignment, ActivityType until )
    {
        // Checked before anything changes, so a refused finish leaves the review and the
        // assignment as they were.
        final String whyNot = whyIsNotAllowedToFinishReview( assignment );
        if ( whyNot != null )
            throw new IllegalStateException( whyNot );
        final Review review = assignment.getReview();
        final Phase phase = review.getPhase();
        final Role role = assignment.getRole();
        // Read once, before the participant's state changes, and used both for the participant's
        // new state and for the next phase.
        final boolean defectsOpen = hasOpenDefects( review );
        // Only under inspection with open defects does the participant send the review to rework
        // (REWORKED); in rework, or with no open defects, it is FINISHED.
        assignment.changeState( phase == Phase.INSPECTING && defectsOpen ? AssignmentState.REWORKED : AssignmentState.FINISHED, until );
        // The phase read before the state change picks the branch, so one finish moves the review
        // at most one phase.
        if ( phase == Phase.INSPECTING && requiredRolesFinished( review ) )
        {
            changeReviewPhase( assignment.getUser(), review, defectsOpen ? Phase.REWORK : Phase.COMPLETED );
            // Completed: every participant, whatever the role, becomes COMPLETED. Rework: authors
            // become ACTIVE to fix the defects, and the others keep their REWORKED or FINISHED
            // state.
            for ( Assignment participant : review.getAllAssignments() )
                if ( !defectsOpen )
                    participant.changeState( AssignmentState.COMPLETED, null );
                else if ( participant.getRole().isAuthor() )
                    participant.changeState( AssignmentState.ACTIVE, null );
        }
        else if ( phase == Phase.REWORK && role.isAuthor() )
        {
            // A reviewer finishing during rework only changes its own state; an author's finish
            // moves the review back only once no author is left unfinished, so with two authors
            // the first to finish returns here.
            for ( Assignment participant : review.getAllAssignments() )
                if ( participant.getRole().isAuthor() && !participant.getState().isFinished() )
                    return;
            // Back in inspection the authors are active again, and every other participant waiting
            // for the authors' activity is woken to look at the rework.
            changeReviewPhase( assignment.getUser(), review, Phase.INSPECTING );
            for ( Assignment participant : review.getAllAssignments() )
                if ( participant.getRole().isAuthor() )
                    participant.changeState( AssignmentState.ACTIVE, null );
                else
                    participant.wake( ActivityType.Author );
        }
    }

    private static boolean hasOpenDefects( Review review )
    {
        // Only the OPEN state counts; EXTERNAL or any other state does not hold the review in
        // rework.
        for ( Defect defect : review.getDefects() )
            if ( defect.getState() == DefectState.OPEN )
                return true;
        return false;
    }

    /** Whether the review has participants in roles that must finish, and enough of each have finished. */
    private static boolean requiredRolesFinished( Review review )
    {
        // Per role, slot 0 counts its participants in the review and slot 1 those done with it.
        final java.util.Map<Role, int[]> finishedOfRole = new java.util.HashMap<Role, int[]>();
        for ( Assignment participant : review.getAllAssignments() )
            if ( participant.getRole().isRequiredToFinishReviews() )
            {
                final int[] counts = finishedOfRole.computeIfAbsent( participant.getRole(), role -> new int[2] );
                counts[0]++;
                // Both finished and reworked count as done, since a reviewer who sent the review
                // to rework has finished its part.
                if ( participant.getState().isFinished() || participant.getState().isReworked() )
                    counts[1]++;
            }
        for ( java.util.Map.Entry<Role, int[]> entry : finishedOfRole.entrySet() )
        {
            final int minimum = entry.getKey().getMinimumNumberRequiredToFinish();
            // A role needs all of its participants done when its minimum is 0, else the minimum
            // capped at how many it has. Example: 3 participants with minimum 2 need 2 done; with
            // minimum 5 all 3 must be done.
            if ( entry.getValue()[1] < ( minimum == 0 ? entry.getValue()[0] : Math.min( minimum, entry.getValue()[0] ) ) )
                return false;
        }
        // With no participant in a role that must finish, the review never moves on from here.
        return !finishedOfRole.isEmpty();
    }

    /**
     * The participant goes on waiting for the activity without finishing (which undoes
     * finishReview until the review moves on).
     *
     * @throws IllegalStateException for a participant of none, or of a review that is over
     */
    public static void waitForResponse( Assignment assignment, ActivityType until )
    {
        final String whyNot = whyIsNotAllowedToWaitForResponse( assignment );
        if ( whyNot != null )
            throw new IllegalStateException( whyNot );
        // Picks the first state, in declaration order, whose activity type is the one given; if
        // none matches, the assignment is left as it is and no exception is thrown.
        for ( AssignmentState state : AssignmentState.values() )
            if ( state.getActivityType() == until )
            {
                // No further activity is passed along with the new state.
                assignment.changeState( state, null );
                return;
            }
    }

    /**
     * The user takes the review pool assignment, which nobody has taken yet, and is active in the
     * review in its role.
     *
     * @throws IllegalStateException when somebody has taken it
     */
    public static void takeReviewPoolAssignment( User user, Assignment assignment )
    {
        // A pool assignment without a user is untaken; one that has a user is refused rather than
        // reassigned.
        if ( assignment.getUser() != null )
            throw new IllegalStateException( "This Review Pool selection has already been taken." );
        assignment.take( user );
    }

    /**
     * Participants other than the actor who wait for the activity (see Assignment.wake) are needed
     * again; what an author does is also the authors' activity.
     */
    static void wakeParticipants( Review review, User actor, ActivityType activity )
    {
        // The actor's own assignment tells whether the action was an author's; a null actor or one
        // who takes no part counts as not an author.
        final Assignment actors = actor == null ? null : review.getAssignmentForUser( actor );
        final boolean byAuthor = actors != null && actors.getRole().isAuthor();
        // The actor is never woken by their own action; with a null actor, equals(null) is false
        // and everyone is considered. wake(Author) is called only when wake(activity) returned
        // false, and only for an author's action.
        for ( Assignment participant : review.getUserAssignments() )
            if ( !participant.getUser().equals( actor ) && !participant.wake( activity ) && byAuthor )
                participant.wake( ActivityType.Author );
    }

    /**
     * The user checks (or unchecks) the item of the review's checklist: its state, who and when
     * are saved at once and recorded in the checklist's history, and it counts as the user's
     * activity on the review.
     */
    public static void changeChecklistItemStatus( Review review, User user, ReviewChecklistItem item, boolean checked )
    {
        // The item's state is set and its history event recorded before the activity is counted
        // under the source "Checklist", which is skipped for a user without an id.
        item.setStatus( checked, user );
        review.getEngine().reviewChecklistEventCreate( item, checked, user );
        registerUserActivity( user, review, "Checklist" );
    }

    /**
     * Adds the user's defect with the text to the conversation, or, when none is given, to the
     * review's conversation about the version (null: the review overall) at the location; the
     * defect is open and saved at once.
     */
    public static Defect addDefect( Review review, User user, Version version, ILocator locator, String text, Conversation conversation )
    {
        final Engine engine = review.getEngine();
        // Same conversation choice as addComment; unlike addComment, adding a defect wakes nobody.
        final Conversation target = conversation != null ? conversation : engine.conversationFindOrCreate( review, version, locator );
        final Defect defect = new Defect( engine, target, user, text );
        defect.save( true );
        return defect;
    }

    /** Replaces the defect's text on the actor's behalf. */
    public static void updateDefect( User actor, Defect defect, String text )
    {
        // Only the text changes; no event is recorded and nobody is woken.
        defect.setText( text );
    }

    /**
     * Marks the defect as tracked outside under the name (state EXTERNAL, see changeDefectState);
     * a defect tracked outside already only takes the new name.
     */
    public static void markDefectExternal( User actor, Defect defect, String externalName )
    {
        // The name is set first so both branches carry it; an already external defect is only
        // saved, with no new state event.
        defect.setExternalName( externalName );
        if ( defect.getState() == com.welvitro.ccollab.datamodel.client.DefectState.EXTERNAL )
            defect.save();
        else
            changeDefectState( actor, defect, com.welvitro.ccollab.datamodel.client.DefectState.EXTERNAL );
    }

    /** Takes the defect back from outside tracking: it is open again and has no outside name (see Defect.setState). */
    public static void markDefectNotExternal( User actor, Defect defect )
    {
        // A defect that is OPEN already stays as it is, since changeDefectState returns early.
        changeDefectState( actor, defect, com.welvitro.ccollab.datamodel.client.DefectState.OPEN );
    }

    /** Deletes the defect on the actor's behalf, with its custom field values and the recorded changes of its state. */
    public static void deleteDefect( User actor, Defect defect )
    {
        final MetaDataObject values = defect.getUserDefinedFields();
        // Iterates over a copy of the keys, so unsetting values doesn't change the collection
        // being looped over; values not set are left alone.
        for ( String key : new java.util.ArrayList<String>( values.getKeys() ) )
            if ( values.isSet( key ) )
                values.unset( key );
        // The custom values are cleared before the defect itself is deleted.
        defect.getEngine().defectDelete( defect );
    }

    /** Removes the comment's text on the actor's behalf; the comment stays, marked REDACTED. */
    public static void redactComment( User actor, Comment comment )
    {
        comment.redact();
    }

    /** Moves the conversation, its comments and defects, to the place of the version on the actor's behalf. */
    public static void moveConversation( User actor, Review review, Conversation conversation, Version version, ILocator locator )
    {
        // The destination conversation is found or created first, then the given one is moved into
        // it.
        review.getEngine().conversationMove( conversation, review.getEngine().conversationFindOrCreate( review, version, locator ) );
    }

    /** Gives the user's comment the text on the actor's behalf. */
    public static void editComment( User actor, Comment comment, String text )
    {
        comment.edit( text );
    }

    /** Deletes the user's comment on the actor's behalf. */
    public static void deleteComment( User actor, Comment comment )
    {
        // Deletes through the engine directly; whyIsNotAllowedToEditComment is not called here.
        comment.getEngine().commentDelete( comment );
    }

    /**
     * Why the user may not edit or delete the comment, null when the user may: participants may
     * change their own comments while the system allows it (SystemGlobals.getEnableEditableComments),
     * not what the server recorded nor a redacted comment.
     */
    public static String whyIsNotAllowedToEditComment( User user, Comment comment )
    {
        // Checks run from broadest to narrowest and the first that applies is returned: the server
        // setting, then the comment's type and redaction, then authorship.
        if ( !comment.getEngine().getSystemGlobals().getEnableEditableComments() )
            return "Comments may not be edited or deleted on this server.";
        if ( comment.getType() != CommentType.USER_COMMENT || comment.getPublishState() == com.welvitro.ccollab.datamodel.client.PublishState.REDACTED )
            return "Only comments that are written and not redacted may be edited or deleted.";
        if ( !user.equals( comment.getCreator() ) )
            return "You may edit or delete only your own comments.";
        return null;
    }

    /**
     * Signs the completed review off (status SIGNED) or declines to (DECLINED) for the user's
     * roles in it that sign (see Engine.signingAssignmentIds), recorded as a SIGNED or
     * DECLINED_TO_SIGN comment in the review's overall conversation with the prompt the user
     * answered (a review signed so merges its pull requests that waited for it); null when done,
     * else why the user can't (SignatureStatus.getNoSignStatusText).
     */
    public static String signReview( User user, Review review, com.welvitro.ccollab.datamodel.client.SignatureStatus status )
    {
        final Engine engine = review.getEngine();
        // Null when the user has no signature status in the review.
        final com.welvitro.ccollab.datamodel.client.SignatureStatus participant = engine.participantSignatureStatus( review, user );
        // A user without a status is judged as UNSIGNED, and the last argument is false for such a
        // user and for anyone while the review isn't COMPLETED; a null text means nothing stops
        // the signature.
        final String whyNot = com.welvitro.ccollab.datamodel.client.SignatureStatus.getNoSignStatusText(
            engine.reviewSignatureStatus( review ), participant == null ? com.welvitro.ccollab.datamodel.client.SignatureStatus.UNSIGNED : participant,
            participant != null && review.getPhase() == com.welvitro.ccollab.datamodel.client.Phase.COMPLETED );
        if ( whyNot != null )
            return whyNot;
        // The signatures are recorded before the comment, so the comment follows only an accepted
        // signature.
        engine.assignmentsSign( review, user, status );
        final boolean signed = status == com.welvitro.ccollab.datamodel.client.SignatureStatus.SIGNED;
        // The prompt the user answered becomes the comment's text; a missing prompt gives an empty
        // comment.
        final String prompt = signed ? engine.getSystemGlobals().getESigsSignPrompt() : engine.getSystemGlobals().getESigsDeclinePrompt();
        // As a comment type other than MARK_READ in the overall conversation, this also wakes
        // participants who wait for any activity.
        addComment( review, user, null, com.welvitro.ccollab.datamodel.client.OverallLocator.INSTANCE, prompt == null ? "" : prompt, null,
                    signed ? CommentType.SIGNED : CommentType.DECLINED_TO_SIGN );
        // Re-read after signing: only when this signature makes the whole review SIGNED are its
        // pull requests updated.
        if ( engine.reviewSignatureStatus( review ) == com.welvitro.ccollab.datamodel.client.SignatureStatus.SIGNED )
            com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor.reviewChanged( review, true, false );
        return null;
    }

    /**
     * Why the user may not do what the privilege allows (Role.DefectPrivilege: verify fixed,
     * edit, delete, each including those before it) to the defect, null when the user may: an
     * administrator always may, a participant as the best privilege of its roles over its own
     * defects, or over the others' defects.
     */
    public static String whyIsNotAllowedToChangeDefect( User user, Defect defect, Role.DefectPrivilege needed )
    {
        if ( user.isAdministrator() )
            return null;
        // Whether the defect is the user's own picks which privilege each role contributes.
        final boolean own = user.equals( defect.getCreator() );
        Role.DefectPrivilege best = Role.DefectPrivilege.NONE;
        for ( Role role : defect.getEngine().rolesOfUserInReview( defect.getReview(), user ) )
        {
            final Role.DefectPrivilege privilege = own ? role.getOwnDefectPrivileges() : role.getOtherDefectPrivileges();
            // Privileges compare by enum order, so a later constant is stronger; a role with no
            // privilege adds nothing, and with none at all best stays NONE.
            if ( privilege != null && privilege.compareTo( best ) > 0 )
                best = privilege;
        }
        // Any privilege at or above the one needed suffices, so DELETE also covers editing.
        if ( best.compareTo( needed ) >= 0 )
            return null;
        // Any need other than DELETE, verifying a fix included, is worded as edit.
        return "Your role in the review does not allow you to " + ( needed == Role.DefectPrivilege.DELETE ? "delete" : "edit" ) + " "
               + ( own ? "your own" : "other participants'" ) + " defects such as " + defect.getName() + ".";
    }

    /**
     * Why the user may not redact the comment, null when the user may: an administrator always
     * may, a participant as the best redact privilege of its roles (Role.RedactPrivilege: its own
     * comments, or anyone's); a redacted comment is done.
     */
    public static String whyIsNotAllowedToRedactComment( User user, Comment comment )
    {
        // Checked before the administrator test, so even administrators get this reason for a
        // redacted comment.
        if ( comment.getPublishState() == com.welvitro.ccollab.datamodel.client.PublishState.REDACTED )
            return "The comment is redacted already.";
        if ( user.isAdministrator() )
            return null;
        // Redacting another's comment needs ALL; one's own needs OWN, which ALL also meets by enum
        // order.
        final Role.RedactPrivilege needed = user.equals( comment.getCreator() ) ? Role.RedactPrivilege.OWN : Role.RedactPrivilege.ALL;
        for ( Role role : comment.getEngine().rolesOfUserInReview( comment.getReview(), user ) )
            if ( role.getRedactPrivileges() != null && role.getRedactPrivileges().compareTo( needed ) >= 0 )
                return null;
        return "Your role in the review does not allow you to redact " + ( needed == Role.RedactPrivilege.OWN ? "your own" : "other participants'" )
               + " comments.";
    }

    /**
     * Sets the review's custom fields that its template offers to the values (by field title) on
     * the actor's behalf; a change to the review, which participants who wait for any activity see.
     *
     * @throws IllegalArgumentException for a field the template doesn't offer
     */
    public static void updateReviewCustomFields( User actor, Review review, java.util.Map<String, Object> values )
    {
        final ReviewTemplate template = review.getTemplate();
        // Without a template no review field is offered.
        final java.util.List<MetaDataDescription> fields = template == null ? new java.util.ArrayList<MetaDataDescription>()
            : template.getReviewFieldDescriptions( true );
        // Field objects are built from the template's descriptions for this review; setFieldValues
        // then sets them and wakes participants.
        setFieldValues( actor, review, MetaDataObject.createFromFields( review.getEngine(), fields, review ), values );
    }

    /**
     * Sets the review's internal fields (Review.getInternalReviewFields) to the values (by field
     * title) on the actor's behalf, as updateReviewCustomFields.
     */
    public static void updateInternalReviewFields( User actor, Review review, java.util.Map<String, Object> values )
    {
        // Internal fields come from the review itself, not from its template, so a review without
        // a template still has them.
        setFieldValues( actor, review, review.getInternalReviewFields(), values );
    }

    private static void setFieldValues( User actor, Review review, MetaDataObject fields, java.util.Map<String, Object> values )
    {
        // Values are set one by one in the map's iteration order; an exception from one field
        // stops the loop there and wakes nobody.
        for ( java.util.Map.Entry<String, Object> value : values.entrySet() )
            fields.setObject( value.getKey(), value.getValue() );
        // An empty map changes nothing and wakes nobody.
        if ( !values.isEmpty() )
            wakeParticipants( review, actor, ActivityType.Any );
    }

    /**
     * Sets the target user's value of the review's participant field with the title (one its
     * template offers) on the actor's behalf, as the field's modify role allows: any participant,
     * or some of the review's authors, its moderators and the user the value belongs to;
     * administrators may always.
     *
     * @throws IllegalArgumentException for a field the template doesn't offer
     * @throws IllegalStateException when the actor may not change the value
     */
    public static void saveParticipantCustomField( Review review, User target, User actor, String title, Object value )
    {
        final ReviewTemplate template = review.getTemplate();
        final MetaDataObject fields = MetaDataObject.createFromFields( review.getEngine(), template == null
            ? new java.util.ArrayList<MetaDataDescription>() : template.getParticipantFieldDescriptions( true ), review );
        // Looked up by title among only the participant fields the template offers.
        final MetaDataDescription field = fields.getField( title );
        if ( field == null )
            throw new IllegalArgumentException( "No such participant custom field in " + review.getDisplayText( false ) + ": " + title );
        final com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole modifyRole =
            new ReviewCustomFieldProperties( field ).getModifyRoleManager().getModifyRole();
        boolean author = false;
        boolean moderator = false;
        // The actor may hold several roles in the review; author and moderator are true if any of
        // them is.
        for ( Assignment assignment : review.getUserAssignments() )
            if ( assignment.getUser().equals( actor ) )
            {
                author |= assignment.getRole().isAuthor();
                moderator |= assignment.getRole().isModerator();
            }
        // Whether the value being changed is the actor's own.
        final boolean assigned = actor.equals( target );
        final boolean allowed;
        switch ( modifyRole )
        {
            case ANY:
                allowed = true;
                break;
            case AUTHOR:
                allowed = author;
                break;
            case MODERATOR:
                allowed = moderator;
                break;
            case ASSIGNED:
                allowed = assigned;
                break;
            case AUTHOR_MODERATOR:
                allowed = author || moderator;
                break;
            case AUTHOR_ASSIGNED:
                allowed = author || assigned;
                break;
            // The remaining modify role allows moderators or the user the value belongs to.
            default:
                allowed = moderator || assigned;
        }
        // Administrators pass whatever the modify role; the exception message names the role in
        // lower case.
        if ( !allowed && !actor.isAdministrator() )
            throw new IllegalStateException( "Only the " + modifyRole.getHtmlName().toLowerCase( java.util.Locale.ROOT ) + " can change the field " + title
                                             + " of " + target.getDisplayName() + " in " + review.getDisplayText( false ) + "." );
        // Stored for the target user only; other participants' values of the field stay as they
        // were.
        fields.setPerUserObject( title, value, target );
        wakeParticipants( review, actor, ActivityType.Any );
    }

    /**
     * Adds the web pages at the addresses (blank ones are left out; nothing is added without one)
     * to the review's materials on the user's behalf: one new changelist of no SCM with the
     * comment, a version per address whose path and content is the address.
     *
     * @throws IllegalStateException when the edition in force doesn't attach URLs, or the
     *             changelist could not be added (see Review.addChangelist)
     */
    public static void addURLs( User user, Review review, java.util.List<String> urls, String comment )
    {
        // Checked before anything is created, so a refused edition leaves no changelist behind.
        if ( !Product.getFeatures().supportsAttachUrl() )
            throw new IllegalStateException( "The " + Product.getFeatures().getName() + " edition does not attach URLs to reviews." );
        final java.util.List<String> addresses = new java.util.ArrayList<String>();
        // Null and blank entries are dropped and the rest trimmed; e.g. [" x ", "", null] leaves
        // ["x"].
        for ( String url : urls )
            if ( url != null && !url.trim().isEmpty() )
                addresses.add( url.trim() );
        // Returning before the changelist is created means an all-blank list adds nothing at all.
        if ( addresses.isEmpty() )
            return;
        final Engine engine = review.getEngine();
        // A new changelist with no SCM, a fresh GUID, the current time, the user's login and the
        // comment.
        final Changelist changelist = engine.changelistCreate( null, engine.scmNone(), com.welvitro.utils.Hashing.getGuid(), new java.util.Date(),
                                                               user.getLogin(), comment, null );
        for ( String url : addresses )
        {
            // The content stored for each URL is the URL text itself in UTF-8.
            final byte[] content = url.getBytes( java.nio.charset.StandardCharsets.UTF_8 );
            // The MD5 of that content is the key it is written under and by which the new version
            // refers to it.
            final String md5 = com.welvitro.utils.Hashing.getMD5( content );
            try
            {
                engine.getLargeObjectStore().write( md5, new java.io.ByteArrayInputStream( content ) );
            }
            catch ( java.io.IOException e )
            {
                // Wrapped in the data model's exception with the URL in the message.
                throw new DataModelException( "Could not store the URL " + url, e );
            }
            // The URL serves as the version's file path, and the version is marked ADDED.
            engine.versionCreateWithMd5( changelist.getId(), null, url, null, null, com.welvitro.ccollab.datamodel.client.ChangeType.ADDED,
                                         com.welvitro.ccollab.datamodel.client.FileSource.UNKNOWN, md5 );
        }
        // Attached only after all versions exist; a returned error text becomes an exception.
        final String error = review.addChangelist( changelist, user, false, false, false, true );
        if ( error != null )
            throw new IllegalStateException( error );
    }

    /**
     * When a review of changes not committed yet (materials uploaded from a local disk) is
     * completed and the settings ask for it, each author gets an open todo to commit them (one
     * that has it already keeps that one).
     */
    static void createCommitTodos( Review review )
    {
        final Engine engine = review.getEngine();
        // Runs on every phase change but acts only once the review is COMPLETED and the setting is
        // on.
        if ( review.getPhase() != com.welvitro.ccollab.datamodel.client.Phase.COMPLETED || !engine.getSystemGlobals().getCreateReviewCommitActionItem() )
            return;
        boolean uncommitted = false;
        // One local changelist among the review's changelists is enough.
        for ( Changelist changelist : review.getChangelists() )
            uncommitted |= changelist.isLocal();
        if ( !uncommitted )
            return;
        for ( User author : review.getAuthors() )
            if ( engine.todoFind( author, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1 ).isEmpty() )
                engine.todoCreate( author, review, Todo.Action.COMMIT_REVIEWED_MATERIALS );
    }

    /** Why the participant (null: a user who takes no part) may not finish with the review now (see finishReview), null when the participant may. */
    public static String whyIsNotAllowedToFinishReview( Assignment assignment )
    {
        // A missing assignment means the user takes no part in the review.
        if ( assignment == null )
            return "Only participants can finish a review.";
        final Review review = assignment.getReview();
        final Phase phase = review.getPhase();
        // Only inspection and rework can be finished; the phase name goes into the reason text.
        if ( phase != Phase.INSPECTING && phase != Phase.REWORK )
            return review.getDisplayText( false ) + " is in the " + phase.getName() + " phase; it can't be finished now.";
        final Role role = assignment.getRole();
        // Checked last, so a wrong phase is reported before the role.
        return role.isAllowedToFinishReviews() ? null : "The role " + role.getDisplayName() + " may not finish reviews.";
    }

    /** Why the participant (null: a user who takes no part) may not go on waiting (see waitForResponse), null when the participant may. */
    public static String whyIsNotAllowedToWaitForResponse( Assignment assignment )
    {
        if ( assignment == null )
            return "Only participants can wait in a review.";
        final Review review = assignment.getReview();
        // Any terminal phase refuses waiting; every other phase allows it, whatever the role.
        if ( review.getPhase().isTerminal() )
            return review.getDisplayText( false ) + " is " + review.getPhase().getName().toLowerCase( java.util.Locale.ROOT ) + "; nobody waits in it.";
        return null;
    }
}
