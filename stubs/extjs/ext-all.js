/*
 * Stand-in for the widgets of Ext JS 3 ("ext-all"), which the server-rendered pages (/go) load and no registry
 * reached here serves. Only the members those pages call, written from the Java that writes them, each doing its
 * work plainly on the page's own markup: TabPanel (add, activate) and Panel, Window, MessageBox (show, alert and the
 * button sets), ProgressBar, form.TextField, form.ComboBox, form.DateField, form.BasicForm, data.Store, SimpleStore,
 * HttpProxy, JsonReader and Record.create, ComponentMgr.onAvailable and grid.TableGrid. Needs ../adapter/ext/ext-base.js.
 * Served by the war under ext/.
 */
( function() {
    function dom( tag, cls, parent ) {
        var el = document.createElement( tag );
        if ( cls )
            el.className = cls;
        if ( parent )
            parent.appendChild( el );
        return el;
    }

    // Events: on( name, fn, scope ), and fireEvent, which answers false when a listener did.
    function Observable( config ) {
        this.events = {};
        var listeners = config && config.listeners;
        for ( var name in listeners )
            this.on( name, listeners[ name ] );
    }
    Observable.prototype = {
        on: function( name, fn, scope ) {
            ( this.events[ name ] = this.events[ name ] || [] ).push( { fn: fn, scope: scope } );
        },
        fireEvent: function( name ) {
            var args = Array.prototype.slice.call( arguments, 1 ), result = true;
            ( this.events[ name ] || [] ).forEach( function( l ) {
                if ( l.fn.apply( l.scope || this, args ) === false )
                    result = false;
            }, this );
            return result;
        }
    };

    var components = {}, waiting = {};
    Ext.ComponentMgr = {
        register: function( c ) {
            components[ c.id ] = c;
            ( waiting[ c.id ] || [] ).forEach( function( w ) { w.fn.call( w.scope || c, c ); } );
            delete waiting[ c.id ];
        },
        // Calls fn( component ) as soon as the component of that id exists.
        onAvailable: function( id, fn, scope ) {
            if ( components[ id ] )
                fn.call( scope || components[ id ], components[ id ] );
            else
                ( waiting[ id ] = waiting[ id ] || [] ).push( { fn: fn, scope: scope } );
        }
    };

    function Component( config ) {
        config = config || {};
        Observable.call( this, config );
        Ext.apply( this, config );
        this.initialConfig = config;
        this.id = config.id || Ext.id();
    }
    Component.prototype = Object.create( Observable.prototype );
    Component.prototype.register = function() {
        Ext.ComponentMgr.register( this );
    };

    function extend( parent, methods ) {
        var cls = function( config ) {
            Component.call( this, config );
            if ( this.init )
                this.init();
        };
        cls.prototype = Ext.apply( Object.create( parent.prototype ), methods );
        return cls;
    }

    // A tab's page: the element contentEl of the page, shown when its tab is active.
    Ext.Panel = extend( Component, {
        init: function() {
            this.el = Ext.getDom( this.contentEl );
            this.register();
        }
    } );

    // Tabs over panels: a strip of titles put at the top of renderTo; a click on a title shows its panel alone.
    Ext.TabPanel = extend( Component, {
        init: function() {
            this.el = Ext.getDom( this.renderTo );
            this.el.classList.add( 'x-tab-panel' );
            if ( this.width )
                this.el.style.width = this.width;
            this.strip = dom( 'ul', 'x-tab-strip' );
            this.el.insertBefore( this.strip, this.el.firstChild );
            this.items = [];
            this.register();
        },
        add: function( panel ) {
            var tab = dom( 'li', 'x-tab', this.strip ), self = this;
            tab.textContent = panel.title;
            if ( panel.tabTip )
                tab.title = panel.tabTip;
            tab.onclick = function() { self.activate( panel ); };
            panel.tab = tab;
            panel.el.classList.add( 'x-tab-body' );
            panel.el.style.display = 'none';
            this.items.push( panel );
            return panel;
        },
        activate: function( item ) {
            var panel = typeof item == 'string' ? components[ item ] : item;
            if ( !panel || panel == this.activeTab )
                return;
            this.items.forEach( function( p ) {
                p.el.style.display = p == panel ? '' : 'none';
                p.tab.classList.toggle( 'x-tab-active', p == panel );
            } );
            this.activeTab = panel;
            panel.fireEvent( 'activate', panel );
        }
    } );

    var mask = null;
    function showMask( show ) {
        if ( !mask )
            mask = dom( 'div', 'x-mask', document.body );
        mask.style.display = show ? '' : 'none';
    }

    // A window around the markup el (a header and a body), shown in the middle of the page over a mask when modal.
    Ext.Window = extend( Component, {
        init: function() {
            this.el = Ext.getDom( this.el );
            this.register();
        },
        show: function() {
            var el = this.el, self = this;
            el.classList.remove( 'x-hidden' );
            el.classList.add( 'x-window' );
            el.style.width = this.width + 'px';
            el.style.minHeight = this.height + 'px';
            if ( this.closable && !this.closeTool ) {
                var header = el.querySelector( '.x-window-header' ) || el;
                this.closeTool = dom( 'span', 'x-tool-close', header );
                this.closeTool.textContent = '\u00d7';
                this.closeTool.onclick = function() { self.hide(); };
            }
            if ( this.modal )
                showMask( true );
            this.visible = true;
            this.fireEvent( 'show', this );
        },
        hide: function() {
            this.el.classList.add( 'x-hidden' );
            if ( this.modal )
                showMask( false );
            this.visible = false;
            this.fireEvent( 'hide', this );
        },
        isVisible: function() {
            return !!this.visible;
        }
    } );

    var box = null;
    Ext.MessageBox = {
        OK: { ok: 'OK' },
        OKCANCEL: { ok: 'OK', cancel: 'Cancel' },
        YESNO: { yes: 'Yes', no: 'No' },
        // A modal box with title, msg (HTML), an input when prompt is set (a text area when multiline), and
        // the buttons; a click closes it and calls fn( button id, input text ).
        show: function( o ) {
            if ( box )
                box.parentNode.removeChild( box );
            box = dom( 'div', 'x-window x-message-box', document.body );
            box.style.width = ( o.width || 300 ) + 'px';
            dom( 'div', 'x-window-header', box ).textContent = o.title || '';
            var body = dom( 'div', 'x-window-body', box );
            dom( 'div', null, body ).innerHTML = o.msg || '';
            var input = null;
            if ( o.prompt ) {
                input = dom( o.multiline ? 'textarea' : 'input', null, body );
                input.value = o.value || '';
            }
            var buttons = dom( 'div', 'x-window-buttons', box );
            var set = o.buttons || Ext.MessageBox.OK;
            Object.keys( set ).forEach( function( id ) {
                var b = dom( 'button', 'Button', buttons );
                b.type = 'button';
                b.textContent = set[ id ];
                b.onclick = function() {
                    box.parentNode.removeChild( box );
                    box = null;
                    showMask( false );
                    if ( o.fn )
                        o.fn.call( o.scope || window, id, input ? input.value : '' );
                };
            } );
            showMask( true );
            buttons.firstChild.focus();
            return Ext.MessageBox;
        },
        alert: function( title, msg, fn, scope ) {
            return Ext.MessageBox.show( { title: title, msg: msg, buttons: Ext.MessageBox.OK, fn: fn, scope: scope } );
        }
    };

    // A bar in renderTo, filled to a share (0..1) of its width with a text on it.
    Ext.ProgressBar = extend( Component, {
        init: function() {
            this.el = dom( 'div', 'x-progress', Ext.getDom( this.renderTo ) );
            this.el.style.width = this.width + 'px';
            this.el.style.height = this.height + 'px';
            this.bar = dom( 'div', 'x-progress-bar', this.el );
            this.register();
        },
        updateProgress: function( value, text ) {
            this.bar.style.width = Math.max( 0, Math.min( 1, value ) ) * 100 + '%';
            this.bar.textContent = text || '';
            return this;
        }
    } );

    Ext.form = {};

    // Makes a field of the page's input: applyTo at once, or applyToMarkup later.
    var Field = extend( Component, {
        init: function() {
            if ( this.applyTo )
                this.applyToMarkup( this.applyTo );
        },
        applyToMarkup: function( el ) {
            this.el = Ext.getDom( el );
            if ( !this.initialConfig.id )
                this.id = this.el.id || this.id;
            this.render();
            this.register();
            return this;
        },
        render: function() {
            var self = this;
            if ( this.emptyText )
                this.el.placeholder = this.emptyText;
            if ( this.enableKeyEvents )
                this.el.addEventListener( 'keyup', function( e ) { self.fireEvent( 'keyup', self, e ); } );
        },
        getValue: function() {
            return this.el.value;
        }
    } );
    Ext.form.TextField = Field;

    // A date field: the input becomes the browser's date input when the format is the ISO one (Y-m-d).
    Ext.form.DateField = extend( Field, {
        render: function() {
            Field.prototype.render.call( this );
            if ( this.format == 'Y-m-d' && ( !this.el.value || /^\d{4}-\d\d-\d\d$/.test( this.el.value ) ) )
                this.el.type = 'date';
        }
    } );

    var listSeed = 0;
    // A combo box. transform: the page's select stays as it is. store: the input shows the displayField of the
    // store's records as it is typed (a list under it), and a hidden input named hiddenName carries the valueField of
    // the record picked; a remote store is asked (queryParam) after minChars typed, queryDelay ms after the last key.
    Ext.form.ComboBox = extend( Field, {
        init: function() {
            if ( this.transform )
                this.applyToMarkup( this.transform );
        },
        render: function() {
            var self = this, el = this.el;
            if ( this.transform )
                return;
            this.hidden = dom( 'input' );
            this.hidden.type = 'hidden';
            this.hidden.name = this.hiddenName || el.name;
            this.hidden.id = this.hiddenId || Ext.id();
            el.removeAttribute( 'name' );
            el.parentNode.insertBefore( this.hidden, el.nextSibling );
            this.list = dom( 'datalist', null, el.parentNode );
            this.list.id = 'x-combo-list' + ( ++listSeed );
            el.setAttribute( 'list', this.list.id );
            el.setAttribute( 'autocomplete', 'off' );
            if ( this.mode != 'remote' )
                this.store.on( 'load', function() { self.showRecords( self.store.getRange() ); } );
            var task = new Ext.util.DelayedTask( function() { self.doQuery( el.value ); } );
            el.addEventListener( 'input', function() {
                self.pick();
                if ( self.mode == 'remote' )
                    task.delay( self.queryDelay || 0 );
                else
                    self.doQuery( el.value );
            } );
            el.addEventListener( 'change', function() {
                self.pick();
                if ( self.forceSelection && !self.hidden.value )
                    el.value = '';
            } );
            if ( this.mode != 'remote' )
                this.showRecords( this.store.getRange() );
            if ( this.value !== undefined )
                this.setValue( this.value );
        },
        // The hidden value follows the record whose display the input holds.
        pick: function() {
            var r = this.findRecord( this.displayField, this.el.value );
            this.hidden.value = r ? r.get( this.valueField ) : '';
        },
        findRecord: function( field, value ) {
            var found = null;
            this.store.getRange().forEach( function( r ) {
                if ( found == null && String( r.get( field ) ) == String( value ) )
                    found = r;
            } );
            return found;
        },
        setValue: function( v ) {
            if ( this.transform ) {
                this.el.value = v;
                return;
            }
            var r = this.findRecord( this.valueField, v );
            this.el.value = r ? r.get( this.displayField ) : ( this.valueNotFoundText || '' );
            this.hidden.value = r ? v : '';
        },
        getValue: function() {
            return this.transform ? this.el.value : this.hidden.value;
        },
        doQuery: function( q ) {
            var qe = { query: q, forceAll: false, combo: this, cancel: false };
            if ( this.fireEvent( 'beforequery', qe ) === false || qe.cancel )
                return;
            if ( this.mode == 'remote' ) {
                if ( qe.query.length >= ( this.minChars || 0 ) ) {
                    var params = {};
                    params[ this.queryParam || 'query' ] = qe.query;
                    this.store.load( { params: params, scope: this, callback: this.showRecords } );
                }
            } else {
                var text = qe.query.toLowerCase(), field = this.displayField;
                this.showRecords( this.store.getRange().filter( function( r ) {
                    return String( r.get( field ) ).toLowerCase().indexOf( text ) >= 0;
                } ) );
            }
        },
        // Lists the records' displays under the input.
        showRecords: function( records ) {
            var list = this.list, field = this.displayField;
            list.innerHTML = '';
            records.forEach( function( r ) {
                dom( 'option', null, list ).value = r.get( field );
            } );
            this.syncSize();
        },
        // The input is made wide enough for the longest entry of the store.
        syncSize: function() {
            var field = this.displayField, longest = 0;
            if ( this.transform )
                return;
            this.store.getRange().forEach( function( r ) {
                longest = Math.max( longest, String( r.get( field ) ).length );
            } );
            this.el.style.minWidth = Math.min( longest + 2, 60 ) + 'ch';
        }
    } );

    // The page's form (by its id): submit posts its fields (and params) to url and hands the answer's JSON to
    // success or failure.
    Ext.form.BasicForm = function( el, config ) {
        Ext.apply( this, config );
        this.el = Ext.getDom( el );
        this.items = [];
    };
    Ext.form.BasicForm.prototype = {
        add: function( field ) {
            this.items.push( field );
            return field;
        },
        reset: function() {
            this.el.reset();
        },
        submit: function( o ) {
            var form = this, params = new URLSearchParams( new FormData( this.el ) );
            for ( var k in o.params || {} )
                params.set( k, o.params[ k ] );
            var xhr = new XMLHttpRequest();
            xhr.open( 'POST', o.url || this.el.action );
            if ( o.timeout )
                xhr.timeout = o.timeout;
            xhr.onloadend = function() {
                var action = { response: xhr, result: {} };
                try {
                    action.result = JSON.parse( xhr.responseText );
                } catch ( e ) {
                    action.result = { success: false };
                }
                var ok = xhr.status >= 200 && xhr.status < 300 && action.result.success;
                if ( ok && o.reset )
                    form.reset();
                var fn = ok ? o.success : o.failure;
                if ( fn )
                    fn.call( o.scope || window, form, action );
            };
            xhr.send( params );
        }
    };

    Ext.data = {};

    // Record.create( fields ): the constructor of records with these fields; get( name ) reads one.
    Ext.data.Record = {
        create: function( fields ) {
            var rec = function( data, id ) {
                this.data = data;
                this.id = id;
            };
            rec.prototype.get = function( name ) { return this.data[ name ]; };
            rec.fields = fields.map( function( f ) { return typeof f == 'string' ? { name: f } : f; } );
            return rec;
        }
    };

    // Records held for combos: add, loadData (rows for a reader), load (asks the proxy, reads its answer).
    Ext.data.Store = extend( Component, {
        init: function() {
            this.records = [];
            if ( this.data )
                this.loadData( this.data );
        },
        add: function( records ) {
            this.records = this.records.concat( records );
            this.fireEvent( 'add', this, records );
        },
        getRange: function() {
            return this.records.slice();
        },
        loadData: function( data ) {
            this.records = this.reader.readRecords( data );
            this.fireEvent( 'load', this, this.records );
        },
        load: function( options ) {
            var store = this;
            options = options || {};
            if ( this.fireEvent( 'beforeload', this, options ) === false )
                return;
            this.proxy.load( options.params || {}, function( data ) {
                store.records = store.reader.readRecords( data );
                store.fireEvent( 'load', store, store.records, options );
                if ( options.callback )
                    options.callback.call( options.scope || store, store.records, options, true );
            } );
        }
    } );
    // Reads the records of a JSON answer: the array at root, each item's fields by their mapping.
    Ext.data.JsonReader = function( meta, recordType ) {
        this.meta = meta;
        this.recordType = recordType;
    };
    Ext.data.JsonReader.prototype.readRecords = function( data ) {
        var meta = this.meta, rec = this.recordType;
        this.totalLength = data[ meta.totalProperty ];
        return ( data[ meta.root ] || [] ).map( function( item ) {
            var values = {};
            rec.fields.forEach( function( f ) {
                var v = item[ f.mapping || f.name ];
                values[ f.name ] = f.type == 'int' ? parseInt( v, 10 ) : v;
            } );
            return new rec( values, item[ meta.id ] );
        } );
    };

    // Reads rows that are arrays, one value a field in the order of fields.
    function ArrayReader( recordType ) {
        this.recordType = recordType;
    }
    ArrayReader.prototype.readRecords = function( rows ) {
        var rec = this.recordType;
        return rows.map( function( row, i ) {
            var values = {};
            rec.fields.forEach( function( f, j ) { values[ f.name ] = row[ j ]; } );
            return new rec( values, i );
        } );
    };

    Ext.data.SimpleStore = function( config ) {
        Ext.data.Store.call( this, Ext.apply( { reader: new ArrayReader( Ext.data.Record.create( config.fields ) ) }, config ) );
    };
    Ext.data.SimpleStore.prototype = Ext.data.Store.prototype;

    // Fetches url with the parameters and hands the decoded JSON on.
    Ext.data.HttpProxy = function( config ) {
        Ext.apply( this, config );
    };
    Ext.data.HttpProxy.prototype.load = function( params, callback ) {
        Ext.Ajax.request( {
            url: this.url,
            method: this.method || 'GET',
            params: params,
            success: function( response ) { callback( Ext.util.JSON.decode( response.responseText ) ); }
        } );
    };

    Ext.grid = {};
    // A table of the page shown as a grid: ruled cells, its header row set apart.
    Ext.grid.TableGrid = function( table ) {
        this.el = Ext.getDom( table );
    };
    Ext.grid.TableGrid.prototype.render = function() {
        this.el.classList.add( 'x-grid' );
        return this;
    };
} )();
