/*
 * Carries out one user's service calls on one engine. Each public operation resolves the acting
 * user from getUserLogin and loads the target object by id. It then checks through getReview that
 * the object's review may be seen, asks a whyIsNotAllowed rule for a refusal message, and only
 * then calls Workflow to make the change. Every refusal is a ServiceException whose text is shown
 * to the user, and all checks run before anything is stored. API locations become a review,
 * version, locator and conversation through Collab7001DMConverter.convert before comments or
 * defects are added. Group trees are built by relating groups to their parents and walking them
 * depth-first with pruning.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter.LocationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;

/**
 * The operations of the version 7001 service API on one engine. Failures reach the caller as
 * ServiceException, with a message meant for the user.
 */
public abstract class Collab7001
{
    /**
     * The engine that the operations work on.
     */
    protected abstract Engine getEngine();

    /**
     * The login of the user on whose behalf the operations run.
     */
    protected abstract String getUserLogin();

    /**
     * The version of this server, with its build, e.g. 14.0.14000.
     */
    public String getProductVersion()
    {
        return Product.current.getProductVersionNumber();
    }

    /**
     * The review with the given id, if the user may see it.
     */
    public Review getReview( int reviewId, User user )
    {
        // Not-found is checked before access, so an unknown id gets its own message. Both refusals
        // throw, which is why callers that only need the check, such as changeDefectState, place
        // and requireDefect, ignore the result.
        final Review review = getEngine().loadEngineObjectById( Review.class, reviewId );
        if ( review == null )
            throw new ServiceException( "The review with id " + reviewId + " could not be found." );
        if ( !review.canAccessContent( user ) )
            throw new ServiceException( "You are not allowed to access review " + reviewId + "." );
        return review;
    }

    /**
     * The tree of the groups (with withAncestors also of their ancestors, see
     * Engine.groupsRelateParents) that the predicate includes, in depth-first order by title. A
     * group that is not included stays where an included group lies below it, so that each group
     * keeps its place in the tree; a group below several parents is listed under the first.
     */
    public GroupsList buildGroupsList( Set<GroupDescription> groups, Predicate<GroupDescription> include, boolean withAncestors )
    {
        // The keys of parents are the groups that can appear. A parent that is not a key is
        // ignored below, so a group whose parents are all missing counts as top-level.
        final Map<GroupDescription, Set<GroupDescription>> parents = getEngine().groupsRelateParents( groups, withAncestors );
        // the groups below each group; the top-level groups under null
        final Map<GroupDescription, List<GroupDescription>> children = new HashMap<GroupDescription, List<GroupDescription>>();
        for ( Map.Entry<GroupDescription, Set<GroupDescription>> entry : parents.entrySet() )
        {
            // A group is top-level unless at least one of its parents is itself a key. A group
            // listed as its own parent is not placed under itself.
            boolean hasParent = false;
            for ( GroupDescription parent : entry.getValue() )
                if ( parents.containsKey( parent ) && !parent.equals( entry.getKey() ) )
                {
                    hasParent = true;
                    // A group with several parents is added to each parent's list, and addGroups
                    // places it only where it is first reached.
                    children.computeIfAbsent( parent, key -> new ArrayList<GroupDescription>() ).add( entry.getKey() );
                }
            if ( !hasParent )
                children.computeIfAbsent( null, key -> new ArrayList<GroupDescription>() ).add( entry.getKey() );
        }
        final ArrayList<IGroup> nodes = new ArrayList<IGroup>();
        final HashMap<IGroup, Integer> levels = new HashMap<IGroup, Integer>();
        // Top-level groups start at level 0, and the path set starts empty. When no group is
        // top-level, children has no null entry and the list comes out empty.
        addGroups( children.get( null ), 0, children, include, nodes, levels, new HashSet<GroupDescription>() );
        return new GroupsList( nodes, levels );
    }

    /** Adds the groups at the level, each followed by the groups below it; drops a group that adds nothing and is not included. */
    private static void addGroups( Collection<GroupDescription> groups, int level, Map<GroupDescription, List<GroupDescription>> children,
                                   Predicate<GroupDescription> include, ArrayList<IGroup> nodes, HashMap<IGroup, Integer> levels,
                                   Set<GroupDescription> path )
    {
        // A group with no children has no entry in children, so null here simply ends the
        // recursion.
        if ( groups == null )
            return;
        // A copy is sorted so the lists held in children keep their order.
        final List<GroupDescription> byTitle = new ArrayList<GroupDescription>( groups );
        // Siblings are sorted by title at every level, which gives the depth-first order by title.
        Collections.sort( byTitle, GroupDescription.ALPHA_BY_TITLE );
        for ( GroupDescription group : byTitle )
        {
            final DMGroup node = ServerDMFactory.newGroup( group );
            // A node already placed is skipped, so a group with several parents appears once. A
            // group already on the current path is skipped, so a cycle in the parent relation
            // cannot recurse forever. The levels check comes first, so path changes only when the
            // group is really placed.
            if ( levels.containsKey( node ) || !path.add( group ) )
                continue;
            // index records where the node went, so it can be taken out again if nothing is added
            // below it.
            final int index = nodes.size();
            nodes.add( node );
            levels.put( node, level );
            // Children sit one level deeper. The recursion adds the whole subtree to nodes before
            // the pruning check below runs.
            addGroups( children.get( group ), level + 1, children, include, nodes, levels, path );
            // Removing the group after its subtree keeps path limited to the ancestors of the
            // current branch.
            path.remove( group );
            // The size is unchanged only if no descendant survived. Example: excluded A with an
            // included child B gives nodes [A, B], size 2, so A stays as B's parent. If B is
            // excluded too, B is removed first, the size falls back to index + 1, and A goes as
            // well.
            if ( nodes.size() == index + 1 && !include.apply( group ) )
            {
                // Removing from levels as well keeps the two collections in step and lets the
                // group be tried again if another parent reaches it later.
                nodes.remove( index );
                levels.remove( node );
            }
        }
    }

    /**
     * Marks the defect fixed on the user's behalf.
     */
    public void markDefectFixed( int defectId )
    {
        // Both state changes go through changeDefectState, so they check the defect and its review
        // the same way.
        changeDefectState( defectId, DefectState.FIXED );
    }

    /**
     * Opens the defect again on the user's behalf.
     */
    public void markDefectOpen( int defectId )
    {
        changeDefectState( defectId, DefectState.OPEN );
    }

    /** The defect of a review the user may see goes to the state (see Workflow.changeDefectState). */
    private void changeDefectState( int defectId, DefectState state )
    {
        // The defect is looked up before the user, so an unknown id is refused with its own
        // message.
        final Defect defect = getEngine().loadEngineObjectById( Defect.class, defectId );
        if ( defect == null )
            throw new ServiceException( "The defect with id " + defectId + " could not be found." );
        final User user = getEngine().userByLogin( getUserLogin() );
        // This is called only for its check: it throws when the user cannot see the defect's
        // review, before the state changes.
        getReview( defect.getReviewId(), user );
        Workflow.changeDefectState( user, defect, state );
    }

    // ---------------------------------------------------------------- review operations

    /** The user the operations run for; a login the engine doesn't know is refused. */
    private User requireUser()
    {
        final User user = getEngine().userByLogin( getUserLogin() );
        // An unknown login stops the operation before any object is loaded.
        if ( user == null )
            throw new ServiceException( "The user " + getUserLogin() + " does not exist on this server." );
        return user;
    }

    /**
     * A new review by the user with the login, with an empty title and the user's default
     * template (User.getDefaultTemplate), in the planning phase; its
     * id. Where only group members may create reviews (SystemGlobals.getAllowCreateReviews), the
     * creator must belong to a group other than All Users.
     */
    public Integer createReview( String creatorLogin )
    {
        // The creator comes from the login passed in, not from getUserLogin, so the call can
        // create a review on another user's behalf.
        final User creator = getEngine().userByLogin( creatorLogin );
        if ( creator == null )
            throw new ServiceException( "The user " + creatorLogin + " does not exist on this server." );
        // The membership rule applies only when the system restricts review creation and the
        // creator is not an administrator.
        if ( !getEngine().getSystemGlobals().getAllowCreateReviews() && !creator.isAdministrator() )
        {
            boolean member = false;
            // member becomes true as soon as one group is not of type ALL_USERS. A user in no
            // group, or only in All Users, stays false and is refused.
            for ( GroupDescription group : getEngine().groupsByUser( creator ) )
                member |= group.getType() != GroupDescription.GroupType.ALL_USERS;
            if ( !member )
                throw new ServiceException( "Only members of a group may create reviews; " + creatorLogin + " is a member of none." );
        }
        // Only the empty title is given here; everything else about the new review is left to
        // reviewCreate.
        return getEngine().reviewCreate( creator, "" ).getId();
    }

    /**
     * Why the user may not undo the review's cancelling, null when the user may: as for
     * cancelling, an administrator always may; the review's creator and authors when the system
     * allows it (SystemGlobals.getAllowDeleteReviews); other participants never.
     */
    private static String whyMayNotCancel( Review review, User user )
    {
        // Administrators pass before any other condition is looked at.
        if ( user.isAdministrator() )
            return null;
        // The creator and the authors pass only while the system allows deleting reviews. With
        // that setting off, only administrators pass.
        if ( review.getEngine().getSystemGlobals().getAllowDeleteReviews()
             && ( user.equals( review.getCreator() ) || review.getAuthors().contains( user ) ) )
            return null;
        // The message names the creator and authors only when the setting would have let them, so
        // it matches the rule just checked.
        return "Only an administrator" + ( review.getEngine().getSystemGlobals().getAllowDeleteReviews() ? " or the creator or an author" : "" )
               + " may cancel " + review.getDisplayText( false ) + ".";
    }

    /** Cancels the review, when Review.whyIsNotAllowedToCancelReview lets the user. */
    public void cancelReview( Integer reviewId )
    {
        // The user is resolved and the review checked for access before the review itself is asked
        // whether cancelling is allowed.
        final User user = requireUser();
        final Review review = getReview( reviewId, user );
        final String whyNot = review.whyIsNotAllowedToCancelReview( user );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        // The phase change is reached only after every refusal above, so a refused call changes
        // nothing.
        Workflow.changeReviewPhase( user, review, Phase.CANCELLED );
    }

    /** Takes a cancelled review back into planning (who may: as for cancelReview). */
    public void uncancelReview( Integer reviewId )
    {
        final User user = requireUser();
        final Review review = getReview( reviewId, user );
        final String whyNot = whyIsNotAllowedToUncancelReview( review, user );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        // The review goes back to PLANNING, whatever phase it had before it was cancelled.
        Workflow.changeReviewPhase( user, review, Phase.PLANNING );
    }

    /**
     * Opens a completed review again for inspection: an administrator always may, a participant
     * when the system allows reopening reviews (SystemGlobals.getAllowReopenReviews).
     */
    public void reopenReview( Integer reviewId )
    {
        final User user = requireUser();
        final Review review = getReview( reviewId, user );
        // The phase is checked before the user's rights, so a review that is not completed is
        // refused for everyone, with the phase named in the message.
        final String whyNot = whyIsNotAllowedToReopenReview( review, user );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        Workflow.changeReviewPhase( user, review, Phase.INSPECTING );
    }

    /**
     * Rejects the review for the reason: an administrator always may, a participant when the
     * system allows it (SystemGlobals.getAllowParticipantRejectReviews). A template that asks for
     * reject reasons needs one. The reason goes into the review's overall conversation.
     */
    public void rejectReview( Integer reviewId, String reason )
    {
        final User user = requireUser();
        final Review review = getReview( reviewId, user );
        // Rights and phase are checked first, so a user who may not reject never sees the
        // missing-reason message.
        final String whyNot = whyIsNotAllowedToRejectReview( review, user );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        // A null, empty or whitespace-only reason all count as blank.
        final boolean blank = reason == null || reason.trim().isEmpty();
        // A blank reason is refused only when the review has a template that asks for reasons.
        // Without a template, any reason or none is accepted.
        if ( blank && review.getTemplate() != null && review.getTemplate().getUseReviewRejectReason() )
            throw new ServiceException( "A reason is needed to reject " + review.getDisplayText( false ) + "." );
        if ( !blank )
            Workflow.addComment( review, user, null, OverallLocator.INSTANCE, REJECTED_PREFIX + reason.trim(), null, CommentType.USER_COMMENT );
        // A blank reason, where allowed, leaves no comment, and getRejectReason then returns null
        // for this review.
        Workflow.changeReviewPhase( user, review, Phase.REJECTED );
    }

    /**
     * Signs the completed review off with the user's own login and password (see
     * Workflow.signReview); the edition must offer electronic signatures.
     */
    public void signReview( Integer reviewId, String login, String password )
    {
        signOff( reviewId, login, password, SignatureStatus.SIGNED );
    }

    /** Declines to sign the completed review off, with the user's own login and password (see signReview). */
    public void declineReviewSignOff( Integer reviewId, String login, String password )
    {
        signOff( reviewId, login, password, SignatureStatus.DECLINED );
    }

    /**
     * The checks run in order and all before any change: the stored licence must offer electronic
     * signatures, the server must have them enabled, the login must be the caller's own, and the
     * password must pass checkPassword. Only then is the user loaded, the review checked for
     * access, and Workflow.signReview called with the status.
     */
    private void signOff( Integer reviewId, String login, String password, SignatureStatus status )
    {
        final com.welvitro.ccollab.datamodel.LicenseCode licence = com.welvitro.ccollab.datamodel.LicenseManager.getStoredLicenseCode( getEngine() );
        if ( licence == null || !licence.getProductFeatures().supportsElectronicSignatures() )
            throw new ServiceException( "This edition does not support electronic signatures." );
        if ( !getEngine().getSystemGlobals().getEnableESigs() )
            throw new ServiceException( "Electronic signatures are not enabled on this server." );
        // The login is compared ignoring case, so 'Alice' matches a session running as 'alice'. A
        // null login is refused.
        if ( login == null || !login.equalsIgnoreCase( getUserLogin() ) )
            throw new ServiceException( "A review is signed with your own login." );
        // A null password is checked as the empty string rather than skipped, so it goes through
        // checkPassword like any other.
        final String refused = checkPassword( password == null ? "" : password );
        if ( refused != null )
            throw new ServiceException( refused );
        final User user = requireUser();
        // Workflow.signReview reports a refusal as a message instead of throwing, so its result is
        // turned into a ServiceException here.
        final String whyNot = Workflow.signReview( user, getReview( reviewId, user ), status );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
    }

    /** Checks the password of the user the operations run for: null when it is right, else why not. */
    protected abstract String checkPassword( String password );

    /**
     * The review the user may write in, for writing: a completed review is reopened for
     * inspection when the system lets comments reopen reviews (SystemGlobals.getAllowReopenReviews);
     * a rejected or cancelled review, or a completed one that stays closed, is refused.
     */
    private Review reviewToWriteIn( Review review, User user )
    {
        // The check runs before the phase change, so a closed review is refused without being
        // touched.
        final String whyNot = whyIsNotAllowedToWriteIn( review );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        // whyIsNotAllowedToWriteIn lets a completed review through only when reopening is allowed.
        // Reaching this line with COMPLETED therefore means the review is moved back to INSPECTING
        // before anything is written.
        if ( review.getPhase() == Phase.COMPLETED )
            Workflow.changeReviewPhase( user, review, Phase.INSPECTING );
        return review;
    }

    /** The place the location names (see Collab7001DMConverter.convert), in a review the user may see. */
    private LocationData place( Location location, User user )
    {
        // convert turns the API location into a review, version, locator and conversation. The
        // access check comes after it because only then is the review known.
        final LocationData place = Collab7001DMConverter.convert( location, getEngine() );
        getReview( place.getReview().getId(), user );
        return place;
    }

    /**
     * Adds a comment of the type at the location on the user's behalf (an accept leaves the
     * review's phase alone, see reviewToWriteIn for other comments); the comment's id.
     */
    private Integer comment( Location location, String text, CommentType type )
    {
        final User user = requireUser();
        final LocationData place = place( location, user );
        // An ACCEPT skips reviewToWriteIn, so here it is neither refused for the review's phase
        // nor able to reopen a completed review. Every other type goes through that check.
        final Review review = type == CommentType.ACCEPT ? place.getReview() : reviewToWriteIn( place.getReview(), user );
        // The version, locator and conversation all come from the converted place, so the public
        // overloads differ only in the location they pass.
        return Workflow.addComment( review, user, place.getVersion(), place.getLocator(), text, place.getConversation(), type ).getId();
    }

    /** Adds the user's comment to the review's overall conversation; the comment's id. */
    public Integer createComment( Integer reviewId, String text )
    {
        // A ReviewLocation with only the review id set names the review's overall conversation.
        final ReviewLocation location = new ReviewLocation();
        location.setReviewID( reviewId );
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment to the version overall (to the review overall when the location names no version); its id. */
    public Integer createCommentAt( OverallLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment at the line of the version; its id. */
    public Integer createCommentAt( LineLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment at the point of a page of the version (see Collab7001DMConverter.convert); its id. */
    public Integer createCommentAt( CoordLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment at the cell of the spreadsheet version; its id. */
    public Integer createCommentAt( CellLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment at the label of the version; its id. */
    public Integer createCommentAt( LabelLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Adds the user's comment to the conversation; its id. */
    public Integer createCommentAt( ConversationLocation location, String text )
    {
        return comment( location, text, CommentType.USER_COMMENT );
    }

    /** Accepts the review's overall conversation on the user's behalf (an ACCEPT comment). */
    public void accept( Integer reviewId )
    {
        final ReviewLocation location = new ReviewLocation();
        location.setReviewID( reviewId );
        // An accept carries empty text; the ACCEPT type is what records it.
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation of the version overall on the user's behalf. */
    public void acceptAt( OverallLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation at the line on the user's behalf. */
    public void acceptAt( LineLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation at the point of a page on the user's behalf. */
    public void acceptAt( CoordLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation at the cell on the user's behalf. */
    public void acceptAt( CellLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation at the label on the user's behalf. */
    public void acceptAt( LabelLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Accepts the conversation on the user's behalf. */
    public void acceptAt( ConversationLocation location )
    {
        comment( location, "", CommentType.ACCEPT );
    }

    /** Records that the user has read the conversation (see Workflow.markConversationRead). */
    public void markConversationRead( Integer conversationId )
    {
        final User user = requireUser();
        // A location with only the conversation id is enough. convert finds the review, version
        // and locator from it, and place checks access.
        final ConversationLocation location = new ConversationLocation();
        location.setConversationID( conversationId );
        final LocationData place = place( location, user );
        Workflow.markConversationRead( place.getReview(), user, place.getVersion(), place.getLocator(), place.getConversation() );
    }

    /** Removes the text of the comment, if the user may (see Workflow.whyIsNotAllowedToRedactComment). */
    public void redactComment( Integer commentId )
    {
        final User user = requireUser();
        // The comment is loaded, then its review checked for access, then the redaction rule
        // asked. An unknown or unseen comment is therefore refused before the rule runs.
        final Comment comment = getEngine().loadEngineObjectById( Comment.class, commentId );
        if ( comment == null )
            throw new ServiceException( "The comment with id " + commentId + " could not be found." );
        getReview( comment.getReviewId(), user );
        final String whyNot = Workflow.whyIsNotAllowedToRedactComment( user, comment );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        Workflow.redactComment( user, comment );
    }

    /**
     * Adds the user's defect with the text and the custom field values at the location (see
     * the createCommentAt for each location); its id.
     */
    private Integer defect( Location location, String text, ArrayList<CustomField> customFields )
    {
        final User user = requireUser();
        final LocationData place = place( location, user );
        final Review review = reviewToWriteIn( place.getReview(), user );
        // Custom field values are converted before the defect is added, so an unknown field or a
        // bad value is refused while nothing has been stored yet.
        final Map<String, Object> values = customFieldValues( customFields );
        // By this point reviewToWriteIn has refused a closed review and reopened a completed one
        // where allowed.
        final Defect defect = Workflow.addDefect( review, user, place.getVersion(), place.getLocator(), text, place.getConversation() );
        // The values are set once the defect exists, keyed by field title.
        setCustomFields( defect, values );
        return defect.getId();
    }

    /**
     * The values of the defect custom fields named (by title), as Collab7001DMConverter.convert
     * makes them; an unknown field or a value that doesn't fit is an error, before anything is stored.
     */
    private Map<String, Object> customFieldValues( List<CustomField> customFields )
    {
        final Map<String, Object> converted = new java.util.LinkedHashMap<String, Object>();
        // No list means no values: the map stays empty and setCustomFields changes nothing.
        if ( customFields == null )
            return converted;
        // The defect custom field definitions in this category are used only to validate the given
        // keys and to find each field's description.
        final MetaDataObject values = MetaDataObject.createFromCategory( getEngine(), "AdminDefectFields", null );
        for ( CustomField customField : customFields )
        {
            // Keys are matched exactly as given, and one unknown key aborts the whole call.
            if ( !values.getKeys().contains( customField.getKey() ) )
                throw new ServiceException( "There is no defect custom field '" + customField.getKey() + "'." );
            final MetaDataDescription field = values.getField( customField.getKey() );
            // A null value list is converted as an empty list rather than refused.
            final List<String> given = customField.getValue() == null ? new ArrayList<String>() : customField.getValue();
            // The result is keyed by the field's title, not by the key the caller gave. A field
            // named twice keeps the later value, and LinkedHashMap keeps the position where the
            // field was first named.
            converted.put( field.getTitle(), Collab7001DMConverter.convert( field, given, true ) );
        }
        return converted;
    }

    /** Gives the defect the custom field values (see customFieldValues). */
    private static void setCustomFields( Defect defect, Map<String, Object> converted )
    {
        // Values are written one by one into the defect's user-defined fields. Fields not in the
        // map are left as they are.
        final MetaDataObject values = defect.getUserDefinedFields();
        for ( Map.Entry<String, Object> value : converted.entrySet() )
            values.setObject( value.getKey(), value.getValue() );
    }

    /** Adds the user's defect to the review overall; its id. */
    public Integer createDefectAt( ReviewLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect to the version overall; its id. */
    public Integer createDefectAt( OverallLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect at the line of the version; its id. */
    public Integer createDefectAt( LineLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect at the point of a page of the version; its id. */
    public Integer createDefectAt( CoordLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect at the cell of the spreadsheet version; its id. */
    public Integer createDefectAt( CellLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect at the label of the version; its id. */
    public Integer createDefectAt( LabelLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** Adds the user's defect to the conversation; its id. */
    public Integer createDefectAt( ConversationLocation location, String text, ArrayList<CustomField> customFields )
    {
        return defect( location, text, customFields );
    }

    /** The defect with the id in a review the user may see. */
    private Defect requireDefect( int defectId, User user )
    {
        // Shared by the defect operations below: not-found is checked first, then the review's
        // access check, which throws if the user may not see it.
        final Defect defect = getEngine().loadEngineObjectById( Defect.class, defectId );
        if ( defect == null )
            throw new ServiceException( "The defect with id " + defectId + " could not be found." );
        getReview( defect.getReviewId(), user );
        return defect;
    }

    /**
     * Gives the defect the text (kept as it is when blank) and the custom field values given, if
     * the user's roles may edit it (see Workflow.whyIsNotAllowedToChangeDefect).
     */
    public void updateDefect( Integer defectId, String text, ArrayList<CustomField> customFields )
    {
        final User user = requireUser();
        final Defect defect = requireDefect( defectId, user );
        // Editing needs the EDIT defect privilege, and this check runs before any value is
        // converted or stored.
        final String whyNot = Workflow.whyIsNotAllowedToChangeDefect( user, defect, com.welvitro.ccollab.datamodel.Role.DefectPrivilege.EDIT );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        // All custom field values are converted before the text changes, so a bad value leaves the
        // defect untouched.
        final Map<String, Object> values = customFieldValues( customFields );
        // Null or blank text keeps the current text, so a call can change only custom fields. Any
        // other text is stored trimmed.
        if ( text != null && !text.trim().isEmpty() )
            Workflow.updateDefect( user, defect, text.trim() );
        setCustomFields( defect, values );
    }

    /** Deletes the defect (see Workflow.deleteDefect), if the user's roles may (see Workflow.whyIsNotAllowedToChangeDefect). */
    public void deleteDefect( Integer defectId )
    {
        final User user = requireUser();
        final Defect defect = requireDefect( defectId, user );
        // Deleting needs the DELETE privilege, which is checked separately from EDIT.
        final String whyNot = Workflow.whyIsNotAllowedToChangeDefect( user, defect, com.welvitro.ccollab.datamodel.Role.DefectPrivilege.DELETE );
        if ( whyNot != null )
            throw new ServiceException( whyNot );
        Workflow.deleteDefect( user, defect );
    }

    /** Marks the defect as tracked outside under the name (see Workflow.markDefectExternal). */
    public void markDefectExternal( int defectId, String externalName )
    {
        // The name is checked before the user is looked up, so a blank name is refused whatever
        // the login. The stored name is trimmed.
        if ( externalName == null || externalName.trim().isEmpty() )
            throw new ServiceException( "A defect tracked outside needs the name it is tracked under." );
        final User user = requireUser();
        Workflow.markDefectExternal( user, requireDefect( defectId, user ), externalName.trim() );
    }

    /** Takes the defect back from outside tracking: it is open again. */
    public void markDefectNotExternal( int defectId )
    {
        final User user = requireUser();
        final Defect defect = requireDefect( defectId, user );
        // Only a defect currently marked external can be taken back; otherwise the call is refused
        // rather than ignored.
        if ( !defect.isMarkedExternal() )
            throw new ServiceException( "Defect " + defect.getName() + " is not tracked outside." );
        Workflow.markDefectNotExternal( user, defect );
    }

    /**
     * The id of the review's latest version of the file at the path: the path as given, else in
     * another case, else the one path that ends with it.
     */
    public int findLatestVersion( Integer reviewId, String path )
    {
        final Review review = getReview( reviewId, requireUser() );
        // Only the review's most recent versions are searched.
        final List<Version> latest = review.getMostRecentVersions();
        // There are three passes, from strictest to loosest: exact path, then equalsIgnoreCase,
        // then a unique suffix. The first pass that matches decides, so an exact match wins even
        // when other paths differ only in case.
        for ( Version version : latest )
            if ( version.getFilePath().equals( path ) )
                return version.getId();
        for ( Version version : latest )
            if ( version.getFilePath().equalsIgnoreCase( path ) )
                return version.getId();
        // endsWith is a plain string suffix test. With 'src/a/Foo.java' and 'test/a/Foo.java', the
        // path 'a/Foo.java' finds two files and is refused, while 'src/a/Foo.java' matches exactly
        // in the first pass. 'Foo.java' would also match a path ending in 'BarFoo.java'.
        final List<Version> endings = new ArrayList<Version>();
        for ( Version version : latest )
            if ( version.getFilePath().endsWith( path ) )
                endings.add( version );
        if ( endings.size() == 1 )
            return endings.get( 0 ).getId();
        // The message tells an unknown path apart from an ambiguous one and, for an ambiguous one,
        // gives the count.
        throw new ServiceException( endings.isEmpty() ? "No file of " + review.getDisplayText( false ) + " has the path '" + path + "'."
            : endings.size() + " files of " + review.getDisplayText( false ) + " end with '" + path + "'; give the full path." );
    }

    /**
     * The tree of the group with the guid and the groups below it (every group below All Users)
     * with their ancestors when withAncestors (see buildGroupsList); an inactive group stays only
     * above another group, or when it is the review's own.
     */
    public GroupsList generateGroupsList( String guid, final Review review, boolean withAncestors )
    {
        final GroupDescription top = getEngine().groupByGuid( guid );
        if ( top == null )
            throw new ServiceException( "There is no group with guid " + guid + "." );
        final Set<GroupDescription> groups = new HashSet<GroupDescription>();
        // For All Users, every group the engine finds is taken, without walking children.
        if ( top.getType() == GroupDescription.GroupType.ALL_USERS )
            groups.addAll( getEngine().groupsFind() );
        else
        {
            // Otherwise the groups below top are collected with a stack, since open.remove takes
            // the last entry. When groups.add returns false, a group reached twice or through a
            // cycle is not expanded again.
            final List<GroupDescription> open = new ArrayList<GroupDescription>( Collections.singletonList( top ) );
            while ( !open.isEmpty() )
            {
                final GroupDescription group = open.remove( open.size() - 1 );
                if ( groups.add( group ) )
                    open.addAll( getEngine().groupsByParentGroup( group ) );
            }
        }
        // With no review, ownGroup is null and the predicate is plain isActive.
        final GroupDescription ownGroup = review == null ? null : review.getGroup();
        // The predicate only decides which groups may be dropped: buildGroupsList still keeps an
        // inactive group when an included group lies below it.
        return buildGroupsList( groups, group -> group.isActive() || group.equals( ownGroup ), withAncestors );
    }

    /** The start of the overall comment that records why a review was rejected (see rejectReview). */
    public static final String REJECTED_PREFIX = "Rejected: ";

    /** Why the user may not take the cancelled review back into planning (see uncancelReview), null when the user may. */
    public static String whyIsNotAllowedToUncancelReview( Review review, User user )
    {
        // The same rule as whyMayNotCancel decides who may. The phase is checked only afterwards,
        // so a user without the right gets that message even when the review is not cancelled.
        final String whyNot = whyMayNotCancel( review, user );
        if ( whyNot != null )
            return whyNot;
        // Any phase other than CANCELLED refuses, with the review's display text in the message.
        return review.getPhase() != Phase.CANCELLED ? review.getDisplayText( false ) + " is not cancelled." : null;
    }

    /** Why the user may not open the review again for inspection (see reopenReview), null when the user may. */
    public static String whyIsNotAllowedToReopenReview( Review review, User user )
    {
        // Only COMPLETED can be reopened, and the current phase name goes into the message.
        if ( review.getPhase() != Phase.COMPLETED )
            return "Only a completed review can be reopened; " + review.getDisplayText( false ) + " is in " + review.getPhase().getName() + ".";
        // An administrator passes. Anyone else needs both the system setting and an assignment in
        // this review, so a user without an assignment is refused even with the setting on.
        if ( !user.isAdministrator()
             && !( review.getEngine().getSystemGlobals().getAllowReopenReviews() && review.getAssignmentForUser( user ) != null ) )
            return "You are not allowed to reopen " + review.getDisplayText( false ) + ".";
        return null;
    }

    /** Why the user may not reject the review (see rejectReview), null when the user may. */
    public static String whyIsNotAllowedToRejectReview( Review review, User user )
    {
        // Here rights come before phase, unlike in whyIsNotAllowedToReopenReview. A
        // non-administrator needs the setting and an assignment in the review.
        if ( !user.isAdministrator()
             && !( review.getEngine().getSystemGlobals().getAllowParticipantRejectReviews() && review.getAssignmentForUser( user ) != null ) )
            return "You are not allowed to reject " + review.getDisplayText( false ) + ".";
        // Any terminal phase refuses, and its name appears in lower case in the message.
        if ( review.getPhase().isTerminal() )
            return review.getDisplayText( false ) + " is " + review.getPhase().getName().toLowerCase() + " already.";
        return null;
    }

    /**
     * Why nothing can be added to the review's conversations (see reviewToWriteIn), null when
     * comments and defects can be: a rejected or cancelled review, or a completed one that the
     * system doesn't let comments reopen, is closed.
     */
    public static String whyIsNotAllowedToWriteIn( Review review )
    {
        final Phase phase = review.getPhase();
        // && binds tighter than ||. A review is open to writing when its phase is not terminal, or
        // when it is COMPLETED and the system allows reopening. Every other terminal phase is
        // refused.
        if ( phase == Phase.COMPLETED && review.getEngine().getSystemGlobals().getAllowReopenReviews() || !phase.isTerminal() )
            return null;
        return review.getDisplayText( false ) + " is " + phase.getName().toLowerCase() + "; nothing can be added to it.";
    }

    /** The reason the rejected review was rejected for (the latest recorded by rejectReview), null when it is not rejected or none was given. */
    public static String getRejectReason( Review review )
    {
        // Only a rejected review has a reason; any other phase gives null without looking at the
        // comments.
        if ( review.getPhase() != Phase.REJECTED )
            return null;
        String reason = null;
        // All comments are scanned and each match overwrites the one before, so the last match in
        // getComments order wins. A match is an overall user comment, with no version, whose text
        // starts with REJECTED_PREFIX.
        for ( com.welvitro.ccollab.datamodel.Comment comment : review.getComments() )
            if ( comment.getVersionId() == null && comment.getType() == CommentType.USER_COMMENT && comment.getText().startsWith( REJECTED_PREFIX ) )
                reason = comment.getText().substring( REJECTED_PREFIX.length() );
        return reason;
    }
}
