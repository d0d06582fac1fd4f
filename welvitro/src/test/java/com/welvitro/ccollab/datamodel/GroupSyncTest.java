/*
 * Checks that synchronizing groups from an XML document reshapes groups on an engine over a fresh
 * embedded database. Two synchronizations run in order on the same engine, so the second call's
 * assertions depend on the groups and users the first one left.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;

class GroupSyncTest
{
    /**
     * Keeps the engine's order, so assertions compare exact login sequences.
     */
    private static List<String> logins( List<User> users )
    {
        return users.stream().map( User::getLogin ).collect( Collectors.toList() );
    }

    /**
     * Groups synchronized from a document: made or updated by guid with exactly the members,
     * administrators and child groups listed; unknown users are made only when asked for, and the
     * synchronized groups the document leaves out are deleted only when asked for.
     */
    @Test
    void groupsFollowTheDocument() throws Exception
    {
        final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
        final User ann = engine.userCreate( "ann" );
        final User bob = engine.userCreate( "bob" );
        // eng lists ann and bob, admin ann and child web; web lists only carl, who has no account;
        // old lists nothing.
        final String first = "<groups><group guid='eng' title='Engineering'><member login='ann'/><member login='bob'/><admin login='ann'/>"
                             + "<subgroup guid='web'/></group><group guid='web' title='Web'><member login='carl' name='Carl C'/></group>"
                             + "<group guid='old'/></groups>";
        // With both flags false, carl is reported rather than created, and the rest of the
        // document is still applied.
        assertEquals( Collections.singletonList( "The user \"carl\" (member of the group web) does not exist." ),
                      engine.groupSync( new InputSource( new StringReader( first ) ), false, false, ann ) );
        final GroupDescription eng = engine.groupByGuid( "eng" );
        assertEquals( GroupDescription.GroupType.SYNC, eng.getType() );
        assertEquals( "Engineering", eng.getTitle() );
        assertEquals( Arrays.asList( "ann", "bob" ), logins( engine.usersByGroup( eng ) ) );
        assertEquals( Collections.singletonList( "ann" ), logins( engine.usersGroupAdmins( eng ) ) );
        assertEquals( Collections.singletonList( engine.groupByGuid( "web" ) ), engine.groupsByParentGroup( eng ) );
        // web stays empty since carl was skipped.
        assertTrue( engine.usersByGroup( engine.groupByGuid( "web" ) ).isEmpty() );

        final String second = "<groups><group guid='eng' title='Engineering'><member login='bob'/></group>"
                              + "<group guid='web' title='Web'><member login='carl' name='Carl C'/></group></groups>";
        // With both flags true nothing is reported: carl is made from his name attribute, and old,
        // left out here, is deleted.
        assertTrue( engine.groupSync( new InputSource( new StringReader( second ) ), true, true, bob ).isEmpty() );
        // Lists are replaced, not merged, so ann and the web link drop out.
        assertEquals( Collections.singletonList( "bob" ), logins( engine.usersByGroup( eng ) ) );
        assertTrue( engine.usersGroupAdmins( eng ).isEmpty() );
        assertTrue( engine.groupsByParentGroup( eng ).isEmpty() );
        assertEquals( "Carl C", engine.usersByGroup( engine.groupByGuid( "web" ) ).get( 0 ).getRealName() );
        assertNull( engine.groupByGuid( "old" ) );
        // A lone group element in place of a groups document gives a message, not an exception.
        assertTrue( engine.groupSync( new InputSource( new StringReader( "<group/>" ) ), false, false, null ).get( 0 ).startsWith( "The group document" ) );
    }
}
