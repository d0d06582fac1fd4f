/*
 * View contract for the URL diff screen: it shows a version's address in a frame and sets the
 * origin passed to the frame's load handler, and Guice binds it to UrlDiffViewImpl.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.url;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;

@ImplementedBy(UrlDiffViewImpl.class)
public interface IUrlDiffView extends IAbstractDiffView<IUrlDiffView, UrlDiffActivity>
{
	void setUrl(SafeUri urlToShow);
	void setIframeTargetOrigin(String urlToShow);
}
