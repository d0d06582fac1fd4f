package com.welvitro.html.form;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.IMetaDataVisitor;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.PredicatedMetaDataVisitor;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

/**
 * Builds form inputs from a MetaDataObject's custom-field descriptions and reads them back. Every
 * visitor derives the input name from the title through Strings.toJavaIdentifier. Populate,
 * unpack, map and JavaScript paths must keep that same mapping, or they will not find each other's
 * inputs.
 */
public class MetaDataFormGenerator {
	/**
	 * Constructor that takes a {@link Form} element which should be used as part of the form generation.
	 *
	 * @param form
	 * 		The form.
	 */
	public MetaDataFormGenerator( final Form form ) {
		this(form, null);
	}

	/**
	 * Constructor that takes a {@link Form} element which should be used as part of the form generation.
	 * @param form the form.
	 * @param filter a meta data predicate, which allows filtering the incoming set of MetaDataDescriptions
	 *                See {@link com.welvitro.ccollab.datamodel.IMetaDataVisitor}
	 *
	 */
	public MetaDataFormGenerator( final Form form, final Predicate<MetaDataDescription> filter ) {
		_form= form;
		_shouldVisit = filter;
	}

	/**
	 * A filter skips the same descriptions in every operation. A form populated with a filter
	 * should therefore be unpacked with the same filter.
	 */
	private void doPredicatedVisit(MetaDataObject metaData, IMetaDataVisitor visitor) {
		if (_shouldVisit != null)
			metaData.visit(new PredicatedMetaDataVisitor(visitor, _shouldVisit));
		else
			metaData.visit(visitor);
	}
	/**
	 * Populates the associated form with meta data dropdowns.
	 * 
	 * @param metaDataObject
	 * 		The meta data object which holds the meta data descriptions.
	 */
	public void populateForm(final MetaDataObject metaDataObject) {
		IMetaDataVisitor visitor= new FormPopulationMetaDataVisitor();
		doPredicatedVisit(metaDataObject, visitor);
	}

	/**
	 * Populates the associated form with meta data dropdowns based on given user.
	 *
	 * @param metaDataObject
	 * 		The meta data object which holds the meta data descriptions.
	 * @param user
	 * 		The user which should for example be used for the "self" user.
	 */
	public void populateForm(MetaDataObject metaDataObject, final User user) {
		IMetaDataVisitor visitor= new FormPopulationMetaDataVisitor(user);
		doPredicatedVisit(metaDataObject, visitor);

	}

	/**
	 * Similar to the populateForm() method but outputs HTML with JavaScript that can be emitted to populate a form element that already exists.
	 * 
	 * @param out
	 * 		The HtmlWriter
	 * @param formVariable
	 * 		The name of the locate Javascript variable that holds the form.
	 * @param metaDataObject
	 * 		The meta data object which holds the meta data descriptions.
	 */
	public void emitJavascriptToPopulateForm(final HtmlWriter out, final String formVariable, MetaDataObject metaDataObject) {
		IMetaDataVisitor visitor= new FormPopulateFromJavascriptMetaDataVisitor(out, formVariable);
		doPredicatedVisit(metaDataObject,visitor);
	}

	/**
	 * Extracts data from the associated form and copies it to the metaDataObject's custom fields.
	 * 
	 * @param metaDataObject
	 * 		The meta data object which holds the meta data descriptions.
	 */
	public void unpackForm(final MetaDataObject metaDataObject) {
		IMetaDataVisitor visitor= new FormUnpackMetaDataVisitor();
		doPredicatedVisit(metaDataObject,visitor);
	}

	/**
	 * Extracts data from the associated form and copies it to the metaDataObject's levels for given user
	 * 
	 * @param metaDataObject
	 * 		The meta data object which holds the meta data descriptions.
	 * @param user The user for whom the data is set.
	 */
	public void unpackForm(MetaDataObject metaDataObject, final User user) {
		IMetaDataVisitor visitor= new FormUnpackMetaDataVisitor(user);
		doPredicatedVisit(metaDataObject,visitor);
	}

	/**
	 * Maps each title to its form value, with selections converted to ids. The metadata object
	 * supplies only the field descriptions; values come from the form.
	 */
	public Map<String, Object> toMap(final MetaDataObject metaDataObject) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		IMetaDataVisitor visitor= new FormToMapMetaDataVisitor(result);
		doPredicatedVisit(metaDataObject, visitor);
		return result;
	}

	/**
	 * MetaDataFieldVisitor used to populate forms.
	 */
	private class FormPopulationMetaDataVisitor implements IMetaDataVisitor {

		/**
		 * Null reads the object-level values; a user reads that user's values.
		 */
		private User user=null;
		
		public FormPopulationMetaDataVisitor() { }
		public FormPopulationMetaDataVisitor(User user) {
			this.user = user;
		}

		// By default, this works for all kinds of inputs.  There may be
        // special cases to be worked out for unique ways of handling things.
		private void visitFieldCommon(final InputBase field, final MetaDataDescription description, final MetaDataObject object) {
            field.setName(Strings.toJavaIdentifier(description.getTitle()));
			field.setTitle(description.getTitle());
			if (user == null)
				field.setDefaultValue(object.getObjectAsString(description.getTitle()));
			else
				field.setDefaultValue(object.getObjectAsString(user, description.getTitle()));
			// The description is formatted as HTML and set as already-encoded subtext.
			field.setEncodedSubtext(CollabReusable.getFormattedHtml(description.getDescription()));
		}

		public void visitStringCustomField(final MetaDataDescription description, final MetaDataObject object) {
			InputText input = new InputText();
            visitFieldCommon(input, description, object);
            input.setMaxLength(description.getMaximum());
            input.setMinLength(description.getMinimum());
			// The validator closes over the description, so form validation applies the same rules
			// as the metadata model.
			input.setValidator(new IInputValidator() {
				public String validate(String text) {
					return description.validateInput(text);
				}
			});
            _form.addInput(input);
		}

		public void visitBigStringCustomField(final MetaDataDescription description, final MetaDataObject object) {
			InputTextArea input = new InputTextArea();
			visitFieldCommon(input, description, object);
            input.setMaxLength(description.getMaximum());
            input.setMinLength(description.getMinimum());
            // Big strings start at the text area's default row count and may grow up to
            // SUGGESTED_MAX_ROWS.
            input.setMaxRows(InputTextArea.SUGGESTED_MAX_ROWS);
            _form.addInput(input);
		}

		public void visitSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			final InputSelect input;
			// For selections the validator text holds a boolean flag. When it is true, a
			// filterable combo replaces the plain select.
			if (BooleanUtils.toBoolean(description.getValidatorText())) {
				input = new InputCombo<IDropDownItem>();
				((InputCombo) input).setBeforeQuery("SmartBear.util.comboQuerySubstringOnBreak");
			}
			else {
				input = new InputSelect<IDropDownItem>();
			}
			visitFieldCommon(input, description, object);

			// Required, plus a leading empty item: the list starts blank and the user must pick a
			// real entry.
			input.setValueRequired(true);
			input.setIncludeNullItem(true);
			List<? extends IDropDownItem> items = description.getDropDownItems(true);
			input.addItems(items);
			
			_form.addInput(input);
		}

		public void visitTreeSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			final InputDropDownSeries input = new InputDropDownSeries(description.getTitle(), description);
			visitFieldCommon(input, description, object);
			input.setValueRequired(true);
			input.setIncludeNullItem(true);
			_form.addInput(input);
		}

		public void visitMultiSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			final InputMultiSelect input = new InputMultiSelect<IDropDownItem>();
			visitFieldCommon(input, description, object);
			// Replaces the string default set by visitFieldCommon with the actual selected items.
			input.addItems(description.getDropDownItems(true));
			if (user != null)
				input.setDefaultValue(object.getMultiSelectItems(user, description.getTitle()));
			else
				input.setDefaultValue(object.getMultiSelectItems(description.getTitle()));
			_form.addInput(input);
		}

		/**
		 * Date, integer and character fields get no input on the form.
		 */
		public void visitDateCustomField(final MetaDataDescription description, final MetaDataObject object) {
		}

		public void visitIntegerCustomField(final MetaDataDescription description, final MetaDataObject object) {
		}

		public void visitCharacterCustomField(final MetaDataDescription description, final MetaDataObject object) {
		}
	}

	/**
	 * IMetaDataFieldVisitor used to populate client side forms with JavaScript, rather than
	 * server side by using {@link MetaDataFormGenerator.FormPopulationMetaDataVisitor}.
	 */
	private static class FormPopulateFromJavascriptMetaDataVisitor implements IMetaDataVisitor {

		private final HtmlWriter out;
		private final String formVariable;

		public FormPopulateFromJavascriptMetaDataVisitor(final HtmlWriter out, final String formVariable) {
			this.out = out;
			this.formVariable = formVariable;
		}

		/**
		 * Example: formVariable "f" and an identifier "Owner" give f.Owner.
		 */
		private String getField(final MetaDataDescription description) {
			return formVariable + "." + Strings.toJavaIdentifier(description.getTitle());
		}

		private void visitFieldCommon(final MetaDataDescription description, final MetaDataObject object) {
			try {
				// The emitted try/catch keeps one missing field from stopping the rest of the
				// script. The value is JavaScript-encoded before being inlined.
				out.println("try { " + getField(description) + ".value = " + Strings.encodeJsStringInScript(object.getObjectAsString(description.getTitle())) + "; } catch (e) {}");
			}
			catch (IOException e1) {
				// Ignore, we'll just hope that it always works.
			}
		}

		/**
		 * A single selection is emitted like a multi-selection, one index further for its empty
		 * item: only the first selected item gets selected in the drop-down.
		 */
		public void visitSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			emitSelectedIndex(description, object, 1);
		}

		public void visitTreeSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			emitSelectedIndex(description, object, 1);
		}

		public void visitMultiSelectionCustomField(final MetaDataDescription description, final MetaDataObject object) {
			emitSelectedIndex(description, object, 0);
		}

		private void emitSelectedIndex(final MetaDataDescription description, final MetaDataObject object, final int offset) {
			try {
				List<? extends IDropDownItem> items = description.getDropDownItems(true);
				Collection<IDropDownItem> selected = object.getMultiSelectItems(description.getTitle());
				if (selected.size() > 0) {
					for (int k = 0; k < items.size(); ++k) {
						if (selected.contains(items.get(k))) {
							// Adds one for single and tree selections because the empty item sits at
							// index 0, matching setIncludeNullItem(true) used when populating; multi-
							// selections have no empty item. Only the first match
							// is selected. An empty selection emits nothing.
							int selIdx = k + offset;
							out.println(getField(description) + ".selectedIndex = " + selIdx + ";");
							return;
						}
					}
				}
			}
			catch (IOException e) {
				// Ignore the errors.
			}
		}

		public void visitStringCustomField(final MetaDataDescription description, final MetaDataObject object) {
			visitFieldCommon(description, object);
		}

		public void visitBigStringCustomField(final MetaDataDescription description, final MetaDataObject object) {
			visitFieldCommon(description, object);
		}

		public void visitDateCustomField(final MetaDataDescription description, final MetaDataObject object) {
			visitFieldCommon(description, object);
		}

		public void visitIntegerCustomField(final MetaDataDescription description, final MetaDataObject object) {
			visitFieldCommon(description, object);
		}

		public void visitCharacterCustomField(final MetaDataDescription description, final MetaDataObject object) {
			visitFieldCommon(description, object);
		}
	}

	/**
	 * IMetaDataFieldVisitor that unpacks a form into a MetaDataObject
	 */
	private class FormUnpackMetaDataVisitor implements IMetaDataVisitor {

		/**
		 * Null writes the object-level values; a user writes that user's values.
		 */
		private User user = null;
		private FormUnpackMetaDataVisitor() {}
		private FormUnpackMetaDataVisitor(User user) {this.user = user;}

		private IFormInput getInput(final MetaDataDescription description) {
			return _form.getInputByName(Strings.toJavaIdentifier(description.getTitle()));
		}

		public void visitStringCustomField(final MetaDataDescription description, MetaDataObject object) {
			IFormInput input= getInput(description);
			// A field with no input on the form leaves the object's stored value untouched.
			if (input != null) {
				String key = description.getTitle();
				String value = input.getValue();
				if (user == null)
					object.setString(key, value);
				else
					object.setString(user, key, value);
			}
		}

		public void visitBigStringCustomField(final MetaDataDescription description, MetaDataObject object) {
			IFormInput input= getInput(description);
			if (input != null) {
				String key = description.getTitle();
				String value = input.getValue();
				if (user == null)
					object.setString(key, value);
				else
					object.setString(user, key, value);
			}
		}

		public void visitSelectionCustomField(final MetaDataDescription description, MetaDataObject object) {
			// The cast relies on population having created an InputSelect, or its InputCombo form,
			// for this title.
			InputSelect select = (InputSelect) getInput(description);
			if (select != null) {
				String key = description.getTitle();
				IDropDownItem value = select.getValueItem();
				if (user == null)
					object.setSelectItem(key, value);
				else
					object.setSelectItem(user, key, value);
			}
		}

		public void visitTreeSelectionCustomField(final MetaDataDescription description, MetaDataObject object) {
			InputDropDownSeries select = (InputDropDownSeries) getInput(description);
			if (select != null) {
				String key = description.getTitle();
				IDropDownItem value = select.getSelectItem();
				if (user == null)
					object.setSelectItem(key, value);
				else
					object.setSelectItem(user, key, value);
			}
		}

		public void visitMultiSelectionCustomField(final MetaDataDescription description, MetaDataObject object) {
			InputMultiSelect select = (InputMultiSelect) getInput(description);
			if (select != null) {
				String key = description.getTitle();
				Set<? extends IDropDownItem> values = select.getSelectedItems();
				if (user == null)
					object.setMultiSelectItems( key, values );
				else
					object.setMultiSelectItems(user, key, values);
			}
		}

		/**
		 * No-ops, matching population, which creates no inputs for these types.
		 */
		public void visitDateCustomField(final MetaDataDescription description, MetaDataObject object) {
		}

		public void visitIntegerCustomField(final MetaDataDescription description, MetaDataObject object) {
		}

		public void visitCharacterCustomField(final MetaDataDescription description, MetaDataObject object) {
		}
	}

	private class FormToMapMetaDataVisitor implements IMetaDataVisitor {
		private Map map;

		private IFormInput getInput(final MetaDataDescription description) {
			return _form.getInputByName(Strings.toJavaIdentifier(description.getTitle()));
		}

		FormToMapMetaDataVisitor(Map map) {
			this.map = map;
		}

		public void visitStringCustomField(MetaDataDescription description, MetaDataObject object) {
			final IFormInput input= getInput(description);
			map.put(description.getTitle(), input.getValue());
		}

		public void visitBigStringCustomField(MetaDataDescription description, MetaDataObject object) {
			final IFormInput input= getInput(description);
			map.put(description.getTitle(), input.getValue());
		}

		public void visitSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			final IFormInput input= getInput(description);
			// Stores the drop-down id, not the raw posted text. Tree selections share this path.
			map.put(description.getTitle(), MetaDataObject.getDropDownValueAsId(input.getValue()));
		}

		public void visitTreeSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			visitSelectionCustomField(description, object);
		}

		public void visitMultiSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			final InputMultiSelect input= (InputMultiSelect) getInput(description);
			map.put(description.getTitle(), MetaDataUtilities.convertMetaDataItemsToItemIds(input.getSelectedItems()));
		}

		public void visitDateCustomField(MetaDataDescription description, MetaDataObject object) {
		}

		public void visitIntegerCustomField(MetaDataDescription description, MetaDataObject object) {
		}

		public void visitCharacterCustomField(MetaDataDescription description, MetaDataObject object) {
		}
	}

	/**
	 * Collects validation messages keyed by input. Only non-null messages are recorded.
	 */
	private class FormValidatorMetaDataVisitor implements IMetaDataVisitor {
		private Map map;

		FormValidatorMetaDataVisitor(Map errorMap) {
			map = errorMap;
		}

		public void visitStringCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitBigStringCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitTreeSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitMultiSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitDateCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitIntegerCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		public void visitCharacterCustomField(MetaDataDescription description, MetaDataObject object) {
			visitAnything(description);
		}

		private void visitAnything(MetaDataDescription description) {
			final IFormInput input= _form.getInputByName(Strings.toJavaIdentifier(description.getTitle()));
			// Validates the posted value for every field type, including date, integer and
			// character.
			final String error = description.validateInput(input.getValue());
			if (error != null)
				map.put(input, error);
		}
	}

	private Form _form;
	private Predicate<MetaDataDescription> _shouldVisit;
}
