/*
 * Contract for the widget that shows one review file. The activity passed to setPresenter works
 * with it, and the widget exposes sub-views for the toolbar, the comparison-mode header, the
 * conversations and the options, plus a slot for the current diff view. Search, diff and document
 * display controls are switched on and off through separate enable methods. Header layouts and the
 * wrapping prompt use a visitor and a callback to hand choices back to code outside the view.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.convos.IFileConvosView;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.FileComparationModeView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileToolbarView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.WrappingOption;

public interface IReviewFileView extends IsWidget {
  void initialize(ILocalSettingsFactory localSettingsFactory);

  void setPresenter(ReviewFileActivity reviewFileActivity);

  FileToolbarView getFileToolbarView();

  FileComparationModeView getFileComparationModeView();

  void addKeyUpListener();

  void removeKeyUpListener();

  WrappingOption getWrapOption();

  void setWrapOption(WrappingOption option);

  HasValue<Boolean> getWrapLinesOption();

  void popupNewVersionAvailable(IFileChangeInformation fileChangeInformation);

  IFileConvosView getConvos();

  /**
   * Takes any diff view regardless of its type arguments, so one slot can hold whatever kind of
   * diff the file needs.
   */
  void setDiff(IAbstractDiffView<?, ?> diffView);

  void enableSearchButtons(boolean enable);

  /**
   * Layout of the diff header. Each constant's accept calls the visit method of the same name, so
   * OVER_UNDER calls visitOverUnder, and a new layout forces every visitor to handle it.
   */
  public enum DiffHeaderType {
    OVER_UNDER {
      @Override
      public <T> T accept(IHeaderTypeVisitor<T> visitor) {
        return visitor.visitOverUnder();
      }
    },
    SIDE_BY_SIDE {
      @Override
      public <T> T accept(IHeaderTypeVisitor<T> visitor) {
        return visitor.visitSideBySide();
      }
    },
    SINGLE_VERSION {
      @Override
      public <T> T accept(IHeaderTypeVisitor<T> visitor) {
        return visitor.visitSingleVersion();
      }
    };

    public abstract <T> T accept(IHeaderTypeVisitor<T> visitor);

    public interface IHeaderTypeVisitor<T> {
      T visitOverUnder();

      T visitSideBySide();

      T visitSingleVersion();
    }
  }

  /**
   * Handed to promptNavigateWrapping so the view can report the user's answer back, together with
   * whether that answer should be remembered.
   */
  public interface WrappingPromptCallback {
    /**
     *
     * @param rememberChoice True if the user specified that this choice should be remembered.
     */
    void onOk(boolean rememberChoice);

    /**
     *
     * @param rememberChoice True if the user specified that this choice should be remembered.
     */
    void onCancel(boolean rememberChoice);
  }

  void enableDiffButtons(boolean enable);

  void addOptions(IFileOptionsView viewOptions);

  void enableDocumentAndImageDisplayOptions(boolean enable);

  void promptNavigateWrapping(WrappingPromptCallback callback, boolean userRequested);

  void resizeView();
}
