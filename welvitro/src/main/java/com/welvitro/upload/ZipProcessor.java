/*
 * Reads a zip stream entry by entry. Each file entry is spooled to a temporary file while its MD5
 * is computed, then written to the store under the lower-case hex digest. An entry whose own name
 * is an MD5 digest is checked against the computed one, and a mismatch stops the whole upload;
 * other entry names are ignored. Entries already written stay in the store when a later one fails.
 */
package com.welvitro.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;

/**
 * Takes the file contents a client uploaded as a zip into the content store, each under the MD5
 * digest of its bytes.
 */
public final class ZipProcessor
{
    private static final Pattern MD5 = Pattern.compile( "[0-9a-fA-F]{32}" );

    private ZipProcessor()
    {
    }

    /**
     * Stores every file of the zip.
     *
     * @throws IOException when the zip can't be read, or an entry named by a digest holds other
     *             content (a damaged upload)
     */
    public static void process( InputStream zip, ILargeObjectStore store ) throws IOException
    {
        // Not closed here, so the caller keeps ownership of zip and closes it.
        final ZipInputStream in = new ZipInputStream( zip );
        for ( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
        {
            if ( entry.isDirectory() )
                continue;
            // The bytes must be spooled because the store key, the digest, is known only after the
            // entry has been read to its end.
            final File part = File.createTempFile( "upload", ".part" );
            try
            {
                final MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                try ( OutputStream out = Files.newOutputStream( part.toPath() ) )
                {
                    // DigestInputStream feeds md5 with every byte copied, and the copy ends at the
                    // end of the current entry; closing out leaves in open for the next entry.
                    IOUtils.copy( new DigestInputStream( in, md5 ), out );
                }
                final String digest = Hex.encodeHexString( md5.digest() );
                // Only the last path segment is compared, so an entry "a/b/" followed by 32 hex
                // digits is checked against those 32 digits.
                final String name = entry.getName().substring( entry.getName().lastIndexOf( '/' ) + 1 );
                // The computed digest is lower case and the name is lower-cased before comparing,
                // so upper-case names match too.
                if ( MD5.matcher( name ).matches() && !name.toLowerCase( Locale.ROOT ).equals( digest ) )
                    throw new IOException( "The uploaded content " + entry.getName() + " doesn't match its digest (" + digest + ")." );
                try ( InputStream content = Files.newInputStream( part.toPath() ) )
                {
                    store.write( digest, content );
                }
            }
            catch ( NoSuchAlgorithmException e )
            {
                // Every Java platform must offer MD5, so this is not expected to occur.
                throw new IOException( e );
            }
            finally
            {
                // The temporary file is removed whether the entry was stored or an exception is on
                // its way out.
                Files.deleteIfExists( part.toPath() );
            }
        }
    }
}
