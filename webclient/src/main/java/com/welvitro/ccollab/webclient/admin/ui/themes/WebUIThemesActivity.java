/*
 * Drives the web UI theme administration screen: it loads the theme list from the server and shows
 * it in the view. For the selected theme it runs a child activity that edits that theme's content
 * in the view's content slot. Title and description edits, and child edits reported as modified,
 * collect in a set of unsaved themes. saveWebUIThemes sends that set in one call, and mayStop uses
 * it to warn before leaving. Add, delete and restore call the server first, then update the local
 * list, refresh the display and reselect a row only in the success callback. Selecting a row makes
 * the view call onWebUIThemeChanged, which replaces the child activity.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WebUIThemesActivity extends AbstractActivity implements IWebUIThemesActivity {

	private final IWebUIThemesView view;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	/**
	 * The list returned by the server and wrapped by the data provider; later edits change it
	 * directly and then call refresh so the display redraws.
	 */
	private List<IWebUITheme> webUIThemes;
	private ListDataProvider<IWebUITheme> dataProviderList;
	private EventBus eventBus;
	/**
	 * Child editor for the currently selected theme; null before any selection and after
	 * stopWebUIThemeActivity.
	 */
	private IWebUIThemeActivity webUIThemeActivity;
	/**
	 * Themes changed since the last successful save; being a set, a theme edited twice is queued
	 * once.
	 */
	private Set<IWebUITheme> webUIThemesToSave = new HashSet<IWebUITheme>();

	private static final String WARNING_UNSAVED_CHANGES = "WebUI Themes settings.\nSome themes are not saved.\nDo you want to the leave page?";

	@Inject
	public WebUIThemesActivity(IWebUIThemesView view, IUnversionedClientApiAsync api, IErrorHandler errorHandler) {
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
	}

	@Override
	public List<IWebUITheme> getWebUIThemes() {
		return webUIThemes;
	}

	@Override
	public void start(final AcceptsOneWidget panel, EventBus eventBus) {
		this.eventBus = eventBus;

		// The view is attached only after the list arrives, so presentData never runs on a null
		// list.
		api.enumWebUIThemes(errorHandler.defaultError(new SuccessCallback<List<IWebUITheme>>() {
			@Override
			public void onSuccess(List<IWebUITheme> result) {
				webUIThemes = result;
				showView(panel);
				presentData();
			}
		}));
	}

	private void showView(final AcceptsOneWidget panel) {
		view.setActivity(this);
		panel.setWidget(view);
	}

	private void presentData() {
		dataProviderList = new ListDataProvider<IWebUITheme>(webUIThemes);
		dataProviderList.addDataDisplay(view.getWebUIThemesList());
		// The true flag marks the count as exact, so the list shows every loaded theme.
		view.getWebUIThemesList().setRowCount(webUIThemes.size(), true);
		if (webUIThemes.size() > 0) {
			// Selecting the first theme fires the view's selection handler, which opens that
			// theme's editor.
			view.getWebUIThemesList().getSelectionModel().setSelected(webUIThemes.get(0), true);
		}
	}

	@Override
	public String mayStop() {
		// Folds the open editor's modified flag into the set first, so a pending edit there also
		// triggers the warning.
		checkWebUIThemeActivityIsModified();
		if (!webUIThemesToSave.isEmpty()) {
			return WARNING_UNSAVED_CHANGES;
		} else if (webUIThemeActivity != null) {
			return webUIThemeActivity.mayStop();
		} else {
			return null;
		}
	}

	@Override
	public void onStop() {
		stopWebUIThemeActivity();
	}

	private void startWebUIThemeActivity(IWebUITheme theme) {
		CollabGinjector injector = GWT.create(CollabGinjector.class);

		webUIThemeActivity = injector.getWebUIThemeActivity();
		webUIThemeActivity.setWebUITheme(theme);
		webUIThemeActivity.start(view.getContentWidget(), eventBus);
	}

	private void stopWebUIThemeActivity() {
		if (webUIThemeActivity != null) {
			// Empties the content slot before stopping the child so its widget is not left on
			// screen.
			view.getContentWidget().setWidget(null);
			webUIThemeActivity.onStop();
			webUIThemeActivity = null;
		}
	}

	private void checkWebUIThemeActivityIsModified() {
		if (webUIThemeActivity != null && webUIThemeActivity.isWebUIThemeModified()) {
			// Clearing the flag after queuing stops a later check from re-adding the theme after
			// it has been saved.
			webUIThemesToSave.add(webUIThemeActivity.getWebUITheme());
			webUIThemeActivity.setWebUIThemeModified(false);
		}
	}

	@Override
	public void addWebUITheme(final IWebUITheme copyFrom) {
		// The server creates the copy with the source title plus " Copy", so "Dark" becomes "Dark
		// Copy"; the new theme is appended and then selected as the last row.
		api.createWebUITheme(copyFrom.getTitle() + " Copy", copyFrom.getDescription(), copyFrom, errorHandler.defaultError(new SuccessCallback<IWebUITheme>() {
			@Override
			public void onSuccess(IWebUITheme webUITheme) {
				webUIThemes.add(webUITheme);
				dataProviderList.refresh();
				dataProviderList.flush();
				view.getWebUIThemesList().getSelectionModel().setSelected(webUIThemes.get(webUIThemes.size() - 1), true);
			}
		}));
	}

	@Override
	public void saveWebUIThemes() {
		checkWebUIThemeActivityIsModified();
		// On success the whole set is cleared, so the next save sends only later edits.
		api.saveWebUIThemes(webUIThemesToSave, errorHandler.defaultError(new SuccessCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				webUIThemesToSave.clear();
			}
		}));
	}

	@Override
	public void deleteWebUITheme(final IWebUITheme webUITheme) {
		api.deleteWebUITheme(webUITheme.getKey(), errorHandler.defaultError(new SuccessCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				// A false result leaves the local list untouched.
				if (result) {
					webUIThemes.remove(webUITheme);
					dataProviderList.refresh();
					dataProviderList.flush();
					if (webUIThemes.size() > 0) {
						view.getWebUIThemesList().getSelectionModel().setSelected(webUIThemes.get(0), true);
					}
				}
			}
		}));
	}

	@Override
	public void restoreBuiltInWebUIThemes() {
		api.restoreBuiltInWebUIThemes(errorHandler.defaultError(new SuccessCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				api.enumWebUIThemes(errorHandler.defaultError(new SuccessCallback<List<IWebUITheme>>() {
					@Override
					public void onSuccess(List<IWebUITheme> result) {
						// Old built-in themes leave both the list and the unsaved set, and the
						// server's built-in themes go in at the front in server order, with custom
						// themes after them. For example, [B1, U1, B2] with result [B1', U1', B2']
						// becomes [B1', B2', U1], and the local U1 keeps its edits.
						removeBuiltInThemes(webUIThemesToSave);
						removeBuiltInThemes(webUIThemes);

						int index = 0;
						for (IWebUITheme webUITheme : result) {
							if (webUITheme.isBuiltIn()) {
								webUIThemes.add(index, webUITheme);
								index++;
							}
						}

						dataProviderList.refresh();
						dataProviderList.flush();

						if (webUIThemes.size() > 0) {
							view.getWebUIThemesList().getSelectionModel().setSelected(webUIThemes.get(0), true);
						}
					}
				}));
			}
		}));
	}

	/**
	 * Removes through the iterator so elements can be dropped during the loop without a
	 * ConcurrentModificationException.
	 */
	private void removeBuiltInThemes(Collection<IWebUITheme> webUIThemes) {
		for (Iterator<IWebUITheme> iterator = webUIThemes.iterator(); iterator.hasNext(); ) {
			IWebUITheme webUITheme = iterator.next();
			if (webUITheme.isBuiltIn()) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onWebUIThemeChanged(IWebUITheme theme) {
		view.getWebUIThemeTitle().setText(theme.getTitle());
		view.getWebUIThemeDescription().setText(theme.getDescription());
		// Must run before stopWebUIThemeActivity, which nulls the child and would lose its
		// modified flag.
		checkWebUIThemeActivityIsModified();
		stopWebUIThemeActivity();
		startWebUIThemeActivity(theme);
	}

	@Override
	public void onWebUIThemeTitleChanged(IWebUITheme webUITheme, String title) {
		webUITheme.setTitle(title);
		webUIThemesToSave.add(webUITheme);
		// Redraws the list so the edited row shows the change.
		dataProviderList.refresh();
	}

	@Override
	public void onWebUIThemeDescriptionChanged(IWebUITheme webUITheme, String description) {
		webUITheme.setDescription(description);
		webUIThemesToSave.add(webUITheme);
		dataProviderList.refresh();
	}
}
