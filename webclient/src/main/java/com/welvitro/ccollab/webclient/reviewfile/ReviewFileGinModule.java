/*
 * Configures dependency injection for the review file screen. It binds the view and
 * conversation-view interfaces and installs assisted-inject factories for the activities that take
 * runtime arguments. It also supplies the conversations view and the new-conversation view by
 * reaching into the file view.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.inject.client.assistedinject.GinFactoryModuleBuilder;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.webclient.reviewfile.convos.IFileConvosView;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.FileConvoActivity;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.FileConvoViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IFileConvoView;
import com.welvitro.ccollab.webclient.reviewfile.convos.newconvo.INewConvoView;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideActivity;

public class ReviewFileGinModule extends AbstractGinModule {
  @Override
  protected void configure() {
    // The file view is bound as a singleton, so the providers below all read from one shared file
    // view. The conversation view binding has no scope and so gives a new instance per injection.
    bind(new TypeLiteral<IReviewFileView>() {
    }).to(ReviewFileViewImpl.class).in(Singleton.class);
    bind(IFileConvoView.class).to(FileConvoViewImpl.class);
    install(new GinFactoryModuleBuilder().build(ReviewFileActivity.IReviewFileActivityFactory.class));
    install(new GinFactoryModuleBuilder().build(FileConvoActivity.IFileConvoActivityFactory.class));
    install(new GinFactoryModuleBuilder().build(DocumentDiffSideActivity.IDocumentDiffSideActivityFactory.class));
    install(new GinFactoryModuleBuilder().build(SpreadsheetDiffSideActivity.ISpreadsheetDiffSideActivityFactory.class));
    install(new GinFactoryModuleBuilder().build(ImageDiffSideActivity.IImageDiffSideActivityFactory.class));
    install(new GinFactoryModuleBuilder().build(ImageDiffActivity.ImageDiffActivityFactory.class));
  }

  @Provides
  IFileConvosView<IConversation> provideFileConvosView(IReviewFileView fileView) {
    return fileView.getConvos();
  }

  /**
   * This provider chains through the one above: INewConvoView depends on IFileConvosView, which in
   * turn depends on the singleton file view.
   */
  @Provides
  INewConvoView provideNewConvoView(IFileConvosView<IConversation> convosView) {
    return convosView.getNewConvoView();
  }
}
