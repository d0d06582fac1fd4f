/*
 * Progress indicator widget made of a text label and an animation image; the image appears only
 * after a delay, once the widget is both visible and attached. Showing or attaching starts a
 * one-shot timer that reveals the image if the widget is still visible then. Hiding or detaching
 * resets the image to hidden, or to shown when the delay is zero.
 */
package com.welvitro.ccollab.webclient.common.progress;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

public class ProgressIndicator extends Composite implements IsProgressIndicator, IHasDebugName
{
    interface ProgressIndicatorUiBinder extends UiBinder< Widget, ProgressIndicator > {}

    private static ProgressIndicatorUiBinder uiBinder =
            GWT.create( ProgressIndicatorUiBinder.class );

    @UiField
    InlineLabel label;

    @UiField
    Image image;

    /**
     * With the default of 3000, setVisible(true) on an attached widget at t=0 shows the image at
     * t=3000 if the widget is still visible.
     */
    private int animationDelayMillis = 3000;

    @Inject
    public ProgressIndicator()
    {
        initWidget( uiBinder.createAndBindUi( this ) );
        // reset is called from the constructor, which is why it is final; with the default delay
        // this hides the image until a timer shows it.
        reset();
    }

    @Override
    protected void onEnsureDebugId( String baseID )
    {
        super.onEnsureDebugId( baseID );
        label.ensureDebugId( baseID + ".label" );
        image.ensureDebugId( baseID + ".image" );
    }

    @Override
    public String getDebugName()
    {
        return "progress indicator";
    }

    @Override
    public void setText( String text )
    {
        // Null is stored as empty text.
        label.setText( Strings.nullToEmpty(text) );
    }

    @Override
    public String getText()
    {
        return label.getText();
    }

    @Override
    public void setAnimationDelayMillis( int animationDelayMillis ) {
        // Takes effect on the next timer; a timer already scheduled keeps the delay it was started
        // with.
        this.animationDelayMillis = animationDelayMillis;
        // we are making the image invisible on animation - so if animation is immediate - make it visible
        image.setVisible( animationDelayMillis == 0 );

    }

    @Override
    public int getAnimationDelayMillis() {
        return this.animationDelayMillis;
    }

    @Override
    public final void reset() {
        // since reset is called to initialize the widget and in order not to make animation visible initially
        // if the animation delay was set we will hide the image upon resetting
        image.setVisible( animationDelayMillis == 0 );
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();
        // Only a visible widget starts the delay on attach; a hidden one waits for
        // setVisible(true).
        if ( isVisible() )
        {
            animateAfterDelay();
        }
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        // Hides the image again so the next attach restarts the full delay instead of showing it
        // at once.
        reset();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // A visible but detached widget waits for onLoad to start the timer.
            if (isAttached()) {
                animateAfterDelay();
            }
        } else {
            reset();
        }
    }

    private void animateAfterDelay() {
        // An image that is already showing needs no timer; with a zero delay, reset and
        // setAnimationDelayMillis have already made it visible.
        if (image.isVisible()) {
            return;
        }
        new Timer() {
            @Override
            public void run() {
                // Checked when the timer fires, because the timer is not cancelled when the widget
                // is hidden during the delay.
                if ( isVisible()) {
                    image.setVisible(true);
                }
            }
        }.schedule( animationDelayMillis );
    }
}
