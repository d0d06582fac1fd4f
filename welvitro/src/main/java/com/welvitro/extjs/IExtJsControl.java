/*
 * Controls bound to a container element id that write their output to an HtmlWriter.
 */
package com.welvitro.extjs;

import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;

import java.io.IOException;

public interface IExtJsControl extends IHtmlObject {
    String getContainerId();

    void emit( HtmlWriter out ) throws IOException;
}
