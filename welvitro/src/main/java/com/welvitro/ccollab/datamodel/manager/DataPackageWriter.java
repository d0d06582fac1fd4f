/*
 * Builds a zip package in one pass over a caller's stream. Each IDataExporter is handed the writer
 * and adds its files through putEntry or putFile, and AbstractFileSystemExporter walks a folder
 * tree in name order to do so. All entries share one ZipOutputStream, so an entry's content must
 * be written in full before the next putEntry starts another, and finish comes last. When masking
 * is asked for, a file is read whole as UTF-8, every EMAIL match is replaced by "***@***", and the
 * text is written back as UTF-8.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes a data package: a zip of the server's data (see DataPackageUtils) and of the files that
 * exporters add, such as configuration and log files for a system dump.
 */
public class DataPackageWriter
{
    /**
     * Matches word characters, dots, percent, plus or minus signs, then "@", then a host label
     * followed by one or more dot-separated labels. A name at a host with no dot is therefore left
     * as it is.
     */
    private static final Pattern EMAIL = Pattern.compile( "[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+" );

    /** Adds its files to a package. */
    public interface IDataExporter
    {
        void export( DataPackageWriter writer ) throws IOException;
    }

    /**
     * Adds the files below a folder, under a path of the package: those with the extensions (all
     * when there are none), in sub-folders too when recursive. Obfuscated files have their e-mail
     * addresses masked.
     */
    public abstract static class AbstractFileSystemExporter implements IDataExporter
    {
        protected abstract File getRootDirectory();

        /** The package path the files go under, "" for the top. */
        protected abstract String getZipRootPath();

        /** The extensions of the files to add, null for all files. */
        protected String[] getExtensions()
        {
            return null;
        }

        protected boolean isRecursive()
        {
            return true;
        }

        protected boolean isObfuscated()
        {
            return false;
        }

        @Override
        public void export( DataPackageWriter writer ) throws IOException
        {
            final File root = getRootDirectory();
            if ( root.isDirectory() )
                export( writer, root, getZipRootPath().isEmpty() ? "" : getZipRootPath() + "/" );
        }

        private void export( DataPackageWriter writer, File folder, String path ) throws IOException
        {
            // listFiles gives null when the folder can't be listed, and such a folder is skipped
            // without an error.
            final File[] files = folder.listFiles();
            if ( files == null )
                return;
            // Sorting by path keeps the entry order the same from run to run, whatever order the
            // file system lists in.
            Arrays.sort( files );
            for ( File file : files )
            {
                // A sub-folder's path gains its name and a slash, so "logs/" and "old" give
                // entries under "logs/old/". Entries that are neither folders nor plain files are
                // skipped.
                if ( file.isDirectory() )
                {
                    if ( isRecursive() )
                        export( writer, file, path + file.getName() + "/" );
                }
                else if ( file.isFile() && hasExtension( file.getName() ) )
                    writer.putFile( path + file.getName(), file, isObfuscated() );
            }
        }

        private boolean hasExtension( String name )
        {
            if ( getExtensions() == null )
                return true;
            // Each extension is matched together with its dot and case sensitively, so "log"
            // accepts "a.log" but neither "a.log.1" nor "catalog".
            for ( String extension : getExtensions() )
                if ( name.endsWith( "." + extension ) )
                    return true;
            return false;
        }
    }

    /**
     * The one stream that every entry goes through; finish flushes it but leaves it open.
     */
    private final ZipOutputStream zip;

    public DataPackageWriter( OutputStream out )
    {
        // Entry names are encoded in UTF-8.
        this.zip = new ZipOutputStream( out, StandardCharsets.UTF_8 );
    }

    /** Starts an entry; write its content to the stream returned (don't close it). */
    public OutputStream putEntry( String name ) throws IOException
    {
        // Opening a new entry closes the previous one, so a stream returned earlier must not be
        // written to after this call.
        zip.putNextEntry( new ZipEntry( name ) );
        // The zip stream itself is returned, and closing it would end the whole package, hence the
        // rule not to close it.
        return zip;
    }

    public void putEntry( String name, InputStream content ) throws IOException
    {
        // The caller's stream is copied to its end but not closed; closing it stays the caller's
        // job.
        IOUtils.copy( content, putEntry( name ) );
    }

    /** Adds the file; obfuscated, its e-mail addresses are masked. */
    public void putFile( String name, File file, boolean obfuscated ) throws IOException
    {
        if ( !obfuscated )
        {
            // Unmasked files are streamed rather than loaded, and try-with-resources closes the
            // file even when the copy fails.
            try ( InputStream in = Files.newInputStream( file.toPath() ) )
            {
                putEntry( name, in );
            }
            return;
        }
        // Masking needs the whole text at once, so the file is decoded as UTF-8 in memory before
        // the replacement.
        final String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
        putEntry( name ).write( EMAIL.matcher( text ).replaceAll( "***@***" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Ends the package; the stream written to stays open. */
    public void finish() throws IOException
    {
        zip.finish();
        zip.flush();
    }
}
