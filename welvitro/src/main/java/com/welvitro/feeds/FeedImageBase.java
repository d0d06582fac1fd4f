/*
 * A mutable feed image. Its title, description and link are read once from a feed, and the
 * picture's URL and size are filled in afterwards through the setters.
 */
package com.welvitro.feeds;

/**
 * A feed's image: a picture with a title, a description and the page it links to.
 */
public class FeedImageBase implements IFeedImage
{
	private String title;
	private String description;
	private String imageUrl;
	private String linkUrl;
	/**
	 * Width and height stay 0, and imageUrl stays null, until their setters run.
	 */
	private int width;
	private int height;

	/**
	 * An image that takes its title, description and link from the feed it stands for; the
	 * caller gives the picture's URL and size.
	 */
	public static FeedImageBase createFromFeed( IFeed feed )
	{
		FeedImageBase result = new FeedImageBase();
		result.title = feed.getTitle();
		result.description = feed.getDescription();
		// The feed's home URL becomes the link. The values are read only here, so later changes to
		// the feed do not reach this image.
		result.linkUrl = feed.getHomeUrl();
		return result;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl( String imageUrl )
	{
		this.imageUrl = imageUrl;
	}

	@Override
	public String getLinkUrl()
	{
		return linkUrl;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	public void setWidth( int width )
	{
		this.width = width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	public void setHeight( int height )
	{
		this.height = height;
	}
}
