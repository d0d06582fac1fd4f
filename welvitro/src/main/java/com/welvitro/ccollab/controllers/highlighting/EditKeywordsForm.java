/*
 * Builds a form with a multi-line keywords field and a single-line extra keyword characters field.
 * Both fields are prefilled from the inherited schemaData when the form is constructed, and the
 * submitted text is written back to that same schemaData on save. createControls runs after the
 * super call, since the defaults are read from schemaData.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

public class EditKeywordsForm extends BaseHighlightingForm
{
	/**
	 * Serves as the form id and as the prefix of each input name, giving
	 * "edit_keywords_form_keywords" and "edit_keywords_form_extraKeywordChars".
	 */
	static private final String FORM_ID = "edit_keywords_form";
	private InputTextArea keywords_InputText = null;
	private InputText extraKeywordChars_InputText = null;

	public EditKeywordsForm( HighlightingController controller, IHighlightingSchema schema )
	{
		super( FORM_ID, controller, schema );
		setHasSubmit( true );
		setHasRevert( true );

		createControls();
	}

	private void createControls()
	{
		keywords_InputText = new InputTextArea();
		keywords_InputText.setName( FORM_ID + "_keywords" );
		keywords_InputText.setTitle( "Keywords" );
		keywords_InputText.setEncodedHelpDoc( "List of keywords used by the language. Each keyword must be specified on a separate string." );
		// A minimum length of 0 lets the keyword list be cleared entirely; the maximum is 16384
		// characters.
		keywords_InputText.setMinLength( 0 );
		keywords_InputText.setMaxLength( 16384 );
		keywords_InputText.setNumRows( 20 );
		keywords_InputText.setDefaultValue( schemaData.getKeywordsRawData() );
		addInput( keywords_InputText );

		extraKeywordChars_InputText = new InputText();
		extraKeywordChars_InputText.setName( FORM_ID + "_extraKeywordChars" );
		extraKeywordChars_InputText.setTitle( "Extra keyword chars" );
		extraKeywordChars_InputText.setEncodedHelpDoc( "List of characters that may occur in keywords, in addition to letters and digits." );
		extraKeywordChars_InputText.setMinLength( 0 );
		extraKeywordChars_InputText.setMaxLength( 64 );
		extraKeywordChars_InputText.setDefaultValue( schemaData.getExtraKeywordCharsRawData() );
		addInput( extraKeywordChars_InputText );
	}

	@Override
	public boolean saveData()
	{
		// When shouldSubmitData reports nothing to submit, the schema is left untouched and false
		// is returned.
		if( !shouldSubmitData() )
			return false;

		// Both values are stored as raw, unparsed text, exactly as the inputs return them.
		schemaData.setKeywordsRawData( keywords_InputText.getValue() );
		schemaData.setExtraKeywordCharsRawData( extraKeywordChars_InputText.getValue() );

		return true;
	}

}
