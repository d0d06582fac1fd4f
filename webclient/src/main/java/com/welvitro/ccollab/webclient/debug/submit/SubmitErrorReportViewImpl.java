/*
 * Bar shown while debug mode runs. Its style element blinks for as long as it exists. Done stops
 * logging and opens the submit dialog, and Cancel leaves debug mode and reloads the main client.
 * The presenter must be set through setPresenter before either button is used, because both
 * handlers call it.
 */
package com.welvitro.ccollab.webclient.debug.submit;

import com.google.common.base.Strings;
import com.google.gwt.animation.client.Animation;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

public class SubmitErrorReportViewImpl extends Composite implements ISubmitErrorReportView {

	interface SubmitErrorReportViewImplUiBinder extends UiBinder<Widget, SubmitErrorReportViewImpl> {
	}

	/**
	 * Length of one fade; a full off-and-on cycle takes twice this, 1600 ms.
	 */
	private static final int BLINK_DURATION_MILLIS = 800;

	private static SubmitErrorReportViewImplUiBinder uiBinder = GWT.create(SubmitErrorReportViewImplUiBinder.class);

	SubmitErrorReportPresenter presenter;

	public SubmitErrorReportViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));

		Animation animation = new Animation() {

			// Starts false, so the first run fades opacity from 1 to 0.
			boolean show;

			@Override
			protected void onUpdate(double progress) {
				double opacity = progress;
				if (!show) {
					opacity = 1 - opacity;
				}
				getStyleElement().getStyle().setOpacity(opacity);
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				// Flips direction and runs again, so fades alternate with no end.
				show = !show;
				run(BLINK_DURATION_MILLIS);
			}

		};
		animation.run(BLINK_DURATION_MILLIS);
	}

	@Override
	public void setPresenter(SubmitErrorReportPresenter presenter) {
		this.presenter = presenter;
	}

	@UiHandler("doneButton")
	void onDoneButtonClick(ClickEvent event) {
		// Logging stops before the dialog opens, so records from using the dialog are not
		// uploaded.
		presenter.stopLogging();
		AutoSubmitDialog dialog = new AutoSubmitDialog(this);
		dialog.setPresenter(presenter);
		dialog.center();
	}

	@UiHandler("cancelButton")
	void onCancelButtonClick(ClickEvent event) {
		disableDebugMode();
	}

	/**
	 * The dialog's Cancel also calls this.
	 */
	void disableDebugMode() {
		presenter.disableDebugMode(new SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Warning: main entrance point will be reloaded again by the redirect below
                String query = Window.Location.getQueryString();
                String hash = Window.Location.getHash();
                String url = GWT.getHostPageBaseURL();
                // With query "?a=1" and hash "#h", the target is the base URL plus "ui?a=1#h";
                // empty parts are left out.
                url += "ui";
                if (!Strings.isNullOrEmpty(query)) {
                    url += query;
                }
                if (!Strings.isNullOrEmpty(hash)) {
                    url += hash;
                }
                WebClientUtils.reloadBrowser(url);
            }
        });
	}

}
