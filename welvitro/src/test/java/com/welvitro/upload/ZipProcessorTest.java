/*
 * Tests ZipProcessor.process, which reads a zip whose entries are named by the MD5 of their
 * contents and writes each one into an ILargeObjectStore. The zip helper builds the archive in
 * memory from alternating names and texts. The test stores two entries, one inside a folder, and
 * then sends an entry whose name does not match its contents.
 */
package com.welvitro.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.utils.Hashing;

class ZipProcessorTest
{
    private static byte[] zip( String... namesAndContents ) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            // Arguments come in pairs, name then content, so an odd count would throw at i + 1.
            for ( int i = 0; i < namesAndContents.length; i += 2 )
            {
                zip.putNextEntry( new ZipEntry( namesAndContents[ i ] ) );
                zip.write( namesAndContents[ i + 1 ].getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        return bytes.toByteArray();
    }

    /** An upload of file contents lands in the content store under the contents' digests; a damaged one is refused. */
    @Test
    void uploadedContentsAreStoredByDigest() throws Exception
    {
        // A fresh temporary folder gives an empty store, which is initialized before use.
        final ILargeObjectStore store = ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() );
        store.initialize();
        final String one = "int a;\n", two = "int b;\n";
        final String md5One = Hashing.getMD5( one.getBytes( StandardCharsets.UTF_8 ) ), md5Two = Hashing.getMD5( two.getBytes( StandardCharsets.UTF_8 ) );
        // The second entry's dir/ prefix is not part of the key; it is read back under its bare
        // digest.
        ZipProcessor.process( new ByteArrayInputStream( zip( md5One, one, "dir/" + md5Two, two ) ), store );
        assertEquals( one, IOUtils.toString( store.read( md5One ), StandardCharsets.UTF_8 ) );
        assertEquals( two, IOUtils.toString( store.read( md5Two ), StandardCharsets.UTF_8 ) );

        final String three = "int c;\n";
        // The entry claims md5One but holds "int c;", so the digest check fails with an
        // IOException.
        assertThrows( IOException.class, () -> ZipProcessor.process( new ByteArrayInputStream( zip( md5One, three ) ), store ) );
        // Nothing is stored under the real digest of the rejected text, and the earlier content
        // under md5One is left unchanged.
        assertFalse( store.exists( Hashing.getMD5( three.getBytes( StandardCharsets.UTF_8 ) ) ) );
        assertEquals( one, IOUtils.toString( store.read( md5One ), StandardCharsets.UTF_8 ) );
    }
}
