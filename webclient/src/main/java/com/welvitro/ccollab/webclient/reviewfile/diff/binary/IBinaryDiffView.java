/*
 * View contract for binary diffs, bound by default to BinaryDiffViewImpl through Guice's
 * ImplementedBy; setUrls takes the content link and the external diff link.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.binary;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;

@ImplementedBy(BinaryDiffViewImpl.class)
public interface IBinaryDiffView extends IAbstractDiffView<IBinaryDiffView, BinaryDiffActivity> {

  void setUrls(SafeUri versionContentUrl, SafeUri externalDiffUrl);

  void reset();
}
