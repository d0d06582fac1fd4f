/*
 * Shows and saves, for one lexeme type, the schema flag that overrides patterns inherited from a
 * parent schema. The checkbox is created only when the schema has a non-blank parent GUID.
 * displayData picks the schemaData getter that matches the lexeme type to set the box, and
 * saveData writes the box state through the matching setter. A type not covered by the switches
 * leaves the box unchecked on display and makes saveData return false.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.html.form.InputCheckbox;

import org.apache.commons.lang.StringUtils;

public class EditLexemePatternsDataForm extends BaseHighlightingForm
{
	/**
	 * Uses the same format as the pattern form but a different suffix, so "Comment" yields
	 * "edit_comment_patterns_data_form" and the two form ids never collide.
	 */
	static private final String FORM_ID = "edit_%s_patterns_data_form";

	private final LexemeType lexemeType;

	private InputCheckbox isOverrideInheritedPatterns_Checkbox = null;

	public EditLexemePatternsDataForm(
			HighlightingController controller,
			IHighlightingSchema schema,
			LexemeType lexemeType )
	{
		super( getUniqueFormId( lexemeType ), controller, schema );

		this.lexemeType = lexemeType;

		setHasSubmit( true );
		setHasRevert( true );

		createControls();
	}

	private static String getUniqueFormId( LexemeType lexemeType )
	{
		String lexemeTypeName = lexemeType.getName();
		return String.format(
				FORM_ID,
				lexemeTypeName.toLowerCase() );
	}

	private void createControls()
	{
		String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();
		// Without a parent there is nothing to override, so no checkbox is added to this form.
		if( StringUtils.isNotBlank( parentSchemaGuid ) )
		{
			isOverrideInheritedPatterns_Checkbox = InputCheckbox.create( getName() +  "_override_inherited_patterns" );
			isOverrideInheritedPatterns_Checkbox.setTitle( "Override inherited patterns" );
			isOverrideInheritedPatterns_Checkbox.setEncodedHelpDoc( "Enable if you want to ignore the patterns inherited from the base schema and define its own set of patterns." );
			addInput( isOverrideInheritedPatterns_Checkbox );
		}

		displayData();
	}

	private void displayData()
	{
		// Skipped when createControls added no checkbox.
		if( isOverrideInheritedPatterns_Checkbox != null )
		{
			// Stays false for any lexeme type that the switch does not list, so such types display
			// an unchecked box.
			boolean isOverride = false;
			switch( lexemeType )
			{
			case COMMENT:
				isOverride = schemaData.isOverrideCommentPatterns();
				break;
			case CONSTANT:
				isOverride = schemaData.isOverrideConstantPatterns();
				break;
			case FUNCTIONAL:
				isOverride = schemaData.isOverrideFunctionalPatterns();
				break;
			case INNER:
				isOverride = schemaData.isOverrideInnerPatterns();
				break;
			case KEYWORD:
				isOverride = schemaData.isOverrideKeywordPatterns();
				break;
			case STRING:
				isOverride = schemaData.isOverrideStringPatterns();
				break;
			}
			isOverrideInheritedPatterns_Checkbox.setChecked( isOverride );
		}
	}

	@Override
	public boolean saveData()
	{
		if( !shouldSubmitData() )
			return false;

		// The checkbox state goes to the setter that belongs to this form's lexeme type; the other
		// five override flags stay unchanged.
		boolean isOverride = isOverrideInheritedPatterns_Checkbox.isChecked();
		switch( lexemeType )
		{
		case COMMENT:
			schemaData.setOverrideCommentPatterns( isOverride );
			break;
		case CONSTANT:
			schemaData.setOverrideConstantPatterns( isOverride );
			break;
		case FUNCTIONAL:
			schemaData.setOverrideFunctionalPatterns( isOverride );
			break;
		case INNER:
			schemaData.setOverrideInnerPatterns( isOverride );
			break;
		case KEYWORD:
			schemaData.setOverrideKeywordPatterns( isOverride );
			break;
		case STRING:
			schemaData.setOverrideStringPatterns( isOverride );
			break;
		// For a lexeme type outside the six handled cases nothing is stored, and false is returned
		// as if nothing had been submitted.
		default:
			return false;
		}

		return true;
	}
}
