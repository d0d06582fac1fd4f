package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.resources.client.ClientBundle;

//These CSS resources can be shared between side-by-side and unified views.
public interface ITextDiffResources extends ClientBundle {
    @Source("SyntaxColoringHtmlCache.css")
    ISyntaxColoringStyles getSyntaxColoringStyle();

    @Source("textDiffStyle.css")
    ITextDiffStyle getDiffStyle();

    @Source("intralineDiffStyle.css")
    IIntralineDiffStyle getIntralineDiffStyle();
}
