/*
 * Presents text diffs and the expandable hidden regions between them. On start it sets each view
 * option from model defaults or stored local settings and registers a handler that reloads the
 * diff when an option changes. Each load clears the previous state and asks the subclass to fetch
 * the diffs. It then builds one ElidedContextPresenter per hidden region, fetches context for
 * conversations inside those regions, and only then re-attaches the selection handler and
 * conversation listener. The list of elided presenters is shared by line navigation, context
 * expansion and the search for convo lines that fall inside hidden regions.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasValue;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.ReviewFileContentAccessException;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewFileAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.TextContextSpec;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextInfo;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextPresenter;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.SingleScrollTextDiffActivity;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * <p>This is the presenter for displaying text diffs.</p>
 *
 * <p>It is also the presenter for the {@link ElidedContextPresenter}s, which call back into it when more
 * context is needed.</p>
 */
public abstract class AbstractTextDiffActivity<M extends ITextDiffModel, V extends IAbstractTextDiffView<V, P>, P extends AbstractTextDiffActivity<M, V, P>>
    extends AbstractDiffActivity<M, V, P>
{
  /**
   * Used only for finest-level logging of convo lines found inside hidden regions.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractTextDiffActivity.class.getName());

  /**
   * Subsystem and event-group names passed to metrics.trace at each step of a load; traceEnd
   * closes the group once the load has fully completed.
   */
  public static final String TRACE_SUBSYSTEM = "TextDiff";
  public static final String TRACE_EVENTGROUP_LOAD = "load";

  /**
   * Caps the lines fetched by one expand request, so 60 skipped lines take three requests: 25, 25,
   * then 10.
   */
  private static final int MAX_CONTEXT_LINES_TO_ACQUIRE = 25;

  /**
   * Store for option values that persist across sessions, looked up in the constructor with
   * SingleScrollTextDiffActivity's class rather than the runtime class.
   */
  private final ILocalSettings localSettings;

  /**
   * Collaborators supplied through the constructor: system-wide defaults, the async server API,
   * error reporting and load tracing.
   */
  protected final IUnversionedClientSystemGlobals systemGlobals;
  protected final IUnversionedClientApiAsync api;
  protected final IErrorHandler errorHandler;
  protected final IMetrics metrics;

  /**
   * Reloads the diff when an option is modified.
   */
  private final ValueChangeHandler<Object> optionChangeHandler = new ValueChangeHandler<Object>()
  {
    @Override
    public void onValueChange(ValueChangeEvent<Object> event)
    {
      // nothing to reload while there is no context
      if (context == null)
      {
        return;
      }
      // The no-argument loadDiff passes null for skipUnchanged, so a reload caused by an option
      // reads that option from the view.
      loadDiff();
    }
  };

  /**
   * <p>Handles a {@link com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent}.</p>
   * <p>Selects the line of a line locator in the view, scrolling to it unless the event came from this
   * activity; for any other locator the selected line is cleared.</p>
   */
  private final LocatorSelectedEvent.Handler locatorSelectedHandler = new LocatorSelectedEvent.Handler()
  {
    @Override
    public void onLocatorSelected(LocatorSelectedEvent event)
    {
      // selectLine fires its event with this activity as the source, so a line picked inside this
      // view is selected without scrolling, while a selection from elsewhere scrolls to the line.
      boolean scroll = !AbstractTextDiffActivity.this.equals(event.getSource());
      ILocator locator = event.getSelectedLocator().getLocator();

      if (locator instanceof LineLocator)
      {
        view.setSelectedLine(((LineLocator) locator).getLineNumber(), scroll);
      }
      else
      {
        view.clearSelectedLine();
      }

      // Called in both branches, so the event finishes processing whether or not the locator was a
      // line.
      event.afterFinishingProcess();
    }
  };

  /*
   * This change handler removes the conversation
   * icon for removed convos.
   */
  private final IConversationProviderListener conversationProviderListener = new ConversationProviderAdapter()
  {
    @Override
    public void conversationsRemoved(IConversationProvider conversationProvider,
                                     ArrayList<? extends IConversation> removedConversations)
    {
      for (IConversation conversation : removedConversations)
      {
        // The locator is resolved at the version the model shows; only line locators have an icon
        // in the gutter, so every other type is skipped.
        ILocator locator = conversation.getLocator(model.getVersion());

        if (locator.getType() != LocatorType.LINE)
        {
          continue;
        }

        int lineNumber = ((LineLocator) locator).getLineNumber();

        // The icon is removed by line number alone, so this also clears the icon for any other
        // convo on the same line.
        view.removeConvoIcon(lineNumber);
      }
    }
  };

  /*
   * When defects are deleted, the conversation icon of the line is removed.
   * When the user thread state or 'read' status of a convo changes, the conversation icon of the line
   * is updated to match.
   */
  private final IConversationListener convoListener = new ConversationAdapter()
  {
    private void updateConvoIcon(IConversation convo)
    {
      // Icons are keyed by the line at the displayed version, so a convo without a line locator
      // there has no icon to update.
      ILocator locator = convo.getLocator(model.getVersion());

      if (locator.getType() != LocatorType.LINE)
      {
        return;
      }

      int lineNumber = ((LineLocator) locator).getLineNumber();

      // The icon shows both the thread state and whether the convo is unread, which is why it is
      // recomputed when either of these changes.
      FileConvoState state = FileConvoState.from(convo.getUserThreadState(), !convo.isRead());

      view.setConvoIcon(lineNumber, state);
    }

    @Override
    public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects)
    {
      // The icon is removed as soon as any defects are deleted, regardless of how many defects or
      // comments the convo still has.
      ILocator locator = conversation.getLocator(model.getVersion());
      if (locator.getType() != LocatorType.LINE)
      {
        return;
      }

      int lineNumber = ((LineLocator) locator).getLineNumber();
      view.removeConvoIcon(lineNumber);
    }

    @Override
    public void userThreadStateChanged(IConversation convo, UserThreadState userThreadState)
    {
      updateConvoIcon(convo);
    }

    @Override
    public void isReadChanged(IConversation convo, boolean isRead)
    {
      updateConvoIcon(convo);
    }
  };

  /**
   * Collects every registration made while initialising options, so onStop can remove them all
   * with a single call.
   */
  private final MultiHandlerRegistration optionHandlers = new MultiHandlerRegistration();

  /**
   * Null before the first successful load and throughout every reload; getDiffRelativeTo then
   * reports no result.
   */
  private List<Diff> diffs;

  /*
   * All of the {@link ElidedContextPresenter}s of the current diff.  They are unbound and
   * replaced when the diff is reloaded.
   */
  private final List<ElidedContextPresenter> elidedContextPresenters = Lists.newArrayList();

  /*
   * This is the registration of locatorSelectedHandler with the eventBus.  It is removed whenever the diff
   * is reloaded or the activity stops.
   */
  private HandlerRegistration locatorSelectedHandlerRegistration;

  /**
   * This returns the line number for the next line.
   */
  public LineLocator nextLine(QualifiedLocator currentLocator)
  {
    ILocator l = currentLocator.getLocator();

    int nextLine = 0;

    if (l.getType() == LocatorType.OVERALL)
    {
      nextLine = 1;
    }
    else
    {
      if (l.getType() == LocatorType.LINE)
      {
        nextLine = ((LineLocator) l).getLineNumber() + 1;
      }
    }

    /*
     * skip over the elided code
     */
    for (ElidedContextPresenter p : elidedContextPresenters)
    {
      // A region hides lines before+1 through before+skipped, and after is the first visible line
      // below it. For example, aboveAfterLine 10 with 5 skipped gives before 10 and after 16, so a
      // next line of 11 jumps to 16.
      int before = p.getAboveAfterLine();
      int after = before + p.getNumLinesSkipped() + 1;
      if (before < nextLine && nextLine < after)
      {
        // Only the first matching region is applied, so the jump does not re-check whether line
        // after falls in another hidden region.
        nextLine = after;
        break;
      }
    }

    /*
     * We can not move past the last line of the view.
     */
    if (nextLine > view.maxAfterLine())
    {
      // Stepping past the last after-side line of the view yields null, meaning there is no next
      // line.
      return null;
    }

    return new LineLocator(nextLine);
  }

  /**
   * This returns the line number for the previous line.
   */
  public LineLocator previousLine(QualifiedLocator currentLocator)
  {
    ILocator l = currentLocator.getLocator();

    int prevLine = 0;

    if (l.getType() == LocatorType.LINE)
    {
      prevLine = ((LineLocator) l).getLineNumber() - 1;
    }

    if (prevLine < 1)
    {
      return null;
    }

    /*
     * skip over the elided code
     */
    for (ElidedContextPresenter p : elidedContextPresenters)
    {
      int before = p.getAboveAfterLine();
      int after = before + p.getNumLinesSkipped() + 1;
      // The region test is the same as in nextLine, but the jump goes up to the last visible line
      // above the gap. With before 10 and after 16, a previous line of 15 becomes 10.
      if (before < prevLine && prevLine < after)
      {
        prevLine = before;
        break;
      }
    }

    return new LineLocator(prevLine);
  }


  public AbstractTextDiffActivity(V view,
                                  IUnversionedClientSystemGlobals systemGlobals,
                                  IUnversionedClientApiAsync api, IErrorHandler errorHandler, IMetrics metrics,
                                  ILocalSettingsFactory localSettingsFactory)
  {
    // The local settings store is looked up under SingleScrollTextDiffActivity's class, not the
    // concrete subclass's class, so the stored keys below are read from that class's settings.
    super(view, localSettingsFactory);
    this.systemGlobals = systemGlobals;
    this.api = api;
    this.errorHandler = errorHandler;
    this.metrics = metrics;
    this.localSettings = localSettingsFactory.getLocalSettings(SingleScrollTextDiffActivity.class);
  }

  @Override
  public void start(final EventBus eventBus, IModelRefreshContext<? extends M> context)
  {
    super.start(eventBus, context);

    // The listener for removed conversations is attached for the activity's whole lifetime, not
    // per load, and is detached in onStop.
    model.getFile().addConversationProviderListener(conversationProviderListener);

    IDiffViewerOptions diffViewerOptions = model.getDiffViewerOptions();
    // The three ignore options take their defaults from the model's viewer options. Because
    // useBrowserLocalStorage is false, they are set directly and are never stored locally.
    initBooleanOption(view.getIgnoreWhitespaceOption(), "ignore whitespace", diffViewerOptions.getIgnoreWhitespaces(),
                      false);
    initBooleanOption(view.getIgnoreCapitalizationOption(), "ignore capitalization",
                      diffViewerOptions.getIgnoreCapitalization(), false);
    initBooleanOption(view.getIgnoreSequenceNumberOption(), "ignore Sequence Number",
                      diffViewerOptions.getIgnoreSequenceNumber(), false);

    // Syntax coloring and skip-unchanged default to true and are kept in browser local storage
    // across sessions.
    initBooleanOption(view.getSyntaxColoringOption(), "syntax coloring", true, true);
    initBooleanOption(view.getSkipUnchangedOption(), "skip unchanged", true, true);
    // Context lines default to 10 and are raised to 1 when set lower; tab width defaults to the
    // system value and is raised to 0 when set negative.
    initIntegerOption(view.getContextLinesOption(), "context lines", 10, 1);
    initIntegerOption(
        view.getTabWidthOption(), "tab width", systemGlobals.getDefaultTabWidth(), 0);
    // Font size and family get no reload handler, so changing them never refetches the diff.
    optionHandlers.add(localSettings.initValue(view.getFontSizeOption(), "font size", 9, true));

    optionHandlers.add(localSettings.initValue(view.getFontFamilyOption(), "font family", "Courier New", true));

    initCharsetOption();

    // Runs last, so the first request reads option values that have already been initialised.
    loadDiff();
  }

  @Override
  public void onStop(IModelRefreshContext<? extends M> context)
  {
    // Tear-down mirrors start and load. It detaches listeners and unbinds the presenters before
    // super.onStop, and removes the option registrations last.
    model.getFile().removeConversationProviderListener(conversationProviderListener);
    unbindAllElidedContextPresenters();

    // Remove locator selected handler
    if (locatorSelectedHandlerRegistration != null)
    {
      locatorSelectedHandlerRegistration.removeHandler();
      locatorSelectedHandlerRegistration = null;
    }

    ReviewFileAdapter.allHelper(model.getFile()).allConversations().removeConversationListener(convoListener);
    super.onStop(context);
    optionHandlers.removeHandler();
  }

  @SuppressWarnings("unchecked")
  private <T> ValueChangeHandler<T> getOptionChangeHandler()
  {
    // A single handler instance serves every option type; the cast works for any type argument
    // because the handler never reads the event's value.
    return (ValueChangeHandler<T>) optionChangeHandler;
  }

  /**
   * @param useBrowserLocalStorage - true if option should be saved in browser local storage across sessions
   */
  private void initBooleanOption(
      final HasValue<Boolean> option, String localSettingsKey, boolean defaultValue, boolean useBrowserLocalStorage)
  {
    // The initial value is set without firing events, so listeners are not notified while the
    // option is being set up.
    boolean fireEvents = false;

    if (useBrowserLocalStorage)
    {
      optionHandlers.add(localSettings.initValue(option, localSettingsKey, defaultValue, fireEvents));
    }
    else
    {
      option.setValue(defaultValue, fireEvents);
    }

    // Added after the value has been set, so initialisation itself never triggers a reload.
    optionHandlers.add(option.addValueChangeHandler(this.<Boolean>getOptionChangeHandler()));
  }

  /**
   * @param minValue - values below minValue are reset to minValue
   */
  private void initIntegerOption(final HasValue<Integer> option,
                                 String localSettingsKey,
                                 int defaultValue, final int minValue)
  {
    optionHandlers.add(localSettings.initValue(option, localSettingsKey, defaultValue, false));
    optionHandlers.add(option.addValueChangeHandler(new ValueChangeHandler<Integer>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<Integer> event)
      {
        // A null value is left as it is. A value below the minimum is replaced with events on, so
        // the nested change event also runs the reload for the corrected value.
        if (event.getValue() != null && event.getValue() < minValue)
        {
          option.setValue(minValue, true);
        }
      }
    }));
    optionHandlers.add(option.addValueChangeHandler(this.<Integer>getOptionChangeHandler()));
  }

  private void initCharsetOption()
  {
    HasConstrainedValue<String> option = view.getCharsetOption();

    List<String> charsetNames = Lists.newArrayList(systemGlobals.getTextDiffCharsets());
    // Index 0 is null, which stands for the default charset; it is also the stored default passed
    // to initValue below.
    charsetNames.add(0, null); // include 'null' as well for the default charset
    option.setAcceptableValues(charsetNames);

    optionHandlers.add(localSettings.initValue(option, "charset", null, false));
    optionHandlers.add(option.addValueChangeHandler(this.<String>getOptionChangeHandler()));
  }

  private void loadDiff()
  {
    // Null tells the overload below to read skip-unchanged from the view option.
    loadDiff(null);
  }

  /**
   * A non-null shouldSkipUnchanged overrides the view option for this load only; showAllContext
   * passes false.
   */
  private void loadDiff(Boolean shouldSkipUnchanged)
  {
    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD, "start");

    view.setLoading(true);
    // Any error shown from a previous load is cleared before the new request.
    view.setError(null);

    // Remove previous locatorSelectedHandler.  If we don't remove it we would end up with
    // several registrations of the locatorSelectedHandler, and they could access
    // elidedContextPresenters which don't exist anymore.
    if (locatorSelectedHandlerRegistration != null)
    {
      locatorSelectedHandlerRegistration.removeHandler();
      locatorSelectedHandlerRegistration = null;
    }

    // Detached until the new load finishes, so convo changes during the reload do not update icons
    // in a view that is being rebuilt.
    ReviewFileAdapter.allHelper(model.getFile()).allConversations().removeConversationListener(convoListener);

    diffs = null;

    // Old presenters are unbound and the list is emptied, so navigation and context expansion see
    // no hidden regions until the new presenters are created.
    unbindAllElidedContextPresenters();

    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD, "disposed old diff");

    metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD, "loading diff from server");

    final int versionId = model.getVersion().getId();
    final int beforeVersionId = model.getBeforeVersion().getId();

    final boolean skipUnchanged;
    // When both sides are the same version there are no changes to skip around, so the whole file
    // is requested. With versions 7 and 9, the override is used if it was given, and the view
    // option otherwise.
    if (versionId == beforeVersionId)
    {
      skipUnchanged = false;
    }
    else
    {
      if (shouldSkipUnchanged != null)
      {
        skipUnchanged = shouldSkipUnchanged;
      }
      else
      {
        skipUnchanged = view.getSkipUnchangedOption().getValue();
      }
    }

    // Every option is read from the view at request time, so a change made during the load only
    // applies through the reload it triggers.
    loadDiff(model.getFile().getReviewId(),
             versionId,
             beforeVersionId,
             model.getDiffOrientation(),
             view.getCharsetOption().getValue(),
             view.getIgnoreWhitespaceOption().getValue(),
             view.getIgnoreCapitalizationOption().getValue(),
             view.getIgnoreSequenceNumberOption().getValue(),
             skipUnchanged,
             model.getDisplayOrder(),
             view.getContextLinesOption().getValue(),
             view.getSyntaxColoringOption().getValue(),
             view.getTabWidthOption().getValue(),
             model.getWrapLines(),
             new AsyncCallback<List<Diff>>()
             {
               @Override
               public void onFailure(Throwable caught)
               {
                 // A missing file or an inaccessible file leaves its message in the view. Any
                 // other error clears the error and the loading state and goes to the error
                 // handler. If that handler throws, a popup is shown instead.
                 if (!handleApiError(caught))
                 {
                   view.setError(null);
                   view.setLoading(false);
                   try
                   {
                     errorHandler.onError(caught);
                   }
                   catch (Throwable unhandled)
                   {
                     PopupErrorHandler.popupError("Document diff error",
                                                  "Unexpected error occurred while getting the page diffs",
                                                  unhandled);
                   }
                 }
               }

               @Override
               public void onSuccess(List<Diff> diffs)
               {
                 metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD, "Diffs loaded from server");
                 // Stored before the presenters are created, so getDiffRelativeTo can search the
                 // new diffs as soon as this step runs.
                 AbstractTextDiffActivity.this.diffs = diffs;

                 // Presenters are built from the widgets the view creates for the new diffs, so
                 // the hidden regions exist before context for convos inside them is requested.
                 createElidedContextPresenters();

                 metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD, "Loading context around convos not in diff");

                 // This second request uses the same option values, except that skipUnchanged is
                 // not passed.
                 loadMissingContextForConvos(model.getFile().getReviewId(),
                                             versionId,
                                             beforeVersionId,
                                             model.getDiffOrientation(),
                                             view.getCharsetOption().getValue(),
                                             view.getIgnoreWhitespaceOption().getValue(),
                                             view.getIgnoreCapitalizationOption().getValue(),
                                             view.getIgnoreSequenceNumberOption().getValue(),
                                             model.getDisplayOrder(),
                                             view.getContextLinesOption().getValue(),
                                             view.getSyntaxColoringOption().getValue(),
                                             view.getTabWidthOption().getValue(),
                                             model.getWrapLines(),
                                             new AsyncCallback<Void>()
                                             {
                                               @Override
                                               public void onFailure(Throwable caught)
                                               {
                                                 // Failures here follow the same split as the diff
                                                 // request: a known file error is shown in the view,
                                                 // and anything else goes to the error handler.
                                                 if (!handleApiError(caught))
                                                 {
                                                   errorHandler.onError(caught);
                                                 }
                                               }

                                               @Override
                                               public void onSuccess(Void result)
                                               {
                                                 // The handler is only re-registered once the
                                                 // presenters and missing context are in place.
                                                 locatorSelectedHandlerRegistration =
                                                     eventBus.addHandler(LocatorSelectedEvent.TYPE,
                                                                         locatorSelectedHandler);

                                                 ReviewFileAdapter.allHelper(model.getFile()).allConversations()
                                                     .addConversationListener(convoListener, true);

                                                 view.setError(null);
                                                 view.setLoading(false);
                                                 // The model's current selection is re-applied
                                                 // directly rather than through the bus. The event's
                                                 // source is therefore not this activity, so the view
                                                 // scrolls to the selected line.
                                                 locatorSelectedHandler.onLocatorSelected(
                                                     new LocatorSelectedEvent(model.getSelectedLocator()));

                                                 // Closes the load trace group opened by the first
                                                 // trace call in this method.
                                                 metrics.traceEnd(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_LOAD);
                                               }
                                             });
               }
             });
  }

  /**
   * Subclasses fetch the diffs for the given options and report them through the callback; every
   * other load step depends on its success.
   */
  protected abstract void loadDiff(int reviewId,
                                   int versionId,
                                   int beforeVersionId,
                                   DiffOrientation diffOrientation,
                                   String charset,
                                   boolean ignoreWhitespace,
                                   boolean ignoreCapitalization,
                                   boolean ignoreSequenceNumber,
                                   boolean skipUnchanged,
                                   DisplayOrder displayOrder,
                                   int contextLines,
                                   boolean syntaxColoring,
                                   int tabWidth, boolean wrapLines, AsyncCallback<List<Diff>> callback);

  /**
   * Return <code>true</code> if handled, <code>false</code> otherwise.
   */
  private boolean handleApiError(Throwable caught)
  {
    String errorMessage;
    try
    {
      // Rethrowing the throwable lets the catch clauses sort it by type. The final catch turns
      // every other type into an unhandled result.
      throw caught;
    }
    catch (ReviewFileDoesNotExistException e)
    {
      errorMessage = e.getMessage();
    }
    catch (ReviewFileContentAccessException e)
    {
      errorMessage = e.getMessage();
    }
    catch (Throwable t)
    {
      return false; // not handled
    }
    // appendEscapedLines escapes the message and turns its line breaks into HTML breaks before it
    // is shown in the view.
    SafeHtml errorHtml = new SafeHtmlBuilder().appendEscapedLines(errorMessage).toSafeHtml();
    view.setError(errorHtml);
    return true;
  }

  void selectLine(int lineNumber)
  {
    LineLocator lineLocator = new LineLocator(lineNumber);
    // This activity is the event's source, so its own handler selects the line without scrolling,
    // while other listeners on the bus still react.
    eventBus.fireEventFromSource(new LocatorSelectedEvent(
        new QualifiedLocator(lineLocator, lineLocator, context.getModel().getVersion().getId())), this);
  }


  /**
   * Creates and binds an {@link ElidedContextPresenter} for each elided context widget created by the view.
   */
  protected void createElidedContextPresenters()
  {
    // Each pair holds the region's line data and its widget. Each presenter is bound to this
    // activity and kept in the order the view returns them.
    for (Pair<ElidedContextInfo, IElidedContextView> elidedContext : view.createElidedContextWidgets())
    {
      ElidedContextInfo elidedContextInfo = elidedContext.getA();
      IElidedContextView elidedContextView = elidedContext.getB();
      ElidedContextPresenter presenter = new ElidedContextPresenter(elidedContextView, elidedContextInfo);
      presenter.bind(this);
      elidedContextPresenters.add(presenter);
    }
  }

  /**
   * Subclasses fetch numLinesToAdd lines starting at the given line positions and insert them into
   * the region's view, using insertBefore to choose where.
   */
  protected abstract void addMoreContext(int reviewId,
                                         int versionId,
                                         int beforeVersionId,
                                         int afterLine,
                                         int beforeLine,
                                         int numLinesToAdd,
                                         DiffOrientation diffOrientation,
                                         String charset,
                                         boolean ignoreWhitespace,
                                         boolean ignoreCapitalization,
                                         boolean ignoreSequenceNumber,
                                         DisplayOrder displayOrder,
                                         boolean syntaxColoring,
                                         int tabWidth,
                                         boolean wrapLines,
                                         IElidedContextView elidedContextView,
                                         boolean insertBefore,
                                         AsyncCallback<Void> callback);

  /**
   * Removes the view of the {@link ElidedContextPresenter} from the view and unbinds
   * the presenter.
   */
  protected void dispose(final ElidedContextPresenter presenter)
  {
    // Removes the widget and unbinds the presenter; it does not remove the presenter from
    // elidedContextPresenters.
    view.remove(presenter.getView());
    presenter.unbind();
  }

  /**
   * It gets called from {@link ElidedContextPresenter} whenever we want to get some more context for
   * the code we are currently showing.
   */
  public void addMoreContext(boolean insertBefore, final ElidedContextPresenter elidedContextPresenter)
  {
    int numLinesSkipped = elidedContextPresenter.getNumLinesSkipped();
    // For example, with 60 lines skipped, 25 are added now; with 10 skipped, all 10 are added.
    final int numLinesToAdd = Math.min(numLinesSkipped, MAX_CONTEXT_LINES_TO_ACQUIRE);

    int afterLine = elidedContextPresenter.getAboveAfterLine();
    int beforeLine = elidedContextPresenter.getAboveBeforeLine();

    if (!insertBefore)
    {
      afterLine += (numLinesSkipped - numLinesToAdd);
      beforeLine += (numLinesSkipped - numLinesToAdd);
    }

    /*
     * Setup asynchronicity support.
     */
    AsyncCallback<Void> callback = errorHandler.defaultError();

    // The region shows loading until the request completes; the innermost wrapper turns it off.
    elidedContextPresenter.setLoading(true);
    callback = new AsyncCallbackWrapper<Void>(callback)
    {
      @Override
      protected void afterCallback()
      {
        elidedContextPresenter.setLoading(false);
      }
    };

    // mark the record as having N fewer skipped lines and
    // update the line numbers for the new lines so that we can keep the line numbers for
    // skipping the elided code simple.
    callback = new AsyncCallbackWrapper<Void>(callback)
    {
      @Override
      public void onSuccess(Void result)
      {
        super.onSuccess(result);

        int newNumLinesSkipped = elidedContextPresenter.getNumLinesSkipped() - numLinesToAdd;
        int newAboveAfterLine = elidedContextPresenter.getAboveAfterLine();
        int newAboveBeforeLine = elidedContextPresenter.getAboveBeforeLine();
        if (insertBefore)
        {
          newAboveAfterLine += numLinesToAdd;
          newAboveBeforeLine += numLinesToAdd;
        }
        elidedContextPresenter.setLines(newAboveAfterLine, newAboveBeforeLine, newNumLinesSkipped);
      }
    };


    // remove the Expand widget if there are no skipped lines left.
    callback = new AsyncCallbackWrapper<Void>(callback)
    {
      @Override
      public void onSuccess(Void result)
      {
        super.onSuccess(result);

        // The widget is removed once a request uncovers the last hidden lines; for example, 20
        // skipped and 20 added leaves 0.
        if (elidedContextPresenter.getNumLinesSkipped() == 0)
        {
          dispose(elidedContextPresenter);
        }
      }
    };

    // short circuit if the context is no longer active when the response arrives
    callback = context.ifActive(callback);

    // The request uses the model's versions and settings as they are now; the ifActive wrapper
    // drops the response if the context has stopped.
    final M model = context.getModel();
    addMoreContext(model.getFile().getReviewId(),
                   model.getVersion().getId(),
                   model.getBeforeVersion().getId(),
                   afterLine,
                   beforeLine,
                   numLinesToAdd,
                   model.getDiffOrientation(),
                   view.getCharsetOption().getValue(),
                   view.getIgnoreWhitespaceOption().getValue(),
                   view.getIgnoreCapitalizationOption().getValue(),
                   view.getIgnoreSequenceNumberOption().getValue(),
                   model.getDisplayOrder(),
                   view.getSyntaxColoringOption().getValue(),
                   view.getTabWidthOption().getValue(),
                   model.getWrapLines(),
                   elidedContextPresenter.getView(),
                   insertBefore,
                   callback
    );
  }

  public void showAllContext()
  {
    // Reloads with skipUnchanged forced to false so the whole file is fetched. The stored option
    // is not changed, so later option reloads use it again.
    loadDiff(false);
  }

  /**
   * Subclasses fetch context for convos whose lines are hidden and call back when it has been
   * inserted; the load only completes after this step succeeds.
   */
  protected abstract void loadMissingContextForConvos(int reviewId,
                                                      int versionId,
                                                      int beforeVersionId,
                                                      DiffOrientation diffOrientation,
                                                      String charset,
                                                      boolean ignoreWhitespace,
                                                      boolean ignoreCapitalization,
                                                      boolean ignoreSequenceNumber,
                                                      DisplayOrder displayOrder,
                                                      int contextLines,
                                                      boolean syntaxColoring,
                                                      int tabWidth,
                                                      boolean wrapLines,
                                                      AsyncCallback<Void> callback);

  /**
   * <p>This returns a map of {@link ElidedContextPresenter}s to the context specs needed to show the
   * convo lines they hide.</p>
   * <p>It splits up the line convos into groups based on which {@link ElidedContextPresenter}
   * presenter they are in.  For each presenter with such lines, a {@link TextContextSpec} is built from the
   * presenter's lines and those convo lines.</p>
   */
  protected LinkedHashMap<ElidedContextPresenter, TextContextSpec> getMissingContextForConvosSpecs()
  {
    // The cast assumes that the file's conversation list holds IConversation elements.
    @SuppressWarnings("unchecked")
    Iterator<IConversation> convos = (Iterator<IConversation>) model.getFile().getConversations().iterator();

    /*
     * Filter out non line locator based conversations.
     */
    convos = Iterators.filter(convos, new Predicate<IConversation>()
    {
      @Override
      public boolean apply(IConversation convo)
      {
        // Only conversations whose locator at the current version is a line locator are kept. The
        // cast to LineLocator below depends on this filter.
        return convo.getLocator(model.getVersion()).getType() == LocatorType.LINE;
      }
    });

    /*
     * Convert from iterator of convos to iterator of line numbers of convos.
     */
    Iterator<Integer> convoLines = Iterators.transform(convos, new Function<IConversation, Integer>()
    {
      @Override
      public Integer apply(IConversation convo)
      {
        ILocator locator = convo.getLocator(model.getVersion());
        LineLocator lineLocator = (LineLocator) locator;
        return lineLocator.getLineNumber();
      }
    });

    /*
     * missingContextConvoLines keys are elided context presenters.  values are lists of convo line numbers in
     * that context which are not in the diff.
     */
    LinkedHashMap<ElidedContextPresenter, List<Integer>> missingContextConvoLines = Maps.newLinkedHashMap();

    // The walk below only finds every match if both the convo lines and the presenters are in
    // ascending line order.
    Iterator<ElidedContextPresenter> elidedContexts = elidedContextPresenters.iterator();

    /*
     * Walk the convo lines and the elided contexts in step.  A convo line before the current context moves
     * on to the next convo line; a convo line after the current context moves on to the next context; a convo
     * line inside the current context is recorded.  The loop ends when either runs out.
     */
    if (convoLines.hasNext() && elidedContexts.hasNext())
    {
      Integer line = convoLines.next();
      ElidedContextPresenter elidedContext = elidedContexts.next();

      while (true)
      {
        // convo line is before context window.
        // So increment the convo line.
        if (line <= elidedContext.getAboveAfterLine())
        {
          if (convoLines.hasNext())
          {
            line = convoLines.next();
            continue;
          }
          else
          {
            break;
          }
        }

        // convo line is after context window, so get the next context
        if (line > elidedContext.getAboveAfterLine() + elidedContext.getNumLinesSkipped())
        {
          if (elidedContexts.hasNext())
          {
            elidedContext = elidedContexts.next();
            continue;
          }
          else
          {
            // No more contexts, so we are done.
            break;
          }
        }

        // convo line is within the context, so add the convo line and look for the next one.
        assert elidedContext.getAboveAfterLine() < line;
        // These restate the two range checks above: a recorded line lies strictly after
        // aboveAfterLine and no further than the last skipped line.
        assert line <= elidedContext.getAboveAfterLine() + elidedContext.getNumLinesSkipped();

        LOGGER.finest("Found convo on line that is not in diff - line: " + line);

        // Lines are grouped per presenter. The LinkedHashMap keeps presenters in the order they
        // were first matched, which is their display order.
        if (!missingContextConvoLines.containsKey(elidedContext))
        {
          missingContextConvoLines.put(elidedContext, Lists.<Integer>newArrayList());
        }
        missingContextConvoLines.get(elidedContext).add(line);
        if (!convoLines.hasNext())
        {
          break;
        }
        line = convoLines.next();
      }
    }

    /*
     * Convert missingContextConvoLines into contextSpecs.
     */
    LinkedHashMap<ElidedContextPresenter, TextContextSpec> specs = Maps.newLinkedHashMap();
    for (Map.Entry<ElidedContextPresenter, List<Integer>> entry : missingContextConvoLines.entrySet())
    {
      ElidedContextPresenter elidedContext = entry.getKey();
      List<Integer> lines = entry.getValue();
      // Each spec carries the region's starting line on both sides, the convo lines it hides and
      // the size of the gap.
      TextContextSpec spec = new TextContextSpec(elidedContext.getAboveAfterLine(),
                                                 elidedContext.getAboveBeforeLine(),
                                                 lines,
                                                 elidedContext.getNumLinesSkipped()
      );
      specs.put(elidedContext, spec);
    }
    return specs;
  }

  private void unbindAllElidedContextPresenters()
  {
    // Presenters are unbound before the list is cleared; their widgets are left for the view to
    // replace.
    for (ElidedContextPresenter presenter : elidedContextPresenters)
    {
      presenter.unbind();
    }

    elidedContextPresenters.clear();
  }

  @Override
  public void getDiffRelativeTo(
      final QualifiedLocator relativeTo,
      QualifiedLocator bound,
      final boolean forward,
      AsyncCallback<QualifiedLocator> callback)
  {
    // During a load, or before the first one succeeds, the caller is told that there is no next or
    // previous diff.
    if (diffs == null)
    {
      callback.onSuccess(null);
    }
    else
    {
      // Transform diffs to line locators, for searching
      List<QualifiedLocator> locators = Lists.transform(diffs, new Function<Diff, QualifiedLocator>()
      {
        @Override
        public QualifiedLocator apply(Diff diff)
        {
          // Diff index numbers are zero-based
          int lineNumber = diff.currStartIdx + 1;
          if (diff.isDeletion())
          {
            // Deletions have a currStartIdx one past the line on which they occurred
            lineNumber--;
          }
          LineLocator lineLocator = new LineLocator(lineNumber);
          return new QualifiedLocator(lineLocator,
                                      lineLocator,
                                      AbstractTextDiffActivity.this.model.getVersion().getId());
        }
      });

      // Lists.transform is a lazy view, so each diff is converted only when getNext reads it.
      callback.onSuccess(QualifiedLocator.getNext(locators, relativeTo, bound, forward));
    }
  }

  public DiffOrientation getDiffOrientation()
  {
    // The orientation, display order and wrap setting are read from the model on every call, so
    // they reflect the model at that moment.
    return model.getDiffOrientation();
  }

  @Override
  public DisplayOrder getDisplayOrder()
  {
    return model.getDisplayOrder();
  }

  boolean getWrapLines()
  {
    return model.getWrapLines();
  }

  final String getDefectsLabel()
  {
    // Label comes from the system globals, so callers always get the configured plural form.
    return systemGlobals.getDefectsLabelPlural();
  }
}
