package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.feeds.FeedImageBase;
import com.welvitro.feeds.IFeed;
import com.welvitro.feeds.IFeedImage;

/**
 * Contact e-mail and home URL are read from the engine on every call, not cached at construction.
 */
abstract public class CollabFeedBase implements IFeed {
	protected Engine engine;

	public CollabFeedBase(Engine engine) {
		this.engine = engine;
	}

	@Override
	public String getContactEmail() {
		return engine.userGetSystem().getEmail();
	}
	@Override
	public String getCopyright() {
		return null;
	}
	@Override
	public String getHomeUrl() {
		return engine.getSystemGlobals().getUrlExternal(false);
	}
	@Override
	public IFeedImage getImage() {
        FeedImageBase result = FeedImageBase.createFromFeed(this);

        result.setImageUrl("http://vendor.example/i/icons/check2.png");
        result.setWidth(16);
        result.setHeight(16);

		return result;
	}

}
