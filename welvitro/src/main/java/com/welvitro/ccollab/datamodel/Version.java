/*
 * Represents a file version row and its content. A version is either created by the constructor
 * with a null id or read from a row by position. Each setter changes a field and calls save, which
 * reaches write: the first write inserts the row and takes the generated id, and later writes
 * update only the mutable columns. Every write then replaces the version's filemetrics row with
 * fresh line counts from getMetrics. Content lives in the engine's large-object store, keyed by
 * the MD5 digest. getFile copies it into the content cache, and getKind classifies the path using
 * the server's file-pattern settings.
 */
package com.welvitro.ccollab.datamodel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.utils.Hashing;

/**
 * One version of a file in a changelist (table version): its path, SCM version, kind of change,
 * source, and its content in the engine's content store, by MD5 digest.
 */
public class Version extends EngineObjectBase
{
    static final String COLUMNS = "v.version_id, v.version_changelistid, v.version_fileid, v.version_filepath, v.version_localpath, "
                                  + "v.version_scmversionname, v.version_changetype, v.version_filesource, v.version_md5, v.version_checkindate, "
                                  + "v.version_uploadeddate, v.version_previousversionid";

    /** Orders versions by file path, then by id (the first uploaded first). */
    public static final java.util.Comparator<Version> BY_FILEPATH_COMPARATOR =
        java.util.Comparator.comparing( Version::getFilePath ).thenComparing( Version::getId, java.util.Comparator.nullsLast( Integer::compare ) );

    private Integer id;
    private final int changelistId;
    private final Integer fileId;
    private String filePath;
    private final String localPath;
    private final String scmVersion;
    private final ChangeType changeType;
    private FileSource fileSource;
    private String md5;
    private Date checkinDate;
    private final Date uploadedDate;
    /** The version this one is compared with (the file before the change), null for none. */
    private Integer previousVersionId;

    /**
     * The id stays null until the first write, which inserts the row. The check-in date and
     * previous version start as null. The upload date is the moment of construction.
     */
    Version( Engine engine, int changelistId, Integer fileId, String filePath, String localPath, String scmVersion, ChangeType changeType,
             FileSource fileSource, String md5 )
    {
        super( engine );
        this.changelistId = changelistId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.localPath = localPath;
        this.scmVersion = scmVersion;
        this.changeType = changeType;
        this.fileSource = fileSource;
        this.md5 = md5;
        this.uploadedDate = new Date();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Version( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.changelistId = rs.getInt( 2 );
        // getInt returns 0 for an SQL NULL, so wasNull tells a missing file id apart from 0 and
        // keeps it as null. The previous-version id is handled the same way.
        final int file = rs.getInt( 3 );
        this.fileId = rs.wasNull() ? null : file;
        this.filePath = rs.getString( 4 );
        this.localPath = rs.getString( 5 );
        this.scmVersion = rs.getString( 6 );
        // The change type is stored as its string code; an unknown code throws.
        this.changeType = changeTypeOf( rs.getString( 7 ) );
        // The file source is stored by enum name (write uses name()), so valueOf rebuilds it; an
        // unknown name throws IllegalArgumentException.
        this.fileSource = FileSource.valueOf( rs.getString( 8 ) );
        this.md5 = rs.getString( 9 );
        this.checkinDate = UserData.toDate( rs.getTimestamp( 10, DatabaseEngineImplementation.utcCalendar() ) );
        this.uploadedDate = UserData.toDate( rs.getTimestamp( 11, DatabaseEngineImplementation.utcCalendar() ) );
        final int previous = rs.getInt( 12 );
        this.previousVersionId = rs.wasNull() ? null : previous;
    }

    private static ChangeType changeTypeOf( String code )
    {
        // Searches linearly for the enum constant with this string code. A null code matches none
        // and also throws.
        for ( ChangeType type : ChangeType.values() )
            if ( type.getStringCode().equals( code ) )
                return type;
        throw new DataModelException( "Unknown change type code " + code, null );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Changelist getChangelist()
    {
        return getEngine().loadEngineObjectById( Changelist.class, changelistId );
    }

    /** The path in the SCM, or the local path of a file uploaded from a disk. */
    public String getFilePath()
    {
        return filePath;
    }

    public String getScmVersion()
    {
        return scmVersion;
    }

    public FileSource getFileSource()
    {
        return fileSource;
    }

    public ChangeType getChangeType()
    {
        return changeType;
    }

    /** The stored content, null when it is not stored; the caller closes the stream. */
    public InputStream getContentStream()
    {
        // Checks existence first, so content that is missing from the store gives null rather than
        // a read error.
        if ( md5 == null || !isStored( md5 ) )
            return null;
        try
        {
            return getEngine().getLargeObjectStore().read( md5 );
        }
        catch ( IOException e )
        {
            throw new DataModelException( "Could not read the content of " + this + ": " + e.getMessage(), e );
        }
    }

    /** Whether the version was uploaded from a local disk (its changelist is local). */
    public boolean isLocalVersion()
    {
        return getChangelist().isLocal();
    }

    public void setCheckinDate( Date checkinDate )
    {
        // Every setter saves at once, so changing several fields writes the row, and recomputes
        // its metrics, once per setter.
        this.checkinDate = checkinDate;
        save();
    }

    /** The MD5 digest (hex) of the content, null while no content is known. */
    public String getContentMD5()
    {
        return md5;
    }

    /**
     * Binds the version to the stored content with the digest; true if the store holds it. When
     * it doesn't, the digest is kept only with allowMissing (the content is to be uploaded later).
     */
    public boolean setContentByMd5( String md5, boolean allowMissing )
    {
        // Example: a digest the store lacks, with allowMissing false, returns false and leaves the
        // version unchanged. With allowMissing true it also returns false, but the digest is kept.
        // A null digest with allowMissing true clears the content.
        final boolean stored = md5 != null && isStored( md5 );
        if ( stored || allowMissing )
        {
            // Kept in lowercase, using Locale.ROOT so the result doesn't depend on the default
            // locale.
            this.md5 = md5 == null ? null : md5.toLowerCase( java.util.Locale.ROOT );
            save();
        }
        return stored;
    }

    /** Binds the version to the stored content with the digest, if the store holds it (see setContentByMd5(String, boolean)). */
    public boolean setContentByMd5( String md5 )
    {
        return setContentByMd5( md5, false );
    }

    /** Stores the content and binds the version to it. */
    public void setContent( byte[] content )
    {
        // The content is written to the store before md5 changes, so a failed write throws and
        // leaves the version bound to its old content.
        final String digest = Hashing.getMD5( content );
        try
        {
            getEngine().getLargeObjectStore().write( digest, new ByteArrayInputStream( content ) );
        }
        catch ( IOException e )
        {
            throw new DataModelException( "Could not store the content of " + this + ": " + e.getMessage(), e );
        }
        this.md5 = digest;
        save();
    }

    /**
     * The content as a file named like the version's file (so that converters see its
     * extension), copied out of the content store into the content cache's "documents" folder on
     * first use; converters keep what they make of it in a folder beside it. Null when the
     * content is not stored.
     */
    public File getFile()
    {
        if ( md5 == null || !isStored( md5 ) )
            return null;
        // Backslashes become slashes so that the last part of a Windows-style path is found:
        // "src\main\A.java" gives "A.java". A path that ends in a separator has an empty name, so
        // the digest is used instead.
        String name = FilenameUtils.getName( filePath.replace( '\\', '/' ) );
        if ( name.isEmpty() )
            name = md5;
        // The folder is per digest, so versions with the same content share it. The same content
        // under two names gets two files in that folder.
        final File file = new File( documentFolder( md5 ), name );
        // A file under the final name only ever appears through the move below, so if it exists it
        // is a complete copy and is reused.
        if ( file.isFile() )
            return file;
        try
        {
            Files.createDirectories( file.getParentFile().toPath() );
            // The content is copied to a ".part" file and then moved, so no one sees a
            // half-written file under the final name. REPLACE_EXISTING lets a leftover ".part"
            // file be overwritten.
            final File part = new File( file.getParentFile(), name + ".part" );
            try ( InputStream content = getEngine().getLargeObjectStore().read( md5 ) )
            {
                Files.copy( content, part.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            Files.move( part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch ( IOException e )
        {
            throw new DataModelException( "Could not copy the content of " + this + " to " + file + ": " + e.getMessage(), e );
        }
        return file;
    }

    /** The folder of the file copies of the content with the digest, and what converters made of them (see getFile). */
    static File documentFolder( String md5 )
    {
        return new File( new File( SystemGlobals.getContentCache(), "documents" ), md5 );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Only the first write inserts. After that, the update touches only the fields that can
        // change (digest, check-in date, previous version, path and source), because the others
        // are final.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO version (version_changelistid, version_fileid, version_filepath, version_localpath, version_scmversionname, "
                + "version_changetype, version_filesource, version_md5, version_checkindate, version_uploadeddate, version_previousversionid) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, changelistId );
                if ( fileId == null )
                    insert.setNull( 2, Types.INTEGER );
                else
                    insert.setInt( 2, fileId );
                insert.setString( 3, filePath );
                insert.setString( 4, localPath );
                insert.setString( 5, scmVersion );
                insert.setString( 6, changeType.getStringCode() );
                insert.setString( 7, fileSource.name() );
                insert.setString( 8, md5 );
                UserData.setTimestamp( insert, 9, checkinDate );
                UserData.setTimestamp( insert, 10, uploadedDate );
                // setObject with Types.INTEGER writes NULL when there is no previous version.
                insert.setObject( 11, previousVersionId, Types.INTEGER );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // Takes the single generated key as the id. The filemetrics statements below
                    // need this id.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE version SET version_md5 = ?, version_checkindate = ?, version_previousversionid = ?, version_filepath = ?, "
                + "version_filesource = ? WHERE version_id = ?" ) )
            {
                update.setString( 1, md5 );
                UserData.setTimestamp( update, 2, checkinDate );
                update.setObject( 3, previousVersionId, Types.INTEGER );
                update.setString( 4, filePath );
                update.setString( 5, fileSource.name() );
                update.setInt( 6, id );
                update.executeUpdate();
            }
        }
        // The line counts that the review list report's file columns sum, for a version with text content.
        try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM filemetrics WHERE filemetrics_versionid = ?" ) )
        {
            // Deleting first keeps at most one metrics row per version. Any change of content or
            // previous version replaces the counts, and a version that now has no metrics keeps no
            // row.
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        // getMetrics reads the content, and the previous version's content, to diff them. So each
        // save of a text version reads from the store, and a version without a digest skips this
        // entirely.
        final IFileMetrics metrics = md5 == null ? null : getMetrics();
        if ( metrics != null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO filemetrics (filemetrics_versionid, filemetrics_lines, filemetrics_linesadded, filemetrics_linesmodified, "
                + "filemetrics_linesremoved, filemetrics_linesdelta) VALUES (?, ?, ?, ?, ?, ?)" ) )
            {
                insert.setInt( 1, id );
                insert.setInt( 2, metrics.getLines() );
                insert.setInt( 3, metrics.getLinesAdded() );
                insert.setInt( 4, metrics.getLinesModified() );
                insert.setInt( 5, metrics.getLinesRemoved() );
                // The delta is lines added minus lines removed; modified lines don't count. For
                // example, 5 added and 2 removed give 3.
                insert.setInt( 6, metrics.getLinesAdded() - metrics.getLinesRemoved() );
                insert.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // A version that was never saved has no id, so it is named by its path.
        return "version " + ( id != null ? id : filePath );
    }

    /** The version this one is compared with (the file before the change), null for none. */
    public Version getPreviousVersion()
    {
        // Loaded through the engine on each call; only the id is kept.
        return previousVersionId == null ? null : getEngine().loadEngineObjectById( Version.class, previousVersionId );
    }

    /** Sets the version this one is compared with (null for none). */
    public void setPreviousVersion( Version previous )
    {
        // A previous version that was never saved is saved first, so that it has an id to store;
        // otherwise the link would be recorded as null.
        if ( previous != null && previous.getId() == null )
            previous.save( true );
        this.previousVersionId = previous == null ? null : previous.getId();
        save();
    }

    /** The SCM version the way users of the version's SCM write it (see IScmSystem.formatChangelist). */
    public String getFormattedScmVersion()
    {
        // Follows changelist, then SCM, then SCM system to format the stored version name.
        return getChangelist().getScm().getScmSystem().formatChangelist( scmVersion );
    }

    public void setFilePath( String filePath )
    {
        this.filePath = filePath;
        save();
    }

    public void setFileSource( FileSource fileSource )
    {
        this.fileSource = fileSource;
        save();
    }

    /** Whether the store holds the version's content. */
    public boolean isContentAvailable()
    {
        return md5 != null && isStored( md5 );
    }

    /** The stored content; an IOException tells that it is not stored or can't be read. */
    public byte[] getContent() throws IOException
    {
        try ( InputStream in = getContentStream() )
        {
            if ( in == null )
                throw new IOException( "The content of " + this + " is not stored" );
            // Reads the whole content into memory. The try-with-resources block closes the stream
            // from getContentStream.
            return org.apache.commons.io.IOUtils.toByteArray( in );
        }
    }

    /** The content as text (decoded as MultiEncodingReader decides), line by line without the line ends. */
    public String[] getContentAsLines() throws IOException
    {
        final String text = com.welvitro.io.MultiEncodingReader.convertToString( new ByteArrayInputStream( getContent() ), true );
        // Empty text gives no lines, rather than one empty line.
        if ( text.isEmpty() )
            return new String[0];
        // The pattern tries "\r\n" first, so a CRLF counts as one break. The -1 limit keeps
        // trailing empty strings, so exactly one is dropped when the text ends in a line end. For
        // example, "a\nb\n" splits to ["a","b",""] and returns ["a","b"]; "a\n\n" returns
        // ["a",""]; "a\nb" returns ["a","b"].
        final String[] lines = text.split( "\r\n|\r|\n", -1 );
        return text.endsWith( "\n" ) || text.endsWith( "\r" ) ? java.util.Arrays.copyOf( lines, lines.length - 1 ) : lines;
    }

    /**
     * The kind of the file by the server's file type settings: text when a text file pattern
     * matches the path, else a document when a converter of the engine's document provider
     * converts it, a spreadsheet by its extension, an image or a binary file when an image or a
     * binary file pattern matches, and text otherwise.
     */
    private com.welvitro.ccollab.datamodel.client.FileType getKind()
    {
        // The order of the checks decides the result: a path that matches the text patterns is
        // text even if an image or binary pattern also matches. Any path that matches nothing is
        // text. The patterns are parsed again on every call.
        final SystemGlobals globals = getEngine().getSystemGlobals();
        if ( com.welvitro.util.FilePatternList.fromString( globals.getTextFilePatterns() ).matches( filePath ) )
            return com.welvitro.ccollab.datamodel.client.FileType.TEXT;
        final com.welvitro.ccollab.binary.DocumentProvider documents = getEngine().getDocumentProvider();
        // An engine without a document provider skips the document check.
        if ( documents != null && documents.converts( this ) )
            return com.welvitro.ccollab.datamodel.client.FileType.DOCUMENT;
        // getExtension returns the extension without its dot. It is compared ignoring case with
        // each entry of SpreadsheetProvider.SUPPORTED_EXTENSIONS.
        final String extension = FilenameUtils.getExtension( filePath );
        for ( String spreadsheet : com.welvitro.ccollab.binary.SpreadsheetProvider.SUPPORTED_EXTENSIONS )
            if ( spreadsheet.equalsIgnoreCase( extension ) )
                return com.welvitro.ccollab.datamodel.client.FileType.SPREADSHEET;
        if ( com.welvitro.util.FilePatternList.fromString( globals.getImageFilePatterns() ).matches( filePath ) )
            return com.welvitro.ccollab.datamodel.client.FileType.IMAGE;
        if ( com.welvitro.util.FilePatternList.fromString( globals.getBinaryFilePatterns() ).matches( filePath ) )
            return com.welvitro.ccollab.datamodel.client.FileType.BINARY;
        return com.welvitro.ccollab.datamodel.client.FileType.TEXT;
    }

    /** Whether the file is shown as pages (see getKind). */
    public boolean isDocument()
    {
        return getKind() == com.welvitro.ccollab.datamodel.client.FileType.DOCUMENT;
    }

    /** Whether the file is a spreadsheet (see getKind). */
    public boolean isSpreadsheet()
    {
        return getKind() == com.welvitro.ccollab.datamodel.client.FileType.SPREADSHEET;
    }

    /** Whether the file is an image (see getKind). */
    public boolean isImage()
    {
        return getKind() == com.welvitro.ccollab.datamodel.client.FileType.IMAGE;
    }

    /** Whether the file is a binary file that is only downloaded (see getKind). */
    public boolean isBinary()
    {
        return getKind() == com.welvitro.ccollab.datamodel.client.FileType.BINARY;
    }

    /**
     * The line counts of a text version (see getKind), its lines compared with those of the
     * previous version; null for other kinds and when the content is not stored.
     */
    public IFileMetrics getMetrics()
    {
        // Metrics exist only for text versions whose content is stored; for anything else write
        // stores no row.
        if ( getKind() != com.welvitro.ccollab.datamodel.client.FileType.TEXT || !isContentAvailable() )
            return null;
        try
        {
            final java.util.List<String> lines = java.util.Arrays.asList( getContentAsLines() );
            final Version previous = getPreviousVersion();
            // added, changed, removed
            final int[] counts = { lines.size(), 0, 0 };
            if ( previous != null && previous.isContentAvailable() )
            {
                // Resets the added count, because with a previous version it comes from the deltas
                // instead of the line count.
                counts[0] = 0;
                for ( com.github.difflib.patch.AbstractDelta<String> delta
                      : com.github.difflib.DiffUtils.diff( java.util.Arrays.asList( previous.getContentAsLines() ), lines ).getDeltas() )
                {
                    // Within each delta, lines that pair up count as modified. Extra lines on the
                    // new side count as added, and extra lines on the old side count as removed.
                    // For example, 3 old lines replaced by 5 new ones give modified 3 and added 2,
                    // and deleting 4 lines gives removed 4.
                    final int changed = Math.min( delta.getSource().size(), delta.getTarget().size() );
                    counts[0] += delta.getTarget().size() - changed;
                    counts[1] += changed;
                    counts[2] += delta.getSource().size() - changed;
                }
            }
            // getLines is the line count of this version, not of the previous one.
            final int numLines = lines.size();
            return new IFileMetrics()
            {
                public int getLines()
                {
                    return numLines;
                }

                public int getLinesAffected()
                {
                    return counts[0] + counts[1] + counts[2];
                }

                public int getLinesAdded()
                {
                    return counts[0];
                }

                public int getLinesModified()
                {
                    return counts[1];
                }

                public int getLinesRemoved()
                {
                    return counts[2];
                }
            };
        }
        catch ( IOException e )
        {
            // When the content can't be read, there are no metrics, so write stores no row instead
            // of failing.
            return null;
        }
    }

    /** Whether the content store holds the content with the digest (see ILargeObjectStore.exists). */
    private boolean isStored( String md5 )
    {
        try
        {
            // An I/O failure is turned into a DataModelException, which callers such as
            // getContentStream and getFile meet before they try any read.
            return getEngine().getLargeObjectStore().exists( md5 );
        }
        catch ( IOException e )
        {
            throw new DataModelException( "Could not look for the content of " + this + ": " + e.getMessage(), e );
        }
    }

    /** The path of the file on the disk it was uploaded from, null when the client gave none. */
    public String getLocalFilePath()
    {
        return localPath;
    }

    /**
     * The first of the versions whose file path is the path, both normalized (backslashes as
     * slashes, "./" parts, repeated and leading and trailing slashes dropped); compared with or
     * without regard to case. Null when none is.
     */
    public static Version findVersionByFilePathNormalized( java.util.List<Version> versions, String path, boolean caseSensitive )
    {
        // With a null path nothing matches.
        if ( path == null )
            return null;
        final String wanted = normalizePath( path );
        for ( Version version : versions )
        {
            final String other = normalizePath( version.getFilePath() );
            // Versions are tried in list order and the first match wins, so duplicate paths
            // resolve to the earlier version.
            if ( caseSensitive ? other.equals( wanted ) : other.equalsIgnoreCase( wanted ) )
                return version;
        }
        return null;
    }

    private static String normalizePath( String path )
    {
        // Example: ".\src//a/./b.txt/" becomes "./src//a/./b.txt/", splits into
        // [".","src","","a",".","b.txt"] and joins as "src/a/b.txt". Parts that are ".." are kept
        // as they are.
        final StringBuilder result = new StringBuilder();
        for ( String part : path.replace( '\\', '/' ).split( "/" ) )
        {
            if ( part.isEmpty() || part.equals( "." ) )
                continue;
            if ( result.length() > 0 )
                result.append( '/' );
            result.append( part );
        }
        return result.toString();
    }

    /** Who opened the version and when (see Engine.userVersionActionCreate), the first first. */
    public java.util.Collection<UserVersionAction> findAllUserVersionActions()
    {
        // The engine supplies the actions and their order.
        return getEngine().userVersionActionsByVersion( this );
    }

    /**
     * Whether the version is a web page attached by its address (see Workflow.addURLs), whose path
     * is that address: an http or https URL.
     */
    public boolean isRemoteUrl()
    {
        final String path = filePath == null ? "" : filePath.trim().toLowerCase( java.util.Locale.ROOT );
        return path.startsWith( "http://" ) || path.startsWith( "https://" );
    }
}
