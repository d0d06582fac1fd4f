/*
 * Loads single-scroll text diffs from the asynchronous API and hands the resulting HTML to the
 * view. loadDiff fetches the full diff, shows its HTML (with highlight classes stripped when
 * difference highlighting is off) and only then passes the diff list on to the caller's callback.
 * loadMissingContextForConvos and addMoreContext fetch extra rows that replace or extend
 * elided-context placeholders. Every request's callback is wrapped by context.ifActive, and the
 * syntaxColoring field carries the last loadDiff setting to its success handler.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll;

import com.google.common.collect.Lists;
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
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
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

public class SingleScrollTextDiffActivity
		extends AbstractTextDiffActivity<ISingleScrollTextDiffModel, ISingleScrollTextDiffView,
		SingleScrollTextDiffActivity> {

	/**
	 * Syntax-coloring flag of the most recent loadDiff call, read by its success handler to decide
	 * whether to show the highlighting-not-configured dialog.
	 */
	private boolean syntaxColoring;

	@Inject
	public SingleScrollTextDiffActivity(IUnversionedClientSystemGlobals systemGlobals,
										IUnversionedClientApiAsync api,
										IErrorHandler errorHandler,
			IMetrics metrics,
            ILocalSettingsFactory localSettingsFactory,
			ISingleScrollTextDiffView view) {
		super(view, systemGlobals, api, errorHandler, metrics, localSettingsFactory);
	}

	@Override
	public void onStop(IModelRefreshContext<? extends ISingleScrollTextDiffModel> context) {
		// After the base stop handling, the view goes back to its loading state and drops the
		// rendered diff, so a later start begins from an empty table.
		super.onStop(context);
		view.setLoading(true);
		view.setDiff(null);
	}

	@Override
	protected void loadDiff(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation type,
							String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
							boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder,
							int numLinesContext, boolean syntaxColoring, int tabWidth,
							boolean wrapLines, AsyncCallback<List<Diff>> diffCallback) {
		// Stored before the request because the success handler reads this field, not the
		// parameter; each loadDiff call overwrites it.
		this.syntaxColoring = syntaxColoring;
		// Innermost callback: it reduces the TextDiff to its Diff list for the caller's
		// diffCallback.
		AsyncCallback<TextDiff<ColoredSafeHtml>> callback =
				new AsyncCallbackBridge<List<Diff>, TextDiff<ColoredSafeHtml>>(diffCallback) {
			@Override protected List<Diff> convertResult(TextDiff<ColoredSafeHtml> textDiff) {
				return textDiff.getDiffs();
			}
		};
		// Outer wrapper runs on success: it renders the HTML first and then passes the result on
		// via super.onSuccess, so the caller is notified only after the diff is in the view.
		callback = new AsyncCallbackWrapper<TextDiff<ColoredSafeHtml>>(callback) {
			@Override public void onSuccess(TextDiff<ColoredSafeHtml> textDiff) {
				final ColoredSafeHtml coloredSafeHtml = textDiff.getHtml();
				final SafeHtml safeHtml = coloredSafeHtml.getSafeHtml();
				// When difference highlighting is off, the add, delete and change section classes
				// are stripped from the HTML string before display.
				view.setDiff(isDifferenceHighlighted()? safeHtml : replaceHighlightTags(safeHtml.asString()));

				final boolean hasHighlighting = coloredSafeHtml.isColored();

				// A request that asked for coloring but came back uncolored shows the dialog.
				if (SingleScrollTextDiffActivity.this.syntaxColoring && !hasHighlighting)
					HighlightingNotConfiguredDialog.show(systemGlobals, getLocalSettingsFactory());

				super.onSuccess(textDiff);
			}
		};
		api.getTextDiff(reviewId, afterVersionId, beforeVersionId, type, charsetName, ignoreWhitespace,
				ignoreCapitalization, ignoreSequenceNumber, skipUnchanged, displayOrder, numLinesContext,
				syntaxColoring, tabWidth, wrapLines, context.ifActive(callback));
	}

	@Override
	protected void loadMissingContextForConvos(int reviewId, final int afterVersionId, final int beforeVersionId,
											   DiffOrientation type,
											   String charsetName, boolean ignoreWhitespace,
											   boolean ignoreCapitalization, boolean ignoreSequenceNumber,
											   DisplayOrder displayOrder, int numLinesContext,
											   boolean syntaxColoring, int tabWidth, boolean wrapLines,
											   AsyncCallback<Void> callback) {
		// Placeholders whose hidden lines are needed for conversations, in insertion order; the
		// server's HTML list is paired with them by position, so both orders must match.
		final LinkedHashMap<ElidedContextPresenter,TextContextSpec> missingContextSpecs =
				getMissingContextForConvosSpecs();
		// Nothing to fetch: the callback completes at once with null and no API call is made.
		if (missingContextSpecs.isEmpty()) {
			callback.onSuccess(null);
			return;
		}
		
		// All specs go in one request, encoded into a single string in the map's iteration order.
		String specString = TextContextSpec.encodeMulti(Lists.newArrayList(missingContextSpecs.values()));
		api.getTextDiffContexts(reviewId, afterVersionId, beforeVersionId, type, charsetName, ignoreWhitespace,
				ignoreCapitalization, ignoreSequenceNumber, displayOrder, numLinesContext, syntaxColoring,
				tabWidth, wrapLines, specString,
				context.ifActive(
						new AsyncCallbackWrapper<ArrayList<ColoredSafeHtml>>(AsyncCallbackBridge.create(callback)) {
							@Override
							public void onSuccess(ArrayList<ColoredSafeHtml> htmls) {
								// One HTML block is expected per placeholder; this is checked only
								// when assertions are enabled.
								assert missingContextSpecs.size() == htmls.size();
								
								// Each placeholder's view is replaced by its fetched HTML, its
								// presenter is disposed, and presenters are recreated after each
								// replacement.
								for (Pair<ElidedContextPresenter, ColoredSafeHtml> newContent: Zip.iterable(missingContextSpecs.keySet(), htmls)) {
									ElidedContextPresenter elidedContextPresenter = newContent.getA();
									final SafeHtml html = newContent.getB().getSafeHtml();
									view.replace(elidedContextPresenter.getView(), html);
									dispose(elidedContextPresenter);
									createElidedContextPresenters();
								}

								// The caller is completed only after every replacement is done.
								super.onSuccess(htmls);
							}
						}
				));
	}
	
	/**
	 * Fetches numLines of context starting at the given current and previous line numbers, inserts
	 * the returned table body beside elidedContextView on the side chosen by insertBefore, and
	 * completes parentCallback after the insert.
	 */
	@Override
	protected void addMoreContext(int reviewId, int afterVersionId, int beforeVersionId,
								  final int startCurrLine, final int startPrevLine, final int numLines,
								  DiffOrientation type, String charsetName, boolean ignoreWhitespace,
								  boolean ignoreCapitalization, boolean ignoreSequenceNumber,
								  DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth, boolean wrapLines,
								  final IElidedContextView elidedContextView,
								  final boolean insertBefore,
								  final AsyncCallback<Void> parentCallback) {
		AsyncCallback<ColoredSafeHtml> callback = AsyncCallbackBridge.create(parentCallback);
		callback = new AsyncCallbackWrapper<ColoredSafeHtml>(callback) {
			@Override public void onSuccess(ColoredSafeHtml tbodyHtml) {
				view.insert(elidedContextView, insertBefore, tbodyHtml.getSafeHtml());
				super.onSuccess(tbodyHtml);
			}
		};
		api.getTextDiffContext(reviewId, afterVersionId, beforeVersionId, startCurrLine, startPrevLine, numLines,
				type, charsetName, ignoreWhitespace, ignoreCapitalization, ignoreSequenceNumber, displayOrder,
				syntaxColoring, tabWidth, wrapLines, context.ifActive(callback));
	}

	/**
	 * Removes difference-highlight markup by plain text matching, since the patterns hold no regex
	 * metacharacters. For example, `<tbody class="addSection">` becomes `<tbody class="">`, while
	 * the SubMatch and changeSection class attributes are dropped entirely.
	 */
	private SafeHtml replaceHighlightTags(String html) {
		String htmlReplaced = html.replaceAll("class=\"addSection\"", "class=\"\"");
		htmlReplaced = htmlReplaced.replaceAll("class=\"deleteSection\"", "class=\"\"");
		htmlReplaced = htmlReplaced.replaceAll("class=SubMatch", "");
		htmlReplaced = htmlReplaced.replaceAll("class=\"changeSection\"", "");
		// Wrapped without re-escaping so the remaining markup stays HTML.
		return SafeHtmlUtils.fromTrustedString(htmlReplaced);
	}
}
