/*
 * The page script of the server-rendered pages (/go): the functions that the pages' markup and scripts call and no
 * page defines. Served as script/all-min.js as well (the name HtmlPageController lists for release builds), and as
 * script/jsutil.js, which the diagnostics page loads.
 */

// Form (scroll-preserving forms): keeps the page's scroll offsets in the form's offsetX/offsetY for the next page.
function preserveScroll( form ) {
    var x = form.elements[ 'offsetX' ], y = form.elements[ 'offsetY' ];
    if ( x && y ) {
        x.value = Math.round( window.pageXOffset );
        y.value = Math.round( window.pageYOffset );
    }
    return true;
}

// The checks of the form inputs: each answers true when it refused the value, after telling the user why.
function refuseField( field, title, message ) {
    alert( title + ': ' + message );
    if ( field.focus )
        field.focus();
    return true;
}

function validateTextFieldNonEmpty( form, name, title ) {
    var field = form.elements[ name ];
    if ( field && field.value.trim().length == 0 )
        return refuseField( field, title, 'cannot be left blank.' );
    return false;
}

// Blank values are left to the server, which knows whether the field may be blank.
function validateNumberField( form, name, title, min, max, pattern, what ) {
    var field = form.elements[ name ];
    var value = field ? field.value.trim() : '';
    if ( value.length == 0 )
        return false;
    if ( !pattern.test( value ) )
        return refuseField( field, title, 'Must be ' + what + '.' );
    var n = parseFloat( value );
    if ( n < min || n > max )
        return refuseField( field, title, 'Must be a number between ' + min + ' and ' + max + '.' );
    return false;
}

function validateTextFieldInteger( form, name, title, min, max ) {
    return validateNumberField( form, name, title, min, max, /^[-+]?\d+$/, 'an integer' );
}

function validateTextFieldDouble( form, name, title, min, max ) {
    return validateNumberField( form, name, title, min, max, /^[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?[dDfF]?$/,
            'a floating point number' );
}

function validateSelectNotIndex( form, name, index, message ) {
    var field = form.elements[ name ];
    if ( field && field.selectedIndex == index ) {
        alert( message );
        field.focus();
        return true;
    }
    return false;
}

// The server compiles the pattern as a Java regular expression: its inline flags, such as (?i), are no part of
// the browser's syntax and are left out of the check.
function validateRegexFieldCompiles( form, name, title ) {
    var field = form.elements[ name ];
    if ( !field )
        return false;
    try {
        new RegExp( field.value.replace( /\(\?[idmsux-]+\)/g, '' ) );
    } catch ( e ) {
        return refuseField( field, title, 'is not a valid regular expression (' + e.message + ').' );
    }
    return false;
}

// Focuses the form's first input (the first of a group of radio buttons).
function setFocusSupreme( field ) {
    if ( field && !field.focus && field.length )
        field = field[ 0 ];
    if ( field && field.focus && !field.disabled )
        field.focus();
}

// A text area grows with its text (lines, and long lines wrapped at cols) from rows up to maxRows.
function readjustTextArea( textArea, cols, rows, maxRows ) {
    var lines = 0;
    textArea.value.split( '\n' ).forEach( function( line ) {
        lines += Math.max( 1, Math.ceil( line.length / cols ) );
    } );
    textArea.rows = Math.max( rows, Math.min( maxRows, lines ) );
}

// Title boxes: a click on the title of an expandable box shows or hides its content and turns its icon; a click on
// one of the title's toolbar items does not.
function toggleTitleBoxContentVisibility( title ) {
    if ( title.skipNextToggle ) {
        title.skipNextToggle = false;
        return;
    }
    var content = title.nextElementSibling;
    while ( content && !content.classList.contains( 'Content' ) )
        content = content.nextElementSibling;
    if ( !content )
        return;
    var hidden = content.classList.toggle( 'hide' );
    var icon = title.querySelector( 'img.ExpandContractImage' );
    if ( icon )
        icon.src = icon.src.replace( /(expand|contract)\.gif/, hidden ? 'expand.gif' : 'contract.gif' );
}

function disableNextTitleBoxContentVisibilityToggle( item ) {
    var title = item.closest( '.Title' );
    if ( title )
        title.skipNextToggle = true;
}

// Form groups (the tbody "<form name>-<group name>"), shown or hidden by the choice of a select (whose options
// need not all have a group).
function showFormGroup( formName, groupName ) {
    var group = Ext.fly( formName + '-' + groupName );
    if ( group )
        group.replaceClass( 'hide', 'show' );
}

function hideFormGroup( formName, groupName ) {
    var group = Ext.fly( formName + '-' + groupName );
    if ( group )
        group.replaceClass( 'show', 'hide' );
}

// Two-panel selects (InputMultiSelectTwoPanel). Options are kept in the order of comparator.
function sortSelectOptions( select, comparator ) {
    var options = Array.prototype.slice.call( select.options ).sort( comparator );
    options.forEach( function( option ) { select.appendChild( option ); } );
}

// Moves the options for which filter answers true out of select into hidden, and those no longer filtered back.
function filterSelect( select, filter, hidden, comparator ) {
    var all = hidden.splice( 0, hidden.length ).concat( Array.prototype.slice.call( select.options ) );
    all.forEach( function( option ) {
        if ( filter( option ) ) {
            option.selected = false;
            hidden.push( option );
            if ( option.parentNode )
                option.parentNode.removeChild( option );
        } else {
            select.appendChild( option );
        }
    } );
    sortSelectOptions( select, comparator );
}

// Moves the chosen options (all of them when moveAll) from one list to the other.
function moveSelectOptions( fromId, toId, moveAll, comparator ) {
    var from = document.getElementById( fromId ), to = document.getElementById( toId );
    Array.prototype.slice.call( from.options ).forEach( function( option ) {
        if ( moveAll || option.selected ) {
            option.selected = false;
            to.appendChild( option );
        }
    } );
    sortSelectOptions( to, comparator );
}

// Paged two-panel selects (InputMultiSelectTwoPaginationPanel): each change is sent to the page (url) as JSON
// (InputMultiSelectTwoPaginationModel), which answers with the markup of the list it changed, the current list
// (name) for ADD, REMOVE and the *_CURRENT actions, the available one (name_available) for the others.
function runScripts( element ) {
    Array.prototype.slice.call( element.getElementsByTagName( 'script' ) ).forEach( function( script ) {
        new Function( script.text )();
    } );
}

function postToPage( url, model, done ) {
    var xhr = new XMLHttpRequest();
    xhr.open( 'POST', url );
    xhr.setRequestHeader( 'Content-Type', 'application/json' );
    xhr.onload = function() {
        if ( xhr.status == 200 && done )
            done( xhr.responseText );
    };
    xhr.send( JSON.stringify( model ) );
}

function availableFilterModel( name, action ) {
    var filter = document.getElementById( name + '_available_filter' );
    var hide = document.getElementById( name + '_available_disabled_filter' );
    return { inputName: name, action: action, filterStr: filter ? filter.value : null, hideDisabled: !!( hide && hide.checked ) };
}

function updatePanelList( name, model, url, then ) {
    var current = /^(ADD|REMOVE|FILTER_CURRENT|MOVETOPAGE_CURRENT)$/.test( model.action );
    postToPage( url, model, function( html ) {
        var container = document.getElementById( ( current ? name : name + '_available' ) + '_container' );
        var focused = document.activeElement && container.contains( document.activeElement ) ? document.activeElement.id : null;
        container.innerHTML = html;
        runScripts( container );
        var input = focused && document.getElementById( focused );
        if ( input && input.type == 'text' ) {
            input.focus();
            input.setSelectionRange( input.value.length, input.value.length );
        }
        if ( then )
            then();
    } );
}

function moveSelectedOptions( name, srcId, action, moveAll, url ) {
    var all = moveAll == 'true';
    var items = Array.prototype.slice.call( document.getElementById( srcId ).options )
            .filter( function( option ) { return option.selected; } )
            .map( function( option ) { return option.value; } );
    if ( !all && items.length == 0 )
        return;
    // the available list loses what was added and gains what was removed
    updatePanelList( name, { inputName: name, action: action, items: items, moveAll: all }, url, function() {
        updatePanelList( name, availableFilterModel( name, 'FILTER_AVAILABLE' ), url );
    } );
}

function moveToPage( button, name, srcId, action, pageNumber, availableFilterId, hideDisabledId, url ) {
    var page = parseInt( pageNumber, 10 );
    if ( button.classList.contains( 'disabled' ) || page < 0 )
        return;
    var model = action == 'MOVETOPAGE_AVAILABLE' ? availableFilterModel( name, action ) : { inputName: name, action: action };
    model.pageNumber = page;
    updatePanelList( name, model, url );
}

var filterOptionsTask = null;
// The list is filtered as the user types, a moment after the last key.
function filterOptions( event, name, srcId, action, filterId, hideDisabledId, url ) {
    var model = action == 'FILTER_AVAILABLE' ? availableFilterModel( name, action )
            : { inputName: name, action: action, filterStr: document.getElementById( filterId ).value };
    clearTimeout( filterOptionsTask );
    filterOptionsTask = setTimeout( function() { updatePanelList( name, model, url ); }, 300 );
    return true;
}

function hideDisabled( name, srcId, action, filterId, hideDisabledId, url ) {
    updatePanelList( name, availableFilterModel( name, action ), url );
    return true;
}

// A Yes/No toggle that stands for all items of a panel (all users, all review templates): the choice is sent to the
// page; when the answer is a script it is run. When the panel follows the toggle, choosing all empties its
// current list and disables it.
function chooseAllItems( toggleName, panelName, runAnswer, url, panelFollows ) {
    var all = document.getElementsByName( toggleName )[ 0 ].value == 'true';
    postToPage( url, { inputName: toggleName, moveAll: all }, function( answer ) {
        if ( runAnswer && answer.trim() )
            new Function( answer )();
    } );
    if ( !panelFollows )
        return;
    var current = document.getElementById( panelName );
    if ( all )
        current.options.length = 0;
    [ panelName, panelName + '_available', panelName + '_available_filter', panelName + '_filter', panelName + '_add',
      panelName + '_addAll', panelName + '_remove', panelName + '_removeAll' ].forEach( function( id ) {
        var element = document.getElementById( id );
        if ( element )
            element.disabled = all;
    } );
}

// The group's default review template, sent to the page as it is chosen.
function updateDefaultTemplate( selectName, url ) {
    postToPage( url, { inputName: selectName, items: [ document.getElementsByName( selectName )[ 0 ].value ] } );
}

var SmartBear = { util: {} };

// A new random id (RFC 4122 version 4).
SmartBear.util.generateGuid = function() {
    return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace( /[xy]/g, function( c ) {
        var r = Math.random() * 16 | 0;
        return ( c == 'x' ? r : ( r & 3 | 8 ) ).toString( 16 );
    } );
};

// A combo's beforequery listener: a local combo lists the entries in which a word starts with the typed text.
SmartBear.util.comboQuerySubstringOnBreak = function( queryEvent ) {
    var combo = queryEvent.combo;
    if ( combo.mode == 'remote' )
        return true;
    var text = queryEvent.query.replace( /[.*+?^${}()|[\]\\]/g, '\\$&' );
    var startOfWord = new RegExp( '(^|[^0-9A-Za-z])' + text, 'i' );
    combo.showRecords( combo.store.getRange().filter( function( r ) {
        return startOfWord.test( String( r.get( combo.displayField ) ) );
    } ) );
    queryEvent.cancel = true;
    return true;
};

// Drop-down series (InputDropDownSeries): values['A|B|C'] holds the paths of a field's value tree, one select a
// level; each option's value is its path, its text the path's last part.
SmartBear.util.HCF = {
    values: {},
    // The paths one level below prefix ('' for the top level).
    nextFilterSet: function( prefix, values ) {
        var depth = prefix ? prefix.split( '|' ).length + 1 : 1, seen = {};
        return values.filter( function( v ) {
            return !prefix || v.indexOf( prefix + '|' ) == 0;
        } ).map( function( v ) {
            return v.split( '|' ).slice( 0, depth ).join( '|' );
        } ).filter( function( path ) {
            return path.split( '|' ).length == depth && !seen[ path ] && ( seen[ path ] = true );
        } ).sort();
    },
    setOptions: function( id, paths ) {
        var select = document.getElementById( id );
        select.options.length = 0;
        select.add( new Option( '', '' ) );
        paths.forEach( function( path ) {
            select.add( new Option( path.split( '|' ).pop(), path ) );
        } );
    },
    // A changed select fills the next one with its choice's children and empties those after it.
    resetDropDowns: function( id, followingIds, values ) {
        var prefix = document.getElementById( id ).value;
        followingIds.forEach( function( next, i ) {
            SmartBear.util.HCF.setOptions( next, i == 0 && prefix ? SmartBear.util.HCF.nextFilterSet( prefix, values ) : [] );
        } );
    },
    setSelectedValue: function( ids, value, values ) {
        var path = '';
        value.split( '|' ).forEach( function( part, i ) {
            if ( i >= ids.length )
                return;
            path = i ? path + '|' + part : part;
            document.getElementById( ids[ i ] ).value = path;
            if ( i + 1 < ids.length )
                SmartBear.util.HCF.setOptions( ids[ i + 1 ], SmartBear.util.HCF.nextFilterSet( path, values ) );
        } );
    }
};
