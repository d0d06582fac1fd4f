/*
 * Renders an ErrorMessageFeed as RSS 0.91 and checks the exact markup of its item and image block,
 * including the CRLF line ends.
 */
package com.welvitro.ccollab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.feeds.RssV091;

/**
 * A feed that failed gives the error as its one item, with the server's image linking to the
 * configured external address.
 */
class ErrorMessageFeedTest
{
    @Test
    void errorFeedAsRss() throws Exception
    {
        // An embedded engine supplies the system globals the feed reads.
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        // The external URL set here is the one the image link must show.
        engine.getSystemGlobals().setUrlExternal( "http://review.example.test/" );
        final StringWriter out = new StringWriter();

        new RssV091().write( out, new ErrorMessageFeed( engine, "no such user" ), 10 );

        final String rss = out.toString();
        // The expected title has two spaces after "Feed Error:", and the assertion matches the
        // output character for character.
        assertTrue( rss.contains( "<item>\r\n<title>Feed Error:  no such user</title>\r\n<description>no such user</description>\r\n" ), rss );
        // The rss text is passed as the failure message, so a mismatch shows the whole output.
        assertTrue( rss.contains( "<url>http://vendor.example/i/icons/check2.png</url>\r\n<link>http://review.example.test/</link>\r\n"
                                  + "<width>16</width>\r\n<height>16</height>\r\n</image>" ), rss );
    }
}
