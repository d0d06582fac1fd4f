/*
 * Loads side-by-side, non-wrapped text diffs for a review file from the unversioned client API and
 * puts the HTML for both sides into a dual-scroll view. The overridden hooks loadDiff,
 * loadMissingContextForConvos and addMoreContext each send one API request. On success each one
 * updates the view first and then forwards to the caller's callback through a bridge that adapts
 * the result type. start binds the synchronize-scrolling option to local settings, and onStop
 * removes that binding and resets the view.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.ColoredSafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.TextDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.TextContextSpec;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.highlighting.HighlightingNotConfiguredDialog;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.AbstractTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextPresenter;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Zip;
import com.welvitro.diffs.Diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DualScrollTextDiffActivity extends AbstractTextDiffActivity<IDualScrollTextDiffModel,IDualScrollTextDiffView,DualScrollTextDiffActivity> {
    /**
     * Settings are keyed by the view implementation's class, not by this activity's class.
     */
    private final ILocalSettings localSettings;
    /**
     * Collects the handlers registered in start so that onStop can remove them together.
     */
    private final MultiHandlerRegistration handlerRegistrations = new MultiHandlerRegistration();
    /**
     * Syntax-coloring flag from the latest loadDiff call, read later by its success callback. If a
     * second loadDiff runs before the first response arrives, the first callback sees the second
     * call's value.
     */
    private boolean syntaxColoring;


    @Inject
    public DualScrollTextDiffActivity(IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api, IErrorHandler errorHandler,
                                      IMetrics metrics, ILocalSettingsFactory localSettingsFactory, IDualScrollTextDiffView view) {
        super(view, systemGlobals, api, errorHandler, metrics, localSettingsFactory);
        this.localSettings = localSettingsFactory.getLocalSettings(DualScrollTextDiffViewImpl.class);
    }

    @Override
    public void start(EventBus eventBus, final IModelRefreshContext<? extends IDualScrollTextDiffModel> context) {
        super.start(eventBus, context);
        // Runs after the base start, and binds the view's synchronize-scrolling option to the
        // local setting named "synchronize scrolling"; the registration is kept for onStop.
        handlerRegistrations.add(localSettings.initValue(view.getSynchronizeScrollingOption(), "synchronize scrolling", true, true));
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IDualScrollTextDiffModel> context) {
        super.onStop(context);
        // Removes the option binding, then puts the view back into its loading state with both
        // panes cleared, so no old diff stays visible after stop.
        handlerRegistrations.removeHandler();
        view.setLoading(true);
        view.setDiffs(null, null);
    }

    @Override
    protected void loadDiff(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation type, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines, AsyncCallback<List<Diff>> diffCallback) {
        // Saved so that the success callback below can check it.
        this.syntaxColoring = syntaxColoring;
        // Innermost callback, which adapts the TextDiff response to the List<Diff> that
        // diffCallback expects by taking its diffs.
        AsyncCallback<TextDiff<Pair<ColoredSafeHtml,ColoredSafeHtml>>> callback =
            new AsyncCallbackBridge<List<Diff>, TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>>(diffCallback) {
                @Override protected List<Diff> convertResult(TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> textDiff) {
                    return textDiff.getDiffs();
                }
            };
        // This outer wrapper runs first on success: it renders both panes, may show the
        // highlighting dialog, and only then passes the TextDiff to the bridge, so diffCallback
        // runs after the view already holds the new HTML.
        callback = new AsyncCallbackWrapper<TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>>(callback) {
            @Override public void onSuccess(TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> textDiff) {
                Pair<ColoredSafeHtml, ColoredSafeHtml> coloredHtml = textDiff.getHtml();
                ColoredSafeHtml coloredHtmlA = coloredHtml.getA();
                ColoredSafeHtml coloredHtmlB = coloredHtml.getB();
                Pair<SafeHtml, SafeHtml> safeHtmlPair = new Pair<SafeHtml, SafeHtml>(coloredHtmlA.getSafeHtml(), coloredHtmlB.getSafeHtml());
                // When difference highlighting is off, the add, delete, change and SubMatch
                // classes are stripped from both sides before rendering.
                Pair<SafeHtml, SafeHtml> html = isDifferenceHighlighted() ? safeHtmlPair : replaceHighlightTags(safeHtmlPair);
                view.setDiffs(html.getA(), html.getB());

                // Syntax coloring was requested but neither side came back colored; only in that
                // case is the dialog shown.
                boolean hasHighlighting = coloredHtmlA.isColored() || coloredHtmlB.isColored();
                if (DualScrollTextDiffActivity.this.syntaxColoring && !hasHighlighting)
                    HighlightingNotConfiguredDialog.show(systemGlobals, getLocalSettingsFactory());

                super.onSuccess(textDiff);
            }
        };
        // One request returns the HTML for both sides together with the diff list.
        api.getSideBySideNonWrappedTextDiff(reviewId, afterVersionId, beforeVersionId, charsetName, ignoreWhitespace,
                                            ignoreCapitalization, ignoreSequenceNumber, skipUnchanged, displayOrder,
                                            numLinesContext, syntaxColoring, tabWidth, context.ifActive(callback));

    }

    @Override
    protected void loadMissingContextForConvos(final int reviewId, final int afterVersionId, final int beforeVersionId, DiffOrientation type,
                                               String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines, AsyncCallback<Void> callback) {
        // Insertion order of this map fixes the order of the encoded specs, and so the position at
        // which each response entry is matched back to its presenter.
        final LinkedHashMap<ElidedContextPresenter, TextContextSpec> missingContextSpecs = getMissingContextForConvosSpecs();
        // With no specs to fetch, the caller is told of success at once and no request is sent.
        if (missingContextSpecs.isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        //send the designated ElidedContextSpecs off in one mega context-diff request.
        String specString = TextContextSpec.encodeMulti(Lists.newArrayList(missingContextSpecs.values()));
        // A single request covers every spec, and the response holds one list per side; the code
        // matches entries to specs purely by position.
        api.getSideBySideNonWrappedTextDiffContexts(reviewId, afterVersionId, beforeVersionId, charsetName,
                                                    ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber,
                                                    displayOrder, numLinesContext, syntaxColoring, tabWidth,
                                                    specString, context.ifActive(new AsyncCallbackWrapper<Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>>>(AsyncCallbackBridge.create(callback)) {
                @Override
                public void onSuccess(Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> safeHtmlTextDiffContexts) {
                    // Each side must return exactly one HTML block per spec, because pairing below
                    // is by index.
                    assert missingContextSpecs.size() == safeHtmlTextDiffContexts.getA().size();
                    assert missingContextSpecs.size() == safeHtmlTextDiffContexts.getB().size();

                    // Pairs the two sides by index, so A[0] goes with B[0]. Each pair is then
                    // matched with the presenter at the same position in keySet.
                    Iterable<Pair<ColoredSafeHtml, ColoredSafeHtml>> htmls = Zip.iterable(safeHtmlTextDiffContexts.getA(), safeHtmlTextDiffContexts.getB());
                    //Hook the "new" content into the DOM
                    for (Pair<ElidedContextPresenter, Pair<ColoredSafeHtml, ColoredSafeHtml>> newContent : Zip.iterable(missingContextSpecs.keySet(), htmls)) {
                        ElidedContextPresenter elidedContextPresenter = newContent.getA();
                        Pair<ColoredSafeHtml, ColoredSafeHtml> html = newContent.getB();
                        // Swaps the elided-context widget in both panes for the fetched rows, then
                        // disposes of that presenter, since its view has been replaced.
                        view.replace(elidedContextPresenter.getView(), html.getA().getSafeHtml(), html.getB().getSafeHtml());
                        dispose(elidedContextPresenter);
                        // Called inside the loop, so it runs once for each replaced section.
                        createElidedContextPresenters(); //this guy will attach presenters to all of the new ElidedContextViews
                    }
                    // Forwards only after every section has been replaced, so the caller's Void
                    // callback sees the finished DOM.
                    super.onSuccess(safeHtmlTextDiffContexts);
                }
            }));
    }

    @Override
    protected void addMoreContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine, final int numLines, DiffOrientation type, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
          DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth, boolean wrapLines, final IElidedContextView elidedContextView, final boolean insertBefore, AsyncCallback<Void> parentCallback) {
        // Adapts the pair response to the caller's Void callback.
        AsyncCallback<Pair<ColoredSafeHtml,ColoredSafeHtml>> callback = AsyncCallbackBridge.create(parentCallback);
        callback = new AsyncCallbackWrapper<Pair<ColoredSafeHtml, ColoredSafeHtml>>(callback){
            @Override
            public void onSuccess(Pair<ColoredSafeHtml, ColoredSafeHtml> htmls) {
                SafeHtml leftTbodyHtml = htmls.getA().getSafeHtml();
                SafeHtml rightTbodyHtml = htmls.getB().getSafeHtml();
                // Inserts the new rows for both sides around the elided-context widget, with
                // insertBefore choosing the position, before the caller is notified.
                view.insert(elidedContextView, insertBefore, leftTbodyHtml, rightTbodyHtml);
                super.onSuccess(htmls);
            }
        };
        // Fetches one block of numLines context rows, starting at startCurrLine and startPrevLine.
        api.getSideBySideNonWrappedTextDiffContext(reviewId, afterVersionId, beforeVersionId,
                                                    startCurrLine, startPrevLine, numLines, charsetName,
                                                    ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber,
                                                    displayOrder, syntaxColoring, tabWidth, context.ifActive(callback));
    }

    /**
     * Strips diff-section styling from both HTML strings by plain text replacement. addSection and
     * deleteSection become an empty class attribute, while class=SubMatch and
     * class="changeSection" are deleted outright. For example, <tr class="addSection"> becomes <tr
     * class="">. None of the patterns contain regex metacharacters, so replaceAll matches them
     * literally.
     */
    private Pair<SafeHtml, SafeHtml> replaceHighlightTags(Pair<SafeHtml, SafeHtml> html) {
        String htmlA = html.getA().asString().replaceAll("class=\"addSection\"", "class=\"\"")
                .replaceAll("class=\"deleteSection\"", "class=\"\"")
                .replaceAll("class=SubMatch", "")
                .replaceAll("class=\"changeSection\"", "");
        String htmlB = html.getB().asString().replaceAll("class=\"addSection\"", "class=\"\"")
                .replaceAll("class=\"deleteSection\"", "class=\"\"")
                .replaceAll("class=SubMatch", "")
                .replaceAll("class=\"changeSection\"", "");
        // The edited strings are wrapped again with fromTrustedString, which does no escaping, so
        // the markup is kept as markup.
        return new Pair<SafeHtml, SafeHtml>(SafeHtmlUtils.fromTrustedString(htmlA), SafeHtmlUtils.fromTrustedString(htmlB));
    }
}
