/*
 * View contract for a single-scroll text diff: the whole diff arrives at once as HTML, and
 * elided-context placeholders can later be replaced or extended with table body HTML fetched from
 * the server.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.IAbstractTextDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;

@ImplementedBy(SingleScrollTextDiffViewImpl.class)
public interface ISingleScrollTextDiffView extends IAbstractTextDiffView<ISingleScrollTextDiffView,
		SingleScrollTextDiffActivity> {
	void setDiff(SafeHtml diff);

	void replace(IElidedContextView elidedContextView, SafeHtml tbodysHtml);

	void insert(IElidedContextView elidedContextView, boolean insertBefore, SafeHtml tbodyHtml);
}
