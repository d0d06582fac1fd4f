/*
 * View contract that hands out a news widget's HTML content.
 */
package com.welvitro.ccollab.webclient.dashboard.news;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.IsWidget;

public interface INewsView extends IsWidget {

	HasHTML getContentWidget();

}
