/*
 * Stand-in for the core of Ext JS 3 (its "ext-base" adapter), which the server-rendered pages (/go) load and no
 * registry reached here serves. Only the members those pages call, written from the Java that writes them:
 * Ext.onReady, Ext.get/fly/getDom and the element methods called on their results, Ext.id, Ext.applyIf, Ext.isIE,
 * Ext.Ajax.request, Ext.util.JSON.decode, Ext.util.DelayedTask and Function.prototype.createDelegate.
 * The widgets are in ../../ext-all.js. Served by the war under ext/adapter/ext/.
 */
var Ext = {};

( function() {
    Ext.apply = function( o, c ) {
        for ( var k in c )
            o[ k ] = c[ k ];
        return o;
    };

    Ext.applyIf = function( o, c ) {
        for ( var k in c )
            if ( o[ k ] === undefined )
                o[ k ] = c[ k ];
        return o;
    };

    var ua = navigator.userAgent.toLowerCase();
    Ext.isIE = /msie|trident/.test( ua );
    Ext.isIE7 = /msie 7/.test( ua );

    var idSeed = 0;
    // A new unique id, or the element's own (given one if it had none).
    Ext.id = function( el, prefix ) {
        el = Ext.getDom( el );
        if ( el && el.id )
            return el.id;
        var id = ( prefix || 'ext-gen' ) + ( ++idSeed );
        if ( el )
            el.id = id;
        return id;
    };

    // Runs fn (with scope as this) once the page's markup is there: at once when it already is.
    Ext.onReady = function( fn, scope ) {
        if ( document.readyState == 'loading' )
            document.addEventListener( 'DOMContentLoaded', function() { fn.call( scope || window ); } );
        else
            fn.call( scope || window );
    };

    Ext.getDom = function( el ) {
        return typeof el == 'string' ? document.getElementById( el ) : el;
    };

    // An element wrapped with the methods the pages call on it.
    Ext.Element = function( dom ) {
        this.dom = dom;
        this.id = dom.id;
    };

    function size( v ) {
        return typeof v == 'number' ? v + 'px' : v;
    }

    Ext.Element.prototype = {
        getWidth: function() { return this.dom.offsetWidth; },
        setWidth: function( w ) { this.dom.style.width = size( w ); return this; },
        getHeight: function() { return this.dom.offsetHeight; },
        setHeight: function( h ) { this.dom.style.height = size( h ); return this; },
        getValue: function( asNumber ) { return asNumber ? parseInt( this.dom.value, 10 ) : this.dom.value; },
        show: function() { this.dom.style.display = ''; return this; },
        hide: function() { this.dom.style.display = 'none'; return this; },
        update: function( html ) { this.dom.innerHTML = html; return this; },
        replaceClass: function( oldClass, newClass ) {
            this.dom.classList.remove( oldClass );
            this.dom.classList.add( newClass );
            return this;
        }
    };

    Ext.get = function( el ) {
        el = Ext.getDom( el );
        return el ? new Ext.Element( el ) : null;
    };
    Ext.fly = Ext.get;

    function encodeParams( params ) {
        var parts = [];
        for ( var k in params )
            if ( params[ k ] !== undefined && params[ k ] !== null )
                parts.push( encodeURIComponent( k ) + '=' + encodeURIComponent( params[ k ] ) );
        return parts.join( '&' );
    }

    Ext.Ajax = {
        // Sends the request; success( response, options ) or failure( response, options ) follows, response being
        // the XMLHttpRequest (responseText, status). Parameters go in the body of a POST, in the URL of a GET.
        request: function( o ) {
            var params = encodeParams( o.params || {} );
            var method = ( o.method || ( params ? 'POST' : 'GET' ) ).toUpperCase();
            var url = o.url;
            if ( method == 'GET' && params )
                url += ( url.indexOf( '?' ) < 0 ? '?' : '&' ) + params;
            var xhr = new XMLHttpRequest();
            xhr.open( method, url );
            if ( o.timeout )
                xhr.timeout = o.timeout;
            xhr.onloadend = function() {
                var ok = xhr.status >= 200 && xhr.status < 300;
                var fn = ok ? o.success : o.failure;
                if ( fn )
                    fn.call( o.scope || window, xhr, o );
                if ( o.callback )
                    o.callback.call( o.scope || window, o, ok, xhr );
            };
            if ( method == 'GET' ) {
                xhr.send();
            } else {
                xhr.setRequestHeader( 'Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8' );
                xhr.send( params );
            }
            return xhr;
        }
    };

    Ext.util = {
        JSON: {
            decode: function( text ) { return JSON.parse( text ); }
        },
        // Runs fn once, delay milliseconds after the last call of delay; cancel drops a pending run.
        DelayedTask: function( fn, scope, args ) {
            var timer = null;
            this.delay = function( ms ) {
                this.cancel();
                timer = setTimeout( function() { timer = null; fn.apply( scope || window, args || [] ); }, ms );
            };
            this.cancel = function() {
                if ( timer )
                    clearTimeout( timer );
                timer = null;
            };
        }
    };

    // A function that calls this one with the given this (and arguments, when given).
    Function.prototype.createDelegate = function( scope, args ) {
        var fn = this;
        return function() {
            return fn.apply( scope || window, args || arguments );
        };
    };
} )();
