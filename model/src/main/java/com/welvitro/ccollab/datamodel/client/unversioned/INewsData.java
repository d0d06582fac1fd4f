/*
 * Holds the dashboard news as an ordered list of items, each a map of text fields by name.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The news items shown on the dashboard.
 */
public interface INewsData extends Serializable
{
	ArrayList<HashMap<String, String>> getNewsItems();
}
