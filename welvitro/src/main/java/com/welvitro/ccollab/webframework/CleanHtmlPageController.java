/*
 * HTML page controller base that turns off the standard page wrapper and reports an empty page
 * title.
 */
package com.welvitro.ccollab.webframework;

public abstract class CleanHtmlPageController extends HtmlPageController
{
    @Override
    public String getPageTitle()
    {
        return "";
    }

    @Override
    public boolean wantStandardWrapper()
    {
        return false;
    }

}
