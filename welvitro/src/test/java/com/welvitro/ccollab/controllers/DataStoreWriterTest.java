/*
 * Checks that printUserDataStore writes the "userDataStoreName" store even when both user lists
 * are empty.
 */
package com.welvitro.ccollab.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The preferences' subscription combos are bound to the user store whatever the list holds: with no
 * users to offer (a new server) the store is still written, empty.
 */
class DataStoreWriterTest
{
    @Test
    void anEmptyUserListGivesAnEmptyStore() throws IOException
    {
        StringWriter text = new StringWriter();
        // Both lists are empty, which is the case on a server with no users to offer.
        DataStoreWriter.printUserDataStore( getClass(), new HtmlWriter( text, null ),
                Collections.emptyList(), Collections.emptyList() );

        // The written text is the failure message, so a failure shows what was actually printed.
        assertTrue( text.toString().contains( "userDataStoreName = new Ext.data.SimpleStore({" ), text.toString() );
    }
}
