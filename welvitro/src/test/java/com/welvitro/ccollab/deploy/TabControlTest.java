/*
 * Builds a two-tab control whose tabs are anonymous FixedContentTab instances printing fixed text,
 * emits it through an HtmlWriter into a string, and looks for the generated script and HTML
 * fragments. Each tab's element id is the control name, a dash and the tab token. Its content
 * element adds "-content".
 */
package com.welvitro.ccollab.deploy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.extjs.tab.FixedContentTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The tabs of the admin pages: each panel shows the hidden element holding its content, and the
 * active tab is the one activated.
 */
class TabControlTest
{
    @Test
    void eachPanelShowsItsOwnContent() throws IOException
    {
        TabControl control = new TabControl( "Settings" );
        control.addTab( tab( "general", "General", "first tab" ) );
        control.addTab( tab( "mail", "Mail's \"server\"", "second tab" ) );
        // Index 1 is the second tab added, so the expected activate call names Settings-mail.
        control.setActiveTabIndex( 1 );

        StringWriter text = new StringWriter();
        control.emit( new HtmlWriter( text, null ) );
        // Line ends are normalised to "\n", so the expected fragments hold whatever separator the
        // writer emits.
        String html = text.toString().replace( "\r\n", "\n" );

        assertTrue( html.contains( "id: 'Settings-general', contentEl: 'Settings-general-content'" ), html );
        assertTrue( html.contains( "<div id=\"Settings-general-content\" >\nfirst tab" ), html );
        assertTrue( html.contains( "<div id=\"Settings-mail-content\" >\nsecond tab" ), html );
        assertTrue( html.contains( "tabs.activate('Settings-mail');" ), html );
        // the title is a script literal even with quotes in it
        assertTrue( html.contains( "title: 'Mail\\'s \\\"server\\\"'" ), html );
    }

    private static FixedContentTab tab( String token, String title, final String content )
    {
        // Each call returns a new anonymous subclass. Its only override prints the captured
        // content, which becomes the body of the tab's content div.
        return new FixedContentTab( token, title, title )
        {
            @Override
            public void printTabContent( HtmlWriter out ) throws IOException
            {
                out.println( content );
            }
        };
    }
}
