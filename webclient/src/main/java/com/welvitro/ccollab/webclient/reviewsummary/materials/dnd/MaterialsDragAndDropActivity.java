/*
 * Presenter for the drag-and-drop drop target. On start it attaches itself to the view and hides
 * the target. If the browser passes the view's support check, it also installs the drop handlers
 * and the document-wide dragenter listener. On stop it detaches from the view and removes both. A
 * drop arrives at startUpload here, which hands the file list back to the view, and
 * getUploadHandler exposes whatever handler the view holds at that moment.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.gwt.event.shared.EventBus;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.HasUploadHandler;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler;

public class MaterialsDragAndDropActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> implements
        HasUploadHandler {
    private IMaterialsDragAndDropView view;

    protected final IUnversionedClientApiAsync api;

    public MaterialsDragAndDropActivity(IMaterialsDragAndDropView view, IUnversionedClientApiAsync api) {
        this.view = view;
        this.api = api;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext) {
        view.setPresenter(this);
        view.hide();
        // The same support check guards start and onStop, so removal is only attempted when the
        // handlers were installed.
        if (view.getIfDnDSupported()) {
            view.addDragEventHandler();
            view.interceptDragEnter();            
        }
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext) {
        super.onStop(modelRefreshContext);
        // Clearing the presenter also makes the view release its upload handler.
        view.setPresenter(null);
        if (view.getIfDnDSupported()) {
            view.removeHandlers();
            view.removeInterceptDragEnter();
        }
    }

    void startUpload(FileList fl) {
        view.startUpload(fl);
    }


    /* (non-Javadoc)
     * @see com.welvitro.ccollab.webclient.reviewsummary.materials.upload.HasUploadHandler#getUploadHandler()
     */
    @Override
    public IUploadHandler getUploadHandler() {
        return view.getUploadHandler();
    }

}
