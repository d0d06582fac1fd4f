/*
 * As an IOException it passes through the same throws clauses as other I/O failures; AzureAPI's
 * calls declare it.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.io.IOException;

/**
 * A remote system could not be reached, refused a request or answered something unusable; the
 * message is meant for the user.
 */
public class RemoteSystemIntegrationException extends IOException
{
    private static final long serialVersionUID = 1L;

    public RemoteSystemIntegrationException( String message )
    {
        super( message );
    }

    /**
     * Keeps the underlying failure as the cause, while the message stays the user-facing text.
     */
    public RemoteSystemIntegrationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
