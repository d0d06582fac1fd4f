/*
 * A toggle button used as a tab that ignores clicks while already pressed, so a selected tab
 * cannot be toggled off.
 */
package com.welvitro.ccollab.webclient.admin.ui.pagecontrol;

import com.google.gwt.user.client.ui.ToggleButton;

public class TabButton extends ToggleButton {
	
	TabButton(String tabCaption) {
		super();
		setText(tabCaption);
	}
	
	@Override
	protected void onClick() {
		if (isDown()) return;
		super.onClick();
	}

}
