package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.Label;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

import java.util.List;

public class SaveBeforeLeavingProcessor {
  private List<String> elementIds;

  public SaveBeforeLeavingProcessor(List<String> elementIds) {
    this.elementIds = elementIds;
  }

  public void perform(DomEvent event, Runnable runnable) {
    // With no ids to check, the event's default action is left untouched and the runnable is not
    // run.
    if(elementIds == null || elementIds.isEmpty()) {
      return;
    }
    boolean needSaveBeforeDialog = Boolean.valueOf(haveUnsavedText(elementIds.toArray(new String[0])));
    if (needSaveBeforeDialog) {
      // The default is blocked only when the dialog is shown. performOk() resumes navigation
      // through the runnable.
      event.preventDefault();
      StandardDialog dialog = new StandardDialog() {
        @Override
        protected void performOk() {
          hide();
          // The flag is set and fields are cleared before the runnable leaves the page, so a later
          // unsaved-text check finds them empty.
          updateWasSavedBeforeLeavingVar();
          clearFieldsToLeave();
          runnable.run();
        }
      };
      dialog.setText("Leave page?");
      dialog.setModal(true);
      dialog.setGlassEnabled(true);
      dialog.getOkButton().setText("Leave");
      dialog.setWidget(new Label("Changes you made may not be saved ", true));
      dialog.center();
    } else {
      runnable.run();
    }
  }

  /**
   * Ids with no matching element are skipped. Any non-empty value counts, whitespace included.
   */
  private native String haveUnsavedText(String[] ids) /*-{
      var result = false;

      // a Java array is a JavaScript array here (the List itself has no forEach in JavaScript)
      ids.forEach(function (id) {
          var element = $doc.getElementById(id);
          if(!!element) {
            // a text box's value, else the text typed into an editor's frame (its toolbar's labels
            // are no typed text), else the element's own text
            var frame = element.value === undefined ? element.querySelector("iframe") : null;
            var body = frame && frame.contentDocument && frame.contentDocument.body;
            var text = element.value !== undefined ? element.value : frame ? (body ? body.textContent : "") : element.textContent;
            result = result || text.length > 0;
          }
      })

      return result ? "true" : "false";
  }-*/;


  /**
   * Clears every matching textarea and input in the document, not only those named in elementIds.
   */
  public static native void clearFieldsToLeave() /*-{
      var elementList = $doc.querySelectorAll("textarea.rcc-dont-ask-before-leaving-page");
      for (var i = 0; i < elementList.length; i++) {
          elementList[i].value = "";
      }

      elementList = $doc.querySelectorAll("input.rcc-dont-ask-before-leaving-page");
      for (var i = 0; i < elementList.length; i++) {
          elementList[i].value = "";
      }
  }-*/;

  private final native void updateWasSavedBeforeLeavingVar() /*-{
      $doc.wasSavedBeforeLeavingFlag = true;
  }-*/;
}
