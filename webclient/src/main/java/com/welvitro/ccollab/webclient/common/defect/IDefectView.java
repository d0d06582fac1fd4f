/*
 * Contract between DefectPresenter and a defect widget: setters and HasHTML handles for the
 * displayed data, the expanded state, and per-action reasons that disable buttons.
 */
package com.welvitro.ccollab.webclient.common.defect;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;

import java.util.Date;

public interface IDefectView extends IsWidget, HasVisibility, IUserDateTimeFormat
{
   void setPresenter( DefectPresenter presenter );

   void setId( String id );
   void setCreatorName( String name );
   void setCreationDate( Date creationDate );

   void setState( DefectState newState );
   HasHTML getText();

   HasHTML getExternalName();

   /**
    * Returns the value widget of a new custom attribute row.
    */
   HasHTML addCustomField( String title, String description );

   boolean isExpanded();

   /**
    * Each setWhyNotAllowed method takes a reason text; a null or empty value means the action is
    * allowed.
    */
   void setWhyNotAllowedToMarkOpen( String whyNot );

   void setWhyNotAllowedToMarkFixed( String whyNot );

   void setWhyNotAllowedToMarkNotExternal( String whyNot );

   void setWhyNotAllowedToEdit( String whyNot );

   public void setWhyNotAllowedToDelete( String whyNot );
}
