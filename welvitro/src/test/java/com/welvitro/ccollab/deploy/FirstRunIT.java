/*
 * Starts the packaged server with bin/start-server.sh in target/first-run-server on free ports,
 * then drives it over HTTP as a browser would and through the JSON API. startServer sets base and
 * browser, which every helper reads; stopServer runs bin/stop-server.sh only once base has been
 * set. The browser client keeps cookies, so the login session carries from one request to the
 * next, and send returns each reply as its status code, a newline and the body, so pages can be
 * searched and statuses checked. Form posts are built from a page's own hidden inputs plus given
 * values.
 */
package com.welvitro.ccollab.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welvitro.utils.Hashing;

/**
 * The first run as a new user's browser goes through it: the server is started the way users
 * start it (bin/start-server.sh, embedded database, fresh data folder), then the database is
 * initialised, the administrator logs in, takes the Free edition, opens some pages (the user
 * detail report of himself among them), logs out, and
 * a wrong password is refused; through the JSON API a review with a comment is made and read
 * back. Runs after the war is packaged (mvn verify).
 */
class FirstRunIT
{
    /**
     * The working directory, against which the scripts, the target folder and the server home are
     * resolved.
     */
    private static final File MODULE = new File( System.getProperty( "user.dir" ) );
    /**
     * Deleted at each start, so every run begins with an empty data folder and database.
     */
    private static final File SERVER_HOME = new File( MODULE, "target/first-run-server" );
    private static final String ADMIN_LOGIN = "admin";
    private static final String ADMIN_PASSWORD = "admin";

    /**
     * Null until start-server.sh has succeeded; stopServer relies on that to skip stopping a
     * server that never started.
     */
    private static String base;
    /**
     * One shared client with a cookie manager, so session cookies from logins persist, and with
     * redirects followed, so replies are the pages reached after redirects.
     */
    private static HttpClient browser;

    @BeforeAll
    static void startServer() throws Exception
    {
        // The first .war under target, so the package phase must have run first.
        File war = new File( MODULE, "target" ).listFiles( ( dir, name ) -> name.endsWith( ".war" ) )[0];
        try ( ZipFile zip = new ZipFile( war ) )
        {
            String webXml = new String( zip.getInputStream( zip.getEntry( "WEB-INF/web.xml" ) ).readAllBytes(), StandardCharsets.UTF_8 );
            // An assumption, not an assertion: without the ControllerServlet in web.xml the tests
            // are skipped rather than failed.
            assumeTrue( webXml.contains( "<servlet-class>com.welvitro.ccollab.webframework.ControllerServlet</servlet-class>" ), "the page controllers are not in the build yet" );
        }
        FileUtils.deleteDirectory( SERVER_HOME );
        // Both ports are found free before the script runs; another process may still take one in
        // between.
        int port = freePort();
        ProcessBuilder start = new ProcessBuilder( "bin/start-server.sh" ).directory( MODULE ).inheritIO();
        // The environment tells the script not to build, to run Maven offline, where the server
        // home is and which HTTP and shutdown ports to use.
        start.environment().put( "SKIP_BUILD", "1" );
        start.environment().put( "MVN_FLAGS", "-o" );
        start.environment().put( "SERVER_HOME", SERVER_HOME.getPath() );
        start.environment().put( "SERVER_PORT", String.valueOf( port ) );
        start.environment().put( "SERVER_SHUTDOWN_PORT", String.valueOf( freePort() ) );
        Process process = start.start();
        // The script must end within five minutes with exit code 0 before any request is sent.
        assertTrue( process.waitFor( 5, TimeUnit.MINUTES ), "start-server.sh did not end" );
        assertEquals( 0, process.exitValue(), "start-server.sh failed" );
        base = "http://localhost:" + port + "/";
        browser = HttpClient.newBuilder().cookieHandler( new CookieManager() )
                .followRedirects( HttpClient.Redirect.NORMAL ).connectTimeout( Duration.ofSeconds( 10 ) ).build();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        if ( base == null )
            return;
        ProcessBuilder stop = new ProcessBuilder( "bin/stop-server.sh" ).directory( MODULE ).inheritIO();
        stop.environment().put( "SERVER_HOME", SERVER_HOME.getPath() );
        // Waits up to a minute; the script's outcome is not checked, so a failed stop does not
        // fail the run.
        stop.start().waitFor( 1, TimeUnit.MINUTES );
    }

    @Test
    void firstRun() throws Exception
    {
        // The root page of an uninitialised server offers database initialisation; the reply text
        // starts with its status code.
        String page = get( "" );
        assertTrue( page.contains( "Initialize Database" ), page );

        // The initdb command on the go path; the reply must then hold the login form's password
        // field.
        page = post( "go", form( "updatecmd", "initdb" ) );
        assertTrue( page.contains( "j_password" ), "after initialisation the login page comes: " + page );

        // The login post carries redirectTo, so the followed redirect lands on the AdminStarter
        // page.
        page = post( "login-retry.jsp", form( "j_username", ADMIN_LOGIN, "j_password", ADMIN_PASSWORD, "redirectTo", "go?page=AdminStarter" ) );
        assertTrue( page.contains( "First-Run Initialization" ), page );
        // The hidden inputs of the info form are sent back together with the product and button
        // chosen.
        Map<String, String> fields = hiddenFields( page, "info" );
        fields.put( "product", "free" );
        fields.put( "buttonSubmit", "Continue" );
        page = post( "go?page=AdminStarter", fields );
        assertFalse( page.contains( "First-Run Initialization" ), "the Free edition was not taken: " + page );

        // Each page is checked only for a word it shows when served to the logged-in
        // administrator.
        assertTrue( get( "go?page=ReviewTimeline" ).contains( "Timeline" ) );
        assertTrue( get( "go?page=PasswordReset" ).contains( "Password" ) );
        page = get( "go?page=UserDetailReport" );
        assertTrue( page.contains( "reportPrintPreview" ) && page.contains( "Last Login" ) && page.contains( ADMIN_LOGIN ), "the report on the viewer: " + page );
        page = get( "go?page=ReportMain" );
        assertTrue( page.contains( "Review Detail Reports" ), page );

        // admin pages: the users list with a user who never logged in, a taken login, the missing-phone filter, an SCM
        // template with a password, a review custom field, an issue tracker's settings
        page = submit( "go?page=Admin&step=AdminUsers", "newuser", "newuser_login", "bob", "newuser_fullname", "Bob Baker", "newuser_email", "bob@example.com" );
        assertTrue( page.contains( "never logged in" ), page );
        // The same login a second time, with another full name, is refused.
        page = submit( "go?page=Admin&step=AdminUsers", "newuser", "newuser_login", "bob", "newuser_fullname", "Bob", "newuser_email", "bob@example.com" );
        assertTrue( page.contains( "Username already taken: bob" ), page );
        // bob was made without a phone number, so the filter for users with no phone lists him.
        assertTrue( get( "go?page=Admin&step=AdminUsers&userListFilter=SHOW_NO_PHONE" ).contains( "Bob Baker" ) );
        assertTrue( get( "go?page=Admin&step=AdminScm&editConfigTemplateToken=subversion" ).contains( "svn-passwd" ) );
        // A string field titled Ticket with lengths from 0 to 255; in a fresh database it is the
        // first custom field, so its form name ends in custom0, as the next check reads it.
        submit( "go?page=Admin&step=AdminCustomFields", "AdminReviewFieldsnewField", "type", "STRING", "title", "Ticket",
                "visible_on_phasesvisiblephase", "127", "mandatory_on_phasesmandatoryphase", "0", "string_min_length", "0", "string_max_length", "255" );
        assertTrue( get( "go?page=Admin&step=AdminCustomFields" ).contains( "AdminReviewFieldscustom0" ) );
        // An empty type is refused with a message on the same reply.
        page = submit( "go?page=Admin&step=AdminCustomFields", "AdminReviewFieldsnewField", "type", "", "title", "Untyped" );
        assertTrue( page.contains( "Please select a type for the new field." ), page );
        // The first post picks JIRA for a new configuration; its reply holds the
        // issueTrackingConfig form, whose hidden inputs include the remoteSystemId used below to
        // open the saved settings.
        page = submit( "go?page=Admin&step=AdminIssueTrackingServices", "newConfiguration", "remoteSystem", "JIRA", "buttonSubmit", "Create" );
        Map<String, String> jira = hiddenFields( page, "issueTrackingConfig" );
        jira.putAll( form( "remoteSystemTitle", "Jira", "url", "http://localhost:9/jira", "user", "jirabot", "api-token", "t0ken", "buttonSubmit", "Save" ) );
        post( "go", jira );
        assertTrue( get( "go?page=Admin&step=AdminIssueTrackingServices&remoteSystemId=" + jira.get( "remoteSystemId" ) ).contains( "jirabot" ) );

        // The display settings form's hidden inputs with every visible setting given, since the
        // form is posted whole; the date pattern is then read back from the page.
        fields = hiddenFields( get( "go?page=UserPrefs" ), "user_display_settings" );
        fields.putAll( form( "tutorial", "Y", "versionOrder", "U", "scmConsolidationMethod", "N", "view", "FLAT", "compactView", "default",
                             "dateFormatPatternInputName", "dd.MM.yyyy", "timeFormatPatternInputName", "HH:mm", "defaultVersion", "ALL",
                             "nextPageScroll", "N", "defaultScale", "PAGE_WIDTH", "captionRevision", "y", "buttonSubmit", "Save" ) );
        post( "go", fields );
        assertTrue( get( "go?page=UserPrefs" ).contains( "value=\"dd.MM.yyyy\"" ), "the display settings are stored" );

        get( "go?page=Logout" );
        // After the logout request, whose reply is not checked, a page request answers with the
        // login form.
        page = get( "go?page=ReviewTimeline" );
        assertTrue( page.contains( "j_password" ), "after logging out pages ask for a login: " + page );

        // A wrong password through the same login form; this failure is also what the server log
        // is searched for at the end.
        page = post( "login-retry.jsp", form( "j_username", ADMIN_LOGIN, "j_password", ADMIN_PASSWORD + "-wrong" ) );
        assertTrue( page.contains( "Could not authenticate using the username and password provided." ), page );

        // The JSON API takes a batch as an array of commands; this one asks for a login ticket,
        // taken from the reply by the pattern below.
        String reply = postJson( "[{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"admin\"}}]" );
        Matcher ticket = Pattern.compile( "\"loginTicket\":\"(\\w+)\"" ).matcher( reply );
        assertTrue( ticket.find(), reply );
        // The batch authenticates with the ticket first; reviewId 1 is the first review in the
        // fresh database, and the unknown last command gets CommandNotFound while the commands
        // before it still answer.
        reply = postJson( "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket.group( 1 ) + "\"}},"
                          + "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"From the JSON API\"}},"
                          + "{\"command\":\"ReviewService.createReviewComment\",\"args\":{\"reviewId\":1,\"comment\":\"Looks fine\"}},"
                          + "{\"command\":\"ReviewService.getComments\",\"args\":{\"reviewId\":1}},"
                          + "{\"command\":\"Nope.nothing\"}]" );
        assertTrue( reply.contains( "{\"reviewId\":1}" ) && reply.contains( "\"text\":\"Looks fine\"" ) && reply.contains( "CommandNotFound" ), reply );

        // two files uploaded to the review: the review list report counts them and their lines
        String[] files = { "one\ntwo\n", "three\n" };
        StringBuilder versions = new StringBuilder();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try ( ZipOutputStream out = new ZipOutputStream( zip ) )
        {
            for ( int i = 0; i < files.length; i++ )
            {
                // Each zip entry is named by the MD5 of its bytes, and the version with that md5
                // refers to it, so the server can pair each uploaded file with its path
                // src/F0.java or src/F1.java.
                String md5 = Hashing.getMD5( files[i].getBytes( StandardCharsets.UTF_8 ) );
                out.putNextEntry( new ZipEntry( md5 ) );
                out.write( files[i].getBytes( StandardCharsets.UTF_8 ) );
                // A comma goes before every version but the first, so the list is valid JSON.
                versions.append( i == 0 ? "" : "," ).append( "{\"md5\":\"" ).append( md5 ).append( "\",\"scmPath\":\"src/F" ).append( i )
                        .append( ".java\",\"action\":\"ADDED\",\"source\":\"LOCAL\"}" );
            }
        }
        reply = postJsonWithZip( "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket.group( 1 ) + "\"}},"
                                 + "{\"command\":\"ReviewService.addFiles\",\"args\":{\"reviewId\":1,\"zipName\":\"files.zip\",\"changelists\":[{\"scmToken\":\"NONE\","
                                 + "\"commitInfo\":{\"comment\":\"two files\",\"author\":\"admin\",\"hostGuid\":\"h1\"},\"versions\":[" + versions + "]}]}}]",
                                 zip.toByteArray() );
        // One result per command: empty for authenticate, the review id for addFiles.
        assertTrue( reply.contains( "[{\"result\":{}},{\"result\":{\"reviewId\":1}}]" ), reply );
        // The browser session ended at the logout, so the administrator logs in again, redirected
        // to the review list report.
        page = post( "login-retry.jsp", form( "j_username", ADMIN_LOGIN, "j_password", ADMIN_PASSWORD, "redirectTo", "go?page=ReportReviewList" ) );
        page = submit( "go?page=ReportReviewList", "reportConfig", "reviewIdVis", "y", "fileCountVis", "y", "locVis", "y", "data-format", "csv" );
        // Two files with two lines and one line: one review, file count 2, LOC 3, with CRLF line
        // ends as the CSV is written.
        assertTrue( page.contains( "ID,File Count,LOC\r\n1,2,3\r\n" ), page );
        // the ticket header alone, without Basic credentials, logs a page request in
        page = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( base + "go?page=ReportMain" ) )
                .header( "WWW-authenticate-CodeCollabTicket", ticket.group( 1 ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
        assertTrue( page.contains( "Review Detail Reports" ), page );

        // the files the pages link are served; a missing one ends at the dashboard, not in a redirect loop
        for ( String link : new String[] { "css/common_styles.css", "fontawesome-pro-5.10.0-11/css/all.css", "fontawesome-pro-5.10.0-11/css/v4-shims.css",
                                           "i/icons/printer-S16-toolbar.gif", "css/missing.css" } )
            assertTrue( get( link ).startsWith( "200\n" ), link );
        // The log file under the server home, written by the running server, must hold the failed
        // login made with the wrong password.
        assertTrue( FileUtils.readFileToString( new File( SERVER_HOME, "tomcat/logs/collaborator.log" ), StandardCharsets.UTF_8 )
                .contains( "Login failed for user: 'admin'" ), "the server log holds the failed login" );
    }

    /** Posts the batch as a multipart form with the zip as files.zip, as the command-line client uploads files. */
    private static String postJsonWithZip( String batch, byte[] zip ) throws IOException, InterruptedException
    {
        // A multipart body with boundary part: a json field holding the batch, then the zip as a
        // file field named files.zip, matching the zipName in the batch; parts are separated by
        // CRLF and the closing boundary ends with two dashes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write( ( "--part\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + batch + "\r\n--part\r\n"
                      + "Content-Disposition: form-data; name=\"files.zip\"; filename=\"files.zip\"\r\nContent-Type: application/zip\r\n\r\n" )
                    .getBytes( StandardCharsets.UTF_8 ) );
        body.write( zip );
        body.write( "\r\n--part--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        return send( HttpRequest.newBuilder( URI.create( base + "services/json/v1" ) ).header( "Content-Type", "multipart/form-data; boundary=part" )
                .POST( HttpRequest.BodyPublishers.ofByteArray( body.toByteArray() ) ) );
    }

    private static String postJson( String batch ) throws IOException, InterruptedException
    {
        // Posts one batch as a JSON body to the services/json/v1 path.
        return send( HttpRequest.newBuilder( URI.create( base + "services/json/v1" ) ).header( "Content-Type", "application/json" )
                .POST( HttpRequest.BodyPublishers.ofString( batch ) ) );
    }

    private static String get( String path ) throws IOException, InterruptedException
    {
        return send( HttpRequest.newBuilder( URI.create( base + path ) ).GET() );
    }

    private static String post( String path, Map<String, String> fields ) throws IOException, InterruptedException
    {
        // Fields are URL-encoded as name=value pairs joined by &, in the map's order.
        StringBuilder body = new StringBuilder();
        for ( Map.Entry<String, String> field : fields.entrySet() )
        {
            if ( body.length() > 0 )
                body.append( '&' );
            body.append( URLEncoder.encode( field.getKey(), StandardCharsets.UTF_8 ) ).append( '=' )
                    .append( URLEncoder.encode( field.getValue(), StandardCharsets.UTF_8 ) );
        }
        return send( HttpRequest.newBuilder( URI.create( base + path ) )
                .header( "Content-Type", "application/x-www-form-urlencoded" )
                .POST( HttpRequest.BodyPublishers.ofString( body.toString() ) ) );
    }

    private static String send( HttpRequest.Builder request ) throws IOException, InterruptedException
    {
        // Every request gets a two-minute timeout; the status is put before the body, so a reply
        // starting with 200 and a newline means the page was served.
        HttpResponse<String> response = browser.send( request.timeout( Duration.ofMinutes( 2 ) ).build(),
                HttpResponse.BodyHandlers.ofString() );
        return response.statusCode() + "\n" + response.body();
    }

    /** Submits the named form of the page at the path with its hidden inputs and the values given; the reply. */
    private static String submit( String path, String formName, String... namesAndValues ) throws IOException, InterruptedException
    {
        // The form is read from the page at the path, but the post always goes to the go path.
        Map<String, String> fields = hiddenFields( get( path ), formName );
        // Given values replace hidden inputs of the same name.
        fields.putAll( form( namesAndValues ) );
        return post( "go", fields );
    }

    private static Map<String, String> form( String... namesAndValues )
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for ( int i = 0; i < namesAndValues.length; i += 2 )
            fields.put( namesAndValues[i], namesAndValues[i + 1] );
        return fields;
    }

    /** The hidden inputs of the named form, as the browser would send them back. */
    private static Map<String, String> hiddenFields( String page, String formName )
    {
        // The form's HTML runs from its opening tag to the first closing form tag after it; a
        // missing form fails the assertion.
        int start = page.indexOf( "<form name=\"" + formName + "\"" );
        assertTrue( start >= 0, "no form " + formName );
        String formHtml = page.substring( start, page.indexOf( "</form>", start ) );
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Matches only hidden inputs written with type, name and value in that order, and decodes
        // only &amp; and &quot; in the values.
        Matcher input = Pattern.compile( "<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"" ).matcher( formHtml );
        while ( input.find() )
            fields.put( input.group( 1 ), input.group( 2 ).replace( "&amp;", "&" ).replace( "&quot;", "\"" ) );
        return fields;
    }

    private static int freePort() throws IOException
    {
        // Binding to port 0 lets the system pick a free port, which is released on close; the
        // number is only known free at that moment.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }
}
