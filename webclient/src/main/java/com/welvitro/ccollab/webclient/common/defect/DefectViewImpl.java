/*
 * Renders one defect as a GWT widget. The header shows the id, creator, creation date and a state
 * icon, and a disclosure panel below it holds the defect text, the external tracking name, an
 * attributes grid and action buttons. A DefectPresenter fills the view through the IDefectView
 * setters and the returned HasHTML widgets. Button clicks go back to that presenter, mostly with a
 * spinner callback. The presenter must be set before setState or any action button is used. The
 * debug id, the custom field rows, the date format and the creation date are kept so that later
 * changes can be reapplied.
 */
package com.welvitro.ccollab.webclient.common.defect;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.webclient.common.AwesomeButton;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.SettableResourceImage;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.common.spinner.impl.ButtonSpinnerBuilder;
import com.welvitro.ccollab.webclient.common.toggle.DisclosureToggleButton;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IDateTimeTemplates;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class DefectViewImpl extends Composite implements IDefectView
{
   /**
    * Used as the delete button's tooltip while deleting is allowed.
    */
   private static final String DELETE_DEFECT_BUTTON_HINT = "Delete permanently";
   private static final String DELETE_DEFECT_CONFIRMATION_TITLE = "Delete defect";
   private static final String DELETE_DEFECT_CONFIRMATION_TEXT = "Delete defect permanently?";
   private static final String DELETE_DEFECT_CONFIRMATION_OK_BUTTON_TEXT = "Yes";
   private static final String DELETE_DEFECT_CONFIRMATION_CANCEL_BUTTON_TEXT = "Cancel";

   // Number of rows that are hardcoded in the ui.xml file
   private static final int NUM_STATIC_ROWS = 3;

   interface DefectViewImplUiBinder extends UiBinder<Widget, DefectViewImpl>
   {
   }

   private static DefectViewImplUiBinder uiBinder = GWT.create( DefectViewImplUiBinder.class );

   interface IHtmlTemplate extends SafeHtmlTemplates
   {
      @Template("Added on {0} by <span class=\"{1}\">{2}</span>:")
      SafeHtml getAudit(String date, String styleClass, String userName);
   }

   /**
    * CSS class names for this view; setState switches among the three defectState classes to match
    * the current state.
    */
   interface IStyle extends CssResource
   {
      String attributeTitle();

      String defectStateOpen();
      String defectStateFixed();
      String defectStateExternal();

      String attributesGrid();
      String image();
      String trackedExternallyAs();
      String edit();
      String viewDefectButtons();
      String lastColumn();
      String content();
      String viewBottomButton();
      String viewDefectHeader();

      /**
       * Maps the accessor to the literal GWT class name, so the style can target the disclosure
       * panel's own open-state class.
       */
      @CssResource.ClassName("gwt-DisclosurePanel-open")
      String gwtDisclosurePanelOpen();

      String gridDivider();

      @CssResource.ClassName("gwt-Button")
      String gwtButton();
      String markOpen();
      String markFixed();
      String viewDefectForm();
      String markNotExternal();
      String text();
      String delete();
   }

   @UiField IWebclientResources common;

   @UiField IStyle style;

   @UiField HTML textHtml;
   @UiField InlineHTML trackedExternallyHtml;
   @UiField Grid attributesGrid;

   @UiField Label idLabel;
   @UiField Label creatorLabel;
   @UiField Label creationDateLabel;

   @UiField DisclosureToggleButton expandButton;
   @UiField FocusPanel header;
   @UiField SettableResourceImage headerImage;
   @UiField DisclosurePanel disclosurePanel;
   @UiField AwesomeButton markOpenAnchor;
   @UiField AwesomeButton markFixedAnchor;
   @UiField AwesomeButton markNotExternalAnchor;
   @UiField AwesomeButton editAnchor;
   @UiField AwesomeButton deleteDefectAnchor;

   /**
    * Null until setPresenter; setState and the action handlers dereference it without a check, and
    * only onHeaderClick tests it.
    */
   private DefectPresenter presenter;
   private String debugId; // the baseElementId passed into onEnsureDebugId
   private UserDateTimeFormat userDateTimeFormat;
   /**
    * Kept so that setUserDateTimeFormat can re-render the label in the new format without the date
    * being passed again.
    */
   private Date creationDate;

   /**
    * Maps each custom field title to its grid row, so onEnsureDebugId can give debug ids to fields
    * added before it ran; a repeated title overwrites the earlier row.
    */
   private final Map<String, Integer> customFieldRows = Maps.newHashMap();

   public DefectViewImpl()
   {
      // The ids set next are the exact strings checkElementId matches, so a header click on one of
      // these buttons does not also toggle the panel.
      initWidget( uiBinder.createAndBindUi( this ) );
      markOpenAnchor.getElement().setId("markOpenAnchor");
      markFixedAnchor.getElement().setId("markFixedAnchor");
      markNotExternalAnchor.getElement().setId("markNotExternalAnchor");
      editAnchor.getElement().setId("editAnchor");
      deleteDefectAnchor.getElement().setId("deleteDefectAnchor");
   }

   @Override public void setPresenter( DefectPresenter presenter )
   {
      this.presenter = presenter;
   }

   @Override public void setId( String id )
   {
      idLabel.setText( id );
   }

   @Override public void setCreatorName( String name )
   {
      creatorLabel.setText( name );
   }

   @Override public void setCreationDate( Date creationDate )
   {
      this.creationDate = DateUtils.getDateSafe( creationDate );
      setCreationDateLabel();
   }

   private void setCreationDateLabel()
   {
      // With no date, the label keeps whatever text it already has.
      if ( creationDate == null )
         return;

      String userDateTimeFormatString = getUserDateTimeFormatString( creationDate );

      creationDateLabel.setText( userDateTimeFormatString );
   }

   /**
    * Formats the date and the time separately with the user's formats, then joins them through the
    * shared date-at-time template and returns the result as a plain string.
    */
   private String getUserDateTimeFormatString( Date creationDate )
   {
      UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();

      DateTimeFormat dateFormat = userDateTimeFormat.getDateFormat();
      String formattedDate = dateFormat.format( creationDate );
      DateTimeFormat timeFormat = userDateTimeFormat.getTimeFormat();
      String formattedTime = timeFormat.format( creationDate );

      IDateTimeTemplates dateTimeTemplates = DateUtils.getDateTimeTemplates();
      SafeHtml dateAtTimeTemplate = dateTimeTemplates.getDateAtTime( formattedDate, formattedTime );
      return dateAtTimeTemplate.asString();
   }

   @Override public void setState( final DefectState newState )
   {
      // Walks every state so that the newState class is added and all other state classes are
      // removed, which leaves exactly one state class on the widget.
      for( final DefectState state : DefectState.values() )
      {
         String stateStyle = state.accept( new DefectState.IDefectStateVisitor<String>()
         {
            @Override public String visitOpen()
            {
               return style.defectStateOpen();
            }

            @Override public String visitFixed()
            {
               return style.defectStateFixed();
            }

            @Override public String visitExternal()
            {
               return style.defectStateExternal();
            }
         }
         );
         if( state == newState )
            addStyleName( stateStyle );
         else
            removeStyleName( stateStyle );
      }

      // Builds the icon's alt text from presenter.getDefectLabel(), for example "Fixed " followed
      // by that label, so the presenter must already be set.
      String altText = newState.accept( new DefectState.IDefectStateVisitor<String>()
      {
         @Override public String visitOpen()
         {
            return "Open " + presenter.getDefectLabel();
         }

         @Override public String visitFixed()
         {
            return "Fixed " + presenter.getDefectLabel();
         }

         @Override public String visitExternal()
         {
            return "External " + presenter.getDefectLabel();
         }
      }
      );

      ImageResource resource = newState.accept( new DefectState.IDefectStateVisitor<ImageResource>()
      {
         @Override public ImageResource visitOpen()
         {
            return common.bugRed();
         }

         @Override public ImageResource visitFixed()
         {
            return common.bugGreen();
         }

         @Override public ImageResource visitExternal()
         {
            return common.bugBlue();
         }
      }
      );

      headerImage.setAltText( altText );
      headerImage.setResource( resource );
   }

   @Override public HasHTML getText()
   {
      return textHtml;
   }

   @Override public HasHTML getExternalName()
   {
      return trackedExternallyHtml;
   }

   @Override public HasHTML addCustomField( String title, String description )
   {
      // New rows go just above the static rows at the bottom. With 5 rows (2 custom, 3 static) the
      // insert index is 2, which pushes the static rows down to 3 to 5. Earlier custom rows sit
      // above that index, so the row numbers stored for them stay valid.
      int row = attributesGrid.insertRow( attributesGrid.getRowCount() - NUM_STATIC_ROWS );

      Label label = new Label( title + ":" );
      label.addStyleName( style.attributeTitle() );
      label.setTitle( description );
      label.setHorizontalAlignment( HasAlignment.ALIGN_RIGHT );
      attributesGrid.setWidget( row, 0, label );

      HTML widget = new HTML();
      attributesGrid.setWidget( row, 1, widget );

      // Stored before the debug id is set so that a later onEnsureDebugId can name this row too.
      customFieldRows.put( title, row );

      setCustomFieldDebugId( row, title );

      return widget;
   }

   @Override public boolean isExpanded()
   {
      return disclosurePanel.isOpen();
   }

   @Override public void setWhyNotAllowedToMarkOpen( String whyNot )
   {
      setWhyNot( markOpenAnchor, "Reopen", whyNot );
   }

   @Override public void setWhyNotAllowedToMarkFixed( String whyNot )
   {
      setWhyNot( markFixedAnchor, "Mark Fixed", whyNot );
   }

   @Override public void setWhyNotAllowedToMarkNotExternal( String whyNot )
   {
      setWhyNot( markNotExternalAnchor, "Reopen", whyNot );
   }

   @Override public void setWhyNotAllowedToEdit( String whyNot )
   {
      setWhyNot( editAnchor, "Edit", whyNot );
   }

   @Override public void setWhyNotAllowedToDelete( String whyNot )
   {
      setWhyNot( deleteDefectAnchor, DELETE_DEFECT_BUTTON_HINT, whyNot );
   }

   @UiHandler("header")
   void onHeaderClick(ClickEvent event)
   {
      // Clicks on an action button inside the header run that button's own handler and must not
      // also collapse or expand the panel.
      if ( isHeaderButtonClick( event ) )
         return;

      // The toggle button follows the panel's new open state, so the two cannot get out of step.
      disclosurePanel.setOpen(!disclosurePanel.isOpen());
      expandButton.setDown( disclosurePanel.isOpen() );

      // Lets the presenter re-render the text after expanding or collapsing; skipped when no
      // presenter is attached yet.
      if ( Objects.nonNull( presenter ) )
         presenter.refreshText();

      // We probably changed things visually, ensure all is well
      scheduleResize();
      
      // Scroll so this defect is visible
      creationDateLabel.getElement().scrollIntoView();
   }

   private boolean isHeaderButtonClick( ClickEvent event )
   {
      EventTarget target = event.getNativeEvent().getEventTarget();
      Element targetElement = Element.as( target );
      // Also treats clicks on icon elements, whose class contains "fa fa-", as button clicks,
      // because such an element's target may be the icon inside the button instead of the button
      // itself.
      return checkElementId( targetElement.getId() ) || targetElement.getClassName().contains("fa fa-");
   }

   private boolean checkElementId( String elementId )
   {
      // Must list the same ids the constructor assigns.
      switch(elementId)
      {
         case "markOpenAnchor" :
         case "markFixedAnchor" :
         case "markNotExternalAnchor" :
         case "editAnchor" :
         case "deleteDefectAnchor" :
         {
            return true;
         }
         default: return false;
      }
   }

   @UiHandler ("markOpenAnchor")
   void onMarkOpenAnchorClick(ClickEvent event)
   {
      // The spinner goes on before the request, and the SpinnerCallback passed to the presenter
      // gets the builder so the button can be restored when the call finishes.
      SpinnerBuilder spinnerBuilder = new ButtonSpinnerBuilder( markOpenAnchor );
      spinnerBuilder.applySpinner();

      presenter.markOpen( new SpinnerCallback( spinnerBuilder, "Defect mark open", true) );
   }

   @UiHandler ("markFixedAnchor")
   void onMarkFixedAnchorClick(ClickEvent event)
   {
      SpinnerBuilder spinnerBuilder = new ButtonSpinnerBuilder( markFixedAnchor );
      spinnerBuilder.applySpinner();

      presenter.markFixed( new SpinnerCallback( spinnerBuilder, "Defect mark fixed", true ) );
   }

   @UiHandler ("markNotExternalAnchor")
   void onMarkNotExternalAnchorClick(ClickEvent event)
   {
      SpinnerBuilder spinnerBuilder = new ButtonSpinnerBuilder( markNotExternalAnchor );
      spinnerBuilder.applySpinner();

      presenter.markNotExternal( new SpinnerCallback( spinnerBuilder, "Defect mark not external", true) );
   }

   @UiHandler ("editAnchor")
   void onEditAnchorClick(ClickEvent event)
   {
      presenter.edit();
   }

   @UiHandler ("deleteDefectAnchor")
   void onDeleteAnchorClick(ClickEvent event)
   {
      // The spinner is applied before the confirmation opens, so the button stays busy while the
      // dialog is up. Each branch below has to end it, either through the delete callback or by
      // re-enabling the button.
      final SpinnerBuilder spinnerBuilder = new ButtonSpinnerBuilder( deleteDefectAnchor );
      spinnerBuilder.applySpinner();

      ConfirmDialog dialog = new ConfirmDialog(DELETE_DEFECT_CONFIRMATION_TITLE,
            DELETE_DEFECT_CONFIRMATION_TEXT,
            DELETE_DEFECT_CONFIRMATION_OK_BUTTON_TEXT,
            DELETE_DEFECT_CONFIRMATION_CANCEL_BUTTON_TEXT) {
         @Override
         protected void performOk() {
            // The dialog is hidden before the delete request starts; the spinner stays on until
            // the callback handles the result.
            this.hide();
            presenter.delete( new SpinnerCallback(spinnerBuilder, "Delete defect" ) );
         }

         @Override
         protected void performCancel() {
            // Cancelling ends the spinner here because no callback will run for it.
            this.hide();
            spinnerBuilder.getOriginalElement();
            spinnerBuilder.enableElement();
         }
      };
      dialog.center();
   }

   /**
    * Gives the fixed child widgets stable debug ids derived from the base id, such as base +
    * ".markOpen".
    */
   @Override protected void onEnsureDebugId( String baseID )
   {
      super.onEnsureDebugId( baseID );

      expandButton.ensureDebugId( baseID + ".header" );
      disclosurePanel.ensureDebugId( baseID + ".disclosurePanel" );
      textHtml.ensureDebugId( baseID + ".text" );
      trackedExternallyHtml.ensureDebugId( baseID + ".trackedExternallyAs" );

      idLabel.ensureDebugId( baseID + ".id" );
      creatorLabel.ensureDebugId( baseID + ".creator" );
      creationDateLabel.ensureDebugId( baseID + ".creationDate" );

      markOpenAnchor.ensureDebugId( baseID + ".markOpen" );
      markFixedAnchor.ensureDebugId( baseID + ".markFixed" );
      markNotExternalAnchor.ensureDebugId( baseID + ".markNotExternal" );
      editAnchor.ensureDebugId( baseID + ".edit" );
      deleteDefectAnchor.ensureDebugId( baseID + ".delete" );

      // Stored so that custom fields added after this call get ids from setCustomFieldDebugId.
      debugId = baseID;

      // Custom fields added before a debug id existed were skipped in addCustomField, so their ids
      // are applied here.
      for( Map.Entry<String, Integer> entry : customFieldRows.entrySet() )
         setCustomFieldDebugId( entry.getValue(), entry.getKey() );
   }

   private void scheduleResize()
   {
      WebClientUtils.autoFixFirstColumnWidth( attributesGrid );
   }

   private void setCustomFieldDebugId( int row, final String title )
   {
      // Does nothing until onEnsureDebugId has run. The title goes into the id, for example base +
      // ".customField-Severity-label", and the whole id is passed through
      // WebClientUtils.sanitizeDebugId.
      if( debugId != null )
      {
         Widget label = attributesGrid.getWidget( row, 0 );
         Widget content = attributesGrid.getWidget( row, 1 );
         label.ensureDebugId( WebClientUtils.sanitizeDebugId( debugId + ".customField-" + title + "-label" ) );
         content.ensureDebugId( WebClientUtils.sanitizeDebugId( debugId + ".customField-" + title + "-value" ) );
      }
   }

   private void setWhyNot( Button button, String title, String whyNot )
   {
      // A null or empty reason means the action is allowed: the button is enabled and its tooltip
      // is the normal title. Any other text disables the button and shows that text as the
      // tooltip.
      boolean enabled = Strings.isNullOrEmpty( whyNot );
      button.setEnabled( enabled );
      button.setTitle( enabled ? title : whyNot );
   }

   private UserDateTimeFormat getUserDateTimeFormat()
   {
      // Falls back to a default UserDateTimeFormat the first time it is needed, if none was set.
      if(userDateTimeFormat == null)
      {
         userDateTimeFormat = new UserDateTimeFormat();
      }

      return userDateTimeFormat;
   }

   @Override public void setUserDateTimeFormat( UserDateTimeFormat userDateTimeFormat )
   {
      // The label is re-rendered at once so it shows the creation date in the new format.
      this.userDateTimeFormat = userDateTimeFormat;
      updateDateTimeFormats();
   }

   private void updateDateTimeFormats()
   {
      setCreationDateLabel();
   }
}
