/*
 * Derives a repository's full name from its URL, using the remote-system type given at
 * construction to decide which host-added segments to drop. Callers call setUrl before
 * getRepoFullName. The URL is read afresh on each call, so one converter can serve several URLs in
 * turn.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;

/**
 * Turns the web address of a hosted repository into the repository's full name, the path without
 * the parts the host adds: "https://github.com/owner/repo.git" gives "owner/repo",
 * "https://dev.azure.com/org/project/_git/repo" gives "org/project/repo" and
 * "https://host/projects/KEY/repos/repo" (Bitbucket Server) gives "KEY/repo".
 */
public class RemoteSystemUrlConverter
{
    private final RemoteSystemToken token;
    private String url;

    public RemoteSystemUrlConverter( RemoteSystemToken token )
    {
        this.token = token;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    /** The full name; the URL itself when it has no path. */
    public String getRepoFullName()
    {
        // setUrl must come first, since trim on a null url throws; URI.create throws
        // IllegalArgumentException on a URL it cannot parse.
        String path = URI.create( url.trim() ).getPath();
        if ( path == null || path.replace( "/", "" ).isEmpty() )
            return url;
        // Empty segments from leading, doubled or trailing slashes are dropped, so "/owner//repo/"
        // yields the two segments owner and repo.
        List<String> segments = new ArrayList<String>();
        for ( String segment : Arrays.asList( path.split( "/" ) ) )
            if ( !segment.isEmpty() )
                segments.add( segment );
        if ( token == RemoteSystemToken.AZURE_GIT )
            segments.remove( "_git" );
        if ( token == RemoteSystemToken.BITBUCKET_SERVER && segments.size() >= 4 && "projects".equals( segments.get( 0 ) )
             && "repos".equals( segments.get( 2 ) ) )
            segments = Arrays.asList( segments.get( 1 ), segments.get( 3 ) );
        String fullName = String.join( "/", segments );
        // Only a final ".git" is cut; a ".git" inside an earlier segment stays as it is.
        return fullName.endsWith( ".git" ) ? fullName.substring( 0, fullName.length() - 4 ) : fullName;
    }
}
