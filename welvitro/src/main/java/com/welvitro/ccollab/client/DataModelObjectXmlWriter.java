/*
 * Writes a review and everything attached to it as nested XML elements, using XmlWriter's start,
 * attribute, content and end calls. printReviewDeep drives the walk and hands changelists, custom
 * fields and metrics to private helpers. Every printElementStart that it or a helper issues is
 * matched by one printElementEnd, which keeps the nesting balanced. Null dates, null users and
 * null optional strings are left out as attributes rather than written empty. The writer keeps the
 * stream it was built on so that close can flush buffered output first and then close that stream.
 */
package com.welvitro.ccollab.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.io.XmlWriter;

/**
 * Writes data model objects as XML for the command-line and desktop clients (the "reviewxml"
 * download of the data servlet): a review with its custom fields, participants, materials,
 * conversations and, for users who may see them, its metrics. Dates are ISO 8601 in UTC.
 */
public class DataModelObjectXmlWriter extends XmlWriter
{
    /**
     * Kept so that close can close the underlying stream after flushing.
     */
    private final OutputStream stream;

    public DataModelObjectXmlWriter( OutputStream stream )
    {
        super( stream );
        this.stream = stream;
    }

    /**
     * The review as the element of the name: its id, title, phase, creation, creator, access and
     * group as attributes; its custom fields, participants, changelists with their versions,
     * comments (without the records of reading) and defects as elements, and its metrics when
     * withMetrics.
     */
    public void printReviewDeep( String name, Review review, boolean withMetrics ) throws IOException
    {
        // Every attribute of the review is printed before its first child element, and each child
        // section below opens and closes its own wrapper element.
        printElementStart( name );
        printAttribute( "id", review.getId() );
        printAttribute( "title", review.getTitle() );
        printAttribute( "phase", review.getPhase().name() );
        printDateAttribute( "created", review.getCreationDate() );
        printUserAttribute( "creator", review.getCreator() );
        printAttribute( "access", review.getReviewAccess().name() );
        // A review without a group has no group attribute at all.
        final GroupDescription group = review.getGroup();
        if ( group != null )
            printAttribute( "group", group.getTitle() );

        printCustomFields( review.getUserDefinedFields() );

        printElementStart( "participants" );
        for ( Assignment assignment : review.getUserAssignments() )
        {
            printElementStart( "participant" );
            // When an assignment has no user, both login and name are left out, but role and state
            // are still written.
            printUserAttribute( "login", assignment.getUser() );
            if ( assignment.getUser() != null )
                printAttribute( "name", assignment.getUser().getDisplayName() );
            printAttribute( "role", assignment.getRole().getDisplayName() );
            printAttribute( "state", assignment.getState().name() );
            printElementEnd();
        }
        printElementEnd();

        printElementStart( "materials" );
        for ( Changelist changelist : review.getChangelists() )
            printChangelist( changelist );
        printElementEnd();

        printElementStart( "comments" );
        for ( Comment comment : review.getComments() )
        {
            // Comments whose type is not visible are skipped, so the comments element may hold
            // fewer entries than getComments returns.
            if ( !comment.getType().isVisible() )
                continue;
            printElementStart( "comment" );
            printAttribute( "id", comment.getId() );
            printAttribute( "type", comment.getType().name() );
            printAttribute( "state", comment.getPublishState().name() );
            printUserAttribute( "author", comment.getCreator() );
            printDateAttribute( "created", comment.getCreationDate() );
            // The version id is written only when the comment has one.
            if ( comment.getVersionId() != null )
                printAttribute( "version-id", comment.getVersionId() );
            // The comment's text becomes the element's content and follows its attributes.
            printContent( comment.getText() );
            printElementEnd();
        }
        printElementEnd();

        printElementStart( "defects" );
        for ( Defect defect : review.getDefects() )
        {
            printElementStart( "defect" );
            printAttribute( "id", defect.getId() );
            printAttribute( "name", defect.getName() );
            printAttribute( "state", defect.getState().name() );
            printUserAttribute( "author", defect.getCreator() );
            printDateAttribute( "created", defect.getCreationDate() );
            if ( defect.getVersionId() != null )
                printAttribute( "version-id", defect.getVersionId() );
            // Unlike a comment's text, a defect's text goes into a child text element, which is
            // followed by the defect's own custom-field elements.
            printElementWhole( "text", defect.getText() );
            printCustomFields( defect.getUserDefinedFields() );
            printElementEnd();
        }
        printElementEnd();

        // The summary is requested from the review's engine only when withMetrics is set;
        // otherwise that call is skipped entirely.
        if ( withMetrics )
            printMetrics( review.getEngine().reviewGetSummary( review ) );
        // Closes the element that was opened with the given name.
        printElementEnd();
    }

    /**
     * Writes one changelist element, with its optional description element first and then one
     * empty version element per version, all directly inside it.
     */
    private void printChangelist( Changelist changelist ) throws IOException
    {
        printElementStart( "changelist" );
        printAttribute( "id", changelist.getId() );
        if ( changelist.getScmIdentifier() != null )
            printAttribute( "scm-identifier", changelist.getScmIdentifier() );
        // Unlike the other optional values here, the SCM is written without a null check, so every
        // changelist passed in must have one.
        printAttribute( "scm", changelist.getScm().getTitle() );
        if ( changelist.getAuthor() != null )
            printAttribute( "author", changelist.getAuthor() );
        printDateAttribute( "date", changelist.getDate() );
        printDateAttribute( "uploaded", changelist.getUploadedDate() );
        if ( changelist.getComment() != null )
            printElementWhole( "description", changelist.getComment() );
        for ( Version version : changelist.getVersions() )
        {
            printElementStart( "version" );
            printAttribute( "id", version.getId() );
            printAttribute( "path", version.getFilePath() );
            if ( version.getScmVersion() != null )
                printAttribute( "scm-version", version.getScmVersion() );
            printAttribute( "change-type", version.getChangeType().name() );
            // A version refers to its predecessor only by id; the predecessor itself is not
            // written here.
            final Version previous = version.getPreviousVersion();
            if ( previous != null )
                printAttribute( "previous-version-id", previous.getId() );
            if ( version.getContentMD5() != null )
                printAttribute( "md5", version.getContentMD5() );
            printElementEnd();
        }
        printElementEnd();
    }

    /** The fields' values, each as a custom-field element with its title (empty when it has none). */
    private void printCustomFields( MetaDataObject fields ) throws IOException
    {
        // One element is written per field description of the object, in the order getFields
        // returns them, and each value is looked up by the field's title.
        for ( MetaDataDescription field : fields.getFields() )
        {
            printElementStart( "custom-field" );
            printAttribute( "title", field.getTitle() );
            printContent( fields.getDisplayString( field.getTitle(), "", ", " ) );
            printElementEnd();
        }
    }

    /**
     * All counts and activity times go as attributes on a single metrics element that has no
     * content.
     */
    private void printMetrics( ReviewSummary summary ) throws IOException
    {
        printElementStart( "metrics" );
        printAttribute( "defects", summary.getNumDefects() );
        printAttribute( "comments", summary.getNumComments() );
        printAttribute( "total-activity-ms", summary.getTotalActivityMs() );
        printAttribute( "reviewer-activity-ms", summary.getReviewerActivityMs() );
        printAttribute( "changelists", summary.getNumCurrentChangelists() );
        printAttribute( "current-versions", summary.getNumCurrentVersions() );
        printAttribute( "versions", summary.getNumTotalVersions() );
        printAttribute( "loc-total", summary.getLocTotal( false ) );
        printAttribute( "loc-changed", summary.getLocChanged( false ) );
        printElementEnd();
    }

    private void printDateAttribute( String name, Date date ) throws IOException
    {
        // Instant.toString gives ISO 8601 in UTC with a trailing Z; a null date writes no
        // attribute.
        if ( date != null )
            printAttribute( name, date.toInstant().toString() );
    }

    private void printUserAttribute( String name, User user ) throws IOException
    {
        // Users are identified by their login, and a null user writes nothing.
        if ( user != null )
            printAttribute( name, user.getLogin() );
    }

    /** Writes what is buffered and closes the stream. */
    public void close() throws IOException
    {
        // Flushing first pushes anything the writer still buffers into the stream before it is
        // closed.
        flush();
        stream.close();
    }
}
