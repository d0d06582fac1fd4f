/*
 * Serves the template dropdown as JSON: the "q" request parameter filters templates.
 * createUniqueTemplateNames turns them into display names, which are sorted by name. Names shared
 * by more than one template get the template id appended, and inactive templates are marked " -
 * disabled". The response holds the entry count under templateDropdownsResults and a "templates"
 * array of id/name objects.
 */
package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.webframework.JsonControllerBase;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TemplateDropdowns extends JsonControllerBase
{
	public static final int MAX_COUNTS_FOR_LOCAL_DATASTORE = 50;

	public static final String DATA_STORE_NAME = "templateDataStoreName";
	public static final String ID = "templateId";
	public static final String DISPLAY_NAME = "templateDisplayName";
	public static final String PROPERTY = "templateDropdownsResults";
	public static final String PROPERTY_KEY = "templates";
	private static final String DISABLED_APPENDIX = " - disabled";

	@Override
	protected void print(JsonWriter json) throws IOException, CollabException
	{
		// A missing "q" becomes the empty string, so the query is never null.
		String query = StringUtils.defaultString(getRequest().getParameter("q"));

		List<ReviewTemplate> templates = getEngine().getTemplateDropdownData(query, 30000);
		Map<Integer, String> sortedMapWithTemplateIdAndName = createUniqueTemplateNames(templates);

		json.printObjectStart();
		// The count is taken from the map, so two templates with the same id count once.
		json.printProperty(PROPERTY, sortedMapWithTemplateIdAndName.size());
		json.printPropertyKey(PROPERTY_KEY);
		{
			json.printArrayStart();
			for (Map.Entry<Integer, String> entry : sortedMapWithTemplateIdAndName.entrySet())
			{
				json.printObjectStart();
				// Ids are sent as strings here, unlike UserDropdowns, which sends numbers.
				json.printProperty(ID, entry.getKey().toString());
				json.printProperty(DISPLAY_NAME, entry.getValue());
				json.printObjectEnd();
			}
			json.printArrayEnd();
		}
		json.printObjectEnd();
	}

	@Override
	protected void registerPageState()
	{
		// no state
	}

	@Override
	protected void createForms()
	{
		// no forms
	}

	/**
	 * Example: "Std" id 3 active, "Std" id 7 inactive, "Quick" id 5 give "Std (id 3)", "Std (id 7)
	 * - disabled" and "Quick". After sorting, the order is Quick, Std (id 3), Std (id 7) -
	 * disabled. A later template with an already seen id replaces the earlier entry.
	 */
	public static Map<Integer, String> createUniqueTemplateNames(List<ReviewTemplate> templates)
	{
		Set<String> identicalNames = getSameTemplateNames(templates);
		Map<Integer, String> unsortedMap = new HashMap<Integer, String>(templates.size());

		for (ReviewTemplate template: templates)
		{
			int templateId = template.getId();
			String templateName = template.getDisplayName();
			String idAppendix = "";
			if (!WelvitroUtils.isEmpty(identicalNames) && identicalNames.contains(templateName))
			{
				// Appending the id keeps the displayed names apart, so the user can tell
				// same-named templates from each other.
				idAppendix = " (id " + templateId + ")";
			}
			String activeAppendix = "";
			if (!template.isActive())
			{
				activeAppendix = DISABLED_APPENDIX;
			}

			String displayedName = templateName + idAppendix + activeAppendix;
			unsortedMap.put(templateId, displayedName);
		}

		return sortMapByValue(unsortedMap);
	}

	private static Set<String> getSameTemplateNames(List<ReviewTemplate> templates)
	{
		List<String> allNames = new ArrayList<String>(templates.size());
		Set<String> identicalNames = new HashSet<String>(templates.size());
		for (ReviewTemplate template: templates)
		{
			allNames.add(template.getDisplayName());
		}

		// Collections.frequency scans the whole list for each name, so the work grows with the
		// square of the template count. Each repeated name is added to the set once.
		for (String name : allNames)
		{
			int occurrencesCount = Collections.frequency(allNames, name);

			if (occurrencesCount > 1)
			{
				identicalNames.add(name);
			}
		}

		return identicalNames;
	}

	/**
	 * Sorting uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". The
	 * LinkedHashMap keeps the sorted order when print iterates it.
	 */
	private static Map<Integer, String> sortMapByValue(Map<Integer, String> map)
	{
		List<Map.Entry<Integer, String>> list = new LinkedList<Map.Entry<Integer, String>>(map.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<Integer, String>>()
		{
			@Override
			public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2)
			{
				return o1.getValue().compareTo(o2.getValue());
			}
		});

		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, String> entry : list)
		{
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}
}
