/*
 * Drop-target widget that shows itself when files are dragged over the page and turns a drop into
 * an upload. A capturing dragenter listener on the whole document calls show when the drag carries
 * files. Drag-leave, drag-end and drop on dropTarget call hide. On drop, the GWT DataTransfer is
 * recast to this package's wrapper and checked for file types. Its files then go through the
 * presenter back to startUpload, which gives them to a FileReaderUploadHandler created in
 * setPresenter. setMaterialsViewImpl must come before setPresenter, because the handler is built
 * with the view held at that time.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.dnd;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEndHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler;

import java.util.ArrayList;
import java.util.List;

public class MaterialsDragAndDropViewImpl extends Composite implements IMaterialsDragAndDropView {


    /**
     * Registrations for the four dropTarget handlers, kept so removeHandlers can detach them; the
     * dragenter listener is a raw DOM listener and is tracked separately in dragEnterHandler.
     */
    private List<HandlerRegistration> handlers;

    /**
     * A single instance serves all four drag event types.
     */
    private final DragEventHandler dragEventHandler = new DragEventHandler();

    private static MaterialsDragAndDropViewImplUiBinder uiBinder = GWT
            .create(MaterialsDragAndDropViewImplUiBinder.class);

    interface MaterialsDragAndDropViewImplUiBinder extends UiBinder<Widget, MaterialsDragAndDropViewImpl> {
    }

    private MaterialsDragAndDropActivity presenter;

    private FileReaderUploadHandler uploadHandler;

    private MaterialsViewImpl view;

    public MaterialsDragAndDropViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));
        this.handlers = new ArrayList<HandlerRegistration>();
    }

    public void setMaterialsViewImpl(MaterialsViewImpl view) {
        this.view = view;
    }

    interface IStyle extends CssResource {
        String dragOn();

        String dragOff();

        String container();
    }

    @UiField
    IStyle style;

    @UiField
    HTML dropTarget;

    @Override
    protected void onEnsureDebugId(String baseID) {
        dropTarget.ensureDebugId(baseID + ".dropTarget");
    }

    @Override
    public void setPresenter(MaterialsDragAndDropActivity presenter) {
        this.presenter = presenter;
        // Each non-null presenter gets a fresh upload handler, so listeners added to an earlier
        // handler are not carried over; startUpload needs a presenter to have been set here.
        if (presenter != null) {
            uploadHandler = new FileReaderUploadHandler(view);

        } else {
            uploadHandler = null;
        }
    }

    @Override
    public IUploadHandler getUploadHandler() {
        return uploadHandler;
    }

    @Override
    public void startUpload(FileList fl) {
        // The dropped files are posted under the form field name "files".
        uploadHandler.setUploadList(fl, "files");
    }

    @Override
    public void hide() {
        // Swaps the CSS state classes; show does the reverse.
        dropTarget.addStyleName(style.dragOff());
        dropTarget.removeStyleName(style.dragOn());
    }

    @Override
    public void show() {
        dropTarget.addStyleName(style.dragOn());
        dropTarget.removeStyleName(style.dragOff());
    }

    @Override
    public void addDragEventHandler() {
        // Clears earlier registrations first, so a second call does not attach every handler
        // twice.
        removeHandlers();
        handlers.add(dropTarget.addDragLeaveHandler(dragEventHandler));
        handlers.add(dropTarget.addDropHandler(dragEventHandler));
        handlers.add(dropTarget.addDragEndHandler(dragEventHandler));
        handlers.add(dropTarget.addDragOverHandler(dragEventHandler));
    }

    /**
     * Keeps the exact function installed on the document, because removeEventListener only matches
     * the same function with the same capture flag.
     */
    private JavaScriptObject dragEnterHandler;

    @Override
    public void interceptDragEnter() {
        dragEnterHandler = doInterceptDragEnter();
    }

    /**
     * Registered in the capture phase on the document, so it sees every dragenter before page
     * elements do; it cancels the event and shows the target only when the drag carries at least
     * one file.
     */
    private native JavaScriptObject doInterceptDragEnter() /*-{
        var self = this;
        var dragEnterHandler = function(e) {
            if(e.stopPropagation) e.stopPropagation();
            if(e.preventDefault) e.preventDefault();
            if(e.dataTransfer.files.length > 0)
                self.@com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.MaterialsDragAndDropViewImpl::show()();
            e.stopBubbling;
            return false;
        };
        $wnd.document.addEventListener("dragenter",dragEnterHandler,true);
        return dragEnterHandler;
    }-*/;

    @Override
    public void removeInterceptDragEnter() {
        // Relies on interceptDragEnter having stored the function that is removed here.
        doRemoveInterceptDragEnter(dragEnterHandler);
    }

    private native void doRemoveInterceptDragEnter(JavaScriptObject handler) /*-{
        $wnd.document.removeEventListener("dragenter", handler, true);
    }-*/;

    @Override
    public void removeHandlers() {
        for (HandlerRegistration h : handlers) {
            h.removeHandler();
        }
        handlers.clear();
    }

    /**
     * Each callback cancels the browser default and stops propagation so the page underneath does
     * not react to the drag.
     */
    class DragEventHandler implements DragEndHandler, DragLeaveHandler, DropHandler, DragOverHandler {

        @Override
        public void onDragLeave(DragLeaveEvent event) {
            event.preventDefault();
            event.stopPropagation();
            hide();
        }

        @Override
        public void onDragOver(DragOverEvent event) {
            // Cancelling dragover is what lets the browser fire drop on this target.
            event.preventDefault();
            event.stopPropagation();
        }

        @Override
        public void onDragEnd(DragEndEvent event) {
            event.preventDefault();
            event.stopPropagation();
            hide();
        }

        @Override
        public void onDrop(DropEvent event) {
            // Cancelling the default keeps the browser from opening the dropped file itself.
            event.preventDefault();
            event.stopPropagation();
            hide();
            // Uploads only when the transfer's types list a file type; otherwise the drop just
            // hides the target.
            if (hasFiles(event.getDataTransfer())) {
                startUpload(event.getDataTransfer());
            }
        }
    }

    private boolean hasFiles(com.google.gwt.dom.client.DataTransfer dt) {
        // cast reinterprets the same JavaScript object as the package's wrapper, exposing its
        // types and files.
        DataTransfer dtx = dt.cast();
        return dtx.hasFiles();
    }

    private void startUpload(com.google.gwt.dom.client.DataTransfer dt) {
        DataTransfer dtx = dt.cast();
        // getFiles returns null when the transfer has no files property.
        FileList fl = dtx.getFiles();
        presenter.startUpload(fl);
    }

    @Override
    public boolean getIfDnDSupported() {
        return isDnDSupported();
    }

    /**
     * Reports support as soon as any one of the listed browser globals exists.
     */
    public final static native boolean isDnDSupported()/*-{
        if($wnd.Notification
            || $wnd.WebKitBlobBuilder
            || $wnd.MozBlobBuilder
            || $wnd.FileList
            || $wnd.WebKitMutationObserver
            || $wnd.MSMutationObserver
            || $wnd.MozMutationObserver
            || $wnd.clientInformation
            || $wnd.FileReader
            || $wnd.FileReaderSync
            || $wnd.ArrayBuffer
            || $wnd.FormData
            || $wnd.MSFileReader
            || $wnd.MessageEvent)
            return true;
        return false;
        }-*/;
}
