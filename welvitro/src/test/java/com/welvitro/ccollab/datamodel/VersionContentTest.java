/*
 * Tests how a version reports its stored content as lines and how the file-type pattern settings
 * decide its kind. Each test takes an engine from ReviewContentTest's manager and puts it back at
 * the end.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** A version's content and kind, as the review archive and the PDF of a file's conversations read them. */
class VersionContentTest
{
    @Test
    void linesOfStoredContentAndMissingContent() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final Changelist changelist = engine.changelistCreate( "r7", ReviewContentTest.localScm( engine ), null, new Date(), "dave", "", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "notes.txt", null, "7", ChangeType.ADDED, FileSource.UNKNOWN,
                                                             null );
        // A new version has no content yet, so availability is false and asking for lines throws
        // IOException rather than returning an empty array.
        assertFalse( version.isContentAvailable() );
        assertThrows( IOException.class, version::getContentAsLines );
        // CRLF and a bare LF both end a line, and the trailing newline leaves no empty last
        // element. The bytes therefore split into café, an empty line and end, with the UTF-8 é
        // read back intact.
        version.setContent( "caf\u00e9\r\n\nend\n".getBytes( StandardCharsets.UTF_8 ) );
        assertTrue( version.isContentAvailable() );
        assertArrayEquals( new String[] { "caf\u00e9", "", "end" }, version.getContentAsLines() );
        manager.putBack( engine, true );
    }

    /** The file type settings decide a version's kind; a text pattern wins over the others. */
    @Test
    void kindsByTheFileTypeSettings() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final SystemGlobals globals = engine.getSystemGlobals();
        // The settings are changed before any version is created. messages.pot matches both the
        // binary list and the text list.
        globals.setImageFilePatterns( "*.png" );
        globals.setBinaryFilePatterns( "*.zip,*.pot" );
        globals.setTextFilePatterns( "*.pot" );
        final Changelist changelist = engine.changelistCreate( "r8", ReviewContentTest.localScm( engine ), null, new Date(), "erin", "", null );
        for ( String path : Arrays.asList( "logo.PNG", "dist.zip", "plan.xlsx", "messages.pot", "Main.java" ) )
        {
            final Version version = engine.versionCreateWithMd5( changelist.getId(), null, path, null, "8", ChangeType.ADDED, FileSource.UNKNOWN,
                                                                 null );
            // Expected flags per path: logo.PNG is an image though its pattern is lower case,
            // dist.zip is binary, and plan.xlsx is a spreadsheet with no pattern set. messages.pot
            // is nothing because its text pattern overrides binary, and Main.java is nothing. No
            // path is a document, and the path doubles as the failure message.
            assertEquals( Arrays.asList( path.endsWith( "PNG" ), path.endsWith( "zip" ), path.endsWith( "xlsx" ), false ),
                          Arrays.asList( version.isImage(), version.isBinary(), version.isSpreadsheet(), version.isDocument() ), path );
        }
        manager.putBack( engine, true );
    }
}
