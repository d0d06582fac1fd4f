/*
 * Contract for a progress indicator widget with text, visibility and a delay before its animation
 * appears; Guice binds it to ProgressIndicator by default.
 */
package com.welvitro.ccollab.webclient.common.progress;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.ImplementedBy;

@ImplementedBy( ProgressIndicator.class )
public interface IsProgressIndicator extends HasText, HasVisibility, IsWidget {

    void setAnimationDelayMillis( int animationDelayMillis );

    int getAnimationDelayMillis();

    void reset();
}
