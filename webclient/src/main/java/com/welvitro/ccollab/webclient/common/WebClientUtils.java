package com.welvitro.ccollab.webclient.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderFactory;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableColElement;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.UrlBuilder;
import com.google.gwt.place.shared.Place;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.service.api.v7001.data.Group;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.collections.Pair;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enum with no constants, so the type cannot be instantiated and only serves as a holder for
 * static helpers.
 */
public enum WebClientUtils {
    // No instances
    ;
    public static final String ALL_USERS_GROUP_TITLE = "All Users";
    private static final String CSS_MARGIN_BOTTOM = "margin-bottom";
    private static final String CSS_MARGIN_TOP = "margin-top";
    private static final String CSS_MARGIN_LEFT = "margin-left";
    private static final String CSS_MARGIN_RIGHT = "margin-right";
    private static final Logger LOGGER = Logger.getLogger(WebClientUtils.class.getName());
    /**
     * Only ASCII letters match; accented or other Unicode letters are treated as invalid
     * characters.
     */
    private static final CharMatcher LETTER_CHARMATCHER = CharMatcher.inRange ('a', 'z')
                    .or (CharMatcher.inRange ('A', 'Z'));
    /**
     * Matches one regex metacharacter at a time; the "g" flag makes replace() act on every
     * occurrence, not just the first.
     */
    private static final RegExp ESCAPE_REGEX = RegExp.compile ("\\[|\\]|\\{|\\}|\\(|\\)|\\-|\\*|\\+|\\?|\\.|\\\\|\\^|\\$|\\||\\,|\\#" , "g");
    /**
     * Created lazily on the first isCompactView() call and reused afterwards.
     */
    private static IWebclientStyle COMMON_STYLE = null;
    private static final CharMatcher HTML_ID_CHARMATCHER = CharMatcher.none()
                    .or (LETTER_CHARMATCHER)
                    .or (CharMatcher.inRange ('0', '9'))
                    .or (CharMatcher.is ('-'))
                    .or (CharMatcher.is ('_'))
                    .or (CharMatcher.is (':'))
                    .or (CharMatcher.is ('.'));
    /**
     * Unlike HTML ids, '.' and ':' are not allowed here, since in a CSS selector they would read
     * as a class or pseudo-class separator.
     */
    private static final CharMatcher CSS_CLASS_CHARMATCHER = CharMatcher.none()
                    .or (CharMatcher.inRange ('0', '9'))
                    .or (LETTER_CHARMATCHER)
                    .or (CharMatcher.is ('-'))
                    .or (CharMatcher.is ('_'));

    public static final SafeUri EMPTY_FRAME_URL;
    static {
        // A javascript: URL evaluating to an empty string gives a frame an empty document without
        // any network request.
        EMPTY_FRAME_URL = UriUtils.fromTrustedString("javascript:''");
    }

	private static Set<String> INTERNAL_DISABLE_NAMES;
	
	// Cache of monospace character widths keyed by font size, measured with the 'monospace' font.
	private static final Map<Pair<Double, Style.Unit>, Float> MONOSPACE_CHAR_WIDTH_BY_FONT_SIZE_CACHE;
	
	static {
		List<String> params = null;
		// Window is only usable in the browser; on the JVM (for example in tests) no parameters
		// are read and nothing is disabled.
		if (GWT.isClient()) {
			// Collects every value of a repeated "disable" query parameter, e.g.
			// ?disable=preserveScroll&disable=foo.
			params = Window.Location.getParameterMap ().get ("disable");
		}
		// getParameterMap() has no entry when the parameter is absent, so an empty set is used.
		if (params == null) {
			INTERNAL_DISABLE_NAMES = Collections.emptySet ();
		} else {
			INTERNAL_DISABLE_NAMES = Sets.newHashSet (params);
		}
		
		// Plain HashMap without locking; browser-side GWT code runs on a single thread.
		MONOSPACE_CHAR_WIDTH_BY_FONT_SIZE_CACHE = Maps.newHashMap();
	}
    
    /**
     * Exact, case-sensitive match against the names taken from the page URL at class load.
     */
    public static boolean isDisabled(String name) {
    	return INTERNAL_DISABLE_NAMES.contains (name);
    }
    
    /**
     * Null input throws. Example: "3 col" becomes "id_3 col" and then "id_3_col"; "" becomes
     * "id_".
     */
    public static String sanitizeDebugId (String id) {
        // An id must start with an ASCII letter, so anything else, including an empty id, gets the
        // "id_" prefix.
        if (id.length() < 1 || !LETTER_CHARMATCHER.matches (id.charAt (0))) {
            id = "id_" + id;
        }
        // Each disallowed character becomes '_', one for one, so the length is unchanged.
        id = HTML_ID_CHARMATCHER.negate ().replaceFrom (id, '_');
        return id;
    }
    
    /**
     * The result is always at least two characters long. Examples: "a b" becomes "a_b", "" becomes
     * "__", "x" becomes "_x", "-x" becomes "_-x".
     */
    public static String sanitizeCssClass (String cssClass) {
        cssClass = CSS_CLASS_CHARMATCHER.negate ().replaceFrom (cssClass, "_");
        if (cssClass.length() < 2) {
            if (cssClass.length() < 1) {
                cssClass = "__";
            } else {
                cssClass = "_" + cssClass;
            }
        }
        // Keeps a class name from starting with a hyphen.
        if ('-' == cssClass.charAt(0)) {
            cssClass = "_" + cssClass;
        }
        return cssClass; 
    }
    
    public static String escapeRegexLiteral (String literal) {
        // "$&" inserts the whole match, so each metacharacter gets a backslash in front of it,
        // e.g. "a.b*" becomes "a\.b\*".
        return ESCAPE_REGEX.replace (literal, "\\$&");
    }

    /**
     * Resolves against the directory of the current page. Example: a page path "/app/ui" with
     * "img/x.png" gives "<protocol>//<host>/app/img/x.png".
     */
    public static SafeUri toAbsoluteUrl(SafeUri relativeUrl)
    {
        UrlBuilder builder = new UrlBuilder ();
        builder.setProtocol (Window.Location.getProtocol ());
        builder.setHost (Window.Location.getHost ());
        String path = Window.Location.getPath ();
        // Drops the last path segment and its slash; the slash is added back when relativeUrl is
        // appended.
        path = path.substring (0, path.lastIndexOf ('/'));
        builder.setPath (path);
        String baseURI = builder.buildString ();
        return UriUtils.fromTrustedString (baseURI + "/" + relativeUrl.asString ());
    }
    
    /**
     * Attempts to set focus to an element, ignoring any errors thrown by
     * {@link Element#focus()}.
     * 
     * This does not try to use GWT Widget.setFocus() semantics or bother with
     * some of the issues that calling 'focus' causes. This assumes that the
     * element is an input or similar which can handle focus, and it just tries
     * to do it. Warning: this does not do scrolling or anything fancy.
     */
    public static void focus (Element element) {
        // Null is accepted and does nothing.
        if (element == null) {
            return;
        }
        try {
            element.focus();
        } catch (JavaScriptException ex) {
            // The browser may refuse to focus the element; log and go on
            LOGGER.log (Level.WARNING, "Error setting focus on " + element, ex);
        }
    }
    
    /**
     * Get the currently active element of the document.
     * If the body is the active element this method returns <code>null</code>.
     */
    public static Element getActiveElement() {
        Element activeElement = doGetActiveElement();
        // Browsers report the body as active when nothing has focus, so that case counts as no
        // active element.
        if (activeElement == Document.get().getBody ()) {
            return null;
        }
        return activeElement;
    }
    
    /**
     * $doc is the host page's document, not the frame the GWT module runs in.
     */
    private static native Element doGetActiveElement() /*-{
        return $doc.activeElement;
    }-*/;
    
    /**
     * Runs a provided update code such that the position of the currently active element 
     * on the page is preserved. That is, this method finds the active element right before
     * running the code, and right after running the code, it will try to correct the
     * scroll position such that the chosen element stays as close to its original position as possible
     * (by scrolling its scrollable parent elements).
     * 
     * This is useful when we have some heavy DOM update code that can cause page layout change. 
     * Example:
     * <code>
     * preserveScroll(new Runnable() {
     *    public void run() {
     *       elem.setInnerHTML(...);
     *    }
     * });
     * <code>
     */
    public static void preserveScroll(final Runnable domUpdate) {
        // The supplier is asked again after the update, so a focus change caused by the update is
        // detected and no scrolling is done.
        Supplier<Element> activeElementSupplier = new Supplier<Element>() {
            @Override
            public Element get() {
                return getActiveElement();
            }
        };
        preserveScroll (domUpdate, activeElementSupplier);
    }
    
    /**
     * Same as {@link #preserveScroll(Runnable)}, but for explicit element.
     */
    public static void preserveScroll(final Runnable domUpdate, Element fixedElement) {
        // ofInstance returns the same element both times, so the "element changed" check never
        // discards the correction.
        preserveScroll (domUpdate, Suppliers.ofInstance(fixedElement));
    }
    
    /**
     * Same as {@link #preserveScroll(Runnable)}, but for provided element.
     * If the supplied element changes after the update, the scroll position is left as it is.
     */
    public static void preserveScroll(Runnable domUpdate, Supplier<Element> fixedElementSupplier) {
    	// Escape hatch: ?disable=preserveScroll in the page URL turns scroll correction off.
    	if (isDisabled ("preserveScroll")) {
    		domUpdate.run ();
    		return;
    	}
        Element fixedElement = fixedElementSupplier.get();
        if (fixedElement == null) {
            domUpdate.run();
            return;
        }
        // Example: the top is 400 before the update and 520 after. The offset is then -120, and
        // every scroll container scrolls down by 120 in total, which brings the element back to
        // its place in the viewport.
        int beforeTop = fixedElement.getAbsoluteTop();
        domUpdate.run();
        // Reference comparison: the correction is only applied to the very element that was
        // measured.
        if (fixedElement != fixedElementSupplier.get()) {
            // Element changed because of DOM update: discard
            return;
        }
        int afterTop = fixedElement.getAbsoluteTop();
        int offset = beforeTop - afterTop;
        if (offset == 0) {
            return;
        }
        LOGGER.fine ("Preserving scroll position by scrolling " + offset + "px");
        offsetScroll (offset, fixedElement);
    }
    
    /**
     * Scroll the scroll-able parent elements (possibly document) of <code>elem</code>,
     * innermost first, until the given offset has been applied. If the offset cannot be
     * achieved completely, log this to finest logger and bail without error.
     */
    private static void offsetScroll(int offset, Element elem) {
        // Page scroll is read and set through Window rather than the root element's scrollTop.
        Element documentElement = Document.get().getDocumentElement();
        // Walks the ancestors innermost first and stops as soon as the whole offset has been used
        // up.
        for (Element cur = elem.getParentElement();
                cur != null && offset != 0;
                cur = cur.getParentElement()) {
            // Ancestors whose content fits (maxScroll <= 0) cannot scroll and are skipped.
            int maxScroll = cur.getScrollHeight() - cur.getClientHeight();
            if (maxScroll > 0) {
                int oldScrollTop;
                if (cur == documentElement) {
                    oldScrollTop = Window.getScrollTop();
                } else {
                    oldScrollTop = cur.getScrollTop();
                }
                int desiredScrollTop = oldScrollTop - offset;
                // Clamp to [0, maxScroll]. Example: old 50 with offset 100 gives -50, clamped to
                // 0; only 50 is applied and the remaining 50 goes to the next ancestor.
                desiredScrollTop = Math.max (desiredScrollTop, 0);
                desiredScrollTop = Math.min (desiredScrollTop, maxScroll);
                if (cur == documentElement) {
                    Window.scrollTo (Window.getScrollLeft(), desiredScrollTop);
                } else {
                    cur.setScrollTop (desiredScrollTop);
                }
                // The actual position is read back because the browser may clamp or round the
                // value that was set.
                int newScrollTop;
                if (cur == documentElement) {
                    newScrollTop = Window.getScrollTop();
                } else {
                    newScrollTop = cur.getScrollTop();
                }
                // Only the movement actually achieved is subtracted; whatever is left carries over
                // to outer containers.
                offset -= (oldScrollTop - newScrollTop); 
            }
        }
        if (offset != 0) {
            LOGGER.finest ("Unable to offset scroll completely - remaining offset: " + offset);
        }
    }
    
    /**
     * @return a url without the server name, something like "ui#dashboard" that you can use in Anchors or
     * whatever.  If you have a {@link IUnversionedClientSystemGlobals}, use getExternalUrl()
     */
    public static String getPlaceUrl (AppPlaceHistoryMapper placeHistoryMapper, Place place) {
        // Relative to the page base, e.g. "ui#dashboard"; the part after '#' is the history token
        // for the place.
        return "ui#" + placeHistoryMapper.getToken(place);
    }
    
    /**
     * @param place to go
     * @return a url including the server name prefix, something like "http:// localhost:8080/ccollab/ui#dashboard".
     */
    public static String getPlaceUrl (IUnversionedClientSystemGlobals systemGlobals, AppPlaceHistoryMapper placeHistoryMapper, Place place) {
        // Joins the external URL and the relative link with a single '/'.
        return systemGlobals.getExternalUrl () + "/" + getPlaceUrl(placeHistoryMapper, place);
    }
    
    /**
     * Reload the current page and block further execution of the current path.
     * <p>
     * This only works if the current page is known to support the browser being
     * reloaded.
     * <p>
     * This allows calling code to 'bail out' of processing by throwing an
     * exception which will not be caught by our exception handling.
     */
    public static void reloadBrowser() {
        // reload() only schedules navigation; the throw keeps the current code path from running
        // on against a page that is going away.
        Window.Location.reload();
        throw new NeedsReloadError();
    }
    
    /**
     * Navigate to a different page and block further execution of the current path.
     * <p>
     * This only works if the current page is known to support the browser being
     * reloaded.
     * <p>
     * This allows calling code to 'bail out' of processing by throwing an
     * exception which will not be caught by our exception handling.
     */
    public static void reloadBrowser(String url) {
        // The same as reloadBrowser(), but the browser navigates to the given URL.
        Window.Location.assign(url);
        throw new NeedsReloadError();
    }
    
    /**
     * Enables Debug mode by navigating to the debug page with the current query and hash.
     * 
     * This never returns normally, as the browser will navigate away from this page.
     */
    public static void enableDebugMode() {
        String query = Window.Location.getQueryString();
        String hash = Window.Location.getHash();
        
        // The host page base URL ends with '/', so "uiDebug" sits next to the current page.
        String url = GWT.getHostPageBaseURL();
        url += "uiDebug";
        // getQueryString() includes the leading '?' and getHash() includes the '#', so both are
        // appended as they are.
        if (!Strings.isNullOrEmpty (query)) {
            url += query;
        }
        if (!Strings.isNullOrEmpty(hash)) {
            url += hash;
        }
        // Never returns normally; reloadBrowser always throws.
        reloadBrowser(url);
    }
    
    /**
     * An error thrown when the current page is no longer valid and 
     * is going to be reloaded.
     * <p>
     * This causes the current block of code to 'give up' and stop execution.
     * <p>
     * This should only be caught by code which deals with reloading the page, 
     * such as {@link WebClientUtils#setUncaughtExceptionHandler(com.google.gwt.core.client.GWT.UncaughtExceptionHandler)}. 
     * Any other code that catches this is probably doing the wrong thing. 
     */
    private static class NeedsReloadError extends Error {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Installs an uncaught exception handler which ignores the special throwable
     * {@link NeedsReloadError}, as used via {@link WebClientUtils#reloadBrowser()}.
     * 
     * This works by catching all uncaught exceptions, looking at the exception
     * and its causes and if any of them is a {@link NeedsReloadError}, nothing
     * is done, as the page is being reloaded.
     * 
     * @param vanillaHandler the handler to call for anything else except Needs
     *        Reload exceptions.
     */
    public static void setUncaughtExceptionHandler(final GWT.UncaughtExceptionHandler vanillaHandler) {
        // Replaces any previously installed global handler.
        GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
            @Override
            public void onUncaughtException(Throwable e) {
                // Walks the whole cause chain, because the error may arrive wrapped inside other
                // exceptions.
                for (Throwable tbl = e; tbl != null; tbl = tbl.getCause()) {
                    if (tbl instanceof NeedsReloadError) {
                        return;
                    }
                }
                vanillaHandler.onUncaughtException(e);
            }
        });
    }
    
    
    public static String toDebugString(IsWidget widget) {
        if (widget == null) {
            return "null";
        }
        return toDebugString(widget.asWidget());
    }
    
    public static String toDebugString(Widget widget) {
        if (widget == null) {
            return "null";
        }
        // Example output: "Toolbar (com.example.Foo)"; widgets without a debug name give the class
        // name only.
        if (widget instanceof IHasDebugName) {
            return ((IHasDebugName)widget).getDebugName() + " (" + widget.getClass().getName() + ")";
        }
        return widget.getClass().getName();
    }

    /**
     *Return the previous sibling as a javascript element.
     */
    public static native Element getPreviousSiblingElement(Element element) /*-{
        var previousSibling = element.previousSibling;
        while (null != previousSibling) {
            if (previousSibling.nodeType == 1) {
                return previousSibling;
            }
            previousSibling = previousSibling.previousSibling;
        }
        return null;
    }-*/;
    
    /**
     * Return a java.util.List wrapper to the NodeList. This view is "live" - it reflects updates to
     * the underlying NodeList.
     */
    public static <T extends Node> List<T> asList(final NodeList<T> nodeList) {
        // Read-only, because AbstractList's add and set throw. The size is read on every call and
        // no modCount is kept, so changes during iteration are not detected.
        return new AbstractList<T>() {
            @Override
            public T get(int index) {
                // DOM item() returns null out of range instead of throwing, so the List contract
                // is enforced here.
                if (index < 0 || index >= nodeList.getLength ()) {
                    throw new IndexOutOfBoundsException();
                }
                return nodeList.getItem (index);
            }
            @Override
            public int size() {
                return nodeList.getLength();
            }
        };
    }
    
    public static List<TableColElement> getCols(TableColElement colgroup) {
        // HTML DOM reports tag names in upper case. The assert only runs when assertions are
        // enabled.
        assert colgroup.hasTagName ("colgroup".toUpperCase ());
        String colTagName = "col".toUpperCase ();
        NodeList<Node> nodes = colgroup.getChildNodes ();
        List<TableColElement> cols = Lists.newArrayListWithExpectedSize (nodes.getLength ());
        for (int i=0; i<nodes.getLength (); i++) {
            Node node = nodes.getItem (i);
            // Child nodes include text and comment nodes; only direct COL element children are
            // collected.
            if (Element.is (node) && Element.as (node).hasTagName (colTagName)) {
                cols.add (TableColElement.as (Element.as (node)));
            }
        }
        return cols;
    }
    
    /**
     * Switches the table to automatic layout, then, deferred, sets the width of the
     * first column to its widest cell and switches the table to fixed layout.
     * <p>
     * This is an asynchronous operation, so the whole thing returns a closure
     * which holds true until the deferred part has run.
     */
    public static ClosureReturn<Boolean> autoFixFirstColumnWidth(final HTMLTable table) {
        // Auto layout lets the browser size the cells by their content before they are measured.
        table.getElement ().getStyle ().setProperty ("tableLayout", "auto");
        final ClosureReturn<Boolean> closure = ClosureReturn.create (true);
        
        // Deferred so the browser has laid out the auto-layout table before offset widths are
        // read.
        Scheduler.get ().scheduleDeferred (new Scheduler.ScheduledCommand () {
            @Override
            public void execute() {
                // Setting the width and switching to fixed layout can move content, so the focused
                // element is kept in place.
                WebClientUtils.preserveScroll (new Runnable () {
                    @Override
                    public void run() {
                        WebClientUtils.deferredFixFirstColumnWidth (table);
                        // Callers poll the closure; it turns false only after the width has been
                        // applied.
                        closure.set (false);
                    }
                });
            }
        });
        return closure;
    }
    private static void deferredFixFirstColumnWidth(HTMLTable table) {
        // Extra pixels added to the measured cell width
        int fudgeFactor = 2;
        int maxWidth = 0;
        for (int row=0; row < table.getRowCount (); row++) {
            // Rows without cells are skipped, because column 0 has no element to measure there.
            if (table.getCellCount (row) == 0) {
                continue;
            }
            maxWidth = Math.max (maxWidth, table.getCellFormatter ()
                            .getElement (row, 0)
                            .getOffsetWidth ());
        }
        // Example: a widest cell of 118 gives "120px". When no cell was measured, the width stays
        // as it is but the layout still switches to fixed.
        if (maxWidth > 0) {
            table.getColumnFormatter ()
                .getElement (0)
                .getStyle ()
                .setProperty ("width", (maxWidth + fudgeFactor) + Style.Unit.PX.getType ());
        }
        // Fixed layout takes the column widths set above, so this must run after the width is
        // assigned.
        table.getElement ().getStyle ().setProperty ("tableLayout", "fixed");
    }
    
    public static ImageElement getImageElement(AbstractImagePrototype.ImagePrototypeElement imagePrototypeElement)
    {
        return ImageElement.as(imagePrototypeElement);
    }
    
    /**
     * Return new HTML snippet with added CSS class and/or alt text.
     * 
     * @return the image html with the given attributes added; null ones are left out
     */
    public static SafeHtml getImgHtml(AbstractImagePrototype imagePrototype, String className, String altText)
    {
        String html = imagePrototype.getHTML();
        // Precondition: the prototype HTML starts with "<img ", since the attributes are inserted
        // right after that prefix.
        assert html.startsWith("<img ");
        StringBuilder builder = new StringBuilder (html);
        if (altText != null) {
            builder.insert ("<img ".length(), "alt=\"" + SafeHtmlUtils.htmlEscape(altText) + "\" ");
        }
        if (className != null) {
            // Inserted at the same index after alt, so the result reads <img class="c" alt="a"
            // ...>.
            builder.insert ("<img ".length(), "class=\"" + SafeHtmlUtils.htmlEscape(className) + "\" ");
        }
        return SafeHtmlUtils.fromTrustedString(builder.toString());
    }

    public static native boolean isIE() /*-{
        return navigator.userAgent.toLowerCase().indexOf("msie") != -1;
    }-*/;
    
    public static native boolean isChrome() /*-{
        return navigator.userAgent.toLowerCase().indexOf("chrome") != -1;
    }-*/;
    
    public static boolean isCompactView(){
        if(COMMON_STYLE == null){
            COMMON_STYLE = ((IWebclientResources)GWT.create( IWebclientResources.class )).style();
        }
        String clz = RootPanel.getBodyElement().getClassName();
        // Substring match on the whole class attribute of body.
        return clz!= null && clz.contains(COMMON_STYLE.compact());
    }
    
    /**
     * Like {@link Widget#addDomHandler(EventHandler, com.google.gwt.event.dom.client.DomEvent.Type)} except that,
     * if the widget is not attached yet, the DOM handler is only added once the widget gets attached.
     */
    public static <H extends EventHandler> HandlerRegistration addDomHandler(final Widget widget, final H handler, final DomEvent.Type<H> type) {
        // An already attached widget gets the DOM handler at once.
        if (widget.isAttached()) {
            return widget.addDomHandler(handler, type);
        }
        
        // First holds the attach-handler registration, later the DOM registration, so
        // removeHandler() below always removes whichever one is current.
        final ClosureReturn<HandlerRegistration> handlerRegistration = ClosureReturn.create();
        handlerRegistration.set (widget.addAttachHandler(new AttachEvent.Handler () {
            @Override
            public void onAttachOrDetach (AttachEvent event) {
                // The attach handler removes itself, so the DOM handler is added only once, on the
                // first attach.
                if (!event.isAttached()) {
                    // Only attach events are of interest
                    return;
                }
                // Remove the attach handler
                handlerRegistration.get().removeHandler ();
                // Sub in our real DOM handler
                handlerRegistration.set (widget.addDomHandler (handler, type));
            }
        }));
        
        return new HandlerRegistration () {
            @Override
            public void removeHandler () {
                handlerRegistration.get().removeHandler ();
            }            
        };
    }
    
    /**
     * An interface which can be handed a callback with a {@link NativeEvent}
     * and use it to filter / prevent / scribble on the event.
     */
    public static interface RawNativeEventHandler {
        /**
         * Event fired when a raw javascript event occurs.
         */
        void onRawNativeEvent(NativeEvent nativeEvent);
    }
    
    /**
     * Adds a raw native event listener for events on the widget's element while the
     * widget is attached. The listener is added again on each attach and removed on detach.
     * 
     * @param type the event type to capture.
     * @param widget the widget to capture events from.
     * @param handler the callback to run.
     * @return registration removing the attach handler and any added listener
     */
    public static <H extends EventHandler> HandlerRegistration addRawNativeEventHandler(String type, Widget widget, final RawNativeEventHandler handler) {
        final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
        AttachEvent.Handler attachHandler = new AttachEvent.Handler() {
            // The listener for the current attachment; null while the widget is detached.
            private HandlerRegistration rawHandlerRegistration;
            @Override
            public void onAttachOrDetach(AttachEvent doNotUseMeEvent) {
                // Checks the widget rather than the event, because the first call below passes a
                // null event.
                if (widget.isAttached()) {
                    final JavaScriptObject jsHandler = addRawNativeEventHandler(type, widget.getElement(), handler);
                    // Null when the element's document has no body, cannot be accessed, or has no
                    // window.
                    if (jsHandler == null) {
                        throw new RuntimeException("Unable to add raw native event handler");
                    }
                    rawHandlerRegistration = new HandlerRegistration() {
                        @Override
                        public void removeHandler() {
                            removeRawNativeEventHandler(type, widget.getElement(), jsHandler);
                        }
                    };
                    handlerRegistration.add(rawHandlerRegistration);
                } else {
                    if (rawHandlerRegistration != null) {
                        rawHandlerRegistration.removeHandler();
                        handlerRegistration.remove(rawHandlerRegistration);
                        rawHandlerRegistration = null;
                    }
                }
            }
        };
        handlerRegistration.add(widget.addAttachHandler(attachHandler));
        // Runs once right away so that an already attached widget gets its listener without
        // waiting for an attach event.
        attachHandler.onAttachOrDetach(null);
        return handlerRegistration;
    }
    
    /**
     * Listens on the window in the capture phase and forwards only events whose target is elem or
     * lies inside it (compareDocumentPosition bit 16, "contained by"). It returns the function so
     * it can be removed later.
     */
    private native static JavaScriptObject addRawNativeEventHandler(String type, Element elem, RawNativeEventHandler handler) /*-{
        var frameDoc = elem.ownerDocument;
        try {
            if (frameDoc.body == null) {
                return null;
            }                
        } catch(e) {
            // The document may not be accessible
            return null;
        }
        var frame = frameDoc.defaultView;
        if (!frame) {
            return null;
        }
        var callbackFunction = function(event) {
            if (event.target == elem || elem.compareDocumentPosition(event.target) & 16) {
                handler.@com.welvitro.ccollab.webclient.common.WebClientUtils.RawNativeEventHandler::onRawNativeEvent(Lcom/google/gwt/dom/client/NativeEvent;)(event);
            }
        };
        callbackFunction.handler = handler;
        frame.addEventListener(type, callbackFunction, true);
        return callbackFunction; 
    }-*/;
    
    /**
     * Removal must use the same type, the same function and capture=true as when the listener was
     * added.
     */
    private native static void removeRawNativeEventHandler(String type, Element elem, JavaScriptObject handler) /*-{
        var frame = elem.ownerDocument.defaultView;
        frame.removeEventListener(type, handler, true);
    }-*/;
    
    /**
     * Get the WIDTH of a monospaced character at a given font size.
     * 
     * The monospaced font itself is determined on a per-browser basis in CSS and not
     * guaranteed to be the same across the board. Note that this does NOT give you the
     * full line height, only the character width, which is useful if you are trying to
     * figure out how many characters might fit on a line and similar layout needs.
     * 
     * @param fontSize size of the font
     * @param fontSizeUnit unit for the font size
     * @return width in Pixels of the character
     */
    public static float getMonospaceCharWidth(double fontSize, Style.Unit fontSizeUnit) {
        // The key is the exact size and unit, so 12 PX and 9 PT are measured and cached
        // separately.
        Pair<Double, Style.Unit> fontKey = Pair.of(fontSize, fontSizeUnit);
        Float charWidthPx = MONOSPACE_CHAR_WIDTH_BY_FONT_SIZE_CACHE.get(fontKey);
        if (charWidthPx == null) {
            // Measure a hidden element attached to the document
            DivBuilder builder = ElementBuilderFactory.get().createDivBuilder();
            // Hidden yet still laid out; floating shrink-wraps the width to the text, and zero
            // padding and border make the client width equal the text width.
            builder
                    .style()
                    .visibility(Style.Visibility.HIDDEN)
                    .floatprop(Style.Float.LEFT)
                    .padding(0, Style.Unit.PX)
                    .margin(0, Style.Unit.PX)
                    .outlineWidth(0, Style.Unit.PX)
                    .borderWidth(0, Style.Unit.PX)
                    .fontSize(fontSize, fontSizeUnit)
                    .trustedProperty("fontFamily", "monospace")
                    .endStyle();
            // Averaging over 72 characters reduces the rounding error of the integer clientWidth,
            // e.g. 518 / 72 ≈ 7.19px.
            String testChars = "MONOSPACEMONOSPACEMONOSPACEMONOSPACEMONOSPACEMONOSPACEMONOSPACEMONOSPACE";
            builder.text(testChars);
            builder.endDiv();
            Element element = builder.finish();
            // Only an element attached to the document has a layout width.
            Document.get().getBody().appendChild(element);
            // The cast comes before the division; integer division would drop the fraction.
            charWidthPx = (float)element.getClientWidth() / testChars.length();
            element.removeFromParent();
            // Cached for the life of the page; the value is not measured again.
            MONOSPACE_CHAR_WIDTH_BY_FONT_SIZE_CACHE.put(fontKey, charWidthPx);
        }
        return charWidthPx;
    }
	

    /**
     * @return  GroupsList with DMGroups. System "All Users" group removed
     */
    public static GroupsList convertSoapGroupsListToUnversions (com.welvitro.ccollab.service.api.v7001.data.GroupsList groupsList) {
        List<Group> groups = groupsList.getGroups();
        ArrayList<IGroup> dmGroups = new ArrayList<IGroup>();
        HashMap<IGroup, Integer> levels = new HashMap<IGroup, Integer>();
        for (Group group : groups) {
            DMGroup.InitData data = new DMGroup.InitData(group.getGuid(), group.getTitle(),
                    group.getDescription(), group.isAssociableWithReviews(),
                    group.isReviewPool(), group.isActive(), group.isSyncedFromRemoteSystem());
            // Exact, case-sensitive title match; that group gets no entry in either the list or
            // the levels map.
            if (ALL_USERS_GROUP_TITLE.equals(group.getTitle()))
            {
                continue;
            }
            DMGroup dmGroup = new DMGroup(data);
            dmGroups.add(dmGroup);
            levels.put(dmGroup, group.getLevel());
        }
        return new GroupsList(dmGroups, levels);
    }

    /**
     * @param widget to measure - must be attached to get any useful number here.
     * @return total height of that element, including margins, if any
     */
    public static int getWidgetFullHeight(Widget widget) {
        return getElementFullHeight(widget.getElement());
    }
    
    /**
     * @param element to measure
     * @return total height of that element, including margins, if any
     */
    public static int getElementFullHeight(Element element) {
        // offsetHeight includes padding and border; margins are added separately below.
        int fullHeight = element.getOffsetHeight();
        int bottomMarginHeight = getStyleIntProperty(element, CSS_MARGIN_BOTTOM);
        fullHeight += bottomMarginHeight;
        int topMarginHeight = getStyleIntProperty(element, CSS_MARGIN_TOP);
        fullHeight += topMarginHeight;
        return fullHeight;
    }
    
    /**
     * @param widget to measure - must be attached to get any useful number here.
     * @return total width of that element, including margins, if any
     */
    public static int getWidgetFullWidth(Widget widget) {
        int fullWidth = widget.getOffsetWidth();
        Element element = widget.getElement();
        int leftMargin = getStyleIntProperty (element, CSS_MARGIN_LEFT);
        fullWidth += leftMargin;
        int rightMargin = getStyleIntProperty(element, CSS_MARGIN_RIGHT);
        fullWidth += rightMargin;
        
        return fullWidth;
    }

    public static native void outputDebugString(String str)/*-{
        $wnd.console.log(str);
    }-*/;

    public static native void logError(String str)/*-{
        $wnd.console.error(str);
    }-*/;
    
    /**
     * Return the computed, integer style of an element. This is most useful with non-GWT element
     * objects.
     */
    public static native int getStyleIntProperty(Element element, String propertyName) /*-{
        var cStyle = $doc.defaultView.getComputedStyle(element,null);
        var propertyVal = cStyle && cStyle.getPropertyValue(propertyName);
        if (!propertyVal) {
            return 0;
        }
        return parseInt(propertyVal+"");
    }-*/;    

    public static String getReviewHrefExternal(IUnversionedClientSystemGlobals systemGlobals, int reviewID)
    {
        // With null systemGlobals the link stays relative, e.g. "ui#review:id=42"; otherwise it is
        // prefixed with the external URL plus '/'.
        return getExternalUrl(systemGlobals) + getReviewHref(reviewID);
    }
    
    public static String getReviewHref(int reviewID)
    {
        return getDashboardLink() + "review:id=" + reviewID;       
    }
    
    /**
     * @return dashboard url without the server name, ie "ui#".
     * You can use this value in Anchors or whatever.  If you have a {@link IUnversionedClientSystemGlobals}, use getDashboardLinkExternal().
     */
    public static String getDashboardLink()
    {
        return "ui#";
    }
    
    public static String getDashboardLinkExternal(IUnversionedClientSystemGlobals systemGlobals)
    {
        return getExternalUrl(systemGlobals) + getDashboardLink();
    }
    
    private static String getExternalUrl(IUnversionedClientSystemGlobals systemGlobals)
    {
        String externalURL = "";
        if (systemGlobals != null)
        {
            // The trailing '/' lets a relative link such as "ui#" be appended directly.
            externalURL = systemGlobals.getExternalUrl() + '/';
        }
        return externalURL;
    }
    
    public static String getHtmlLinkTag(String href, String text)
    {
        return "<a href=\"" + href + "\"> " + text + "</a>";
    }

    public static final String getUrlToHelpPage(String section, boolean supportsInProductManual) {
        // Without the in-product manual, the section is ignored and one fixed page is returned.
        if (!supportsInProductManual) {
            return "http://docs.vendor.example/product/about-editions";
        }
        String pagePath = "manual/index.html";
        if (!Strings.isNullOrEmpty (section)) {
            int hashPos = section.indexOf ('#');
            // Example: "foo-bar#baz" gives "manual/index.html?foo_bar.html#baz". Hyphens are
            // replaced only in the page name, never in the anchor.
            String pageName = hashPos > 0 ? section.substring (0, hashPos) : section;
            pageName = pageName.replaceAll ("-", "_");
            pagePath += "?" + pageName + ".html";
            if (hashPos > 0) {
                pagePath += section.substring (hashPos);
            }
        }
        return pagePath;
    }
    
}
