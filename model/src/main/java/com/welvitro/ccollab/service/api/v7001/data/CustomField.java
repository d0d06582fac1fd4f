/*
 * Carries one custom field across a service call as its title and a list of string values, so a
 * field with several values sends them together.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The value of a custom field in a service call: the field's title (its key) and its values.
 */
public class CustomField implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String key;
	/**
	 * Null until set; the setter keeps the caller's list, not a copy.
	 */
	private ArrayList<String> value;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public ArrayList<String> getValue()
	{
		return value;
	}

	public void setValue(ArrayList<String> value)
	{
		this.value = value;
	}
}
