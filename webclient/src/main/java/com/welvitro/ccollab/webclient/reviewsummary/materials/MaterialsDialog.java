/*
 * Shows a modal popup with a dimmed glass layer behind it. Its layout comes from a UiBinder
 * template with slots for a caption, an icon, center content, buttons, a cancel control and an
 * error area. The constructor binds the template, fills each slot it was given a non-null widget
 * for, and always installs a "Cancel" anchor that hides the popup. setError switches between
 * showing the error message and showing the center and buttons slots. The slot setters can be
 * called later to replace content, since each slot holds a single widget.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;

public class MaterialsDialog extends PopupPanel
{
   /**
    * The static block injects this stylesheet when the class loads, so the button style used by
    * the cancel anchor takes effect.
    */
   private static final IWebclientResources COMMON = GWT.create(IWebclientResources.class);
   static
   {
      COMMON.style().ensureInjected();
   }

   interface MaterialsDialogUiBinder extends UiBinder<Widget, MaterialsDialog>
   {
   }

   private static MaterialsDialogUiBinder uiBinder = GWT.create(MaterialsDialogUiBinder.class);

   /**
    * These fields are filled by createAndBindUi and stay null until the constructor's setWidget
    * call has run.
    */
   @UiField InlineLabel caption;
   @UiField SimplePanel icon;
   @UiField SimplePanel center;
   @UiField SimplePanel buttons;
   @UiField SimplePanel cancel;

   @UiField SimplePanel error;

   public MaterialsDialog(String caption)
   {
      this(caption, null, null, null, null);
   }

   public MaterialsDialog(String caption, Widget icon, Widget left, Widget center, Widget buttons)
   {
      super(false, true); // autoHide = false, modal= true
      setGlassEnabled(true);
      // Binding must come first, because setCaption and the other setters dereference the slot
      // fields.
      setWidget(uiBinder.createAndBindUi(this));

      setCaption(caption);

      if (icon != null)
         setImage(icon);

      if (center != null)
         setCenterWidget(center);

      if (buttons != null)
         setButtons(buttons);

      // Callers can replace this default with setCancelButton after construction.
      setCancelButton(getDefaultCancelButton());
   }

   /**
    * Each slot gets an id built from the base, so base "mat" yields "mat.caption" and "mat.error".
    */
   @Override
   protected void onEnsureDebugId(String baseID)
   {
      super.onEnsureDebugId(baseID);
      caption.ensureDebugId(baseID + ".caption");
      icon.ensureDebugId(baseID + ".icon");
      center.ensureDebugId(baseID + ".center");
      buttons.ensureDebugId(baseID + ".buttons");
      cancel.ensureDebugId(baseID + ".cancel");
      error.ensureDebugId(baseID + ".error");
   }

   public void setCaption(String caption)
   {
      this.caption.setText(caption);
   }

   public void setImage(Widget icon)
   {
      this.icon.setWidget(icon);
   }

   public void setCenterWidget(Widget center)
   {
      this.center.setWidget(center);
   }

   public void setButtons(Widget buttons)
   {
      this.buttons.setWidget(buttons);
   }

   public void setCancelButton(Widget cancel)
   {
      this.cancel.setWidget(cancel);
   }

   /**
    * Any non-null message, even an empty one, replaces the error label and hides center and
    * buttons. Null hides the error slot and shows them again, and the old label stays inside the
    * hidden slot.
    */
   public void setError(String errorMessage)
   {
      if (errorMessage != null)
      {
         Label errorLabel = new Label(errorMessage);
         error.setWidget(errorLabel);
         error.setVisible(true);
         center.setVisible(false);
         buttons.setVisible(false);
      }
      else
      {
         error.setVisible(false);
         center.setVisible(true);
         buttons.setVisible(true);
      }
   }

   private Widget getDefaultCancelButton()
   {
      // Since autoHide is off, outside clicks do not close the popup, so this anchor calls hide.
      Anchor cancelButton = new Anchor("Cancel");
      cancelButton.addStyleName(COMMON.style().button());

      cancelButton.addClickHandler(new ClickHandler()
      {
         @Override
         public void onClick(ClickEvent event)
         {
            hide();
         }
      });
      return cancelButton;
   }
}
