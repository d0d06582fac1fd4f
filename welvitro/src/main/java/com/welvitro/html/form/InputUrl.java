/*
 * Text input for URLs that adds a syntax check with java.net.URI and prints a Test button that
 * opens the typed address in a new window.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class InputUrl extends InputText {
    public InputUrl() {
        super();
        setWidth(60);
        setMaxLength(255);
    }

    /**
     * The base checks run first and their message wins; an empty or null value then passes without
     * any URL check.
     */
    public String validateImpl() {
        String problem = super.validateImpl();
        if (problem != null)
            return problem;
        String urlText = getValue();
        if (urlText == null || urlText.length() == 0)
            return null;
        try {
            URI uri = new URI(urlText);
            if (StringUtils.isBlank(uri.getScheme()))
                return "The URL scheme must not be blank.  Try starting with http://";
            // A one-letter scheme comes from a drive path such as c:/temp/a.txt, which URI parses
            // with the scheme "c".
            if (uri.getScheme().length() == 1)
                return "Supply a complete URL, not just a windows path";
            // An address with neither host nor path fails, e.g. an opaque one like mailto:x, whose
            // getPath returns null.
            if (StringUtils.isBlank(uri.getPath()) && StringUtils.isBlank(uri.getHost()))
                return "You need at least a hostname or file path";

            return null;
        } catch (URISyntaxException e) {
            return "Illegal URL: " + e.getMessage();
        }
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
        super.printFormElement(container, out);
        // Insert a button to test the typed URL
        String jsValue = "this.form.elements['" + getName() + "'].value";
        // The button reads the field's live value through its form, so it opens what is typed now,
        // and it does nothing while the field is empty.
        out.print("<input type=button class='Button ButtonTest' value=\"Test\" onClick=\"if (" + jsValue + ") window.open(" + jsValue + ",'_blank')\" title=\"Open the currently-typed URL in a new window\" />");
    }

}
