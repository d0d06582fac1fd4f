/*
 * Widget for binary diffs, built from a UiBinder template. A frame loads the version content, and
 * two anchors link to that content and to the external diff. The frame starts and ends on an empty
 * page, and setUrls fills all three elements.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.binary;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffViewImpl;

/**
 * Guice gives every binary diff activity this one instance, so the state set by setUrls stays
 * until reset.
 */
@Singleton
public class BinaryDiffViewImpl extends AbstractDiffViewImpl<IBinaryDiffView, BinaryDiffActivity> implements IBinaryDiffView {

  private static BinaryDiffViewImplUiBinder uiBinder = GWT.create(BinaryDiffViewImplUiBinder.class);
  @UiField
  IFrameElement downloadFrame;
  @UiField
  Anchor openAnchor;
  @UiField
  Anchor externalDiffAnchor;

  public BinaryDiffViewImpl() {
    initWidget(uiBinder.createAndBindUi(this));
    // The fields are bound only after createAndBindUi, so the frame can be set here; it shows the
    // empty page until setUrls runs.
    downloadFrame.setSrc(WebClientUtils.EMPTY_FRAME_URL.asString());
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);

    openAnchor.ensureDebugId(baseID + ".open");
    // For a base id of diff, these become diff.open and diff.externalDiff.
    externalDiffAnchor.ensureDebugId(baseID + ".externalDiff");
  }

  @Override
  public IReviewFileView.DiffHeaderType getHeaderType() {
    return IReviewFileView.DiffHeaderType.SINGLE_VERSION;
  }

  @Override
  public void setUrls(SafeUri versionContentUrl, SafeUri externalDiffUrl) {
    downloadFrame.setSrc(versionContentUrl.asString());
    openAnchor.setHref(versionContentUrl.asString());
    externalDiffAnchor.setHref(externalDiffUrl.asString());
  }

  @Override
  public void reset() {
    downloadFrame.setSrc(WebClientUtils.EMPTY_FRAME_URL.asString());
  }

  interface BinaryDiffViewImplUiBinder extends UiBinder<Widget, BinaryDiffViewImpl> {
  }
}
