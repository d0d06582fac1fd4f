/*
 * An admin screen, built with GWT, for editing context index search settings and for starting
 * index synchronization and optimization. setSearchSettings loads a SearchSettings object into the
 * widgets and keeps it as the baseline. Value-change handlers then enable or disable the controls
 * that depend on other choices. When the apply button is clicked, the form is validated and a
 * nested processor copies the baseline and fills the copy from the widgets. If the index settings
 * changed, the processor sends them through the activity first and starts maintenance (sync and
 * optimize requests) only after that succeeds; otherwise maintenance starts at once. A shared
 * counter of pending requests keeps the controls locked until every request has reported back.
 */
package com.welvitro.ccollab.webclient.admin.ui.search;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMaxTime;
import com.welvitro.ccollab.datamodel.search.CtxIndexOptimizeMode;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncInterval;
import com.welvitro.ccollab.datamodel.search.CtxIndexSyncType;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchSettingsView extends Composite implements ISearchSettingsView
{
    public static final String SECTION_INDICES_SETTINGS =                   "Context Indices Settings";
    public static final String SECTION_INDICES_MAINTENANCE =                "Context Indices Maintenance";

    public static final String CHECKBOX_USE_ORACLE_TEXT =                   "Use Oracle Text search instead of regular search";

    public static final String LABEL_INDICES_SYNC_TYPE =                    "Indices sync type:";
    public static final String LABEL_INDICES_SYNC_INTERVAL =                "Sync interval:";
    public static final String LABEL_INDICES_RUN_SYNCHRONIZATION =          "Perform indices synchronization:";
    public static final String LABEL_INDICES_RUN_OPTIMIZATION =             "Perform indices optimization:";
    public static final String LABEL_OPTIMIZATION_MODE =                    "Optimization mode:";
    public static final String LABEL_OPTIMIZATION_MAX_TIME =                "Optimization maximum time:"; 
    public static final String LABEL_NOTE_NEED_MANUAL_APPLY =               "Note: these changes have to be applied manually";

    public static final String BUTTON_APPLY_CHANGES =                       "Apply Changes";

    public static final String HINT_WAIT_UPDATE_SETTINGS =                  "Please wait while updating indices preferences...";
    public static final String HINT_DONE_UPDATE_SETTINGS =                  "Indices preferences were updated successfully";
    public static final String HINT_FAIL_UPDATE_SETTINGS =                  "An error occurred while updating indices preferences";

    public static final String HINT_WAIT_SYNCHRONIZING_INDICES =            "Please wait while synchronizing indices...";
    public static final String HINT_DONE_SYNCHRONIZING_INDICES =            "Indices were synchronized successfully";
    public static final String HINT_FAIL_SYNCHRONIZING_INDICES =            "An error occurred while synchronizing indices";

    public static final String HINT_WAIT_OPTIMIZING_INDICES =               "Please wait while optimizing indices...";
    public static final String HINT_DONE_OPTIMIZING_INDICES =               "Indices were optimized successfully";
    public static final String HINT_FAIL_OPTIMIZING_INDICES =               "An error occurred while optimizing indices";

    /**
     * Body and title of the modal dialog that validateIndicesSettings shows when the custom
     * interval is missing.
     */
    private static final String ERROR_SYNCHRONIZATION_INTERVAL_EMPTY =      "Synchronization interval cannot be an empty string";
    private static final String TITLE_SEARCH_SETTINGS_VALIDATION =          "Search Settings Validation";
    
    private final static IWebclientResources COMMON_RESOURCES = GWT.create( IWebclientResources.class );
    private final static IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();
    /**
     * Injects the shared stylesheet once, when the class loads, so its class names work before any
     * instance builds widgets.
     */
    static
    {
        COMMON_STYLE.ensureInjected();
    }
    private static SearchSettingsViewUiBinder uiBinder = GWT.create( SearchSettingsViewUiBinder.class );

    interface SearchSettingsViewUiBinder extends UiBinder<DockLayoutPanel, SearchSettingsView> 
    {
    }

    /**
     * CSS class names from the template's own style block; the template binds it to the style
     * field.
     */
    interface Style extends CssResource
    {
        String contentPanel();
        String scheduleSwitch();
        @ClassName( "toolToggleButton-down" )
        String toolToggleButtonDown();
        String horizontalSpacerPanel();
        String bottomToolbar();
        String settingsGrid();
        String cellInputControl();
        String verticalSpacerPanel();
        String minWidthColumn();
        String headerColumn();
        String progressIcon();
    }

    /**
     * Filled by createAndBindUi; none of these fields may be used before that call in the
     * constructor.
     */
    @UiField Style style;
    @UiField DockLayoutPanel contentPanel;
    @UiField CheckBox useOracleTextCheckBox;
    /**
     * provided = true makes the template use this field's instance instead of creating one, so the
     * constructor must assign it, with its renderer, before binding.
     */
    @UiField (provided = true) ValueListBox<CtxIndexSyncType> syncTypeComboBox;
    @UiField (provided = true) ValueListBox<CtxIndexSyncInterval> syncIntervalComboBox;
    @UiField TextBox syncCustomIntervalTextBox;
    @UiField ToolToggleButton scheduleSynchronizationSwitch;
    @UiField ToolToggleButton scheduleOptimizationSwitch;
    @UiField Button applySettingsButton;
    
    /**
     * Icons form three progress/done/fail triples, for settings update, synchronize and optimize;
     * start, finish and reset leave at most one icon of a triple visible.
     */
    @UiField InlineLabel settingsUpdateProgressIcon;
    @UiField (provided = true) ValueListBox<CtxIndexOptimizeMode> optimizationModeComboBox;
    @UiField (provided = true) ValueListBox<CtxIndexOptimizeMaxTime> optimizationMaxTimeComboBox;
    @UiField InlineLabel optimizeProgressIcon;
    @UiField InlineLabel synchronizeProgressIcon;
    @UiField InlineLabel optimizeDoneIcon;
    @UiField InlineLabel synchronizeDoneIcon;
    @UiField InlineLabel settingsUpdateDoneIcon;
    @UiField InlineLabel settingsUpdateFailIcon;
    @UiField InlineLabel synchronizeFailIcon;
    @UiField InlineLabel optimizeFailIcon;
    @UiField StyledGrid settingsGrid;

    /**
     * Number of requests still in flight: startLongOperation adds one and finishLongOperation
     * removes one. Controls are re-enabled only at zero. Example: sync and optimize both sent
     * gives 2; the first reply drops it to 1 and controls stay locked; the second reply drops it
     * to 0 and unlocks them.
     */
    private AtomicInteger longOperationCount = new AtomicInteger( 0 );

    /**
     * Receives every applySearchSettings call; it must be set through setActivity before the apply
     * button is used.
     */
    private ISearchSettingsActivity activity;
    /**
     * Baseline for change checks. hasChangedSearchSettings and apply work on copies of it, and the
     * callbacks update it in place.
     */
    private SearchSettings currentSearchSettings;

    /**
     * Initializes the GUI components.
     */
    public SearchSettingsView()
    {
        // Each list shows its enum constant through getLabel rather than toString.
        syncTypeComboBox = new ValueListBox<CtxIndexSyncType>( new AbstractRenderer<CtxIndexSyncType>()
        {
            @Override
            public String render( CtxIndexSyncType syncType )
            {
                return syncType.getLabel();
            }
        } );

        syncIntervalComboBox = new ValueListBox<CtxIndexSyncInterval>( new AbstractRenderer<CtxIndexSyncInterval>()
        {
            @Override
            public String render( CtxIndexSyncInterval syncInterval )
            {
                return syncInterval.getLabel();
            }
        } );

        optimizationModeComboBox = new ValueListBox<CtxIndexOptimizeMode>( new AbstractRenderer<CtxIndexOptimizeMode>()
        {
            @Override
            public String render( CtxIndexOptimizeMode optimizeMode )
            {
                return optimizeMode.getLabel();
            }
        } );

        optimizationMaxTimeComboBox = new ValueListBox<CtxIndexOptimizeMaxTime>( new AbstractRenderer<CtxIndexOptimizeMaxTime>()
        {
            @Override
            public String render( CtxIndexOptimizeMaxTime optimizeMaxTime )
            {
                return optimizeMaxTime.getLabel();
            }
        } );

        // Must run after the four provided list boxes are assigned, and before any handler
        // registration below, since the other fields are null until binding.
        initWidget( uiBinder.createAndBindUi( this ) );

        //Initialize the event handlers
        useOracleTextCheckBox.addValueChangeHandler( new ValueChangeHandler<Boolean>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<Boolean> event )
            {
                // Unchecking locks every index control and checking unlocks them, subject to the
                // dependencies re-evaluated in enableIndicesControls.
                boolean isChecked = event.getValue();
                enableIndicesControls( isChecked );
            }
        } );

        syncTypeComboBox.addValueChangeHandler( new ValueChangeHandler<CtxIndexSyncType>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<CtxIndexSyncType> event )
            {
                CtxIndexSyncType ctxIndexSyncType = event.getValue();
                // The interval only matters for automatic sync, so the list is usable only while
                // AUTOMATIC is selected.
                syncIntervalComboBox.setEnabled( ctxIndexSyncType == CtxIndexSyncType.AUTOMATIC );
            }
        } );

        syncIntervalComboBox.addValueChangeHandler( new ValueChangeHandler<CtxIndexSyncInterval>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<CtxIndexSyncInterval> event )
            {
                CtxIndexSyncInterval ctxIndexSyncInterval = event.getValue();
                // Only visibility changes, not the text, so a value typed earlier reappears if
                // CUSTOM is chosen again.
                syncCustomIntervalTextBox.setVisible( ctxIndexSyncInterval == CtxIndexSyncInterval.CUSTOM );
            }
        } );

        syncCustomIntervalTextBox.addValueChangeHandler( new ValueChangeHandler<String>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<String> event )
            {
            }
        } );

        scheduleSynchronizationSwitch.addValueChangeHandler( new ValueChangeHandler<Boolean>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<Boolean> event )
            {
            }
        } ); 
        
        scheduleOptimizationSwitch.addValueChangeHandler( new ValueChangeHandler<Boolean>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<Boolean> event )
            {
                // Pressing the switch enables the mode list; the max time list additionally needs
                // FULL mode. Example: switch down with FULL enables both, and switch up disables
                // both whatever the mode.
                boolean shouldSchedule = event.getValue();
                optimizationModeComboBox.setEnabled( shouldSchedule );
                CtxIndexOptimizeMode optimizeMode = optimizationModeComboBox.getValue();
                optimizationMaxTimeComboBox.setEnabled( shouldSchedule && optimizeMode == CtxIndexOptimizeMode.FULL );
            }
        } ); 

        optimizationModeComboBox.addValueChangeHandler( new ValueChangeHandler<CtxIndexOptimizeMode>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<CtxIndexOptimizeMode> event )
            {
                CtxIndexOptimizeMode optimizeMode = event.getValue();
                // The mode list is enabled only while the switch is down, so this handler only
                // needs to check the mode.
                optimizationMaxTimeComboBox.setEnabled( optimizeMode == CtxIndexOptimizeMode.FULL );
            }
        } );

        optimizationMaxTimeComboBox.addValueChangeHandler( new ValueChangeHandler<CtxIndexOptimizeMaxTime>()
        {
            @Override
            public void onValueChange( ValueChangeEvent<CtxIndexOptimizeMaxTime> event )
            {
            }
        } );

        applySettingsButton.addClickHandler( new ClickHandler()
        {
            @Override
            public void onClick( ClickEvent event )
            {
                // Nothing is sent if validation fails; each click builds a new processor, which
                // then acts as the callback for that click's update request.
                if( validateIndicesSettings() )
                {
                    OracleSettingsProcessor settingsProcessor = new OracleSettingsProcessor();
                    settingsProcessor.apply();
                }
            }
        } );

        // Fixed cell positions from the template layout: rows 0 and 4 get header styling in column
        // 0, and rows 1, 5 and 6 get minimum-width styling in columns 0 and 2. Changing the
        // template rows means changing these indexes.
        HTMLTable.CellFormatter cellFormatter = settingsGrid.getCellFormatter();
        cellFormatter.addStyleName( 0, 0, style.headerColumn() );
        cellFormatter.addStyleName( 1, 0, style.minWidthColumn() );
        cellFormatter.addStyleName( 1, 2, style.minWidthColumn() );
        cellFormatter.addStyleName( 4, 0, style.headerColumn() );
        cellFormatter.addStyleName( 5, 0, style.minWidthColumn() );
        cellFormatter.addStyleName( 5, 2, style.minWidthColumn() );
        cellFormatter.addStyleName( 6, 0, style.minWidthColumn() );
        cellFormatter.addStyleName( 6, 2, style.minWidthColumn() );
    }

    /**
     * Copies the main index settings from the widgets into the given object. The custom interval
     * text is stored only for CUSTOM and is otherwise set to null, so stale text in the hidden box
     * does not count as a change.
     */
    private void collectSettingsValues( SearchSettings searchSettings )
    {
        boolean isChecked = useOracleTextCheckBox.getValue();
        searchSettings.setUseOracleText( isChecked );
        CtxIndexSyncType ctxIndexSyncType = syncTypeComboBox.getValue();
        searchSettings.setCtxIndexSyncType( ctxIndexSyncType );
        CtxIndexSyncInterval ctxIndexSyncInterval = syncIntervalComboBox.getValue();
        searchSettings.setCtxIndexSyncInterval( ctxIndexSyncInterval );
        String syncCustomInterval = (ctxIndexSyncInterval == CtxIndexSyncInterval.CUSTOM) ? syncCustomIntervalTextBox.getValue() : null;
        searchSettings.setCtxIndexSyncIntervalCustomValue( syncCustomInterval );
    }

    /**
     * Copies only the synchronize switch state, for the sync request and for change checks.
     */
    private void collectSynchronizationValues( SearchSettings searchSettings )
    {
        boolean shouldSynchronizeNow = scheduleSynchronizationSwitch.getValue();
        searchSettings.setShouldSynchronizeCtxIndices( shouldSynchronizeNow );
    }

    /**
     * Copies the switch, mode and max time whether or not those lists are currently enabled.
     */
    private void collectOptimizationValues( SearchSettings searchSettings )
    {
        boolean shouldOptimizeNow = scheduleOptimizationSwitch.getValue();
        searchSettings.setShouldOptimizeCtxIndices( shouldOptimizeNow );
        CtxIndexOptimizeMode optimizeMode = optimizationModeComboBox.getValue();
        searchSettings.setCtxIndexOptimizeMode( optimizeMode );
        CtxIndexOptimizeMaxTime optimizeMaxTime = optimizationMaxTimeComboBox.getValue();
        searchSettings.setCtxIndexOptimizeMaxTime( optimizeMaxTime );
    }

    /**
     * Returns false, after showing a modal message, only for automatic sync with a CUSTOM interval
     * and a null or empty text; whitespace-only text passes. Every other combination returns true.
     */
    private boolean validateIndicesSettings()
    {
        CtxIndexSyncType ctxIndexSyncType = syncTypeComboBox.getValue();
        CtxIndexSyncInterval ctxIndexSyncInterval = syncIntervalComboBox.getValue();
        String syncIntervalCustomValue = syncCustomIntervalTextBox.getValue();

        if( ctxIndexSyncType == CtxIndexSyncType.AUTOMATIC && ctxIndexSyncInterval == CtxIndexSyncInterval.CUSTOM && Strings.isNullOrEmpty( syncIntervalCustomValue ) )
        {
            StandardDialog dialog = new StandardDialog();
            // The glass panel blocks the page behind the dialog; hiding Cancel leaves a single way
            // to dismiss it.
            dialog.setGlassEnabled( true );
            dialog.getCancelButton().setVisible( false );
            dialog.setWidget( new Label( ERROR_SYNCHRONIZATION_INTERVAL_EMPTY ) );
            dialog.setText( TITLE_SEARCH_SETTINGS_VALIDATION );
            dialog.center();

            return false;
        }

        return true;
    }

    /**
     * ANDs the argument with the checkbox's own value, so even a call with true keeps everything
     * locked while the box is unchecked. Example: box checked, AUTOMATIC, optimization switch up
     * enables sync type, interval, custom text and both switches, while mode and max time stay
     * disabled.
     */
    private void enableIndicesControls( boolean isEnabled )
    {
        Boolean useOracleText = useOracleTextCheckBox.getValue();
        syncTypeComboBox.setEnabled( useOracleText && isEnabled );
        CtxIndexSyncType ctxIndexSyncType = syncTypeComboBox.getValue();
        syncIntervalComboBox.setEnabled( useOracleText && isEnabled && ctxIndexSyncType == CtxIndexSyncType.AUTOMATIC );
        syncCustomIntervalTextBox.setEnabled( useOracleText && isEnabled );
        scheduleSynchronizationSwitch.setEnabled( useOracleText && isEnabled );
        scheduleOptimizationSwitch.setEnabled( useOracleText && isEnabled );
        boolean shouldSchedule = scheduleOptimizationSwitch.isDown();
        optimizationModeComboBox.setEnabled( useOracleText && isEnabled && shouldSchedule );
        CtxIndexOptimizeMode optimizeMode = optimizationModeComboBox.getValue();
        optimizationMaxTimeComboBox.setEnabled( useOracleText && isEnabled && shouldSchedule && optimizeMode == CtxIndexOptimizeMode.FULL );
    }

    /**
     * Locks every control, including the checkbox and apply button, counts one more pending
     * request, and shows only the progress icon of the given triple.
     */
    private void startLongOperation( IsWidget operationWidget, IsWidget doneWidget, IsWidget failWidget )
    {
        enableIndicesControls( false );
        useOracleTextCheckBox.setEnabled( false );
        applySettingsButton.setEnabled( false );
        longOperationCount.incrementAndGet();
        Widget widget = doneWidget.asWidget();
        widget.setVisible( false );
        widget = failWidget.asWidget();
        widget.setVisible( false );
        widget = operationWidget.asWidget();
        widget.setVisible( true );
    }

    /**
     * Always swaps the progress icon for the given result icon, but unlocks controls only when
     * this was the last pending request. Unlocking re-evaluates the dependencies from the current
     * widget values.
     */
    private void finishLongOperation( IsWidget operationWidget, IsWidget resultWidget )
    {
        int count = longOperationCount.decrementAndGet();
        if( count == 0 )
        {
            enableIndicesControls( true );
            useOracleTextCheckBox.setEnabled( true );
            applySettingsButton.setEnabled( true );
        }
        Widget widget = operationWidget.asWidget();
        widget.setVisible( false );
        widget = resultWidget.asWidget();
        widget.setVisible( true );
    }

    /**
     * Hides all three icons without touching the counter; apply uses it to clear results from the
     * previous run.
     */
    private void resetLongOperationState( IsWidget operationWidget, IsWidget doneWidget, IsWidget failWidget )
    {
        Widget widget = operationWidget.asWidget();
        widget.setVisible( false );
        widget = doneWidget.asWidget();
        widget.setVisible( false );
        widget = failWidget.asWidget();
        widget.setVisible( false );
    }

    @Override
    public void setActivity( ISearchSettingsActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void setSearchSettings( SearchSettings searchSettings )
    {
        // Keeps the given object itself, not a copy, and clears its change flags so later
        // isChanged checks compare against these values.
        currentSearchSettings = searchSettings;
        currentSearchSettings.resetChangedFlags();

        boolean useOracleText = searchSettings.useOracleText();
        useOracleTextCheckBox.setValue( useOracleText );

        // setValue is called without firing events, so the handlers above do not run; visibility
        // and enabled states are set explicitly below instead.
        syncTypeComboBox.setValue( searchSettings.getCtxIndexSyncType() );
        syncTypeComboBox.setAcceptableValues( Arrays.asList( CtxIndexSyncType.values() ) );
        CtxIndexSyncInterval syncInterval = searchSettings.getCtxIndexSyncInterval();
        syncIntervalComboBox.setValue( syncInterval );
        syncIntervalComboBox.setAcceptableValues( Arrays.asList( CtxIndexSyncInterval.values() ) );

        String syncIntervalCustomValue = searchSettings.getCtxIndexSyncIntervalCustomValue();
        // An empty stored custom value is replaced with the default interval value of CUSTOM, so
        // the text box is not left blank.
        if( Strings.isNullOrEmpty( syncIntervalCustomValue ) )
        {
            syncIntervalCustomValue = CtxIndexSyncInterval.CUSTOM.getIntervalValue();
        }
        syncCustomIntervalTextBox.setValue( syncIntervalCustomValue );
        syncCustomIntervalTextBox.setVisible( syncInterval == CtxIndexSyncInterval.CUSTOM );
        scheduleSynchronizationSwitch.setDown( searchSettings.shouldSynchronizeCtxIndices() );
        scheduleOptimizationSwitch.setDown( searchSettings.shouldOptimizeCtxIndices() );

        CtxIndexOptimizeMode optimizeMode = searchSettings.getCtxIndexOptimizeMode();
        optimizationModeComboBox.setValue( optimizeMode );
        optimizationModeComboBox.setAcceptableValues( Arrays.asList( CtxIndexOptimizeMode.values() ) );
        CtxIndexOptimizeMaxTime optimizeMaxTime = searchSettings.getCtxIndexOptimizeMaxTime();
        optimizationMaxTimeComboBox.setValue( optimizeMaxTime );
        optimizationMaxTimeComboBox.setAcceptableValues( Arrays.asList( CtxIndexOptimizeMaxTime.values() ) );

        // Callbacks reload the view while other requests may still be pending; skipping this keeps
        // controls locked until finishLongOperation unlocks them at zero.
        if( longOperationCount.get() == 0 )
        {
            enableIndicesControls( useOracleText );
        }
    }

    @Override
    public boolean hasChangedSearchSettings()
    {
        // Fills a copy of the baseline with every widget value and reports whether any differ. It
        // returns false before any settings have been loaded.
        if( currentSearchSettings != null )
        {
            //Collect settings from the UI and check for changes
            SearchSettings searchSettings = new SearchSettings( currentSearchSettings );
            collectSettingsValues( searchSettings );
            collectSynchronizationValues( searchSettings );
            collectOptimizationValues( searchSettings );
            return searchSettings.isChanged();
        }

        return false;
    }

    /**
     * Applies one click's changes in order: the settings update first, then maintenance once it
     * succeeds. This object is the callback for the update request.
     */
    class OracleSettingsProcessor implements AsyncCallback<Void>
    {
        private IErrorHandler errorHandler;

        /**
         * Clears all icons, then compares only the main index settings against the baseline to
         * decide whether an update request is needed.
         */
        public void apply()
        {
            // reset settings of long operations
            resetLongOperationState( settingsUpdateProgressIcon, settingsUpdateDoneIcon, settingsUpdateFailIcon );
            resetLongOperationState( synchronizeProgressIcon, synchronizeDoneIcon, synchronizeFailIcon );
            resetLongOperationState( optimizeProgressIcon, optimizeDoneIcon, optimizeFailIcon );

            // collect settings from the UI and check for changes
            final CollabGinjector injector = GWT.create( CollabGinjector.class );
            // The error handler is kept in a field because the update callback and both
            // maintenance callbacks use it later.
            errorHandler = injector.getCallbackFactory();

            SearchSettings searchSettings = new SearchSettings( currentSearchSettings );
            collectSettingsValues( searchSettings );

            if( searchSettings.isCtxIndicesSettingsChanged() )
            {
                startLongOperation( settingsUpdateProgressIcon, settingsUpdateDoneIcon, settingsUpdateFailIcon ); 
                // Maintenance is not started here; it starts from onSuccess, and never if the
                // update fails.
                activity.applySearchSettings( searchSettings, this );
            }
            else
            {
                performMaintenance();
            }
        }

        /**
         * Sends synchronize and optimize as separate requests, each only if its values differ from
         * the baseline. Both can be in flight at once, which the shared counter handles. Each
         * callback clears its own request flag in the baseline and reloads the view, so the switch
         * pops back up on success or failure alike.
         */
        private void performMaintenance()
        {
            SearchSettings synchronizeSettings = new SearchSettings( currentSearchSettings );
            collectSynchronizationValues( synchronizeSettings );

            if( synchronizeSettings.isCtxIndicesSynchronizeSettingsChanged() )
            {
                startLongOperation( synchronizeProgressIcon, synchronizeDoneIcon, synchronizeFailIcon ); 
                activity.applySearchSettings( synchronizeSettings, new AsyncCallback<Void>()
                {
                    @Override
                    public void onFailure( Throwable caught )
                    {
                        errorHandler.onError( caught );

                        finishLongOperation( synchronizeProgressIcon, synchronizeFailIcon );
                        currentSearchSettings.setShouldSynchronizeCtxIndices( false );
                        setSearchSettings( currentSearchSettings );
                    }

                    @Override
                    public void onSuccess( Void result )
                    {
                        finishLongOperation( synchronizeProgressIcon, synchronizeDoneIcon );
                        currentSearchSettings.setShouldSynchronizeCtxIndices( false );
                        setSearchSettings( currentSearchSettings );
                    }
                } );
            }

            SearchSettings optimizeSettings = new SearchSettings( currentSearchSettings );
            collectOptimizationValues( optimizeSettings );

            if( optimizeSettings.isCtxIndicesOptimizeSettingsChanged() )
            {
                startLongOperation( optimizeProgressIcon, optimizeDoneIcon, optimizeFailIcon ); 
                activity.applySearchSettings( optimizeSettings, new AsyncCallback<Void>()
                {
                    @Override
                    public void onFailure( Throwable caught )
                    {
                        errorHandler.onError( caught );

                        finishLongOperation( optimizeProgressIcon, optimizeFailIcon );
                        currentSearchSettings.setShouldOptimizeCtxIndices( false );
                        setSearchSettings( currentSearchSettings );
                    }

                    @Override
                    public void onSuccess( Void result )
                    {
                        finishLongOperation( optimizeProgressIcon, optimizeDoneIcon );
                        currentSearchSettings.setShouldOptimizeCtxIndices( false );
                        setSearchSettings( currentSearchSettings );
                    }
                } );
            }
            // Runs before any reply arrives. Writing the switch and optimization values into the
            // baseline stops hasChangedSearchSettings from reporting them while requests run; the
            // callbacks then clear the flags.
            collectSynchronizationValues( currentSearchSettings );
            collectOptimizationValues( currentSearchSettings );
        }

        @Override
        public void onFailure( Throwable caught )
        {
            // The baseline has not taken the new index settings yet, so reloading it returns the
            // widgets to their previous values.
            errorHandler.onError( caught );

            finishLongOperation( settingsUpdateProgressIcon, settingsUpdateFailIcon );
            setSearchSettings( currentSearchSettings );
        }

        @Override
        public void onSuccess( Void result )
        {
            // The counter reaches zero here and unlocks the controls briefly. performMaintenance
            // then locks them again if it sends anything.
            finishLongOperation( settingsUpdateProgressIcon, settingsUpdateDoneIcon );

            performMaintenance(); 

            // The baseline takes the widgets' index settings only after a successful update, so
            // later change checks compare against what was sent.
            collectSettingsValues( currentSearchSettings );
        }

    }
}
