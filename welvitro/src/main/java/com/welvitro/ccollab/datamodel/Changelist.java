/*
 * Holds one changelist row, either built in memory for a new upload or read from a result set
 * positioned on a row. It is inserted once through write, and write is the only place its id is
 * set. All other fields are final, so nothing can change after creation, and a second write leaves
 * the row untouched. The SCM and the versions are not held here but asked of the engine on every
 * call, by scmId and by this changelist. compareTo puts written changelists in id order ahead of
 * those not yet written.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A set of file versions uploaded together (table changelist): a commit of an SCM, or files
 * uploaded from a local disk (those have a GUID of their own).
 */
public class Changelist extends EngineObjectBase implements Comparable<Changelist>
{
    /**
     * The column order must match the positional reads of the ResultSet constructor (1 is the id,
     * 9 the upload date), and queries must use the alias c.
     */
    static final String COLUMNS = "c.changelist_id, c.changelist_scmid, c.changelist_scmidentifier, c.changelist_guid, c.changelist_date, "
                                  + "c.changelist_author, c.changelist_comment, c.changelist_hostguid, c.changelist_uploadeddate";

    /**
     * Null until write inserts the row and reads back the generated key; toString,
     * getFormattedIdentifier and compareTo all branch on it.
     */
    private Integer id;
    /**
     * Only the SCM's id is kept; getScm resolves it through the engine on each call.
     */
    private final int scmId;
    private final String scmIdentifier;
    private final String guid;
    private final Date date;
    private final String author;
    private final String comment;
    private final String hostGuid;
    private final Date uploadedDate;

    /** A new changelist of the SCM, uploaded now; guid is set for local uploads only. */
    Changelist( Engine engine, String scmIdentifier, Scm scm, String guid, Date date, String author, String comment, String hostGuid )
    {
        super( engine );
        this.scmIdentifier = scmIdentifier;
        // scm must not be null, since its id is read at once.
        this.scmId = scm.getId();
        this.guid = guid;
        this.date = date;
        this.author = author;
        this.comment = comment;
        this.hostGuid = hostGuid;
        // The upload time is the moment of construction, not the moment write runs.
        this.uploadedDate = new Date();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Changelist( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.scmId = rs.getInt( 2 );
        this.scmIdentifier = rs.getString( 3 );
        this.guid = rs.getString( 4 );
        // Timestamps are read with the shared UTC calendar and then converted by UserData.toDate.
        this.date = UserData.toDate( rs.getTimestamp( 5, DatabaseEngineImplementation.utcCalendar() ) );
        this.author = rs.getString( 6 );
        this.comment = rs.getString( 7 );
        this.hostGuid = rs.getString( 8 );
        this.uploadedDate = UserData.toDate( rs.getTimestamp( 9, DatabaseEngineImplementation.utcCalendar() ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The version-control server of the changelist (the "none" system's for local uploads). */
    public Scm getScm()
    {
        return getEngine().scmById( scmId );
    }

    /** The SCM's identifier of the change (e.g. a commit id), null for none. */
    public String getScmIdentifier()
    {
        return scmIdentifier;
    }

    /** When the change was made (committed, or uploaded for local files). */
    public Date getDate()
    {
        return date;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public Date getUploadedDate()
    {
        return uploadedDate;
    }

    /** The host the files were uploaded from, null when unknown. */
    public String getHostGuid()
    {
        return hostGuid;
    }

    /** Whether the files came from a local disk rather than from an SCM. */
    public boolean isLocal()
    {
        // The changelist counts as local only when guid is not null; an SCM commit has none.
        return guid != null;
    }

    /** The changelist's file versions, by path. */
    public List<Version> getVersions()
    {
        // The engine is asked again on every call, so the list is never cached here.
        return getEngine().versionsByChangelist( this );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Once the row exists there is nothing to update, because every field but id is final.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO changelist (changelist_scmid, changelist_scmidentifier, changelist_guid, changelist_date, changelist_author, "
            + "changelist_comment, changelist_hostguid, changelist_uploadeddate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setInt( 1, scmId );
            insert.setString( 2, scmIdentifier );
            insert.setString( 3, guid );
            UserData.setTimestamp( insert, 4, date );
            insert.setString( 5, author );
            insert.setString( 6, comment );
            insert.setString( 7, hostGuid );
            UserData.setTimestamp( insert, 8, uploadedDate );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                keys.next();
                // The first generated key column becomes the new changelist_id.
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        return "changelist " + ( id != null ? id : scmIdentifier );
    }

    /** The identifier as reports show it: the SCM's, or "Local changelist #id" for files without one. */
    public String getFormattedIdentifier()
    {
        // Example: with scmIdentifier null and id 42 this gives "Local changelist #42"; with an
        // SCM identifier, that identifier is returned unchanged.
        return scmIdentifier != null ? scmIdentifier : "Local changelist #" + id;
    }

    /** The changelist's version of the file at the path, null when it holds none. */
    public Version getVersionByFilePath( String path )
    {
        // Scans the versions one by one, each time from a fresh getVersions query. The first
        // exact, case-sensitive path match wins, and a null path matches nothing.
        for ( Version version : getVersions() )
            if ( version.getFilePath().equals( path ) )
                return version;
        return null;
    }

    /** Changelists in the order they were uploaded (by id; one not written yet comes last). */
    @Override
    public int compareTo( Changelist other )
    {
        // Example: ids 3 and 7 give a negative result, so 3 comes first. An unwritten changelist
        // against id 7 gives 1, so it sorts last. Two unwritten ones compare as 0.
        if ( id == null || other.id == null )
            return id == null ? ( other.id == null ? 0 : 1 ) : -1;
        return id.compareTo( other.id );
    }
}
