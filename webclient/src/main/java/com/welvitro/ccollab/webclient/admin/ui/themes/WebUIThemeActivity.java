/*
 * Edits a single theme. start builds one PartsEditor per element type except UNDEFINED and adds
 * each as a tab, and onStop removes them again. The theme must be set before start, or the view is
 * shown with no editors. The modified state is not stored here; it is read from and written to the
 * editors the view currently holds, so it only reflects edits between start and onStop.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;

import java.util.Iterator;

public class WebUIThemeActivity extends AbstractActivity implements IWebUIThemeActivity {

	private IWebUITheme webUITheme;
	private IWebUIThemeView view;	
	
	@Inject
	public WebUIThemeActivity(IWebUIThemeView view) {
		this.view = view;
	}
	
	@Override
	public IWebUITheme getWebUITheme() {
		return webUITheme;
	}

	@Override
	public void setWebUITheme(IWebUITheme webUiTheme) {
		this.webUITheme = webUiTheme;
	}	
	
	@Override
	public boolean isWebUIThemeModified() {
		// True as soon as one editor reports an edit; false when the view holds no editors.
		Iterator<PartsEditor> partSettingsIterator = view.iterator();
        while (partSettingsIterator.hasNext()) {
        	PartsEditor partSettings = partSettingsIterator.next();
    		if (partSettings.isModified()) {
    			return true;
    		}
        }
        return false;
	}

	@Override
	public void setWebUIThemeModified(boolean isWebThemeModified) {
		// Applies the same flag to every editor, so passing false clears all edit markers at once.
		Iterator<PartsEditor> partSettingsIterator = view.iterator();
        while (partSettingsIterator.hasNext()) {
        	PartsEditor partSettings = partSettingsIterator.next();
    		partSettings.setModified(isWebThemeModified);
        }		
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {	
		view.setActivity(this);		
		// Without a theme the view is still shown, just with no editor tabs.
		if (webUITheme != null) {						
			for (WebUIThemeElementType partType : WebUIThemeElementType.values()) {
				if (partType != WebUIThemeElementType.UNDEFINED) {
					view.addPartSettings(new PartsEditor(webUITheme, partType));
				}
			}		
		}
        panel.setWidget(view);
	}
	
	@Override
	public void onStop() {
		// Clearing drops the editors so the next start builds fresh ones instead of adding a
		// second set of tabs.
		view.clearPartSettings();		
		view.setActivity(null);
	}
	
}
