package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.controllers.ajax.TemplateDropdowns;
import com.welvitro.ccollab.controllers.ajax.UserDropdowns;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.InputCombo;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Utility class to add user and template data stores (for combo boxes) to a HTML writer.
 * <p/>
 * There are two types of stores depending on the number of items:
 * <ul>
 * <li> standard stores for 50 or less items </li>
 * <li> ajax load on demand stores for more than 50 items </li>
 * </ul>
 */
public class DataStoreWriter {

    /**
     * Write a Ext.data.Store object to a given output with a templateDataStoreName variable name,
     * containing a given set of templates. If there are 50 or fewer templates the output Store will be synchronous,
     * otherwise it will be asynchronous and loads data on demand based on TemplateDropdowns AJAX controller.
     * The generated store can be used in a ComboBox for example.
     *
     * @param clazz            to generate unique variable names
     * @param out              to write data store to
     * @param templates        of which names should be populated
     * @param forcedTemplates  to force as items into the generated store even if they are not part of templates list
     * @throws IOException     if writing fails
     */
    public static void printTemplateDataStore(Class clazz, HtmlWriter out, List<ReviewTemplate> templates, List<ReviewTemplate> forcedTemplates) throws IOException {
        // A null list prints nothing at all, so templateDataStoreName is left unassigned. An empty
        // list gives an empty store, since the combos are bound to it whatever the list holds.
        if (templates == null) {
            // nothing to print
            return;
        }
        // The caller's simple class name prefixes the helper variables, e.g.
        // "ReviewPageTemplateValues". The store variable templateDataStoreName is not prefixed, so
        // a second call on one page reassigns it.
        String uniquePrefix = clazz.getSimpleName();
        Map<Integer, String> sortedMapWithTemplateIdAndName = TemplateDropdowns.createUniqueTemplateNames(templates);
        // The threshold is applied after names are made unique. 50 entries are inlined and 51
        // switch to the AJAX store.
        if (sortedMapWithTemplateIdAndName.size() <= 50) {
            // Synchronous store
            String uniqueTemplateValues = uniquePrefix + "TemplateValues";
            out.println( uniqueTemplateValues + " = [ ");
            {
                // Print all templates that are available
                boolean printed = false;
                for(Map.Entry<Integer, String> entry: sortedMapWithTemplateIdAndName.entrySet() ) {
                    // Commas go between entries only, never after the last, giving e.g. ["1",
                    // "A"],\n["2", "B"].
                    if ( printed ) {
                        out.println(",");
                    }
                    // Ids are written as JS strings in the inline store, whereas the AJAX record
                    // declares templateId as int.
                    out.print( "[" ).print( Strings.encodeJsStringInScript( entry.getKey().toString() ) );
                    out.print( ", " ).print( Strings.encodeJsStringInScript( entry.getValue() ) );
                    out.print( "]" );
                    printed = true;
                }
            }
            out.println( "];" );
            out.println( "templateDataStoreName = new Ext.data.SimpleStore({" );
            out.println( "  fields: ['templateId', 'templateDisplayName']," );
            out.println( "  data: " + uniqueTemplateValues );
            out.println( "});" );
        } else {
            // Asynchronous
            String uniqueTemplateRecords = uniquePrefix + "TemplateRecords";
            // Create a record entry that we will use for static and JSON fetched items
            out.println( "var " + uniqueTemplateRecords + " = Ext.data.Record.create( [" );
            // The field names match those of the inline store, so a combo works with either kind
            // of store.
            out.println( "   {name: 'templateId', mapping: 'templateId', type: 'int'}," );
            out.println( "   {name: 'templateDisplayName', mapping: 'templateDisplayName'}" );
            out.println( "] );" );
            // Create the data store, that uses HttpProxy to fetch JSON data using AJAX
            out.println( "templateDataStoreName = new Ext.data.Store({" );
            out.println( "  proxy: new Ext.data.HttpProxy({" );
            out.println( "    method: 'GET'," );
            String controllerPage = TemplateDropdowns.class.getSimpleName();
            // The url addresses TemplateDropdowns by its simple class name. Its JSON must supply
            // the templateDropdownsResults and templates properties named below.
            out.println( "    url: 'ajax?page=" + controllerPage + "' " );
            out.println( "  })," );
            out.println( "  reader: new Ext.data.JsonReader({" );
            out.println( "    totalProperty: 'templateDropdownsResults'," );
            out.println( "    root: 'templates'," );
            out.println( "    id: 'templateId'" );
            out.println( "  }, " + uniqueTemplateRecords + " )" );
            out.println( "});" );
            // If the "forced" template list is not empty, then we add it to the template data store right away.
            // Those templates might not be part of the loaded list but still need to be selectable.
            if (WelvitroUtils.isEmpty(forcedTemplates)) {
                return;
            }
            for (ReviewTemplate template : forcedTemplates) {
                out.println( "templateDataStoreName.add( new " + uniqueTemplateRecords + "( { " +
                        "templateId" + ": " + template.getId() + ", " +
                        "templateDisplayName" + ": " + Strings.encodeJsStringInScript( template.getDisplayName() ) + " } ) );" );
            }
        }
    }

    /**
     * Write a Ext.data.Store object to a given output with a userDataStoreName variable name,
     * containing a given set of users. If there are 50 or fewer users the output Store will be synchronous,
     * otherwise it will be asynchronous and loads data on demand based on UserDropdowns AJAX controller.
     * The generated store can be used in a ComboBox for example.
     * For the synchronous store it additionally defines a global function called "filterUsersByGroup" that
     * switches the store between the full user list and the users in the group.
     *
     * @param clazz         to generate unique variable names
     * @param out           to write data store to
     * @param users         of which names should be populated
     * @param forcedUsers   to force as items into the generated store even if they are not part of users list
     * @throws IOException if writing fails
     */
    public static void printUserDataStore(Class clazz, HtmlWriter out, List<User> users, List<User> forcedUsers) throws IOException {
        // A null list prints nothing, so neither userDataStoreName nor filterUsersByGroup is
        // defined. An empty list gives an empty store, since the combos are bound to it whatever
        // the list holds.
        if (users == null) {
            // nothing to print
            return;
        }
        String uniquePrefix = clazz.getSimpleName();
        // Unlike templates, the threshold counts the list as given, without merging duplicate
        // names.
        if (users.size() <= 50) {
            // Synchronous store
            String uniqueUserValues = uniquePrefix + "UserValues";
            out.println( uniqueUserValues + " = [ ");
            {
                // Print all users that are available
                boolean printed = false;
                for( User user : users ) {
                    if ( printed ) {
                        out.println(",");
                    }
                    // The inline store fills userId from getValue(), while forced records in the
                    // AJAX store use getId().
                    out.print( "[" ).print( Strings.encodeJsStringInScript( user.getValue() ) );
                    out.print( ", " ).print( Strings.encodeJsStringInScript( user.getDisplayName() ) );
                    out.print( "]" );
                    printed = true;
                }
            }
            out.println( "];" );
            out.println( "userDataStoreName = new Ext.data.SimpleStore({" );
            out.println( "  fields: ['userId', 'userDisplayName']," );
            out.println( "  data: " + uniqueUserValues );
            out.println( "});" );
            out.println("function filterUsersByGroup(filter) {");
            // userInGroupValues is not printed here. It must exist as a global before
            // filterUsersByGroup is called with a truthy filter. The function exists only for
            // lists of 50 or fewer users.
            out.println("   userDataStoreName.loadData( filter ? userInGroupValues : " + uniqueUserValues +");") ;
            out.println("}");
        } else {
            // Asynchronous
            String uniqueUserRecords = uniquePrefix + "UserRecords";
            // Create a record entry that we will use for static and JSON fetched items
            out.println( "var " + uniqueUserRecords + " = Ext.data.Record.create( [" );
            // These field names match the inline store's, so combos bound to userId and
            // userDisplayName work with either store.
            out.println( "   {name: 'userId', mapping: 'userId', type: 'int'}," );
            out.println( "   {name: 'userDisplayName', mapping: 'userDisplayName'}" );
            out.println( "] );" );
            // Create the data store, that uses HttpProxy to fetch JSON data using AJAX
            out.println( "userDataStoreName = new Ext.data.Store({" );
            out.println( "  proxy: new Ext.data.HttpProxy({" );
            out.println( "    method: 'GET'," );
            String controllerPage = UserDropdowns.class.getSimpleName();
            // The url addresses UserDropdowns by its simple class name. Its JSON must supply
            // userDropdownsResults and users as named below.
            out.println( "    url: 'ajax?page=" + controllerPage + "' " );
            out.println( "  })," );
            out.println( "  reader: new Ext.data.JsonReader({" );
            out.println( "    totalProperty: 'userDropdownsResults'," );
            out.println( "    root: 'users'," );
            out.println( "    id: 'userId'" );
            out.println( "  }, " + uniqueUserRecords + " )" );
            out.println( "});" );
            // If the "forced" user list is not empty, then we add it to the user data store right away.
            // Those users might not be part of the loaded list but still need to be selectable.
            if (WelvitroUtils.isEmpty(forcedUsers)) {
                return;
            }

            // Forced users are added only to the AJAX store, because those users may be absent
            // from the loaded pages.
            for ( User user : forcedUsers ) {
                out.println( "userDataStoreName.add( new " + uniqueUserRecords + "( { " +
                        "userId" + ": " + user.getId() + ", " +
                        "userDisplayName" + ": " + Strings.encodeJsStringInScript( user.getDisplayName() ) + " } ) );" );
            }
        }
    }

    /**
     * A component may end up rendering several InputCombos, each of which must have the correct
     * width.  This function registers a listener with the owning panel
     * and after it is activated synchronizes width for all depending combo boxes.
     *
     * @param out where to write
     * @param tabToken tab's token within whose context the combo boxes are under
     * @param inputCombos the combo boxes
     * @throws IOException it might
     */
    public static void emitComboBoxSyncListener(HtmlWriter out, String tabToken, List<InputCombo<?>> inputCombos) throws IOException {
        // The nested onAvailable calls wait for both the panel "preferences-<tabToken>" and each
        // combo, whichever appears first. After that, every activation of the panel resizes the
        // combo.
        out.println( "Ext.ComponentMgr.onAvailable( 'preferences-" + tabToken + "', function( cmp ) { " );
        for( InputCombo<?> input : inputCombos ) {
            out.println( "  Ext.ComponentMgr.onAvailable( '" + input.getName() + "', function( input ) { " );
            // createDelegate binds syncSize to the combo, so it runs with the combo as this rather
            // than the panel.
            out.println( "    cmp.on( 'activate', input.syncSize.createDelegate( input ) );" );
            out.println( "  } );" );
        }
        out.println( "} );" );
    }
}
