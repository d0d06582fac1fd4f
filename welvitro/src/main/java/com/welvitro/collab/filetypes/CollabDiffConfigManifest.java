/*
 * Keeps the manifest as one Properties object that callers fill through getProperties by the names
 * in Key.key, read back the same way, and write with toStream. The zip paths of the contents are
 * derived from the before and after file-name properties, so those must be set before
 * getBeforePathInZip or getAfterPathInZip is called. fixID turns identifiers into values that a
 * Properties object can hold.
 */
package com.welvitro.collab.filetypes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The manifest ("collabdiff.mf") of an external diff configuration file (".collabdiff" zip): the
 * review, the before and after versions, their changelists and their SCM as properties, by the
 * keys below. The zip holds the before content under getBeforePathInZip() and the after content
 * under getAfterPathInZip(): the files themselves for one pair of versions ("external.diff.type"
 * "single file"), folders of the files by their paths for several ("multiple files").
 */
public class CollabDiffConfigManifest
{
    /** A key of the manifest. */
    public static final class Key
    {
        /**
         * The property name; toString returns it, so a Key printed or joined into text reads as
         * its name.
         */
        public final String key;

        /**
         * Private, so the constants below are the only keys.
         */
        private Key( String key )
        {
            this.key = key;
        }

        @Override
        public String toString()
        {
            return key;
        }
    }

    /** The version of the manifest's format (key "collab.diff.config.file.version"). */
    public static final Integer COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE = Integer.valueOf( 1 );

    public static final Key REVIEW_ID = new Key( "review.id" );
    public static final Key REVIEW_TITLE = new Key( "review.title" );

    /**
     * The before version's id, change type, paths, file name and SCM versions, and its
     * changelist's id, author, comment and date; the AFTER_ keys mirror them with the prefix
     * "after.".
     */
    public static final Key BEFORE_VERSION_ID = new Key( "before.version.id" );
    public static final Key BEFORE_VERSION_CHANGE_TYPE = new Key( "before.version.change.type" );
    public static final Key BEFORE_VERSION_FILE_PATH = new Key( "before.version.file.path" );
    public static final Key BEFORE_VERSION_LOCAL_FILE_PATH = new Key( "before.version.local.file.path" );
    public static final Key BEFORE_VERSION_FILE_NAME = new Key( "before.version.file.name" );
    public static final Key BEFORE_SCM_VERSION = new Key( "before.scm.version" );
    public static final Key BEFORE_FORMATTED_SCM_VERSION = new Key( "before.formatted.scm.version" );
    public static final Key BEFORE_CHANGELIST_ID = new Key( "before.changelist.id" );
    public static final Key BEFORE_CHANGELIST_AUTHOR = new Key( "before.changelist.author" );
    public static final Key BEFORE_CHANGELIST_COMMENT = new Key( "before.changelist.comment" );
    public static final Key BEFORE_CHANGELIST_DATE = new Key( "before.changelist.date" );

    public static final Key AFTER_VERSION_ID = new Key( "after.version.id" );
    public static final Key AFTER_VERSION_CHANGE_TYPE = new Key( "after.version.change.type" );
    public static final Key AFTER_VERSION_FILE_PATH = new Key( "after.version.file.path" );
    public static final Key AFTER_VERSION_LOCAL_FILE_PATH = new Key( "after.version.local.file.path" );
    public static final Key AFTER_VERSION_FILE_NAME = new Key( "after.version.file.name" );
    public static final Key AFTER_SCM_VERSION = new Key( "after.scm.version" );
    public static final Key AFTER_FORMATTED_SCM_VERSION = new Key( "after.formatted.scm.version" );
    public static final Key AFTER_CHANGELIST_ID = new Key( "after.changelist.id" );
    public static final Key AFTER_CHANGELIST_AUTHOR = new Key( "after.changelist.author" );
    public static final Key AFTER_CHANGELIST_COMMENT = new Key( "after.changelist.comment" );
    public static final Key AFTER_CHANGELIST_DATE = new Key( "after.changelist.date" );

    /**
     * The SCM the versions come from: its id, title, system name and token, and the config values
     * a to e, named as they stand.
     */
    public static final Key SCM_ID = new Key( "scm.id" );
    public static final Key SCM_TITLE = new Key( "scm.title" );
    public static final Key SCM_SCMSYSTEM_NAME = new Key( "scm.scmsystem.name" );
    public static final Key SCM_SCMSYSTEM_TOKEN = new Key( "scm.scmsystem.token" );
    public static final Key SCM_CONFIG_A = new Key( "scm.config.a" );
    public static final Key SCM_CONFIG_B = new Key( "scm.config.b" );
    public static final Key SCM_CONFIG_C = new Key( "scm.config.c" );
    public static final Key SCM_CONFIG_D = new Key( "scm.config.d" );
    public static final Key SCM_CONFIG_E = new Key( "scm.config.e" );

    /** The folder (several files) or the folder of the file (one pair) of the before content in the zip. */
    private static final String BEFORE_FOLDER = "before";
    /** The folder (several files) or the folder of the file (one pair) of the after content in the zip. */
    private static final String AFTER_FOLDER = "after";

    /**
     * The only state; getProperties gives this same object, not a copy, so whatever callers put in
     * shows in pathInZip and toStream.
     */
    private final Properties properties = new Properties();

    public CollabDiffConfigManifest()
    {
    }

    /**
     * An identifier as a manifest value: a missing one (null) is empty, since a property holds no
     * null, and surrounding white space is dropped.
     */
    public static String fixID( String id )
    {
        // For example, null gives "" and " 42 " gives "42".
        return id == null ? "" : id.trim();
    }

    /** The manifest's properties, to fill and to read. */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Where the before content is in the zip: for one pair of versions the file by its name in the
     * before folder ("before/A.java"), else the before folder.
     */
    public String getBeforePathInZip()
    {
        return pathInZip( BEFORE_FOLDER, BEFORE_VERSION_FILE_NAME );
    }

    /**
     * Where the after content is in the zip: for one pair of versions the file by its name in the
     * after folder ("after/A.java"), else the after folder.
     */
    public String getAfterPathInZip()
    {
        return pathInZip( AFTER_FOLDER, AFTER_VERSION_FILE_NAME );
    }

    private String pathInZip( String folder, Key fileName )
    {
        final String name = properties.getProperty( fileName.key );
        // With before.version.file.name set to "A.java" this gives "before/A.java"; if that
        // property is unset or empty, it gives just "before".
        return name == null || name.isEmpty() ? folder : folder + "/" + name;
    }

    /** Writes the properties to the stream (the Properties file format) under the comment; the stream stays open. */
    public void toStream( OutputStream stream, String comment ) throws IOException
    {
        properties.store( stream, comment );
    }
}
