/*
 * Builds a review holding one added file version and one user comment in an embedded engine. It
 * writes the review twice with DataModelObjectXmlWriter under a "reviews" root, first without
 * metrics and then with them, and parses the output with DOM. The checks cover attribute values,
 * XML escaping of "<", ">" and "&", and that metrics appear only in the second review. The
 * writer's calls follow document order: document start, open root, the reviews, close root, close.
 */
package com.welvitro.ccollab.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.utils.Hashing;

/** The reviews XML of the command-line clients: a review with its file and a remark on it, without and with metrics. */
class DataModelObjectXmlWriterTest
{
    @Test
    void reviewWithMaterialsAndConversations() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = engine.userCreate( "alice" );
        // The angle brackets in the title must be escaped; otherwise parsing fails or the title
        // read back differs.
        final Review review = engine.reviewCreate( alice, "Parser <v2>" );
        // The changelist uses no SCM and a new random GUID.
        final Changelist changelist = engine.changelistCreate( null, engine.scmNone(), Hashing.getGuid(), new Date(), "alice", "first", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, null, ChangeType.ADDED,
                                                             FileSource.UNKNOWN, null );
        version.setContent( "class Parser {}\n".getBytes( StandardCharsets.UTF_8 ) );
        review.addChangelist( changelist, alice, false, false, true, false );
        // The "&" in the remark checks escaping of element text.
        Workflow.addComment( review, alice, version, new LineLocator( 1 ), "Needs a & b", null, CommentType.USER_COMMENT );

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataModelObjectXmlWriter xml = new DataModelObjectXmlWriter( out );
        xml.printDocumentStart();
        xml.printElementStart( "reviews" );
        // The last argument chooses whether metrics are written; this first copy has none.
        xml.printReviewDeep( "review", review, false );
        xml.printReviewDeep( "review", review, true );
        xml.printElementEnd();
        // Closing flushes the writer, so out holds the whole document before it is parsed.
        xml.close();

        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( out.toByteArray() ) );
        // item(0) is the first copy, the one written without metrics.
        final Element written = (Element) document.getElementsByTagName( "review" ).item( 0 );
        assertEquals( "Parser <v2>", written.getAttribute( "title" ) );
        assertEquals( "alice", written.getAttribute( "creator" ) );
        final Element file = (Element) written.getElementsByTagName( "version" ).item( 0 );
        // Path and change type are joined so that one assertion checks both.
        assertEquals( "src/Parser.java ADDED", file.getAttribute( "path" ) + " " + file.getAttribute( "change-type" ) );
        final Element remark = (Element) written.getElementsByTagName( "comment" ).item( 0 );
        assertEquals( "Needs a & b " + version.getId(), remark.getTextContent() + " " + remark.getAttribute( "version-id" ) );
        // Only the first copy is searched here, and it holds no metrics element.
        assertEquals( 0, written.getElementsByTagName( "metrics" ).getLength() );
        // The first metrics element in the document therefore belongs to the second copy.
        final Element metrics = (Element) document.getElementsByTagName( "metrics" ).item( 0 );
        // One comment and one current version, matching what was added above.
        assertEquals( "1 1", metrics.getAttribute( "comments" ) + " " + metrics.getAttribute( "current-versions" ) );
    }
}
