/*
 * Applies a zoom factor to a widget or an element by writing one inline style property. Subclasses
 * choose the property name and the value format. The transform variants write a prefixed transform
 * with a scale() value, and the zoom variant writes the plain number.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

abstract class ScaleManager{
   /**
    * The style bundle is created once per class, and the static block injects its CSS before any
    * setScale call.
    */
   private static final IPagedImageDiffSideResources RESOURCES = GWT.create(IPagedImageDiffSideResources.class);

   static{
      RESOURCES.style().ensureInjected();
   }

   protected abstract String getScalePropertyName();

   protected abstract String getScalePropertyValue(float scale);

   /**
    * The widget variant first adds the top-left origin style class, so the image scales away from
    * its upper-left corner, and then sets the property on the widget's element.
    */
   public void setScale(Widget widget, float scale){
      widget.addStyleName(RESOURCES.style().scaleOriginTopLeft());
      setScale(widget.getElement(), scale);
   }

   public void setScale(Element element, float scale){
      element.getStyle().setProperty(getScalePropertyName(), getScalePropertyValue(scale));
   }

   /**
    * True by default; only the zoom-based subclass reports false.
    */
   public boolean isZoomInherited(){
      return true;
   }

   abstract static class AbstractTransformScaleManager extends ScaleManager{
      private final String browserPrefix;

      public AbstractTransformScaleManager(String browserPrefix){
         this.browserPrefix = browserPrefix;
      }

      @Override
      protected String getScalePropertyName(){
         // Joins the prefix with "Transform", so "Webkit" gives "WebkitTransform" with a value
         // such as "scale(1.5)".
         return browserPrefix + "Transform";
      }

      @Override
      protected String getScalePropertyValue(float scale){
         return "scale(" + scale + ")";
      }

   }

   static class WebkitScaleManager extends AbstractTransformScaleManager{
      public WebkitScaleManager(){
         super("Webkit");
      }
   }

   static class FireFoxScaleManager extends AbstractTransformScaleManager{
      public FireFoxScaleManager(){
         super("Moz");
      }
   }

   static class IE9ScaleManager extends AbstractTransformScaleManager{
      public IE9ScaleManager(){
         super("ms");
      }
   }

   /**
    * Uses the zoom property instead of a transform, so a scale of 1.5 is written as zoom "1.5".
    */
   static class IE8ScaleManager extends ScaleManager{
      @Override
      protected String getScalePropertyName(){
         return "zoom";
      }

      @Override
      protected String getScalePropertyValue(float scale){
         return Float.toString(scale);
      }

      @Override
      public boolean isZoomInherited(){
         return false;
      }
   }
}
