/*
 * Data type whose stored values are keys into a fixed set of IChoice objects. Both constructors
 * index the choices by key in a Hashtable, so a later choice with the same key replaces an earlier
 * one and a null key throws. Conversion keeps the key, while text and XML show the choice's title.
 */
package com.welvitro.metadata;

import com.welvitro.html.HtmlWriter;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class DataTypeChoice extends DataTypeBase {
	
	private Hashtable<String, IChoice> choices = new Hashtable<String, IChoice>(); // Maps keys to choices.
	
	
	public DataTypeChoice(List<IChoice> choiceList) {
		for (IChoice choice: choiceList) {
			choices.put(choice.getKey(), choice);
		}
	}
	
	public DataTypeChoice(IChoice[] choiceList) {
		for (IChoice choice: choiceList) {
			choices.put(choice.getKey(), choice);
		}
	}
	
	public String getTitle() {
		return "Choice";
	}
	
	public String getDescription() {
		return "Choice between several fixed options";
	}

	/**
	 * A known key yields the choice's key, not its title. Null or unknown text yields
	 * defaultValue.
	 */
	public Object convertFromString(String text, Object defaultValue) {
		IChoice choice = getChoiceFromKey(text);
		return (choice == null)? defaultValue : choice.getKey();
	}
	
	/**
	 * An unknown key renders as "N/A"; a null value throws when toString() is called on it.
	 */
	public String getAsText(Object obj) {
		IChoice choice = getChoiceFromKey(obj.toString());
		return (choice == null)? "N/A" : choice.getTitle();
	}
	
	/**
	 * A known key also sets a "title" attribute on the caller's properties. An unknown key returns
	 * "?" and sets no attribute.
	 */
	public String getAsXml(Object obj, Properties attributes) {
		IChoice choice = getChoiceFromKey(obj.toString());
		if (choice != null) {
			attributes.setProperty("title", choice.getTitle());
			return HtmlWriter.xmlEncode(choice.getTitle());
		} else {
			return "?";
		}
	}
	
	
	/**
	 * The null check is needed because Hashtable.get throws NullPointerException for a null key.
	 */
	private IChoice getChoiceFromKey(String key) {
		if (key == null)
			return null;
		else
			return choices.get(key);
	} 

} // End of class.
