/*
 * Renders a component that shows the page title. emit is final: it prints the title through
 * CommonHtml and then sets the browser's document title by script. printAutoRefresh keeps the
 * inherited refresh div and registers a client renderer keyed by the component's name, so
 * refreshed content replaces that div without flicker.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.owasp.esapi.ESAPI;

public abstract class AbstractPageTitleComponent extends Component implements ITitledPage {

    @Override
    public String getPageTitleHtml()
    {
        // The title is HTML-encoded for markup here, while emit uses quotedEncode because the
        // title goes inside a JavaScript string.
        return ESAPI.encoder().encodeForHTML(getPageTitle());
    }

    @Override
    public void printAutoRefresh( HtmlWriter out ) throws IOException, CollabException
    {
        super.printAutoRefresh(out);

        String componentId = getName();
        out.printJavaScriptStart();
        out.println("Ext.onReady(function() {" );
        out.println("   SmartBear.util.ComponentUpdate.SINGLETON.setCustomComponentConfig({");
        // The id must equal the div id written by the inherited printAutoRefresh, since both use
        // getName().
        out.println("      id: '" + componentId + "',");
        out.println("      renderer: function(content) {");
        out.println("         SmartBear.util.updateNoFlicker('" + componentId + "', content, true);");
        out.println("         }");
        out.println("   });");
        out.println("});");
        out.printJavaScriptEnd();
    }

    @Override
    public final void emit( HtmlWriter out ) throws IOException, CollabException
    {
        CommonHtml.printPageTitle(out, this);

        // Also show the page title in the document title
        out.printJavaScriptStart();
        out.println("document.title = \"" + HtmlWriter.quotedEncode(getPageTitle())+ "\";");
        out.printJavaScriptEnd();
    }
}
