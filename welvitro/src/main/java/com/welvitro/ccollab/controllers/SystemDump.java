/*
 * Builds the admin "System Dump" page: a form that posts dump options to "data/server", then
 * read-only tables describing the current request, the database connection, build and JVM
 * properties, three in-memory caches and memory figures. doInit builds the form, and the optional
 * review and user rows depend on the "reviewid" and "userid" query parameters. doPageLoad then
 * decides whether the viewer may stay, and print writes the sections in a fixed order.
 * printThemeStyles adds CSS taken from the viewer's theme.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

/**
 * Page controller whose form fields are created once in doInit and read later by print. The form
 * itself is handled by "data/server", not by this class.
 */
public class SystemDump extends HtmlPageController
{
    /**
     * Single form for the dump download; doInit registers it through addForm so the base
     * controller knows about it.
     */
    private Form formDump;
    private InputBoolean inputObfuscate;
    private InputBoolean inputWithFiles;
    private InputBoolean inputConfigOnly;
    private InputBoolean inputWithServerLogs;
    /**
     * Set only when the request names a review that loads; otherwise it stays null and no
     * per-review row appears.
     */
    private InputBoolean inputReviewId;

    @Override
    public String getPageTitle()
    {
        return "System Dump";
    }

    @Override
    public String getHelpContextToken()
    {
        return "server-troubleshooting";
    }

    /**
     * Returning false means the base class does not turn away anonymous visitors; the only access
     * check is allowUserOnPage, called from doPageLoad.
     */
    @Override
    public boolean requiresLogin()
    {
        return false;
    }

    /**
     * Page-level CSS that stretches every data table to the full page width; printThemeStyles adds
     * the colours separately.
     */
    @Override
    public String getStyle()
    {
        return "TABLE.DataTable { width: 100%; }";
    }

    /**
     * Administrators always pass. Other users pass only when the system-wide ShowSystemDumpToUsers
     * flag is on.
     */
    private boolean allowUserOnPage()
    {
        if( getCurrentUser().isAdministrator() )
            return true;

        if( engine.getSystemGlobals().getShowSystemDumpToUsers() )
            return true;

        return false;
    }

    /**
     * Each InputBoolean gets two value/label pairs. The name set on each input becomes the request
     * parameter the dump endpoint reads, so renaming one changes what that endpoint receives.
     */
    public void doInit()
    {
        super.doInit();

        // Read before the inputs are built, because both the file-content default and the extra
        // review row depend on whether a review was found.
        Review review = getReferringReview();


        formDump = new Form();
        formDump.setName("systemDump");
        formDump.setSubmitTitle("Download Dump File");
        formDump.setHasRevert(false);
        // The page submits to a separate server handler rather than back to itself; the hidden
        // "dump" field below goes along with every submission.
        formDump.setAction("data/server");
        addForm(formDump);

        formDump.addInput( new InputHidden("dump", "1"));

        // "Data Format" choice: "0" posts normal data, "1" asks for generic replacement text; the
        // default is the normal format.
        inputObfuscate = new InputBoolean("0", "Normal","1", "Obfuscated");
        inputObfuscate.setName("obfuscate");
        inputObfuscate.setTitle("Data Format");
        inputObfuscate.setEncodedHelpDoc("Selecting \"obfuscated\" will cause all file content, user names, file paths, and " +
                "other potentially sensitive information to be replaced with gibberish or generic text (e.g. User1, User2).  " +
                "Normally you shouldn't use this mode, but it can be useful when creating data dumps that will be sent to " +
                Product.current.getCompanyNormalName() +" technical support if there is a security concern.");
        inputObfuscate.setDefaultValue(false);
        formDump.addInput( inputObfuscate );

        inputWithServerLogs = new InputBoolean("0", "Don't include server logs","1","Include server logs");
        inputWithServerLogs.setName("withserverlogs");
        inputWithServerLogs.setTitle("Server Logs");
        inputWithServerLogs.setEncodedHelpDoc("Warning: including all server logs increases how long it takes to " +
                "generate the dump file and will increase the size of the dump file.");
        // Server logs are included by default, unlike the other size-heavy option below.
        inputWithServerLogs.setDefaultValue(true);
        formDump.addInput( inputWithServerLogs );

        inputWithFiles = new InputBoolean("0", "No file content","1","Include all file content");
        inputWithFiles.setName("withfiles");
        inputWithFiles.setTitle("File Contents");
        inputWithFiles.setEncodedHelpDoc("Warning: including all file content can result in a multi-gigabyte dump file.");
        // File content is on by default only when the page was opened for a specific review. For
        // example, ?reviewid=42 with review 42 present gives a default of true; no reviewid gives
        // false.
        inputWithFiles.setDefaultValue(review != null);
        formDump.addInput( inputWithFiles );

        inputConfigOnly = new InputBoolean("0", "Complete database dump","1", "System configuration only - no review data");
        inputConfigOnly.setName("configonly");
        inputConfigOnly.setTitle("Which Data");
        inputConfigOnly.setEncodedHelpDoc("Getting just the system configuration is useful if you want to \"start over\" " +
                "with the same basic configuration but with no reviews.");
        inputConfigOnly.setDefaultValue(false);
        formDump.addInput( inputConfigOnly );

        if (review != null)
        {
            // The unchecked value is "-1" and the checked value is the review's own id. The
            // submitted "reviewid" is therefore either -1 (whole database) or, for example, 42
            // when opened from review 42. It defaults to checked.
            inputReviewId = new InputBoolean("-1", "Complete database dump", String.valueOf(review.getId()), "Only data from Review ID " + review.getId());
            inputReviewId.setName("reviewid");
            inputReviewId.setTitle("Restrict to One Review");
            inputReviewId.setEncodedHelpDoc("Dump just this review if you're creating a dump for debugging purposes.");
            inputReviewId.setDefaultValue(true);
            formDump.addInput(inputReviewId);
        }

        // A missing or non-numeric userid parses to -1, which skips the user row entirely.
        int userId = NumberUtils.parseInteger( getRequest().getParameter("userid"), -1 );

        if (userId != -1)
        {
            User userDump = getEngine().loadEngineObjectById(User.class, userId);

            // unknown user ids get no restriction option
            if (userDump != null)
            {
                // Same pattern as the review row: "-1" means the whole database and the user id
                // restricts the dump. The parameter name "userid" matches the one read above, so
                // the chosen value posts back under the same key.
                InputBoolean inputUserId = new InputBoolean("-1", "Complete database dump", String.valueOf(userId), "All review data for user " + userDump.getDisplayName() );
                inputUserId.setName("userid");
                inputUserId.setTitle("Restrict to One User ");
                inputUserId.setEncodedHelpDoc("Dump all reviews for this user if you're creating a dump for debugging purposes.");
                inputUserId.setDefaultValue(true);
                formDump.addInput(inputUserId);
            }
        }
    }

    /**
     * The base class's redirect, if any, takes precedence and is returned before the permission
     * check runs. A null return means this page renders normally.
     */
    public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
    {
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if( redirect != null )
            return redirect;

        if( !allowUserOnPage() )
        {
            // The error is queued before returning Home, so the redirected user sees why they were
            // sent away.
            appendError("Only administrators are allowed to access the System Dump.");
            return new Home();
        }

        return null;
    }

    /**
     * Runs the base styles first, then appends a second style block; rules written later win for
     * equal selectors.
     */
    @Override
    public void printThemeStyles( HtmlWriter out ) throws IOException
    {
        super.printThemeStyles(out);

        IWebUITheme webUITheme = getCurrentUserTheme();

        // With no theme only the base styles remain, so every rule below is skipped.
        if(webUITheme==null)
            return;

        // The theme has no separate light border colour here, so the light section border reuses
        // the same border colour as the other section borders.
        String sectionHeaderBackgroundColor = webUITheme.getSectionParts().getHeaderBackgroundColor();
        String sectionHeaderBorderColor = webUITheme.getSectionParts().getBorderColor();
        String sectionHeaderTextColor = webUITheme.getSectionParts().getHeaderTextColor();
        String sectionHeaderBorderLightColor = webUITheme.getSectionParts().getBorderColor();
        String sectionBackgroundColor = webUITheme.getSectionParts().getBackgroundColor();
        String sectionTextColor = webUITheme.getSectionParts().getTextColor();
        String sectionBorderColor = webUITheme.getSectionParts().getBorderColor();
        String textDescriptionColor = webUITheme.getWindowParts().getDescriptionTextColor();
        String textDescriptionFontSize = webUITheme.getWindowParts().getDescriptionTextFontSize();

        String tableHeaderBackgroundColor = webUITheme.getGridParts().getHeaderBackgroundColor();
        String tableHeaderTextColor = webUITheme.getGridParts().getHeaderTextColor();
        String tableBackgroundColor = webUITheme.getGridParts().getBackgroundColor();
        String tableHeaderBorderLightColor = webUITheme.getGridParts().getLineColor();
        String tableHeaderBorderDarkColor = tableHeaderBorderLightColor; //need to set it appropriately
        String tableTextColor = webUITheme.getGridParts().getTextColor();
        //Need to set dark and light colors appropriately
        String tableBorderColor = webUITheme.getGridParts().getLineColor();
        String tableBorderLightColor = tableBorderColor;
        String tableBorderDarkColor = tableBorderColor;
        String tableOddColor = webUITheme.getGridParts().getOddRowColor();
        String tableEvenColor = webUITheme.getGridParts().getEvenRowColor();
        String buttonTextColor = webUITheme.getButtonParts().getTextColor();
        //Need to set two colours for background gradient
        String buttonDarkColor = webUITheme.getButtonParts().getBackgroundColor();
        // Both gradient stops use the same colour, so the button background and its hover swap
        // render as one solid colour until the two differ.
        String buttonLightColor = buttonDarkColor;
        String buttonBorderColor = webUITheme.getButtonParts().getBorderColor();
        String buttonHoverBorderColor = webUITheme.getButtonParts().getMouseOverBorderColor();
        String inputBackgroundColor = webUITheme.getControlParts().getBackgroundColor();
        String inputTextColor = webUITheme.getControlParts().getTextColor();
        String inputBorderColor = webUITheme.getControlParts().getBorderColor();
        String linkTextColor = webUITheme.getLinkParts().getGridColor();
        String linkTextHoverColor = webUITheme.getLinkParts().getGridHoverColor();

        // Every value is placed into the CSS text unescaped, so the rules are only as well formed
        // as the theme's stored strings.
        out.println("<style type=\"text/css\">");
        out.println("DIV .TitleBox { background-color : "+sectionBackgroundColor+"; border-color : "+sectionBorderColor+"; color : "+sectionTextColor+";}");
        out.println("DIV.TitleBox .Title { background-color : "+sectionHeaderBackgroundColor+"; border-bottom : 1px solid "+sectionHeaderBorderColor+"; border-top: 1px solid "+sectionHeaderBorderLightColor+"; border-left: 1px solid "+sectionHeaderBorderLightColor+"; color : "+sectionHeaderTextColor+"; }");
        out.println("TABLE.DataTable {  background : "+tableBackgroundColor+"; color : "+tableTextColor+"; border : 1px solid "+tableBorderColor+"; }");
        out.println("TABLE.DataTable TH { background: "+tableHeaderBackgroundColor+"; color : "+tableHeaderTextColor+" ; border-top : 1px solid "+tableBorderLightColor+"; border-left : 1px solid "+tableBorderColor+"; border-bottom : 1px solid "+tableBorderColor+"; }");
        out.println("TABLE.DataTable TD { border-left : 1px solid "+tableBorderLightColor+"; }");
        out.println("INPUT[type=\"button\"] { color : "+buttonTextColor+"; border : 1px solid "+buttonBorderColor+"; } ");
        // Hover reverses the gradient direction and switches to the hover border colour; submit
        // buttons below get identical treatment, so the download button matches the other buttons.
        out.println("INPUT[type=\"button\"] { background: linear-gradient( "+buttonLightColor+", "+buttonDarkColor+"); }");
        out.println("INPUT[type=\"button\"]:hover { background: linear-gradient( "+buttonDarkColor+", "+buttonLightColor+"); border : 1px solid "+buttonHoverBorderColor+"; }");
        out.println("INPUT[type=\"submit\"] { color : "+buttonTextColor+"; border : 1px solid "+buttonBorderColor+"; } ");
        out.println("INPUT[type=\"submit\"] { background: linear-gradient( "+buttonLightColor+", "+buttonDarkColor+"); }");
        out.println("INPUT[type=\"submit\"]:hover { background: linear-gradient( "+buttonDarkColor+", "+buttonLightColor+"); border : 1px solid "+buttonHoverBorderColor+"; }");
        out.println("INPUT.PlainText { color : "+inputTextColor+"; background : "+inputBackgroundColor+"; border-color : "+inputBorderColor+"; }");
        out.println("SELECT.PlainText { color : "+inputTextColor+"; background : "+inputBackgroundColor+"; border-color : "+inputBorderColor+"; }");
        out.println("TABLE.PromptTable { color : "+tableTextColor+"; }");
        // Prompt tables are the layout used by the long form. Header cells and each row's first
        // (label) cell share the header background so labels look like headings.
        out.println("TABLE.PromptTable TH { background: "+tableHeaderBackgroundColor+"; color : "+tableHeaderTextColor+"; border-top : 1px solid "+tableHeaderBorderLightColor+"; border-left : 1px solid "+tableHeaderBorderLightColor+"; border-bottom : 1px solid "+tableHeaderBorderDarkColor+"; }");
        out.println("TABLE.PromptTable TD:first-child { background: "+tableHeaderBackgroundColor+";}");
        out.println("TABLE.PromptTable TD:first-child { border-top : 1px solid "+tableBorderLightColor+"; border-bottom : 1px solid "+tableBorderDarkColor+";}");
        out.println("TABLE.PromptTable TD:first-child { border-left : 1px solid "+tableBorderLightColor+"; border-right : 1px solid "+tableBorderDarkColor+";}");
        out.println("TABLE.PromptTable TD { border-bottom : 1px solid "+tableBorderDarkColor+"; border-left : 1px solid "+tableBorderLightColor+"; border-top : 1px solid "+tableBorderLightColor+"; }");
        out.println("TABLE.PromptTable TD { background: "+tableBackgroundColor+";}");
        out.println( "TABLE.PromptTable TD .Description { color : "+textDescriptionColor+"; font-size : "+textDescriptionFontSize+";} ");
        out.println( "TR.OddRow { background : "+tableOddColor+"; }");
        out.println( "TR.EvenRow { background : "+tableEvenColor+"; }");
        out.println( "A:visited, A:link, A:active { color : "+linkTextColor+" ;} ");
        out.println( "A:hover { color : "+linkTextHoverColor+"; }" );
        out.println("</style>");
    }

    /**
     * Sections are written in a fixed order: dump form, client/server connection, database, server
     * properties, statistics, VM. Each is wrapped in a title box whose start, content and end
     * calls must stay paired.
     */
    public void print( HtmlWriter out ) throws IOException
    {
        CommonHtml.printTitleBoxStart(out, "Server Backup/Debugging Dump");
        CommonHtml.printTitleBoxStartContent(out);
        out.println("<p>Use this form to produce a Zip file containing all server data, useful for backup or debugging.</p>");
        // Renders the form fields created in doInit; print relies on doInit having run first,
        // because formDump is null until then.
        formDump.printAsLongForm( this, out );
        CommonHtml.printTitleBoxEnd(out);

        CommonHtml.printTitleBoxStart(out, "Client/Server Connection");
        CommonHtml.printTitleBoxStartContent(out);
        DataTable clientConfig = new DataTable();
        clientConfig.addColumn( new DataColumn( "Label") );
        clientConfig.addColumn( new DataColumnFormatted( "Value") );
        // Each table has a label column and a formatted value column; rows pair a fixed label with
        // a value taken at render time.
        clientConfig.addRow( "Browser", out.getBrowser() );
        clientConfig.addRow("Requested URL", getAbsoluteUrl(CollabReusable.getUrlToControllerRelative(SystemDump.class)));
        clientConfig.addRow("Content Cache",PathUtils.canonicalize(SystemGlobals.getContentCache()) );
        clientConfig.addRow( "Context Path", getRequest().getContextPath() );
        clientConfig.addRow( "Local Host", getRequest().getLocalAddr()+":"+getRequest().getLocalPort()+" ("+getRequest().getLocalName()+")" );
        // String concatenation turns a null remote user into the text "null", so anonymous
        // requests show "as null".
        clientConfig.addRow( "Remote Host", getRequest().getRemoteAddr()+":"+getRequest().getRemotePort()+" ("+getRequest().getRemoteHost()+") as " +getRequest().getRemoteUser() );
        clientConfig.addRow( "Auth Type", getRequest().getAuthType()+"; is secure = "+getRequest().isSecure() );
        clientConfig.addRow( "Locale", getRequest().getLocale() );
        clientConfig.addRow( "Server Time", UtcDateUtils.UTC() );
        clientConfig.addRow( "Path Info", getRequest().getPathInfo() );
        clientConfig.addRow( "Path Translated", getRequest().getPathTranslated() );
        Enumeration enumHeader = getRequest().getHeaderNames();
        // getHeader returns only the first value of a repeated header, so one row appears per
        // header name, not per value.
        while( enumHeader.hasMoreElements() )
        {
            String header = (String) enumHeader.nextElement();
            clientConfig.addRow("(Header) "+header, getRequest().getHeader(header));
        }
        Enumeration enumAttr = getRequest().getAttributeNames();
        while( enumAttr.hasMoreElements() )
        {
            String attrName = (String) enumAttr.nextElement();
            // Attribute values go in as objects; how each is shown is left to the value column.
            clientConfig.addRow("(Attribute) "+attrName, getRequest().getAttribute(attrName));
        }
        clientConfig.print( out, getEngine(), CollabReusable.getDefaultTextDecorator() );
        CommonHtml.printTitleBoxEnd(out);
        // Flushing after each section writes the finished part of the page before the next
        // section's data is gathered.
        out.flush();

        CommonHtml.printTitleBoxStart(out, "Database Connection");
        CommonHtml.printTitleBoxStartContent(out);
        DataTable dataStoreConfig = new DataTable();
        dataStoreConfig.addColumn( new DataColumn( "Label") );
        dataStoreConfig.addColumn( new DataColumnFormatted( "Value") );

        Map<String, String> dataStoreInfo = engine.getConnectionInfo();
        // Keys are copied and sorted so rows appear alphabetically regardless of the map's own
        // order.
        String [] keys = dataStoreInfo.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        for( String key : keys )
            dataStoreConfig.addRow( key, dataStoreInfo.get( key ).toString() );

        dataStoreConfig.print( out, getEngine(), CollabReusable.getDefaultTextDecorator() );
        CommonHtml.printTitleBoxEnd(out);
        out.flush();

        CommonHtml.printTitleBoxStart(out, "Server Properties");
        CommonHtml.printTitleBoxStartContent(out);
        DataTable serverConfig = new DataTable();
        serverConfig.addColumn( new DataColumn( "Key") );
        serverConfig.addColumn( new DataColumnPath( "Value") );
        serverConfig.addRow( "project.version.scm", Product.current.getProductVersionScm() );
        // Build date is shown year first at minute precision.
        serverConfig.addRow( "project.version.date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format( Product.current.getProductBuildDate()) );
        serverConfig.addRow( "internal.build.number", Product.current.getProductInternalBuildNumber() );
        serverConfig.addRow( "project.build.stage", Product.current.getProductStage() );

        // stringPropertyNames covers only properties whose key and value are both strings; sorting
        // gives an alphabetical listing after the four product rows.
        java.util.ArrayList<String> sortedPropertyKeys = new java.util.ArrayList<String>( System.getProperties().stringPropertyNames() );
        java.util.Collections.sort( sortedPropertyKeys );

        for( String key : sortedPropertyKeys )
            serverConfig.addRow( key, System.getProperty(key) );

        serverConfig.print( out, getEngine(), CollabReusable.getDefaultTextDecorator() );
        CommonHtml.printTitleBoxEnd(out);
        out.flush();

        CommonHtml.printTitleBoxStart(out, "Server Statistics");
        CommonHtml.printTitleBoxStartContent(out);
        // Prints three nested title boxes inside this one.
        printServerStatistics( out );
        CommonHtml.printTitleBoxEnd(out);
        out.flush();

        CommonHtml.printTitleBoxStart(out, "VM Information");
        CommonHtml.printTitleBoxStartContent(out);
        java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
        DataTable vmInfo = new DataTable();
        vmInfo.addColumn( new DataColumn( "Label") );
        vmInfo.addColumn( new DataColumnFormatted( "Value") );

        // Raw byte counts from the runtime, shown without unit conversion here.
        vmInfo.addRow( "Max Memory", runtime.maxMemory() );
        vmInfo.addRow( "Used Memory", runtime.totalMemory() );
        vmInfo.addRow( "Free Memory", runtime.freeMemory() );
        vmInfo.addRow( "Available Processors", runtime.availableProcessors() );

        vmInfo.print( out, getEngine(), CollabReusable.getDefaultTextDecorator() );
        CommonHtml.printTitleBoxEnd(out);
        out.flush();
    }

    /**
     * Each cache gets one title box holding a four-row table: total queries, hit rate, current
     * count, maximum. All three come from the CodeCollaborator singleton, so the figures cover the
     * whole server, not this request.
     */
    private void printServerStatistics( HtmlWriter out ) throws IOException
    {
        //---------------  Version Diff Cache ---------------
        CommonHtml.printTitleBoxStart(out, "Diff Cache" );
        CommonHtml.printTitleBoxStartContent(out);
        DataTable mxInfo = new DataTable();
        mxInfo.addColumn( new DataColumn( "Field") );
        mxInfo.addColumn( new DataColumnFormatted( "Value") );

        VersionDiffCache vdc = CodeCollaborator.getInstance().getVersionDiffCache();
        mxInfo.addRow( "Total Queries", vdc.getCacheQueries() );
        mxInfo.addRow( "Hit Rate", vdc.getHitRate() );
        // The diff cache reports its current count through size(), while the other two caches
        // report getCost() in the same row.
        mxInfo.addRow( "Cached Elements", vdc.size() );
        mxInfo.addRow( "Max Cached Elements", vdc.getMaxCost() );

        mxInfo.print( out, engine, CollabReusable.getDefaultTextDecorator() );

        CommonHtml.printTitleBoxEnd(out);

        //---------------  Syntax Highlighting Cache   ---------------
        CommonHtml.printTitleBoxStart(out, "Syntax Cache" );
        CommonHtml.printTitleBoxStartContent(out);
        DataTable syntaxCacheInfo = new DataTable();
        syntaxCacheInfo.addColumn( new DataColumn( "Field") );
        syntaxCacheInfo.addColumn( new DataColumnFormatted( "Value") );

        SyntaxColoringHtmlCache syntaxCache = CodeCollaborator.getInstance().getSyntaxHighlightCache();
        syntaxCacheInfo.addRow( "Total Queries", syntaxCache.getCacheRequests() );
        syntaxCacheInfo.addRow( "Hit Rate", syntaxCache.getHitRate() );
        syntaxCacheInfo.addRow( "Cached Elements", syntaxCache.getCost() );
        syntaxCacheInfo.addRow( "Max Cached Elements", syntaxCache.getMaxCost() );

        syntaxCacheInfo.print( out, engine, CollabReusable.getDefaultTextDecorator() );

        CommonHtml.printTitleBoxEnd(out);

        //---------------  Line Ending Cache   ---------------
        CommonHtml.printTitleBoxStart(out, "Line Ending Cache" );
        CommonHtml.printTitleBoxStartContent(out);
        DataTable lineEndingCacheInfo = new DataTable();
        lineEndingCacheInfo.addColumn( new DataColumn( "Field") );
        lineEndingCacheInfo.addColumn( new DataColumnFormatted( "Value") );

        ParseLinesCache lineEndingCache = CodeCollaborator.getInstance().getParseLinesCache();
        lineEndingCacheInfo.addRow( "Total Queries", lineEndingCache.getCacheRequests() );
        lineEndingCacheInfo.addRow( "Hit Rate", lineEndingCache.getHitRate() );
        lineEndingCacheInfo.addRow( "Cached Elements", lineEndingCache.getCost() );
        lineEndingCacheInfo.addRow( "Max Cached Elements", lineEndingCache.getMaxCost() );

        lineEndingCacheInfo.print( out, engine, CollabReusable.getDefaultTextDecorator() );

        CommonHtml.printTitleBoxEnd(out);
    }

    /**
     * The same "reviewid" parameter is what the review restriction input posts, so a page reloaded
     * with its own submission picks the review up again. A missing or unparsable value becomes -1
     * before the lookup; doInit treats a null result as no review.
     */
    private Review getReferringReview()
    {
        int reviewId = NumberUtils.parseInteger(getRequest().getParameter("reviewid"), -1);
        return getEngine().loadEngineObjectById(Review.class, reviewId);
    }
}
