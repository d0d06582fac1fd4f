/*
 * Issues, looks up, validates and expires login tickets, with all storage going through the Engine
 * passed to the constructor. Lookups by id go straight to the engine. Lookups by username first
 * resolve the User, and an unknown login only logs a warning and yields null. The validity checks
 * need a ticket that exists and is not expired, and the two-argument form also needs a
 * case-insensitive username match. Issuing reuses a live ticket or creates one with the
 * system-wide TTL. Expiring a ticket and resetting its creation date both write the change at once
 * through save(true).
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.Strings;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthTicketManager
{
    private static final Log LOG = LogFactory.getLog( AuthTicketManager.class );

    private final Engine engine;

    public AuthTicketManager( Engine engine )
    {
        this.engine = engine;
    }

    /*
     * invalidateTicket
     *
     * This marks the ticket as expired and persists that to the datastore. Any future ticket match requests
     * will fail. Watch OUT!!!! YOU CANNOT "UN-EXPIRE" A TICKET.
     */
    public void invalidateTicket( LoginTicket ticket )
    {
        if( null != ticket )
        {
            ticket.setTimeToLiveSeconds( -1 );
            ticket.save( true );
        }
    }

    public LoginTicket loadTicketById( String ticketId )
    {
        return engine.loginTicketFindById( ticketId );
    }

    public boolean ticketIsValid( String userLogin, String ticketID )
    {
        LoginTicket ticket = loadTicketById( ticketID );

        if( ticket == null )
        {
            return false;
        }

        if( ticket.isExpired() )
        {
            return false;
        }

        // StringUtils.equalsIgnoreCase is null-safe, so a ticket whose username is null matches
        // only a null userLogin instead of throwing.
        return StringUtils.equalsIgnoreCase( ticket.getUsername(), userLogin );
    }

    public boolean ticketIsValid( String ticketID )
    {
        LoginTicket ticket = loadTicketById( ticketID );

        if( ticket == null )
        {
            return false;
        }

        return ! ticket.isExpired();
    }

    public String getTicketUser( String ticketID )
    {
        LoginTicket ticket = loadTicketById( ticketID );
        // Unlike ticketIsValid, no null or expiry check is made here, so an expired ticket still
        // reports its user.
        return ticket.getUsername();
    }

    /*
     * Returns null if there is no ticket for this user login.
     */
    public LoginTicket loadTicketByUsername( String username )
    {
        User user = getUserByLogin( username );
        // When getUserByLogin returns null, the engine is never queried and the caller gets null.
        return null == user ? null : engine.loginTicketFindByUser( user );
    }

    /*
     * Generates a new ticket (or returns the current unexpired one) for the given user.
     * If the user can not be found, the return value is null.
     */
    public LoginTicket issueTicketWithDefaultTtl( String username )
    {
        LoginTicket ticket = loadTicketByUsername( username );
        // An expired ticket is replaced rather than revived, because invalidation cannot be
        // undone.
        if( null == ticket || ticket.isExpired() )
        {
            User user = getUserByLogin( username );
            if ( user != null )
            {
                // The new ticket's lifetime comes from the system globals, not from the caller.
                ticket = engine.loginTicketCreate( user, engine.getSystemGlobals().getLoginTicketTtlSeconds() );
            }
        }

        // Returns null only when there was no usable ticket and the login could not be resolved.
        return ticket;
    }

    private User getUserByLogin( String username )
    {
        User user = engine.userByLogin( username );
        if( null == user )
        {
            LOG.warn( Strings.substitute( "User with login name \"{0}\" not found.", new String[]{ username } ) );
            return null;
        }
        else
        {
            return user;
        }
    }

    /**
     * Accepts exactly 32 ASCII letters or digits; matches() tests the whole string, so 31 or 33
     * characters, or any hyphen, fail.
     */
    private static final Pattern TICKET_ID_PATTERN = Pattern.compile( "[a-zA-Z0-9]{32}" );

    public static boolean isValidTicketPattern( String ticketId )
    {
        return TICKET_ID_PATTERN.matcher( ticketId ).matches();
    }

    public void setCurrentCreationTime( LoginTicket ticket )
    {
        // Stamps the current server time and persists it at once.
        ticket.setCreationDate( new Date() );
        ticket.save( true );
    }

    public void updateAuthTicketCreationDate( User user )
    {
        // The user must not be null; only the login is used, to find the ticket.
        LoginTicket ticket = loadTicketByUsername( user.getLogin() );
        if ( ticket != null )
        {
            setCurrentCreationTime( ticket );
        }
    }

}
