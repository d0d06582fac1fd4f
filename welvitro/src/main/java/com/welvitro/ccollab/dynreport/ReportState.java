/*
 * Keeps a report's configuration as a flat map from form input name to string value. The map is
 * filled from a submitted form, pushed back into a form, or set directly by typed setters for the
 * title, column visibility, sort order and filters. The setters build keys from a column or filter
 * token plus a suffix such as Vis, _lo, _hi, _type or _target, or as sortN_order and sortN_col.
 * getStateAsQueryString serializes the map into a URL query and leaves out entries that carry no
 * setting.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputDate;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.html.form.InputStringFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the current state of a report, i.e., the configuration specified by form parameters.
 */
public final class ReportState
{
   public static final String REPORT_TITLE_KEY = "reportTitle";
   public static final String COLUMN_VIS_SUFFIX = "Vis";
   public static final String COLUMN_VISIBILE_VALUE = "y";
   public static final String COLUMN_INVISIBILE_VALUE = "n";
   public static final String FILTER_STRING_TYPE_SUFFIX = "_type";
   /**
    * Plain HashMap with no synchronization; entries are raw strings exactly as the form submits
    * them.
    */
   private final Map<String, String> state = new HashMap<>(200);

   public String getStateAsQueryString()
   {
      final StringBuilder ret = new StringBuilder(state.size() * 100 + 200);
      ret.append("formSubmittedreportConfig=1");
      List<String> sortedInputNames = new ArrayList<>(state.keySet());
      // Sorting the keys makes the output deterministic, so the same state always yields the same
      // query text.
      Collections.sort(sortedInputNames);
      for (String key : sortedInputNames)
      {
         final String value = StringUtils.defaultString(state.get(key));
         // don't save empty parameters
         if (value.length() == 0)
            continue;
         // special handling for column visibility checkboxes: save only y's
         if (key.endsWith(COLUMN_VIS_SUFFIX))
         {
            // Unchecked columns are dropped, which loses nothing because getColumnVisibility
            // already treats an absent key as invisible.
            if (!value.equalsIgnoreCase(COLUMN_VISIBILE_VALUE))
               continue;
         }
         if (key.endsWith(FILTER_STRING_TYPE_SUFFIX))
         {
            final InputStringFilter.FilterType filterType = InputStringFilter.getFilterTypeFromToken(value);
            // A string filter whose type needs a target is dropped when that target is empty, e.g.
            // fooFilter_type without fooFilter_target. Types that allow an empty target, and
            // unknown type tokens (null filterType), are kept.
            final boolean requireTarget = (filterType != null && !filterType.isEmptyTargetAllowed());
            if (requireTarget)
            {
               // Turns fooFilter_type into fooFilter_target by cutting off the five-character
               // suffix.
               final String targetKey = key.substring(0, key.length() - FILTER_STRING_TYPE_SUFFIX.length())
               + "_" + "target";
               final String target = state.get(targetKey);
               if (StringUtils.isEmpty(target))
                  continue;
            }
         }

         // Only the value is URL-encoded; the key is appended as it stands.
         ret.append('&').append(key).append('=').append(HtmlWriter.urlEncode(value));
      }
      return ret.toString();
   }

   public void loadStateFromForm(Form form)
   {
      // An input with a null value leaves any existing entry in place instead of clearing it.
      for (IFormInput input : form.getInputs(true))
      {
         final String value = input.getValue();
         if (value != null)
         {
            state.put(input.getName(), value);
         }
      }
   }

   public void loadStateIntoForm(Form form)
   {
      for (IFormInput input : form.getInputs(true))
      {
         // An input with no stored value keeps whatever value it already had.
         final String value = this.state.get(input.getName());
         if (value != null)
            input.setValue(value);
      }
   }

   public void setReportTitle(String title)
   {
      setGeneric(REPORT_TITLE_KEY, title);
   }

   public void setColumnVisibility(IDbColumn column, boolean visible)
   {
      this.state.put(column.getToken() + COLUMN_VIS_SUFFIX, visible ? COLUMN_VISIBILE_VALUE : COLUMN_INVISIBILE_VALUE);
   }

   public boolean getColumnVisibility(IDbColumn column)
   {
      String vis = this.state.get(column.getToken() + COLUMN_VIS_SUFFIX);
      // An absent key counts as invisible, and the comparison ignores case.
      return vis != null && COLUMN_VISIBILE_VALUE.equalsIgnoreCase(vis);
   }

   public void setColumnOrdering(int orderIdx, IDbColumn column, boolean ascending)
   {
      // orderIdx selects the sort slot, e.g. 0 with ascending writes sort0_order=asc and sort0_col
      // set to the column token.
      state.put("sort" + orderIdx + "_order", ascending ? "asc" : "desc");
      state.put("sort" + orderIdx + "_col", column.getToken());
   }

   public boolean getColumnOrderingDirection(int orderIdx)
   {
      // Any value other than asc, including a missing one, returns false, meaning descending.
      return "asc".equalsIgnoreCase(this.state.get("sort" + orderIdx + "_order"));
   }

   public String getColumnOrderingToken(int orderIdx)
   {
      return this.state.get("sort" + orderIdx + "_col");
   }

   public void setChoiceFilter(IDbFilter filter, String filterKey)
   {
      this.setGeneric(filter.getToken(), filterKey);
   }

   public void setDateFilter(IDbFilter filter, Calendar minDate, Calendar maxDate, Engine engine)
   {
      setDateFilter(filter, minDate == null ? null : minDate.getTime(),
         maxDate == null ? null : maxDate.getTime(), engine);
   }

   public void setDateFilter(IDbFilter filter, Date minDate, Date maxDate, Engine engine)
   {
      // The cast means this overload works only for filters whose form input is an
      // InputDateFilter; the bounds are formatted in that input's time zone.
      InputDateFilter formInput = (InputDateFilter)filter.getFormInput(engine);
      final InputDate inputDate = new InputDate(formInput.getTimeZone());
      this.setGeneric(filter.getToken() + "_lo", inputDate.convertDateToValue(minDate));
      this.setGeneric(filter.getToken() + "_hi", inputDate.convertDateToValue(maxDate));
   }

   public void setIntegerFilter(IDbFilter filter, Integer minValue, Integer maxValue)
   {
      // A null bound removes its key through setGeneric rather than storing text.
      this.setGeneric(filter.getToken() + "_lo", minValue == null ? null : Integer.toString(minValue));
      this.setGeneric(filter.getToken() + "_hi", maxValue == null ? null : Integer.toString(maxValue));
   }

   public void setStringFilter(IDbFilter filter, InputStringFilter.FilterType type, String target)
   {
      // Writes the _type and _target pair that getStateAsQueryString checks together.
      this.setGeneric(filter.getToken() + "_" + "type", type.getToken());
      this.setGeneric(filter.getToken() + "_" + "target", target);
   }

   private void setGeneric(String key, String value)
   {
      // A null key is ignored. A null value removes the entry, so later reads see no value at all
      // rather than a stored null.
      if (key == null)
         return;
      if (value == null)
         this.state.remove(key);
      else
         this.state.put(key, value);
   }
}
