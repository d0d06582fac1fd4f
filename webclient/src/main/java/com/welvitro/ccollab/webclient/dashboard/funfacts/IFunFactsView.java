/*
 * Lets a presenter replace the HTML content of a widget.
 */
package com.welvitro.ccollab.webclient.dashboard.funfacts;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.IsWidget;

public interface IFunFactsView extends IsWidget
{
    HasHTML getContentWidget();
}
