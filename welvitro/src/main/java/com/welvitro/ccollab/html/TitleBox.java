package com.welvitro.ccollab.html;

import com.welvitro.ccollab.datamodel.client.CommonHtmlHelper;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.owasp.esapi.ESAPI;

/**
 * CSS titlebox with features hard to represent using a subclass with a constructor.
 * <p>Instead of derivation, use the instance of this class.
 *
 */
public class TitleBox
{
    public TitleBox()
    {
    }

    public TitleBox( String title )
    {
        setTitlePlainText( title );
    }

    public final void setTitleHtml( String title )
    {
        titleHtml = title;

        // A title that yields an element id replaces the GUID-based css id. Otherwise the current
        // id is kept.
        String elementId = CommonHtmlHelper.getElementId( title );
        if ( Strings.containsData( elementId ) )
            setCssId( CSS_ID_PREFIX + elementId );
    }

    public final void setTitlePlainText( String title )
    {
        // The plain text is HTML-encoded here, so setTitleHtml stores escaped text.
        setTitleHtml( ESAPI.encoder().encodeForHTML( title ) );
    }

    public final void setCssId( String cssId )
    {
        this.cssId = cssId;
    }

    public final Map<String, String> getExtraStyles()
    {
        // This returns the live map, and entries added to it are used by printTitleBoxStart.
        return extraStyles;
    }

    /**
     * Title box may be expandable.  This is a CSS titlebox feature.
     *
     * @param expandable  true to make this box expandable.
     */
    public final void setExpandable( boolean expandable )
    {
        setFlag( expandable, Flag.EXPANDABLE );
    }

    /**
     * For an expandable titlebox, set its initial [expanded or collapsed] state.
     *
     * @param contracted  true for the titlebox to start collapsed.  False is default.
     */
    public final void setStartsContracted( boolean contracted )
    {
        setFlag( contracted, Flag.START_CONTRACTED );
    }

    /**
     * Title box may have some popup menu items.  This is a CSS titlebox feature.
     *
     * @param item  the MenuItem to be added.
     */
    public final void addMenuItem( MenuItem item )
    {
        menuItems.add( item );
    }

    /**
     * Use this method to start a box being created using this class.
     * <p><mark>Do not combine with CommonHtml functions to avoid possible bugs.</mark>
     *
     * @param writer  the output HTML writer
     * @throws IOException on write error
     */
    public final void printTitleBoxStart( HtmlWriter writer ) throws IOException
    {
        // The title is passed as null here and printed later, in the start-content call after the
        // menu items.
        CommonHtml.printTitleBoxStart( writer, null, cssId, extraStyles, flags );
        for ( MenuItem item : menuItems )
        {
            writer.print( "\n" );
            item.print( writer );
        }
        writer.print( "\n" );
        CommonHtml.printTitleBoxStartContent( writer, flags, titleHtml );
    }

    /**
     * Use this method to end a box being created using this class.
     * <p><mark>Do not combine with CommonHtml functions to avoid possible bugs.</mark>
     *
     * @param writer  the output HTML writer
     * @throws IOException on write error
     */
    public final void printTitleBoxEnd( HtmlWriter writer ) throws IOException
    {
        CommonHtml.printTitleBoxEnd( writer );
    }

    public enum Flag {EXPANDABLE, START_CONTRACTED}

    public static class MenuItem
    {
        public MenuItem( String title, IconImage icon, String tooltip, String href )
        {
            titlePlainText = title;
            this.icon = icon;
            this.tooltip = tooltip;
            this.href = href;
        }

        public MenuItem( String title, IconImage iconName, String tooltip )
        {
            this( title, iconName, tooltip, SCRIPT_ONLY_HREF );
        }

        public MenuItem setLinkUrl( String href, boolean inNewWindow )
        {
            this.href = href;
            this.inNewWindow = inNewWindow;
            return this;
        }

        public MenuItem setOnClickJavascript( String javascript )
        {
            jsOnClick = javascript;
            return this;
        }

        public MenuItem setDisabled( String whyDisabled )
        {
            this.whyDisabled = whyDisabled;
            return this;
        }

        public void print( HtmlWriter writer ) throws IOException
        {
            String jsClickHandler;
            // With the "#" placeholder href, "return false" stops the browser from following the
            // link after the script runs.
            if ( SCRIPT_ONLY_HREF.equals( href ) )
                jsClickHandler = jsOnClick + "; return false;";
            else
                jsClickHandler = jsOnClick;

            CommonHtml.printTitleBoxToolbarItem( writer, whyDisabled, icon, titlePlainText, tooltip, href, inNewWindow, jsClickHandler );
        }

        public String titlePlainText;
        public IconImage icon;
        public String tooltip;
        public String href;
        public boolean inNewWindow = false;
        public String jsOnClick = null;
        public String whyDisabled = null;

        private final static String SCRIPT_ONLY_HREF = "#";
    }

    private void setFlag( boolean set, Flag flag )
    {
        if ( set )
            flags.add( flag );
        else
            flags.remove( flag );
    }

    private String titleHtml = "(no title)";
    private EnumSet<Flag> flags = EnumSet.noneOf( Flag.class );
    /**
     * A GUID gives each box a distinct id until a title supplies one.
     */
    private String cssId = CSS_ID_PREFIX + Hashing.getGuid();
    private HashMap<String, String> extraStyles = new HashMap<String, String>();
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    private static final String CSS_ID_PREFIX = "titlebox_";
}
