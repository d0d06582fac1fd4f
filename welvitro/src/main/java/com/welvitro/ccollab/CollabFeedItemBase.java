/*
 * Supplies the author details that feed items share, using the Engine passed to the constructor;
 * the author name is always the same fixed label.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.feeds.IFeedItem;

import org.apache.commons.lang.StringUtils;

abstract public class CollabFeedItemBase implements IFeedItem {
	protected Engine engine;

	public CollabFeedItemBase(Engine engine) {
		this.engine = engine;
	}
	@Override
	public String getAuthorEmail() {
		String defaultFromAddress = engine.getSystemGlobals().getDefaultFromAddress();
		// A null, empty or whitespace-only default sender address falls back to the system user's
		// email.
		if (StringUtils.isNotBlank(defaultFromAddress)) {
			return defaultFromAddress;
		}
		return engine.userGetSystem().getEmail();
	}

	@Override
	public String getAuthorName() {
		return "Collaborator";
	}


}
