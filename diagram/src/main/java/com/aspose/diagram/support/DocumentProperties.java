package com.aspose.diagram.support;

import com.aspose.diagram.DateTime;

/**
 * Plain holder with no validation: setters store the value as given. String fields start null and
 * date fields start at DateTime.MIN_VALUE.
 */
public class DocumentProperties
{
	/**
	 * Gets/Sets document title.
	 */
	private String title;

	/**
	 * Gets/Sets document subject.
	 */
	private String subject;

	/**
	 * Gets document author.
	 */
	private String author;

	/**
	 * Gets/Sets document manager.
	 */
	private String manager;

	/**
	 * Gets/Sets document keywords.
	 */
	private String keywords;

	/**
	 * Gets/Sets document company.
	 */
	private String company;

	/**
	 * Gets/Sets document category.
	 */
	private String category;

	/**
	 * Gets/Sets document status.
	 */
	private String status;

	/**
	 * Gets/Sets document comments.
	 */
	private String comments;

	/**
	 * Gets/Sets document revision.
	 */
	private String revision;

	/**
	 * Gets/Sets document creation date and time.
	 */
	private DateTime created = DateTime.MIN_VALUE;

	/**
	 * Gets/Sets document modification date and time.
	 */
	private DateTime modified = DateTime.MIN_VALUE;

	/**
	 * Gets/Sets the date and time the document was printed.
	 */
	private DateTime printed = DateTime.MIN_VALUE;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String value)
	{
		title = value;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String value)
	{
		subject = value;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getManager()
	{
		return manager;
	}

	public void setManager(String value)
	{
		manager = value;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public void setKeywords(String value)
	{
		keywords = value;
	}

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String value)
	{
		company = value;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String value)
	{
		category = value;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String value)
	{
		status = value;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments(String value)
	{
		comments = value;
	}

	public String getRevision()
	{
		return revision;
	}

	public void setRevision(String value)
	{
		revision = value;
	}

	/**
	 * Holds DateTime.MIN_VALUE until set; it is null only if null is passed in.
	 */
	public DateTime getCreated()
	{
		return created;
	}

	public void setCreated(DateTime value)
	{
		created = value;
	}

	public DateTime getModified()
	{
		return modified;
	}

	public void setModified(DateTime value)
	{
		modified = value;
	}

	public DateTime getPrinted()
	{
		return printed;
	}

	public void setPrinted(DateTime value)
	{
		printed = value;
	}
}
