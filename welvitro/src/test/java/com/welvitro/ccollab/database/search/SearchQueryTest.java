/*
 * Builds a user search the way the search providers do and checks how a term matches. logins() has
 * anyColumnContains turn the term into a condition over login and real name, filling the parameter
 * list it is given. It then runs the query through findObjects with a cap and a filter, and maps
 * the users found to their logins.
 */
package com.welvitro.ccollab.database.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.User;

/**
 * The search providers' queries: the term is a substring in any case, its LIKE wildcards taken
 * as text, newest first, at most max of those the filter keeps.
 */
class SearchQueryTest
{
    private static List<String> logins( Engine engine, String term, int max, Predicate<User> keep )
    {
        // anyColumnContains appends the term's bind values here; the same list must reach
        // findObjects along with the condition text.
        final List<Object> parameters = new ArrayList<Object>();
        final String condition = SearchProviderBase.anyColumnContains( Arrays.asList( "u.user_login", "u.user_name" ), term, parameters );
        // Highest user_id first, so the most recently made user comes first.
        return SearchProviderBase.findObjects( engine, User.class, "SELECT u.user_id FROM user u WHERE " + condition + " ORDER BY u.user_id DESC",
                                               parameters, max, keep ).stream().map( User::getLogin ).collect( Collectors.toList() );
    }

    @Test
    void termMatchesLiterallyInAnyCase() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        for ( String[] login : new String[][] { { "al_x", "Al X" }, { "alex", "Alex Smith" }, { "bo", "50% Bo" } } )
        {
            final User user = engine.userCreate( login[ 0 ] );
            user.setRealName( login[ 1 ] );
            user.save();
        }

        // "_" is taken literally, so only al_x matches instead of every login.
        assertEquals( Arrays.asList( "al_x" ), logins( engine, "_", 10, user -> true ) );
        assertEquals( Arrays.asList( "bo" ), logins( engine, "50%", 10, user -> true ) );
        assertEquals( Arrays.asList( "alex", "al_x" ), logins( engine, "AL", 10, user -> true ) );
        // With max 1, only the newest match, alex, is returned. In the next line the filter drops
        // alex and al_x fills the single place, so max counts only the users the filter keeps.
        assertEquals( Arrays.asList( "alex" ), logins( engine, "al", 1, user -> true ) );
        assertEquals( Arrays.asList( "al_x" ), logins( engine, "al", 1, user -> !user.getLogin().equals( "alex" ) ) );
    }
}
