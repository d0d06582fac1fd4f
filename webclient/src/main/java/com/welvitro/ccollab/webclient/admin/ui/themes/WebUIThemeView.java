/*
 * Shows a theme's part editors as tabs of a layout panel, one tab per element group, labelled with
 * each editor's title. Selecting a tab redraws that editor's grid, and iteration hands the tabs
 * back to the activity as editors.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TabLayoutPanel;

import java.util.Iterator;

public class WebUIThemeView extends Composite implements IWebUIThemeView {
		
	private TabLayoutPanel panel = new TabLayoutPanel(30, Style.Unit.PX);
	private IWebUIThemeActivity activity;
	
	public WebUIThemeView() {
		// Full height so the tab content fills the space its parent gives the panel.
		panel.setHeight("100%");
		panel.addSelectionHandler(new SelectionHandler<Integer>() {
			
			@Override
			public void onSelection(SelectionEvent<Integer> event) {
				// The selected index maps straight to the tab widget, so the cast relies on
				// addPartSettings being the only way tabs are added.
				PartsEditor basePartSettings = (PartsEditor)panel.getWidget(event.getSelectedItem());
				basePartSettings.redraw();
			}
		});
		initWidget(panel);
	}
	
	@Override
	public void addPartSettings(PartsEditor partSettings) {
		panel.add(partSettings, partSettings.getTitle());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<PartsEditor> iterator() {
		// the panel only ever holds PartsEditor tabs
		return (Iterator<PartsEditor>) (Iterator<?>) panel.iterator();
	}
	
	@Override
	public void clearPartSettings() {
		// Removes every tab, leaving iterator empty until editors are added again.
		panel.clear();		
	}
	
	@Override
	public void setActivity(IWebUIThemeActivity activity) {
		this.activity = activity;
	}	
	
}
