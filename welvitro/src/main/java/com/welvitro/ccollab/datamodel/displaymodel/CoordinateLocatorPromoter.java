/*
 * Moves a pin on a page of one version to the page of another version whose rendered image is
 * identical, keeping the coordinates and the pin number. Each version's pages are rendered once at
 * 100% zoom through its engine's DocumentProvider and reduced to MD5 digests. The digests are
 * cached by version id until clearCache.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.utils.Hashing;

/**
 * Carries pins on document pages from one version of a file to another: a pin goes to the page of
 * the other version whose image is the same as that of its own page (pages inserted or removed
 * before it move it), the nearest such page to its page number; when the page is in the other
 * version no more, the pin stays at its page number if the other version has that page. The page
 * images of the versions (rendered by the engine's DocumentProvider) are compared by digest and
 * the digests kept until clearCache.
 */
public class CoordinateLocatorPromoter
{
    /** The digests of the page images (the first page first), by version id. */
    private final Map<Integer, List<String>> pageDigests = new HashMap<Integer, List<String>>();

    public CoordinateLocatorPromoter()
    {
    }

    /**
     * The pin at the locator of version from, at its place in version to (same coordinates on the
     * page found as the class says); null when version to has no page for it.
     *
     * @throws IOException when the pages of a version can't be rendered or read
     */
    public CoordinateLocator promote( LogicalVersion from, LogicalVersion to, CoordinateLocator locator ) throws IOException
    {
        final Version fromVersion = from.getRealVersion();
        final Version toVersion = to.getRealVersion();
        // Same stored version: the pin is returned as it is, and no pages are rendered.
        if ( fromVersion.equals( toVersion ) )
            return locator;
        final List<String> fromPages = pageDigests( fromVersion );
        final List<String> toPages = pageDigests( toVersion );
        final int page = locator.getPage();
        // 0 means no page has been found yet; page numbers start at 1.
        int target = 0;
        // A page number outside version from skips the search and falls through to the same-number
        // rule.
        if ( page >= 1 && page <= fromPages.size() )
        {
            final String digest = fromPages.get( page - 1 );
            // Among matching pages the one nearest the old number wins, the earlier one on a tie:
            // a pin on page 3 whose image is on pages 2 and 4 of version to goes to page 2.
            for ( int number = 1; number <= toPages.size(); number++ )
                if ( toPages.get( number - 1 ).equals( digest ) && ( target == 0 || Math.abs( number - page ) < Math.abs( target - page ) ) )
                    target = number;
        }
        // With no identical page, the pin keeps its page number if version to has that page, else
        // the result is null.
        if ( target == 0 && page >= 1 && page <= toPages.size() )
            target = page;
        // The coordinates are copied as they are, with no scaling between pages.
        return target == 0 ? null : new CoordinateLocator( target, locator.getX(), locator.getY(), locator.getPinNumber() );
    }

    /** Forgets the page digests worked out so far. */
    public void clearCache()
    {
        pageDigests.clear();
    }

    private List<String> pageDigests( Version version ) throws IOException
    {
        final List<String> known = pageDigests.get( version.getId() );
        if ( known != null )
            return known;
        final DocumentProvider documents = version.getEngine().getDocumentProvider();
        final int pageCount = documents.getPageCount( version );
        final List<String> digests = new ArrayList<String>( pageCount );
        // The try closes each stream before the next page is read; an IOException on any page
        // leaves nothing cached for the version.
        for ( int page = 1; page <= pageCount; page++ )
            try ( InputStream image = documents.getPageData( version, ZoomScale.ONEHUNDRED_PERCENT, page ) )
            {
                // A page with no image data gets an empty digest, which equals the digest of every
                // other such page.
                digests.add( image == null ? "" : Hashing.getMD5( IOUtils.toByteArray( image ) ) );
            }
        pageDigests.put( version.getId(), digests );
        return digests;
    }
}
