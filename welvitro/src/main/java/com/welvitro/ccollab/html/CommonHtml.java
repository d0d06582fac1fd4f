package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.HelpManager;
import com.welvitro.ccollab.webframework.ITitledPage;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Collection of common HTML markup generation and parameter transformation routines
 *
 */
public final class CommonHtml
{
  /**
   * Style of note bar. Passed to printNoteBarStart method.
   * The lower-cased name of this type is used in the CSS class dialog_(name)
   */
  public enum NotebarVariant {
    /**
     * The CSS class comes from this string, not from the constant name. TUTORIAL gives
     * dialog_yellowsolid.
     */
    TUTORIAL( "YellowSolid" ),
    ERROR( "Red" ),
    WARNING( "Orange" ),
    MESSAGE( "Green" ),
    /**
     * Shares "Red" with ERROR, so both render with the same dialog style.
     */
    SYSTEM_MESSAGE( "Red" );

    NotebarVariant( String name )
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    private String name;
  }


  /**
   * Put a doc type declaration at the top of the current html document
   * @param output The stream to use for printing
   * @param doctype HTML document type
   * @throws java.io.IOException
   */
  public static void printDocumentType( HtmlWriter output, DocumentType doctype ) throws IOException
  {
    output.print( doctype.getDeclaration() );
  }


  /**
   * @param width in pixels
   * @param height in pixels
   * @return A filled-in <img> tag. Useful for printing blank spaces.
   */
  public static String getInvisibleRectangleHtml( int width, int height )
  {
    String basePath = CollabReusable.getContextPath();
    // For example, width 10 and height 4 give an i.gif image under the context path with
    // width="10" height="4".
    return "<img src=\"" + basePath + "/i/i.gif\" width=\"" + width + "\" height=\"" + height + "\"/>";
  }

  /**
   * Returns the image tag of the expand/contract toggle icon
   */
  public static String getExpandContractIconHtml( boolean expanded )
  {
    String basePath = CollabReusable.getContextPath();
    String imageName = expanded ? "contract" : "expand";
    return "<img class=\"ExpandContractImage\" src=\"" + basePath + "/i/" + imageName + ".gif\" width=\"12\" height=\"12\"/>";
  }

  /**
   * Returns a non-breaking space for null, empty or whitespace-only input, so the element still
   * has content. Other input is returned unchanged.
   */
  public static String getNonBlank( String html )
  {
    if( StringUtils.isBlank( html ) )
      return "&nbsp;";
    else
      return html;
  }

  /**
   * Put the top of a tutorial box on the page
   * @param output The stream to use for printing
   * @param floatLeft unused
   * @throws IOException
   */
  public static void printTutorialBoxStart(HtmlWriter output, boolean floatLeft) throws IOException {
    printNoteBarStart( output, NotebarVariant.TUTORIAL );
  }

  /**
   * Put the bottom of a tutorial box on the page
   * @param output The stream to use for printing
   * @throws IOException
   */
  public static void printTutorialBoxEnd(HtmlWriter output) throws IOException {
    printNoteBarEnd(output);
  }

  /**
   * Prints H1 top-level page header
   */
  public static void printPageTitle( HtmlWriter out, final ITitledPage titledPage ) throws IOException {
    // getPageTitleHtml is written as is and must already be HTML. The icon gets the plain title,
    // which setPlaintextTitle encodes.
    out.println( "<div class=\"PageTitle\">" );
    if( titledPage.getIcon() != null ) {
      out.print(
        new Icon( titledPage.getIcon(), CollabReusable.getContextPath() ).setSize( IconSize.S32 )
          .setPlaintextTitle( titledPage.getPageTitle() )
          .addCssClass( "PageIcon" ) );
    }
    out.println( "<h1 style=\"width: 90%;\">" + titledPage.getPageTitleHtml() + "</h1>" );
    out.println( "</div>" );
  }

  /**
   * Put the top of a note bar on the page
   */
  public static void printNoteBarStart( HtmlWriter output, NotebarVariant variant ) throws IOException {
    // Opens three nested divs that printNoteBarEnd closes. A null variant leaves out the dialog_
    // class.
    output.print( "<div class=\"dialog_container" );
    if ( variant != null )
      output.print(" dialog_" + variant.getName().toLowerCase() );
    output.println( "\">" );
    output.println( "<div class=\"dialog\">" )
            .println( "<div class=\"dialog_content\">");
  }

  /**
   * Put the top of a note bar on the page. Unlike message bars, it can contain any arbitrary HTML
   */
  public static void printNoteBarStart(HtmlWriter output) throws IOException {
    printNoteBarStart( output, null);
  }

  /**
   * Put the bottom of a note bar on the page
   */
  public static void printNoteBarEnd( HtmlWriter output ) throws IOException {
    output.println("</div>");
    output.println("</div>");
    output.println("</div>"); // dialog-container
  }

  /**
   * Print the top of a titlebox and everything needed before box content
   */
  public static void printTitleBoxStart( HtmlWriter output, String htmlTitle, String cssId,
                                         Map<String,String> cssStyles, EnumSet<TitleBox.Flag> flags ) throws IOException {
    // flags must not be null. Opens the TitleBox, Title and RightToolBar divs and leaves them
    // open. printTitleBoxStartContent closes the last two, and printTitleBoxEnd closes TitleBox.
    final boolean isExpandable = flags.contains( TitleBox.Flag.EXPANDABLE );
    final boolean startContracted = flags.contains( TitleBox.Flag.START_CONTRACTED );
    output.print( "<div class=\"TitleBox\"" );
    // cssId and the style entries are written without encoding.
    if ( StringUtils.isNotBlank( cssId ) )
      output.print( " id=\"" + cssId + "\"" );
    if ( cssStyles != null && !cssStyles.isEmpty() ) {
      output.print( " style=\"" );
      // A map {color=red} gives style="color: red; ". Entries follow the map's iteration order.
      for ( Map.Entry<String,String> entry : cssStyles.entrySet() )
        output.print( entry.getKey() + ": " + entry.getValue() + "; " );
      output.print( "\"" );
    }
    output.println( ">" );
    output.print( "<div class=\"Title\"" );
    if ( isExpandable )
      output.print( " onClick=\"toggleTitleBoxContentVisibility( this );\"" );
    output.print( ">" );

    if ( isExpandable )
      output.print( getExpandContractIconHtml( !startContracted ) );
    printHtmlTitle( output, htmlTitle );
    output.print( "<div class=\"RightToolBar\">" );
  }

  /**
   * Print the top of a titlebox, without expandabilty support
   */
  public static void printTitleBoxStart( HtmlWriter output, String htmlTitle )
          throws IOException
  {
    printTitleBoxStart( output, htmlTitle, null, null, EnumSet.noneOf( TitleBox.Flag.class ) );
  }

  /**
   * Print a menu item to be added to the right side of a boxes' title. Note, call this before calling printTitleBoxStartContent.
   * If whyDisabled is NOT null, then the link is disabled and whyDisabled appears in an alert when clicking.
   */
  public static void printTitleBoxToolbarItem(HtmlWriter output, String whyDisabled,
                                              IconImage icon,
                                              String itemTitle,
                                              String toolTipText,
                                              String href,
                                              boolean inNewWindow,
                                              String jsOnClick) throws IOException {
    final String htmlTextStart, htmlTextEnd;
    if ( whyDisabled == null ) {
      htmlTextStart = htmlTextEnd = "";
    }
    else {
      // A disabled item keeps no link target. The click only shows whyDisabled and returns false,
      // and the title is struck through.
      href = "";
      // The script sits inside a double-quoted onClick attribute, so the quotes around the alert
      // text must be written as &quot; entities.
      jsOnClick = "alert(&quot;" + HtmlWriter.quotedEncode( whyDisabled ) + "&quot;);return false;";
      htmlTextStart = "<s>";
      htmlTextEnd = "</s>";
    }

    // Prepended so it runs before any caller script, including the disabled alert, on every click.
    final String JS_ONCLICK_EXTRA = "disableNextTitleBoxContentVisibilityToggle( this );";
    if( jsOnClick == null )
      jsOnClick = JS_ONCLICK_EXTRA;
    else
      jsOnClick = JS_ONCLICK_EXTRA + jsOnClick;

    output.print( "<a" );
    if (inNewWindow) {
      output.print(" target=\"_blank\"");
    }
    // A caller's jsOnClick and href are written as given and must already suit a double-quoted
    // attribute.
    output.print( " onClick=\"" + jsOnClick + "\"" );
    // toolTipText and itemTitle are plain text and are HTML-encoded here.
    output.print( " href=\"" + href + "\" title=\"" + ESAPI.encoder().encodeForHTML( toolTipText ) + "\">" );
    output.print( new Icon( icon, CollabReusable.getContextPath() )
            .setBackground( IconBG.TOOLBAR )
            .setPlaintextTitle( toolTipText ) );
    output.print("<span>" + htmlTextStart + ESAPI.encoder().encodeForHTML( itemTitle ) + htmlTextEnd + "</span></a>");
  }

  /**
   * Print a menu item to be added to the right side of a boxes' title. Note, call this before calling printTitleBoxStartContent.
   * If whyDisabled is NOT null, then the link is disabled and whyDisabled appears in an alert when clicking.
   */
  public static void printTitleBoxToolbarItem(HtmlWriter output, String whyDisabled,
                                              IconImage icon,
                                              String itemTitle,
                                              String toolTipText,
                                              String href) throws IOException {
    printTitleBoxToolbarItem( output, whyDisabled, icon, itemTitle, toolTipText, href, false, null );
  }

  /**
   * Print the title of a titlebox and everything needed before box content
   */
  public static void printTitleBoxStartContent( HtmlWriter output, EnumSet<TitleBox.Flag> flags,
                                                String htmlTitle ) throws IOException {
    String classes = "Content";
    // Keeps the content hidden when the header starts in its contracted state.
    if ( flags.contains( TitleBox.Flag.START_CONTRACTED ) )
      classes += " hide";

    // Closes RightToolBar. The htmlTitle here appears after the toolbar items, and the later
    // closing div ends the Title div.
    output.println( "</div>" ); // RightToolBar ends
    CommonHtml.printHtmlTitle( output, htmlTitle );
    output.println( "<div style=\"clear:both;\"></div></div>" );
    output.println( "<div class=\"" + classes + "\">" );
  }

  /**
   * Print the title of a titlebox and everything needed before box content
   */
  public static void printTitleBoxStartContent( HtmlWriter output ) throws IOException {
    printTitleBoxStartContent( output, EnumSet.noneOf( TitleBox.Flag.class ), null );
  }

  /**
   * Put the bottom of a box on the page
   */
  public static void printTitleBoxEnd( HtmlWriter output ) throws IOException {
    // Only valid after printTitleBoxStartContent, which opened the Content div.
    output.println( "</div></div>" ); // Content and TitleBox end
  }

  /**
   * Returns an url to a relevant help topic.
   */
  public static String getUrlToHelpPage( String section ) {
    return HelpManager.getUrlToHelpPage( "", section );
  }

  /**
   * Returns an HTML markup with a link to a relevant help topic.
   * Link is formed on the fly, without any requests
   *
   * @param htmlLinked entities that the link be assigned to
   */
  public static String getLinkToHelpPage( String section, String htmlLinked ) {
    // htmlLinked is inserted as is and must already be HTML.
    return "<a href=\"" + getUrlToHelpPage( section ) + "\" target=\"_blank\">" + htmlLinked + "</a>";
  }

  /**
   * Removes the "public/" and "/public" parts from the given path.
   */
  @Deprecated
  public static String stripPublicPathPart( String path ) {
    // For example, "public/x/public" becomes "x/public" and then "x".
    return StringUtils.replace( StringUtils.replace( path, "public/", "" ), "/public", "" );
  }

  /**
   * Combines function name and string arguments into one string, without any interpretation or encoding
   * of the arguments:
   *     foo( args ) -> "javascript:foo(args)"
   */
  public static String getJsUrl( String function, String... args )
  {
    // getJsUrl("foo", "1", "'a'") gives "javascript:foo(1,'a')". With no args it gives
    // "javascript:foo()".
    return "javascript:" + function + "(" + StringUtils.join( args, "," ) + ")";
  }
  
  // internals
  
  /**
   * @param htmlTitle The text which may contain HTML to put in the title. Please quote any HTML from the user.
   */
  private static void printHtmlTitle(HtmlWriter output, String htmlTitle) throws IOException {
    // Null or empty titles print nothing. Whitespace-only titles are still printed.
    if ( htmlTitle == null || "".equals( htmlTitle ) )
      return;
    output.print( "<span class=\"TitleBoxText\"><h3>" + htmlTitle + "</h3></span>");
  }
}
