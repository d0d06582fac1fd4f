/*
 * A feed that carries one error message in place of normal content: its title and description name
 * the product, and its single item holds the message.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.feeds.IFeed;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.utils.Hashing;

import java.util.Date;

public class ErrorMessageFeed extends CollabFeedBase implements IFeed
{

	public ErrorMessageFeed(final Engine engine, final String errorMessage)
	{
		super(engine);

		this.message = errorMessage;
	}

	public int getCacheableMinutes()
	{
		// Clients should not cache this feed.
		return 0;
	}

	@Override
	public IFeedItem[] getItems(final int maxQuantity)
	{
		// Always returns exactly one item and ignores maxQuantity. The item has no author, date or
		// link, and its GUID is computed on each call rather than stored.
		return new IFeedItem[] { new IFeedItem() {

			public String getAuthorEmail()
			{
				return null;
			}

			public String getAuthorName()
			{
				return null;
			}

			public Date getDate()
			{
				return null;
			}

			public String getDescription()
			{
				return message;
			}

			public String getGuid()
			{
				return Hashing.getGuid();
			}

			public String getTitle()
			{
				return "Feed Error:  " + message;
			}

			public String getUrl()
			{
				return null;
			}

		} };
	}

	@Override
	public String getTitle()
	{
		return Product.current.getProductName() + " Feed Error";
	}

	@Override
	public String getDescription()
	{
		return Product.current.getProductName() + " Feed Error";
	}

	/**
	 * Used as the item's description and, after the "Feed Error:  " prefix, as its title.
	 */
	private String message;

}
