/*
 * Stores contents as files named by their MD5 digest, sorted into subfolders by the digest's first
 * two hex characters. Every method that takes a digest goes through fileOf, which lower-cases and
 * checks the digest before building the path. Writes land in a .part file that is then moved
 * atomically into place. Listing reports only names that look like digests inside their matching
 * subfolder, so .part files are never visited. initialize creates the root folder.
 */
package com.welvitro.ccollab.contentstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Pattern;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;

/**
 * Contents kept as files in a folder: the content with digest d is the file d[0..2]/d (so that no
 * folder gets too many files).
 */
final class FileObjectStore implements ILargeObjectStore
{
    private static final Pattern MD5 = Pattern.compile( "[0-9a-f]{32}" );

    private final File root;

    FileObjectStore( String path )
    {
        this.root = new File( path );
    }

    private File fileOf( String md5 )
    {
        // Lower-casing first makes upper-case digests map to the same file; for example "AB12…"
        // lands in folder "ab". Anything that is not 32 hex characters throws
        // IllegalArgumentException before the disk is touched.
        final String key = md5.toLowerCase( Locale.ROOT );
        if ( !MD5.matcher( key ).matches() )
            throw new IllegalArgumentException( "not an MD5 digest: " + md5 );
        return new File( new File( root, key.substring( 0, 2 ) ), key );
    }

    @Override
    public void initialize() throws IOException
    {
        // mkdirs returns false when the folder already exists, which is why isDirectory is checked
        // first.
        if ( !root.isDirectory() && !root.mkdirs() )
            throw new IOException( "Could not create the content folder " + root );
    }

    @Override
    public boolean exists( String md5 )
    {
        return fileOf( md5 ).isFile();
    }

    @Override
    public InputStream read( String md5 ) throws IOException
    {
        return new FileInputStream( fileOf( md5 ) );
    }

    @Override
    public void write( String md5, InputStream content ) throws IOException
    {
        final File file = fileOf( md5 );
        // Content is keyed by its digest, so an existing file is taken as already holding it and
        // the stream is left unread.
        if ( file.isFile() )
            return;
        if ( !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs() )
            throw new IOException( "Could not create the content folder " + file.getParentFile() );
        final File part = new File( file.getParentFile(), file.getName() + ".part" );
        // Copying under the .part name and then moving atomically means no reader ever sees a
        // half-written content file under its digest name.
        Files.copy( content, part.toPath(), StandardCopyOption.REPLACE_EXISTING );
        Files.move( part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE );
    }

    @Override
    public void accept( ILargeObjectVisitor visitor ) throws IOException
    {
        final File[] folders = root.listFiles( File::isDirectory );
        // listFiles gives null when the root is missing or unreadable, and then nothing is
        // visited.
        if ( folders == null )
            return;
        for ( File folder : folders )
        {
            final File[] files = folder.listFiles( ( dir, name ) -> MD5.matcher( name ).matches() && name.startsWith( folder.getName() ) );
            if ( files == null )
                continue;
            for ( File file : files )
                if ( !visitor.visit( file.getName() ) )
                    return;
        }
    }

    @Override
    public IObjectSummary getObjectSummaryEstimate() throws IOException
    {
        final long[] counts = new long[ 2 ];
        // The counters live in an array because the lambda can only capture effectively final
        // locals.
        accept( md5 -> {
            counts[ 0 ]++;
            counts[ 1 ] += fileOf( md5 ).length();
            return true;
        } );
        return new IObjectSummary()
        {
            public long getNumObjects()
            {
                return counts[ 0 ];
            }

            public long getTotalBytes()
            {
                return counts[ 1 ];
            }
        };
    }

    @Override
    public void delete( String md5 ) throws IOException
    {
        Files.deleteIfExists( fileOf( md5 ).toPath() );
    }

    @Override
    public long getSize( String md5 ) throws IOException
    {
        return Files.size( fileOf( md5 ).toPath() );
    }

    @Override
    public long getLastModified( String md5 ) throws IOException
    {
        return Files.getLastModifiedTime( fileOf( md5 ).toPath() ).toMillis();
    }
}
