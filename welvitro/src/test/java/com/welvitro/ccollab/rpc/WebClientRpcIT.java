/*
 * Runs the packaged server and sends it the web client's RPC calls over HTTP. startServer first
 * reads the war to find the serialization policies by the types they name, then starts a fresh
 * server with bin/start-server.sh. Every request goes through one HttpClient with a cookie
 * manager, so the session carries across tests. The ordered tests depend on one another:
 * initialisation, the admin login, the licence choice and the reviews made earlier are all state
 * that later tests assume. call builds each GWT-RPC payload with its string table and fetches a
 * new XSRF token from gwt/xsrf every time.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web client's GWT-RPC calls as its browser sends them (POST with an XSRF token from gwt/xsrf,
 * cacheable calls as GET) to a server started the way users start it (bin/start-server.sh, fresh
 * embedded database), in the order of a first run. Runs after the war is packaged (mvn verify); the
 * system properties webclient.it.port and webclient.it.shutdownPort choose the server's ports.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class WebClientRpcIT
{
    /**
     * All paths assume the JVM runs with the module as its working directory.
     */
    private static final File MODULE = new File( System.getProperty( "user.dir" ) );
    /**
     * Deleted before each start so the server begins with an empty embedded database.
     */
    private static final File SERVER_HOME = new File( MODULE, "target/web-client-rpc-server" );
    private static final String API = "com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi";
    private static final String DEBUG_API = "com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi";
    /**
     * The string-table entry that call uses as the type of every String argument.
     */
    private static final String STRING = "java.lang.String/2004016611";

    /**
     * Stays null until startServer has got past its assumption, and stopServer checks it before
     * running the stop script.
     */
    private static String base;
    /**
     * Strong name of the main module's serialization policy; it is also sent as X-GWT-Permutation
     * on every POST.
     */
    private static String policy;
    /**
     * The policy file's text, searched by signature for the type names of model classes.
     */
    private static String policyText;
    /**
     * A policy that names XsrfToken but not ServerNotInitializedReason, so it is a different file
     * from the main policy.
     */
    private static String xsrfPolicy;
    private static String debugPolicy;
    private static HttpClient browser;

    @BeforeAll
    static void startServer() throws Exception
    {
        // The first .war in target is used; with none, indexing the empty array throws before
        // anything starts.
        final File war = new File( MODULE, "target" ).listFiles( ( dir, name ) -> name.endsWith( ".war" ) )[ 0 ];
        try ( ZipFile zip = new ZipFile( war ) )
        {
            policy = policyOf( zip, "com.welvitro.ccollab.CcollabWebclient/", "ServerNotInitializedReason", null );
            // Read only when a main policy was found, since getEntry would have nothing to open
            // otherwise.
            policyText = policy == null ? null
                    : new String( zip.getInputStream( zip.getEntry( "com.welvitro.ccollab.CcollabWebclient/" + policy + ".gwt.rpc" ) ).readAllBytes(),
                                  StandardCharsets.UTF_8 );
            xsrfPolicy = policyOf( zip, "com.welvitro.ccollab.CcollabWebclient/", "XsrfToken", "ServerNotInitializedReason" );
            debugPolicy = policyOf( zip, "com.welvitro.ccollab.CcollabWebclientDebug/", "AlignedLogRecord", null );
        }
        // Without the web client in the war the tests are skipped, not failed.
        assumeTrue( policy != null && debugPolicy != null, "the web client is not in the war" );
        FileUtils.deleteDirectory( SERVER_HOME );
        final ProcessBuilder start = new ProcessBuilder( "bin/start-server.sh" ).directory( MODULE ).inheritIO();
        // freePort is evaluated even when the property is set, because it is the default argument.
        final int port = Integer.getInteger( "webclient.it.port", freePort() );
        start.environment().put( "SKIP_BUILD", "1" );
        start.environment().put( "MVN_FLAGS", "-o" );
        start.environment().put( "SERVER_HOME", SERVER_HOME.getPath() );
        start.environment().put( "SERVER_PORT", String.valueOf( port ) );
        start.environment().put( "SERVER_SHUTDOWN_PORT", String.valueOf( Integer.getInteger( "webclient.it.shutdownPort", freePort() ) ) );
        final Process process = start.start();
        // The script has to exit with status 0 within five minutes; otherwise the whole class
        // fails here.
        assertTrue( process.waitFor( 5, TimeUnit.MINUTES ) && process.exitValue() == 0, "start-server.sh failed" );
        base = "http://localhost:" + port + "/";
        browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        get( "ui" ); // the host page starts the session whose cookie the XSRF tokens are made from
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // Nothing to stop when startServer returned before the server was started.
        if ( base == null )
            return;
        final ProcessBuilder stop = new ProcessBuilder( "bin/stop-server.sh" ).directory( MODULE ).inheritIO();
        stop.environment().put( "SERVER_HOME", SERVER_HOME.getPath() );
        // The stop script gets up to a minute, and its outcome is not checked.
        stop.start().waitFor( 1, TimeUnit.MINUTES );
    }

    @Test
    @Order( 1 )
    void newServerAsksToBeInitialised() throws Exception
    {
        // Before initialisation the globals call answers with an exception, not data.
        assertHas( call( "getClientSystemGlobals" ), "//EX", "ServerNotInitializedException" );
        assertHas( call( "getWhyServerNotInitialized" ), "//OK[0,1,", "ServerNotInitializedReason" ); // 0: INITIALIZE
        assertHas( call( "initializeServer" ), "//OK[[]" );
        assertHas( call( "getDefaultWebUITheme" ), "//OK", "WebUITheme" ); // the login page's style, before anyone logs in
        assertHas( call( "getClientSystemGlobals" ), "NotAuthorizedException" ); // initialised: now a login is needed
    }

    @Test
    @Order( 2 )
    void loginRefusesAWrongPasswordAndLogsOut() throws Exception
    {
        assertHas( call( "login", "admin", "wrong" ), "//EX", "Could not authenticate" );
        // A successful login answers OK with a Boolean.
        assertHas( call( "login", "admin", "admin" ), "//OK[1,1,", "java.lang.Boolean" );
        assertHas( call( "getCurrentUser" ), "//OK", "\"admin\"" );
        // After logout and a fresh page load, the same session cookie jar must no longer get a
        // current user.
        call( "logout" );
        get( "ui" ); // the client loads its page again
        assertHas( call( "getCurrentUser" ), "NotAuthorizedException" );
    }

    @Test
    @Order( 3 )
    void firstRunTakesTheFreeEditionAndRefusesAHandTypedCode() throws Exception
    {
        // The previous test logged out, so this one logs in again.
        call( "login", "admin", "admin" );
        assertHas( call( "getClientSystemGlobals" ), "#init:" ); // the administrator is sent to the first-run page
        assertHas( call( "getProductList" ), "free-fixed", "collab-fixed" );
        assertHas( call( "activateProductFirstRun", "collab-fixed", "ABCD-EFGH-IJKL" ), "//EX", "\"Unfortunately, that does not appear to be a valid license code." );
        // The free edition takes an empty code and ends first run, which removes the #init:
        // redirect.
        assertHas( call( "activateProductFirstRun", "free-fixed", "" ), "//OK[[]" );
        assertFalse( call( "getClientSystemGlobals" ).contains( "#init:" ) );
        assertHas( call( "activateProductFirstRun", "collab-fixed", "" ), "//EX", "has already been initialized" ); // no trial asked for
    }

    @Test
    @Order( 4 )
    void dashboardShowsTheActionItemsOfReviewsAndItsColumns() throws Exception
    {
        // The JSON API gives a login ticket, and the regex takes its word characters.
        final String ticket = postJson( "[{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"admin\"}}]" );
        final Matcher uid = Pattern.compile( "\"loginTicket\":\"(\\w+)\"" ).matcher( ticket );
        assertTrue( uid.find(), ticket );
        // Authenticate and createReview go in one batch, with the creation after the
        // authentication.
        assertHas( postJson( "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + uid.group( 1 ) + "\"}},"
                             + "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"Parser rework\"}}]" ), "reviewId" );
        // A second review is made through GWT-RPC; its reply carries an Integer.
        assertHas( call( "createReview", "Lexer speed-up" ), "java.lang.Integer" );
        assertHas( call( "getDashboardData", true, true ), "Parser rework", "Lexer speed-up", "\"Deadline\"" );
        // Removing and re-adding the Deadline column must show in the dashboard data each time,
        // here read with both flags false.
        call( "removeUserDashboardColumn", 1, "Deadline" );
        assertFalse( call( "getDashboardData", false, false ).contains( "\"Deadline\"" ) );
        call( "addUserDashboardColumn", 1, "Deadline" );
        assertHas( call( "getDashboardData", false, false ), "\"Deadline\"" );
        // The filter text keeps only the review whose title matches and leaves out the other.
        assertHas( call( "filterCurrentUserActionItems", 1, "lexer" ), "Lexer speed-up" );
        assertFalse( call( "filterCurrentUserActionItems", 1, "lexer" ).contains( "Parser rework" ) );
    }

    @Test
    @Order( 5 )
    void administratorsReadSearchSettingsAndThemes() throws Exception
    {
        final String before = call( "getSearchSettings" );
        assertHas( before, "CtxIndexSyncType" );
        // synchronisation AUTOMATIC (ordinal 1), optimisation on, the other values unset; the fields go by name
        final String moduleBase = base + "com.welvitro.ccollab.CcollabWebclient/";
        final String[] token = xsrfToken( moduleBase );
        // Built by hand because call only handles String, int and boolean arguments; object
        // arguments need their type signatures from the policy text.
        assertHas( post( "rpcgwtservlet", moduleBase, String.format( "7|2|8|%s|%s|%s|%s|%s|applySearchSettings|%s|%s|1|2|3|4|5|6|1|7|7|0|0|0|0|8|1|0|0|0|0|0|0|0|0|1|0|0|",
                moduleBase, policy, token[ 0 ], token[ 1 ], API, signature( "SearchSettings" ), signature( "CtxIndexSyncType" ) ) ), "//OK[[]" );
        final String after = call( "getSearchSettings" );
        // The settings must differ from before the apply, and two reads after it must agree.
        assertFalse( after.equals( before ), after );
        assertEquals( after, call( "getSearchSettings" ) );
        assertHas( call( "enumWebUIThemes" ), "Standard", "Dark" );
        assertHas( call( "deleteWebUITheme", "standard" ), "//OK[0,1,", "java.lang.Boolean" ); // a built-in theme stays
        assertHas( call( "restoreBuiltInWebUIThemes" ), "//OK[[]" );
    }

    @Test
    @Order( 6 )
    void cacheableCallsComeAsGet() throws Exception
    {
        // The cacheable call comes as a GET, with the method, its parameters and the policy in the
        // query; the service and policy go in headers.
        final HttpResponse<String> reply = browser.send( HttpRequest.newBuilder( URI.create( base + "rpcgwtservlet?m=getLogoImageBase64&p=oLOGIN_LOGO&p=false&psn=" + policy ) )
                .header( "X-SmartBear-ServiceInterfaceName", API ).header( "X-SmartBear-GwtSerializationPolicyStrongName", policy )
                .header( "X-GWT-Module-Base", base + "com.welvitro.ccollab.CcollabWebclient/" ).header( "X-SmartBear-ClientTimestamp", "42" ).build(),
                HttpResponse.BodyHandlers.ofString() );
        assertEquals( "//OK[1,[\"\"],0,7]", reply.body(), "no login logo is shown" );
        // The client timestamp header has to come back unchanged.
        assertEquals( "42", reply.headers().firstValue( "X-SmartBear-ClientTimestamp" ).orElse( null ) );
    }

    @Test
    @Order( 7 )
    void debugClientLogIsWhatTheDataServletHandsBack() throws Exception
    {
        // The log is empty on a new server until the debug client sends one.
        assertHas( get( "data/server?clientLog" ), "No client log available" );
        // debugCall fills the %s placeholders with the debug module base, the debug policy and the
        // debug API, in that order.
        assertEquals( "//OK[[],0,7]", debugCall( "log", "7|0|5|%s|%s|%s|log|java.util.ArrayList/4159755760|1|2|3|4|1|5|5|0|" ) );
        assertFalse( get( "data/server?clientLog" ).contains( "No client log available" ) );
        debugCall( "clearLog", "7|0|4|%s|%s|%s|clearLog|1|2|3|4|0|" );
        assertHas( get( "data/server?clientLog" ), "No client log available" );
        // The reply has to contain the error-report page address that the next two requests
        // follow.
        assertHas( debugCall( "uploadFilesAndGenerateUrlForErrorReport",
                "7|0|8|%s|%s|%s|uploadFilesAndGenerateUrlForErrorReport|" + STRING + "|java.lang.Integer/3438268394|Z|Ann|1|2|3|4|4|5|5|6|7|8|8|0|0|" ),
                "/ui?errorReport\"" );
        assertHas( get( "ui?errorReport" ), "data/server?errorReport" );
        // "PK" is the signature at the start of a zip file.
        assertTrue( get( "data/server?errorReport" ).startsWith( "PK" ), "a zip" );
    }

    private static void assertHas( String reply, String... parts )
    {
        // The failure message shows the missing part and the whole reply.
        for ( String part : parts )
            assertTrue( reply.contains( part ), part + " in " + reply );
    }

    /** The type and hash by which the web client's serialization policy names the class of model. */
    private static String signature( String simpleName )
    {
        // The first com.welvitro class whose simple name matches, with its /hash suffix, is taken
        // from the policy text; with no match the test fails.
        final Matcher name = Pattern.compile( "\\b(com\\.welvitro\\.[\\w.]*\\." + simpleName + "/\\d+)" ).matcher( policyText );
        assertTrue( name.find(), simpleName );
        return name.group( 1 );
    }

    /** A call of the web client's service with string, int and boolean arguments, with an XSRF token as the client sends it. */
    private static String call( String method, Object... args ) throws Exception
    {
        // The string table; the payload refers to its strings by 1-based index.
        final List<String> strings = new ArrayList<String>();
        final String moduleBase = base + "com.welvitro.ccollab.CcollabWebclient/";
        // The module base and policy always become indices 1 and 2.
        final StringBuilder body = new StringBuilder( index( strings, moduleBase ) + "|" + index( strings, policy ) + "|" );
        final String[] token = xsrfToken( moduleBase );
        // With no token, the flags are 0 and no token strings are added.
        final boolean withToken = token != null;
        if ( withToken )
            body.append( index( strings, token[ 0 ] ) ).append( "|" ).append( index( strings, token[ 1 ] ) ).append( "|" );
        body.append( index( strings, API ) ).append( "|" ).append( index( strings, method ) ).append( "|" ).append( args.length ).append( "|" );
        for ( Object arg : args )
            body.append( index( strings, arg instanceof String ? STRING : arg instanceof Integer ? "I" : "Z" ) ).append( "|" );
        for ( Object arg : args )
            body.append( arg instanceof String ? index( strings, (String) arg ) : arg instanceof Boolean ? ( (Boolean) arg ? 1 : 0 ) : arg ).append( "|" );
        // For example, login("admin","admin") with a token has table [module base, policy, token
        // type, token value, API, login, STRING, admin], so the body is 1|2|3|4|5|6|2|7|7|8|8|
        // behind the header 7|2|8|.
        return post( "rpcgwtservlet", moduleBase, "7|" + ( withToken ? 2 : 0 ) + "|" + strings.size() + "|" + String.join( "|", strings ) + "|" + body );
    }

    /** The type signature and value of a new XSRF token from gwt/xsrf, null when the session has none. */
    private static String[] xsrfToken( String moduleBase ) throws Exception
    {
        // Takes the token's type signature and value, the two quoted strings that follow each
        // other in the reply.
        final Matcher token = Pattern.compile( "\"(com\\.google\\.gwt\\.user\\.client\\.rpc\\.XsrfToken/\\d+)\",\"(\\w+)\"" )
                .matcher( post( "gwt/xsrf", moduleBase, "7|0|4|" + moduleBase + "|" + xsrfPolicy + "|com.google.gwt.user.client.rpc.XsrfTokenService|getNewXsrfToken|1|2|3|4|0|" ) );
        return token.find() ? new String[] { token.group( 1 ), token.group( 2 ) } : null;
    }

    private static String debugCall( String method, String payload ) throws Exception
    {
        final String moduleBase = base + "com.welvitro.ccollab.CcollabWebclientDebug/";
        // The payload has three %s placeholders for the module base, the debug policy and the
        // debug API.
        return post( "rpcgwtdebugservlet", moduleBase, String.format( payload, moduleBase, debugPolicy, DEBUG_API ) );
    }

    private static int index( List<String> strings, String value )
    {
        // A repeated string is added only once, so every use of it shares one index, as both
        // "admin" arguments share 8 in the login example.
        if ( !strings.contains( value ) )
            strings.add( value );
        return strings.indexOf( value ) + 1;
    }

    private static String post( String path, String moduleBase, String payload ) throws Exception
    {
        // Every POST, including the xsrf and debug ones, sends the main policy as its permutation.
        return browser.send( HttpRequest.newBuilder( URI.create( base + path ) ).header( "Content-Type", "text/x-gwt-rpc; charset=utf-8" )
                .header( "X-GWT-Permutation", policy ).header( "X-GWT-Module-Base", moduleBase )
                .POST( HttpRequest.BodyPublishers.ofString( payload ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String postJson( String batch ) throws Exception
    {
        // Goes through the same client, so it shares the session cookie of the GWT calls.
        return browser.send( HttpRequest.newBuilder( URI.create( base + "services/json/v1" ) ).header( "Content-Type", "application/json" )
                .POST( HttpRequest.BodyPublishers.ofString( batch ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String get( String path ) throws Exception
    {
        return browser.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /** The strong name of the module's serialization policy that names the type (and not the other one). */
    private static String policyOf( ZipFile war, String module, String type, String without ) throws IOException
    {
        // Entries are read in the zip's own order, and the first policy that matches is returned.
        for ( Enumeration<? extends ZipEntry> entries = war.entries(); entries.hasMoreElements(); )
        {
            final ZipEntry entry = entries.nextElement();
            if ( !entry.getName().startsWith( module ) || !entry.getName().endsWith( ".gwt.rpc" ) )
                continue;
            final String names = new String( war.getInputStream( entry ).readAllBytes(), StandardCharsets.UTF_8 );
            if ( names.contains( type ) && ( without == null || !names.contains( without ) ) )
                return entry.getName().substring( module.length(), entry.getName().length() - ".gwt.rpc".length() );
        }
        // Null when no policy of the module names the type, which makes startServer skip the
        // tests.
        return null;
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system choose a port; the socket closes again before the server binds
        // it.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }
}
