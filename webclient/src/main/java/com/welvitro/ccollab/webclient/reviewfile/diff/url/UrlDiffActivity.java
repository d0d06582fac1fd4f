/*
 * Drives the URL diff view. On start it runs the base start, then points the view's frame at the
 * current version's path and picks the origin that the frame's load handler receives. On stop it
 * clears the frame. The view, model and system globals are shared fields, and the model is only
 * read after the base start has run.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.url;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;

public class UrlDiffActivity extends AbstractDiffActivity<IUrlDiffModel, IUrlDiffView, UrlDiffActivity>
{
	private IUnversionedClientSystemGlobals systemGlobals;

	@Inject
	public UrlDiffActivity(IUrlDiffView view,  ILocalSettingsFactory localSettingsFactory, IUnversionedClientSystemGlobals systemGlobals)
	{
		super(view, localSettingsFactory);
		this.systemGlobals = systemGlobals;
	}

	@Override
	public void start(EventBus bus, IModelRefreshContext<? extends IUrlDiffModel> refreshCtx)
	{
		super.start(bus, refreshCtx);

		view.setUrl(UriUtils.fromString(model.getVersion().getPath()));
		// Versions from a Simulink source use the external URL as the origin; every other source
		// uses the configured iframe target origin.
		String targetOrigin = model.getVersion().getFileSource() == FileSource.SIMULINK ? systemGlobals.getExternalUrl() : systemGlobals.getIframeTargetOrigin();
		view.setIframeTargetOrigin(targetOrigin);
	}
	
	@Override
	public void onStop(IModelRefreshContext<? extends IUrlDiffModel> refreshCtx)
	{
		super.onStop(refreshCtx);
		
		// Null makes the view fall back to its empty frame URL, so a stopped diff does not keep
		// showing the previous page.
		view.setUrl(null);
	}

}
