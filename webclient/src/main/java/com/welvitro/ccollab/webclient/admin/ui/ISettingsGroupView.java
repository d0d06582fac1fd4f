/*
 * Marks a settings group view as a widget, with no further methods.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.user.client.ui.IsWidget;

public interface ISettingsGroupView extends IsWidget {
}
