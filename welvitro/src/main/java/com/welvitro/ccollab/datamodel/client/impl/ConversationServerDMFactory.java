/*
 * Turns a review's chat threads, comments, defects, versions and roles into the data-model objects
 * the clients receive for one user. While doing so it records every person those objects name.
 * conversation builds each thread's DMConversation: it uses lastSeen to decide which comments
 * count as read, and comment and defect to convert the entries. The user's permissions come from
 * the review, Collab7001 and Workflow. The contributors map is shared by every call on one
 * instance, so read getContributors only after all conversations and defects have been built.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.service.impl.v7001.Collab7001;

/**
 * Builds the parts that the review summary and the review file share as the versioned clients
 * see them for a user: conversations with their comments (text as written, not formatted) and
 * defects, the people who wrote them, versions and roles, and what the user may not write.
 */
final class ConversationServerDMFactory
{
    private final Review review;
    private final User user;
    private final String clientGuid;
    /**
     * Converts defect custom-field values; it is made for the client build given to the
     * constructor.
     */
    private final CustomFieldServerDMFactory customFields;
    /** The people the built conversations name, by user id, in the order they were met. */
    private final Map<Integer, DMContributor> contributors = new LinkedHashMap<Integer, DMContributor>();

    ConversationServerDMFactory( Review review, User user, String clientGuid, int clientBuild )
    {
        this.review = review;
        this.user = user;
        this.clientGuid = clientGuid;
        this.customFields = new CustomFieldServerDMFactory( clientBuild );
    }

    /** The person (id, name and initials) as a conversation names them; remembered as a contributor. */
    DMContributor contributor( User person )
    {
        // computeIfAbsent builds a DMContributor only once per user id, and later calls for the
        // same person return that same object. The LinkedHashMap keeps the order in which people
        // were first met, and getContributors returns them in that order.
        return contributors.computeIfAbsent( person.getId(), id -> {
            final DMUser dmUser = ServerDMFactory.newUser( person );
            return new DMContributor( dmUser.getId(), dmUser.getDisplayName(), dmUser.getInitials() );
        } );
    }

    /** The people who wrote in the conversations built so far. */
    ArrayList<DMContributor> getContributors()
    {
        // Returns a copy, so changing the returned list leaves the map untouched.
        return new ArrayList<DMContributor>( contributors.values() );
    }

    /** Why the user may not add comments to the review: the user must see it, and it must not be closed (see Collab7001.whyIsNotAllowedToWriteIn). */
    String whyNotAllowedToCreateComment()
    {
        final String access = review.whyIsNotAllowedToAccessContent( user );
        // Access is checked first, so a user who cannot see the review gets that reason even when
        // the write check would also refuse. The result is null only when both checks pass.
        return access != null ? access : Collab7001.whyIsNotAllowedToWriteIn( review );
    }

    /** Why the user may not add defects to the review (as comments: Collab7001 checks both alike). */
    String whyNotAllowedToCreateDefect()
    {
        return whyNotAllowedToCreateComment();
    }

    /** Why the user may not mark conversations read (or accept them): the user must see the review. */
    String whyNotAllowedToMarkRead()
    {
        return review.whyIsNotAllowedToAccessContent( user );
    }

    /** The values of the review template's defect fields that the defect holds (none without a template). */
    private java.util.HashMap<String, java.util.HashSet<String>> defectFieldValues( Defect defect )
    {
        final ReviewTemplate template = review.getTemplate();
        // A review without a template gives an empty field list, so getValues returns an empty map
        // instead of failing.
        final List<MetaDataDescription> fields = template == null ? new ArrayList<MetaDataDescription>()
            : template.getMetaDataFieldDescriptions( "DefectFields", true );
        // No user is passed, so per-user fields are read with a null owner.
        return customFields.getValues( fields, defect.getUserDefinedFields(), null );
    }

    /**
     * The conversation of the thread (its comments that are shown, MARK_READ ones aside, and its
     * defects), with its place on each version given (a thread about the review overall has
     * none; an annotation only its own version), the state the user gave it and whether the user
     * has read everything the others wrote in it.
     */
    DMConversation conversation( ChatThread thread, List<LogicalVersion> versions, ChatThreadSetFactory threads, DMDiffViewerOptions options )
    {
        final List<Comment> said = thread.getComments();
        final List<Defect> found = thread.getDefects();
        final HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
        // Overall threads get an empty locator map. Otherwise every version in the list is keyed
        // by its real version id. Example: a thread on Upload 2, with versions Before review,
        // Upload 1 and Upload 2, gives Upload 2 the thread's own locator and the other two
        // mapLocator(options, locator, Upload 2, other). An annotation gets only its own entry.
        if ( !thread.isOverall() )
            for ( LogicalVersion version : versions )
                if ( version.equals( thread.getLogicalVersion() ) )
                    locators.put( version.getRealVersion().getId(), thread.getLocator() );
                else if ( !thread.isAnnotation() )
                    locators.put( version.getRealVersion().getId(), threads.mapLocator( options, thread.getLocator(), thread.getLogicalVersion(), version ) );
        // Computed once over all entries, MARK_READ comments included, so marking a conversation
        // read moves the point up to which other people's comments count as read.
        final Date seen = lastSeen( said, found );
        final ArrayList<DMComment> comments = new ArrayList<DMComment>();
        // MARK_READ comments only feed lastSeen; they are left out of the list the client shows.
        for ( Comment comment : said )
            if ( comment.getType() != CommentType.MARK_READ )
                comments.add( comment( comment, seen ) );
        final ArrayList<DMDefect> defects = new ArrayList<DMDefect>();
        for ( Defect defect : found )
            defects.add( defect( defect ) );
        // When firstEntryId returns 0 and there are comments, the first comment's id is used
        // instead. With no comments the id can stay 0, the same as in emptyConversation.
        int id = ReviewSummaryServerDMFactory.firstEntryId( said, found );
        if ( id == 0 && !said.isEmpty() )
            id = said.get( 0 ).getId();
        // Taken from the first comment, or from the first defect when there are no comments; null
        // when the thread has neither.
        final Integer conversationId = !said.isEmpty() ? said.get( 0 ).getConversationId() : found.isEmpty() ? null : found.get( 0 ).getConversationId();
        final Version origin = thread.getOriginVersion();
        // The read flag is the negation of isUnread. The last argument gives the client the reason
        // marking read is refused, and is null when it is allowed.
        return new DMConversation( id, conversationId, locators, thread.getOriginLocation(), origin == null ? null : origin.getId(),
                                   origin == null ? null : origin.getContentMD5(), !ReviewSummaryServerDMFactory.isUnread( said, found, user ),
                                   ReviewSummaryServerDMFactory.threadState( said, found, user ), comments, defects, null, whyNotAllowedToMarkRead() );
    }

    /** A conversation about the review overall (version null) or a version as a whole that nobody has written in yet. */
    DMConversation emptyConversation( Version version )
    {
        // The overall locator serves both as the origin and as the only place. With a null version
        // the map stays empty, just as conversation leaves it for an overall thread.
        final ILocator locator = com.welvitro.ccollab.datamodel.client.OverallLocator.INSTANCE;
        final HashMap<Integer, ILocator> locators = new HashMap<Integer, ILocator>();
        if ( version != null )
            locators.put( version.getId(), locator );
        final List<Comment> none = new ArrayList<Comment>();
        // Read is true because there is nothing to read, and the state is whatever threadState
        // gives for no comments and no defects.
        return new DMConversation( 0, null, locators, locator, version == null ? null : version.getId(), version == null ? null : version.getContentMD5(),
                                   true, ReviewSummaryServerDMFactory.threadState( none, new ArrayList<Defect>(), user ), new ArrayList<DMComment>(),
                                   new ArrayList<DMDefect>(), null, whyNotAllowedToMarkRead() );
    }

    /** When the user last wrote, found something or marked the conversation read, null when never. */
    private Date lastSeen( List<Comment> said, List<Defect> found )
    {
        // Keeps the latest creation date among the user's own comments and defects. Because after
        // is strict, an equal date never replaces the one already kept. Example: the user wrote at
        // time t and marked read later at u, so seen is u.
        Date seen = null;
        for ( Comment comment : said )
            if ( Objects.equals( comment.getCreator(), user ) && ( seen == null || comment.getCreationDate().after( seen ) ) )
                seen = comment.getCreationDate();
        for ( Defect defect : found )
            if ( Objects.equals( defect.getCreator(), user ) && ( seen == null || defect.getCreationDate().after( seen ) ) )
                seen = defect.getCreationDate();
        return seen;
    }

    /**
     * The comment with its text as written; read when the user wrote it or it came before the
     * user last was in the conversation. Comments are never edited here (they are redacted), so
     * none is editable.
     */
    private DMComment comment( Comment comment, Date seen )
    {
        // With seen at time u, another user's comment made at u is read and one made after u is
        // not. When seen is null, only the user's own comments are read.
        final boolean read = Objects.equals( comment.getCreator(), user ) || seen != null && !comment.getCreationDate().after( seen );
        // The last argument is Workflow's reason the user may not redact this comment, passed on
        // to the client as it is.
        return new DMComment( comment.getId(), comment.getText(), comment.getType(), contributor( comment.getCreator() ), comment.getCreationDate(), read,
                              comment.isOutdated(), false, comment.getPublishState(), Workflow.whyIsNotAllowedToRedactComment( user, comment ) );
    }

    /** The defect with its text as written, its custom field values and what the user may not do to it. */
    DMDefect defect( Defect defect )
    {
        // Workflow is asked once for each privilege (FIX, EDIT and DELETE), and each answer is
        // passed on as the client's reason for that action.
        return new DMDefect( defect.getId(), defect.getText(), defect.getState(), defect.getExternalName(), contributor( defect.getCreator() ),
                             defect.getCreationDate(), defectFieldValues( defect ),
                             Workflow.whyIsNotAllowedToChangeDefect( user, defect, Role.DefectPrivilege.FIX ),
                             Workflow.whyIsNotAllowedToChangeDefect( user, defect, Role.DefectPrivilege.EDIT ),
                             Workflow.whyIsNotAllowedToChangeDefect( user, defect, Role.DefectPrivilege.DELETE ) );
    }

    /** The role as the clients see it. */
    static DMRole role( Role role )
    {
        return new DMRole( role.getId(), role.getDisplayName(), role.getSystemName(), role.getDescription(), role.getMinimumRequiredInReview(),
                           role.getMaximumAllowedInReview(), role.isAuthor(), role.isRequiredElectronicSignature() );
    }

    /**
     * The version as the clients see it, titled as given: its file's name and path, kind,
     * change, the change it was uploaded with (author, date, comment), the SCM's name for it, and
     * its local path when it was uploaded from the client's own host, and a document's page count.
     */
    DMVersion version( Version version, String title )
    {
        final Changelist changelist = version.getChangelist();
        // The local path is sent only when the version has a changelist whose host GUID equals the
        // client's, so a path from another host is not sent. A null clientGuid never matches.
        final String localPath = changelist != null && clientGuid != null && clientGuid.equals( changelist.getHostGuid() ) ? version.getLocalFilePath() : null;
        // The short name is the last element of the file path; for example, src/a/B.java gives
        // B.java.
        return new DMVersion( version.getId(), title, FilenameUtils.getName( version.getFilePath() ), version.getFilePath(), fileType( version ),
                              version.getChangeType(), version.getFileSource(), version.isLocalVersion() ? VersionType.LOCAL : VersionType.DEFAULT, pageCount( version ),
                              changelist == null ? null : changelist.getAuthor(), changelist == null ? null : changelist.getDate(),
                              changelist == null ? null : changelist.getComment(), version.getScmVersion(), version.getContentMD5(), localPath );
    }

    /** The number of pages of a document version (DocumentProvider renders them), null for other files or when they can't be rendered. */
    private static Integer pageCount( Version version )
    {
        // Non-documents, and engines without a document provider, get no page count.
        if ( !version.isDocument() || version.getEngine().getDocumentProvider() == null )
            return null;
        try
        {
            return version.getEngine().getDocumentProvider().getPageCount( version );
        }
        catch ( java.io.IOException | BinaryFileConversionException e )
        {
            // A rendering failure only drops the page count; the version is still built.
            return null;
        }
    }

    /** The kind of the version's file: a web page added by its address, a document, spreadsheet, image, other binary file or text. */
    private static FileType fileType( Version version )
    {
        if ( version.getFilePath().matches( "(?i)https?://.*" ) )
            return FileType.URL;
        if ( version.isDocument() )
            return FileType.DOCUMENT;
        if ( version.isSpreadsheet() )
            return FileType.SPREADSHEET;
        if ( version.isImage() )
            return FileType.IMAGE;
        return version.isBinary() ? FileType.BINARY : FileType.TEXT;
    }
}
