package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.naming.Context;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.collections.Pair;
import com.welvitro.utils.Hashing;

/**
 * The web client's file view through the servlets as web.xml declares them, on an embedded
 * database bound where the server finds it (java:/comp/env/jdbc/collabserver) and the document
 * and spreadsheet providers the server's start makes: two uploads of a Java file, a PNG and an
 * XLSX, and a PDF, in one review.
 */
class RpcGwtServletFileTest
{
    private static final String LEXER1 = "package demo;\n\n/** Splits text. */\npublic class Lexer\n{\n    int a;\n    int b;\n    int c;\n    int d;\n    int e;\n}\n";
    private static final String LEXER2 = LEXER1.replace( "Splits text.", "Splits text into tokens." ).replace( "int e;", "int e;\n    int f;" );

    private static RpcGwtServlet rpc;
    private static Review review;
    private static Version lexer1, lexer2, logo1, logo2, budget1, budget2, spec, guideBase;

    @BeforeAll
    static void serverWithAReview() throws Exception
    {
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        final JDBCDataSource database = new JDBCDataSource();
        database.setUrl( "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false" );
        database.setUser( "SA" );
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName() );
        Naming.env = Map.of( "jdbc/collabserver", database );
        for ( String start : new String[] { "initializeDocumentConversion", "initializeSpreadsheetConversion" } )
        {
            final Method method = CodeCollaborator.class.getDeclaredMethod( start );
            method.setAccessible( true );
            method.invoke( CodeCollaborator.getInstance() );
        }
        final Engine engine = CollabReusable.getEngine( null );
        engine.upgradeDataStore( false );
        engine.getSystemGlobals().setImageFilePatterns( "*.png" );
        final User alice = engine.userCreate( "alice" );
        CollabReusable.setCurrentUser( alice );
        review = engine.reviewCreate( alice, "Lexer" );
        for ( Role role : review.getPossibleRoles() )
            if ( role.isAuthor() )
                review.setAssignments( alice, List.of( new Review.AssignmentInfo( alice, role ) ) );
        final Changelist first = changelist( engine );
        lexer1 = version( engine, first, "src/Lexer.java", ChangeType.ADDED, LEXER1.getBytes( StandardCharsets.UTF_8 ), null );
        logo1 = version( engine, first, "img/logo.png", ChangeType.ADDED, png( 10 ), null );
        budget1 = version( engine, first, "data/budget.xlsx", ChangeType.ADDED, xlsx( "1000" ), null );
        spec = version( engine, first, "docs/spec.pdf", ChangeType.ADDED, pdf(), null );
        review.addChangelist( first, alice, false, false, true, false );
        final Changelist second = changelist( engine );
        lexer2 = version( engine, second, "src/Lexer.java", ChangeType.MODIFIED, LEXER2.getBytes( StandardCharsets.UTF_8 ), lexer1 );
        logo2 = version( engine, second, "img/logo.png", ChangeType.MODIFIED, png( 20 ), logo1 );
        budget2 = version( engine, second, "data/budget.xlsx", ChangeType.MODIFIED, xlsx( "1100" ), budget1 );
        // a checked-in file's version before its change, kept outside the review's changelists
        guideBase = version( engine, changelist( engine ), "docs/guide.pdf", ChangeType.MODIFIED, pdf(), null );
        version( engine, second, "docs/guide.pdf", ChangeType.MODIFIED, pdf(), guideBase );
        review.addChangelist( second, alice, false, false, true, false );
        rpc = (RpcGwtServlet) servlet( "/rpcgwtservlet" );
    }

    /** The file of a version with its versions, participants and conversations (the overall one on every version), the version shown first; opening it is recorded. */
    @Test
    void reviewFile()
    {
        final DMUnversionedReviewFile file = rpc.getReviewFile( review.getId(), lexer2.getId(), null, false, false, false );
        assertEquals( List.of( lexer1.getId(), lexer2.getId() ), file.getVersions().stream().map( version -> version.getId() ).toList() );
        assertEquals( lexer2.getId(), file.getFileChangeInformation().getDefaultChangedData().getPreviousVersionId(), "all changes of an added file: itself" );
        assertEquals( 1, file.getParticipants().size() );
        assertTrue( rpc.createUserVersionAction( lexer2.getId(), review.getId() ) > 0 );
        assertEquals( 1, CollabReusable.getEngine( null ).loadEngineObjectById( Version.class, lexer2.getId() ).findAllUserVersionActions().size() );
        assertThrows( ServiceException.class, () -> rpc.getReviewFile( review.getId(), 999, null, false, false, false ) );
        final DMUnversionedReviewFile first = rpc.getReviewFile( review.getId(), lexer1.getId(), null, false, false, false );
        assertEquals( lexer1.getId(), first.getFileChangeInformation().getDefaultChangedData().getCurrentVersionId(), "the first upload is shown when asked for" );
        assertNotNull( first.getOverallConversation().getLocator( first.getFileChangeInformation().getDefaultChangedData().getCurrentVersionId() ),
                       "the file's overall conversation has a place on the version the viewer shows" );
    }

    /** The changed lines side by side and over/under, coloured by the Java schema, the unchanged ones elided and expanded on demand. */
    @Test
    void textDiff()
    {
        String html = rpc.getTextDiff( review.getId(), lexer2.getId(), lexer1.getId(), DiffOrientation.SIDE_BY_SIDE, null, false, false, false, true,
                                       DisplayOrder.AFTER_ON_RIGHT, 1, true, 4, false ).getHtml().getSafeHtml().asString();
        assertTrue( html.contains( "<tbody class=\"changeSection\"><tr id=\"l3\"" ) && html.contains( "<tbody class=\"addSection\"><tr id=\"l11\"" ), html );
        assertTrue( html.contains( "<span class=\"Keyword\">int</span>" ) && html.contains( "<span class=SubMatch>" ), html );
        final Matcher elided = Pattern.compile( "<div id=\"elidedContext0\"><span>(\\d+)</span><span>(\\d+)</span><span>(\\d+)</span>" ).matcher( html );
        assertTrue( elided.find(), html );
        final String context = rpc.getTextDiffContext( review.getId(), lexer2.getId(), lexer1.getId(), Integer.parseInt( elided.group( 1 ) ),
                                                       Integer.parseInt( elided.group( 2 ) ), Integer.parseInt( elided.group( 3 ) ), DiffOrientation.OVER_UNDER,
                                                       null, false, false, false, DisplayOrder.AFTER_ON_RIGHT, true, 4, false ).getSafeHtml().asString();
        assertTrue( context.startsWith( "<tbody class=\"contextSection\"><tr id=\"l5\"" ), context );
        html = rpc.getTextDiff( review.getId(), lexer2.getId(), lexer1.getId(), DiffOrientation.OVER_UNDER, null, false, false, false, false,
                                DisplayOrder.AFTER_ON_RIGHT, 1, false, 4, false ).getHtml().getSafeHtml().asString();
        assertTrue( html.contains( "<tbody class=\"deleteSection\">" ) && !html.contains( "Keyword" ) && !html.contains( "elidedContext" ), html );
        final Pair<?, ?> sides = rpc.getSideBySideNonWrappedTextDiff( review.getId(), lexer2.getId(), lexer1.getId(), null, false, false, false, false,
                                                                     DisplayOrder.AFTER_ON_RIGHT, 1, true, 4 ).getHtml();
        assertTrue( sides.getA().toString().length() > 0 );
    }

    /** Both versions of the image are read; a file that is no image is refused. */
    @Test
    void imageDiff()
    {
        assertTrue( rpc.checkImageDiff( review.getId(), logo2.getId(), logo1.getId() ) );
        assertThrows( ServiceException.class, () -> rpc.checkImageDiff( review.getId(), lexer2.getId(), lexer1.getId() ) );
    }

    /** The sheets of both workbooks, the changed cell marked, and the next difference found. */
    @Test
    void spreadsheetDiff()
    {
        assertEquals( List.of( "Budget" ), rpc.getWorkbookDiff( review.getId(), budget2.getId(), budget1.getId() ).getAfterSheets() );
        final Pair<IWorksheetDiff, IWorksheetDiff> sheets = rpc.getWorksheetDiffs( review.getId(), budget2.getId(), budget1.getId(), null, false, true );
        assertTrue( sheets.getA().getTableHtml().asString().contains( "<td style=\"background-color:#fff5cc\"><div><span>1100</span>" ),
                    sheets.getA().getTableHtml().asString() );
        assertEquals( 2, sheets.getB().getNumRows() );
        final QualifiedLocator next = rpc.findNextWorkbookDiff( review.getId(), budget2.getId(), budget1.getId(), false, true, null, null, true );
        assertEquals( new CellLocator( "Budget", 1, 1 ), next.getLocator() );
    }

    /** A document page as the document servlet sends it (pages count from 1, as the web client asks): JPEG as base64, also of a base version; no page beyond the last one. */
    @Test
    void documentPages() throws Exception
    {
        final HttpServlet pages = servlet( "/document" );
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final int[] status = { 200 };
        pages.service( request( Map.of( "v", spec.getId(), "r", review.getId(), "p", 1, "s", 100, "t", "BASE64" ) ), response( body, status ) );
        final byte[] jpeg = Base64.getDecoder().decode( body.toString( StandardCharsets.US_ASCII ) );
        assertNotNull( ImageIO.read( new java.io.ByteArrayInputStream( jpeg ) ) );
        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userByLogin( "alice" ) );
        pages.service( request( Map.of( "v", spec.getId(), "r", review.getId(), "p", 2, "s", 100, "t", "BASE64" ) ), response( body, status ) );
        assertEquals( 404, status[0] );
        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userByLogin( "alice" ) );
        pages.service( request( Map.of( "v", guideBase.getId(), "r", review.getId(), "p", 1, "s", 100, "t", "BASE64" ) ), response( body, status ) );
        assertEquals( 200, status[0] );
        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userByLogin( "alice" ) );
    }

    /** The document view's zoom settings of the server's VM reach the client; other VM settings don't. */
    @Test
    void vmOptionsAreOnlyThoseTheClientReads()
    {
        System.setProperty( "com.welvitro.web.diffviewer.zoom.scale.min", "25" );
        assertEquals( "25", rpc.getVMOption( "com.welvitro.web.diffviewer.zoom.scale.min" ) );
        System.clearProperty( "com.welvitro.web.diffviewer.zoom.scale.min" );
        assertNull( rpc.getVMOption( "java.version" ) );
    }

    /** The external diff tool gets files only with a review that the user may see, whatever versions are asked for. */
    @Test
    void externalDiffOnlyOfAReviewTheUserMaySee() throws Exception
    {
        final Field started = CollabReusable.class.getDeclaredField( "initComplete" );
        started.setAccessible( true );
        started.set( null, true ); // as after the server's start
        final Engine engine = CollabReusable.getEngine( null );
        final Review hidden = engine.reviewCreate( engine.userByLogin( "alice" ), "Hidden" );
        hidden.setReviewAccess( ReviewAccess.PARTICIPANTS );
        CollabReusable.setCurrentUser( engine.userCreate( "carol" ) );
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        servlet( "/externaldiff" ).service( request( Map.of( "beforeversionid", lexer1.getId(), "afterversionid", lexer2.getId(), "reviewid", hidden.getId() ) ),
                                            response( body, new int[1] ) );
        assertEquals( "Invalid request.", body.toString( StandardCharsets.UTF_8 ) );
        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userByLogin( "alice" ) );
    }

    /** Comments and defects at a line, read marks, editing and deleting a comment, editing a defect, moving the conversation. */
    @Test
    void conversations()
    {
        final LineLocation line = new LineLocation();
        line.setReviewID( review.getId() );
        line.setVersionID( lexer2.getId() );
        line.setLineNumber( 3 );
        rpc.createCommentAt( line, "Tokens of what?", null );
        DMConversation convo = lineConversation( 3 );
        final IComment comment = convo.getComments().get( 0 );
        assertTrue( comment.isEditable() );
        rpc.editComment( comment.getId(), "Tokens of the text?" );
        rpc.createCommentAt( line, "Also: what about blanks?", convo.getConversationId() );
        rpc.createDefectAt( line, "Says nothing about blanks", new ArrayList<>(), convo.getConversationId() );
        convo = lineConversation( 3 );
        assertEquals( List.of( "Tokens of the text?", "Also: what about blanks?" ), convo.getComments().stream().map( IComment::getText ).toList() );
        rpc.deleteComment( convo.getComments().get( 1 ).getId() );
        rpc.updateDefect( convo.getDefects().get( 0 ).getId(), "Says nothing about blanks&nbsp;(edited)", new ArrayList<>() );
        rpc.markDefectFixed( convo.getDefects().get( 0 ).getId() );
        rpc.markConversationsRead( new ArrayList<>( List.of( convo.getComments().get( 0 ).getId() ) ) );
        convo = lineConversation( 3 );
        assertEquals( 1, convo.getComments().size() );
        assertEquals( DefectState.FIXED, convo.getDefects().get( 0 ).getState() );
        assertEquals( "Says nothing about blanks (edited)", convo.getDefects().get( 0 ).getText(), "the editor's HTML is stored as the text it shows" );

        line.setLineNumber( 4 );
        final int commentId = convo.getComments().get( 0 ).getId();
        assertThrows( ServiceException.class, () -> rpc.moveConvoByCommentId( review.getId(), lexer2.getId(), commentId, line ), "moving is off" );
        CollabReusable.getEngine( null ).getSystemGlobals().setAllowMovingComments( true );
        rpc.moveConvoByDefectId( review.getId(), lexer2.getId(), convo.getDefects().get( 0 ).getId(), line );
        assertEquals( List.of( "Tokens of the text?" ), lineConversation( 4 ).getComments().stream().map( IComment::getText ).toList() );
        assertEquals( 1, lineConversation( 4 ).getDefects().size() );

        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userCreate( "bob" ) );
        line.setLineNumber( 6 );
        rpc.createCommentAt( line, "And int c?", null );
        CollabReusable.setCurrentUser( CollabReusable.getEngine( null ).userByLogin( "alice" ) );
        assertFalse( lineConversation( 6 ).isRead() );
        rpc.markConversationRead( lineConversation( 6 ).getComments().get( 0 ).getId() );
        assertTrue( lineConversation( 6 ).isRead(), "the web client names the conversation by its first comment" );
    }

    /** A version's list holds its own overall conversation once started, and none that has no place in the version. */
    @Test
    void overallConversationsAreListedOnTheirOwnVersion()
    {
        final OverallLocation first = new OverallLocation(), second = new OverallLocation();
        first.setReviewID( review.getId() );
        first.setVersionID( logo1.getId() );
        second.setReviewID( review.getId() );
        second.setVersionID( logo2.getId() );
        rpc.createCommentAt( first, "The first logo is too small", null );
        assertTrue( rpc.getReviewFile( review.getId(), logo2.getId(), null, false, false, false ).getConversations().isEmpty(), "no place on the second" );
        rpc.createCommentAt( second, "Better", null );
        final DMUnversionedReviewFile file = rpc.getReviewFile( review.getId(), logo2.getId(), null, false, false, false );
        assertEquals( List.of( file.getOverallConversation() ), file.getConversations() );
        assertEquals( "Better", file.getOverallConversation().getComments().get( 0 ).getText() );
    }

    private static DMConversation lineConversation( int number )
    {
        for ( DMConversation convo : rpc.getReviewFile( review.getId(), lexer2.getId(), null, false, false, false ).getConversations() )
            if ( new LineLocator( number ).equals( convo.getOriginLocator() ) )
                return convo;
        throw new AssertionError( "no conversation at line " + number );
    }

    /** The servlet that web.xml maps to the path, made as the container makes it. */
    private static HttpServlet servlet( String path ) throws Exception
    {
        final String webXml = Files.readString( new File( "src/main/webapp/WEB-INF/web.xml" ).toPath() );
        final Matcher mapping = Pattern.compile( "<servlet-name>(\\w+)</servlet-name>\\s*<url-pattern>" + Pattern.quote( path ) + "</url-pattern>" ).matcher( webXml );
        assertTrue( mapping.find(), path );
        final Matcher servlet = Pattern.compile( "<servlet-name>" + mapping.group( 1 ) + "</servlet-name>\\s*<servlet-class>([\\w.]+)</servlet-class>" ).matcher( webXml );
        assertTrue( servlet.find(), mapping.group( 1 ) );
        return (HttpServlet) Class.forName( servlet.group( 1 ) ).getDeclaredConstructor().newInstance();
    }

    private static HttpServletRequest request( Map<String, Object> parameters )
    {
        return (HttpServletRequest) Proxy.newProxyInstance( RpcGwtServletFileTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            ( proxy, method, args ) -> switch ( method.getName() ) {
                case "getParameter" -> parameters.containsKey( args[0] ) ? String.valueOf( parameters.get( args[0] ) ) : null;
                case "getMethod" -> "GET";
                case "getProtocol" -> "HTTP/1.1";
                default -> null;
            } );
    }

    private static HttpServletResponse response( ByteArrayOutputStream body, int[] status )
    {
        body.reset();
        status[0] = 200;
        final ServletOutputStream out = new ServletOutputStream()
        {
            @Override public void write( int b ) { body.write( b ); }
            @Override public boolean isReady() { return true; }
            @Override public void setWriteListener( WriteListener listener ) { }
        };
        return (HttpServletResponse) Proxy.newProxyInstance( RpcGwtServletFileTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
            ( proxy, method, args ) -> {
                if ( method.getName().equals( "sendError" ) )
                    status[0] = (Integer) args[0];
                return method.getName().equals( "getOutputStream" ) ? out : null;
            } );
    }

    /** The naming context of the test: java:/comp/env holds the database. */
    public static class Naming implements javax.naming.spi.InitialContextFactory
    {
        static Map<String, Object> env;

        @Override
        public Context getInitialContext( Hashtable<?, ?> environment )
        {
            return context( Map.of( "java:/comp/env", context( env ) ) );
        }

        private static Context context( Map<String, Object> names )
        {
            return (Context) Proxy.newProxyInstance( Naming.class.getClassLoader(), new Class<?>[] { Context.class },
                ( proxy, method, args ) -> method.getName().equals( "lookup" ) ? names.get( String.valueOf( args[0] ) ) : null );
        }
    }

    private static Changelist changelist( Engine engine )
    {
        return engine.changelistCreate( null, engine.scmNone(), Hashing.getGuid(), new Date(), "alice", "change", "host-1" );
    }

    private static Version version( Engine engine, Changelist changelist, String path, ChangeType changeType, byte[] content, Version previous )
    {
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, path, null, null, changeType, FileSource.UNKNOWN, null );
        version.setContent( content );
        if ( previous != null )
            version.setPreviousVersion( previous );
        return version;
    }

    private static byte[] png( int width ) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( width, 10, BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    private static byte[] xlsx( String rent ) throws Exception
    {
        try ( XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream() )
        {
            final org.apache.poi.xssf.usermodel.XSSFSheet sheet = workbook.createSheet( "Budget" );
            sheet.createRow( 0 ).createCell( 0 ).setCellValue( "Rent" );
            sheet.getRow( 0 ).createCell( 1 ).setCellValue( "Cost" );
            sheet.createRow( 1 ).createCell( 0 ).setCellValue( "Rent" );
            sheet.getRow( 1 ).createCell( 1 ).setCellValue( rent );
            workbook.write( out );
            return out.toByteArray();
        }
    }

    private static byte[] pdf() throws Exception
    {
        try ( PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() )
        {
            document.addPage( new PDPage() );
            document.save( out );
            return out.toByteArray();
        }
    }
}
