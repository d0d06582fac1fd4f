/*
 * Loads the analytics script in two chained server calls: first the script text, then the license
 * info used to tag the visitor. Nothing happens if the script comes back null or empty, and every
 * failure is ignored. registerApllicationStartEvent can be called on its own; it relies on the
 * injected global tracker and swallows any error if that tracker is absent.
 */
package com.welvitro.ccollab.webclient.statistic;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.CollabGinjector;

/**
 * Injects the server-provided statistic collection script and identifies
 * events by the server's license node ID.
 */
public final class StatisticCollectionSystem {
	private final static String WEB_CLIENT_START_NAME = "Web Client Start"; 
	
	public static void initialize() {
		// A new injector is created here because the method is static and has no injected fields.
		CollabGinjector injector = GWT.create(CollabGinjector.class);
		final IUnversionedClientApiAsync api = injector.getApi();
		api.getInitializeMixPanelJavaScript(new AsyncCallback<String>() {

			@Override
			public void onFailure(Throwable caught) {
			}

			@Override
			public void onSuccess(final String initializeJavaScript) {
				if (Strings.isNullOrEmpty(initializeJavaScript)) {
					return;
				}
				
				ScriptInjector.fromString(initializeJavaScript).inject();

				// Requested only after injection, so the tracker exists when setEventAuthor runs.
				api.getServerLicenseInfos(new AsyncCallback<DMLicenseInfo>() {
					@Override
					public void onFailure(Throwable caught) {
					}

					@Override
					public void onSuccess(DMLicenseInfo license_info) {
						setEventAuthor(license_info.getLicenseNodeID());
					}
				});
			}
		});
	}
	
	/**
	 * Keeps only hex digits and hyphens before identifying, so ab-12:zz becomes ab-12. It does
	 * nothing when the tracker is missing and hides any script error.
	 */
	private static native void setEventAuthor(String hashed_author) /*-{
		try{
			if ((typeof $wnd.mixpanel !== "undefined") && ($wnd.mixpanel !== null)){
				var reg_exp = /[^a-fA-F0-9\-]/g;
				hashed_author = hashed_author.replace(reg_exp, "")
			  $wnd.mixpanel.identify(hashed_author);
			  $wnd.mixpanel.name_tag(hashed_author);
			}   
		}
		catch(e){}
	}-*/;
	
	public static void registerApllicationStartEvent() {
		registerEvent(WEB_CLIENT_START_NAME);
	}
	/**
	 * Errors, including a tracker that was never injected, are caught and dropped, so the call
	 * does not throw into the caller.
	 */
	private static native void registerEvent(String event) /*-{
		try{
			$wnd.mixpanel.track(event);	
		}
		catch(e){}
	}-*/;
}
