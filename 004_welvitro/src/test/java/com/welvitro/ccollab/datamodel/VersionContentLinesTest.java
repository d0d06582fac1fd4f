package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** A version's content line by line, as the PDF of a file's conversations prints it. */
class VersionContentLinesTest
{
    @Test
    void linesOfStoredContentAndMissingContent() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final Changelist changelist = engine.changelistCreate( "r7", ReviewContentTest.localScm( engine ), null, new Date(), "dave", "", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "notes.txt", null, "7", ChangeType.ADDED, FileSource.UNKNOWN,
                                                             null );
        assertFalse( version.isContentAvailable() );
        assertThrows( IOException.class, version::getContentAsLines );
        version.setContent( "caf\u00e9\r\n\nend\n".getBytes( StandardCharsets.UTF_8 ) );
        assertTrue( version.isContentAvailable() );
        assertArrayEquals( new String[] { "caf\u00e9", "", "end" }, version.getContentAsLines() );
        manager.putBack( engine, true );
    }
}
