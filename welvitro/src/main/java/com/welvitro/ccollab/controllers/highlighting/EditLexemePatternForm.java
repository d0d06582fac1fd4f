/*
 * Edits one lexeme pattern (its title, description, regular expression and nine boolean flags) for
 * a single lexeme type, under a form id built from that type's name. The constructor creates the
 * controls and prefills them from the controller's current lexeme pattern; if there is none, they
 * keep their initial values. On save, the form takes the current pattern, or has the highlighting
 * manager create one when none exists and the controller's schema id is not -1. It then copies
 * every field into the pattern, calls save when the pattern is an EngineObjectBase, and resets the
 * controller's highlighting cache.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.Strings;

public class EditLexemePatternForm extends BaseHighlightingForm
{
	/**
	 * Has one %s slot that takes the lowercase type name, so a type named "Comment" yields
	 * "edit_comment_pattern_form".
	 */
	static private final String FORM_ID = "edit_%s_pattern_form";

	private final LexemeType lexemeType;

	private InputTextArea patternRegEx_InputText;
	private InputText patternTitle_InputText;
	private InputTextArea patternDescription_InputText;
	private InputCheckbox isUnixLinesEnabled_Checkbox;
	private InputCheckbox isCaseInsensitiveEnabled_Checkbox;
	private InputCheckbox isCommentsEnabled_Checkbox;
	private InputCheckbox isMultiLineEnabled_Checkbox;
	private InputCheckbox isLiteralEnabled_Checkbox;
	private InputCheckbox isDotAllEnabled_Checkbox;
	private InputCheckbox isUnicodeCaseEnabled_Checkbox;
	private InputCheckbox isCanonEqEnabled_Checkbox;
	private InputCheckbox isUnicodeCharacterClassEnabled_Checkbox;

	public EditLexemePatternForm( HighlightingController controller, LexemeType lexemeType )
	{
		// The id comes from a static helper because it has to be computed inside the super call,
		// before any instance state exists.
		super( getUniqueFormId( lexemeType ), controller );

		this.lexemeType = lexemeType;

		setSubmitTitle( "Save" );
		setHasRevert( true );
		setScrollPreserved( false );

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
		patternTitle_InputText = new InputText();
		// Input names are prefixed with the form's name, which contains the lexeme type, so forms
		// for different types get distinct field names.
		patternTitle_InputText.setName( this.getName() +  "_pattern_title" );
		patternTitle_InputText.setTitle( "Title" );
		// Requires between 1 and 127 characters, and setTrimInput asks for surrounding whitespace
		// to be trimmed.
		patternTitle_InputText.setMinLength( 1 );
		patternTitle_InputText.setMaxLength( 127 );
		patternTitle_InputText.setTrimInput( true );
		addInput( patternTitle_InputText );

		patternDescription_InputText = new InputTextArea();
		patternDescription_InputText.setName( this.getName() +  "_pattern_description" );
		patternDescription_InputText.setTitle( "Description" );
		// No minimum length is set for the description; only the 255-character maximum applies.
		patternDescription_InputText.setMaxLength( 255 );
		patternDescription_InputText.setNumRows( 5 );
		addInput( patternDescription_InputText );

		patternRegEx_InputText = new InputTextArea();
		patternRegEx_InputText.setName( this.getName() +  "_pattern_reg_ex" );
		patternRegEx_InputText.setTitle( "Regular Expression" );
		patternRegEx_InputText.setMaxLength( 1023 );
		patternRegEx_InputText.setNumRows( 5 );
		patternRegEx_InputText.setValidator( new IInputValidator()
		{
			// Returns an error message for null or empty input and null otherwise; a null result
			// lets the value pass.
			@Override public String validate( String input )
			{
				if( Strings.isNullOrEmpty( input ) )
					return "Regular expression value cannot be empty";
				return null;
			}
		} );
		addInput( patternRegEx_InputText );

		// Each of the nine checkboxes maps to one boolean getter and setter on the pattern, and
		// displayData and updateData handle them in the same order.
		isUnixLinesEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_unix_lines" );
		isUnixLinesEnabled_Checkbox.setTitle( "Enable Unix lines mode" );
		addInput( isUnixLinesEnabled_Checkbox );

		isCaseInsensitiveEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_case_insensitive" );
		isCaseInsensitiveEnabled_Checkbox.setTitle( "Enable case-insensitive matching" );
		addInput( isCaseInsensitiveEnabled_Checkbox );

		isCommentsEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_comments" );
		isCommentsEnabled_Checkbox.setTitle( "Permit whitespace and comments in RegEx" );
		addInput( isCommentsEnabled_Checkbox );

		isMultiLineEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_multi_line" );
		isMultiLineEnabled_Checkbox.setTitle( "Enable multiline mode" );
		addInput( isMultiLineEnabled_Checkbox );

		isLiteralEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_literal" );
		isLiteralEnabled_Checkbox.setTitle( "Enable literal parsing of the regEx" );
		addInput( isLiteralEnabled_Checkbox );

		isDotAllEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_dot_all" );
		isDotAllEnabled_Checkbox.setTitle( "Enable dotall mode" );
		addInput( isDotAllEnabled_Checkbox );

		isUnicodeCaseEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_unicode_case" );
		isUnicodeCaseEnabled_Checkbox.setTitle( "Enable Unicode-aware case folding" );
		addInput( isUnicodeCaseEnabled_Checkbox );

		isCanonEqEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_canon_eq" );
		isCanonEqEnabled_Checkbox.setTitle( "Enable canonical equivalence" );
		addInput( isCanonEqEnabled_Checkbox );

		isUnicodeCharacterClassEnabled_Checkbox = InputCheckbox.create( getName() + "_reg_ex_unicode_character" );
		isUnicodeCharacterClassEnabled_Checkbox.setTitle( "Enable the Unicode version character classes" );
		addInput( isUnicodeCharacterClassEnabled_Checkbox );

		// Runs last, so every control exists before defaults are assigned; calling it earlier
		// would dereference unset fields.
		displayData();
	}

	private void displayData()
	{
		HighlightingController controller = getController();
		ILexemePatternDataAccess lexemePattern = controller.getLexemePattern();

		// With no current pattern, all fields keep the values they were created with.
		if( lexemePattern != null )
		{
			patternTitle_InputText.setDefaultValue( lexemePattern.getTitleRawData() );
			patternDescription_InputText.setDefaultValue( lexemePattern.getDescriptionRawData() );
			patternRegEx_InputText.setDefaultValue( lexemePattern.getRegExRawData() );

			isUnixLinesEnabled_Checkbox.setChecked( lexemePattern.getUnixLinesEnabled() );
			isCaseInsensitiveEnabled_Checkbox.setChecked( lexemePattern.getCaseInsensitiveEnabled() );
			isCommentsEnabled_Checkbox.setChecked( lexemePattern.getCommentsEnabled() );
			isMultiLineEnabled_Checkbox.setChecked( lexemePattern.getMultiLineEnabled() );
			isLiteralEnabled_Checkbox.setChecked( lexemePattern.getLiteralEnabled() );
			isDotAllEnabled_Checkbox.setChecked( lexemePattern.getDotAllEnabled() );
			isUnicodeCaseEnabled_Checkbox.setChecked( lexemePattern.getUnicodeCaseEnabled() );
			isCanonEqEnabled_Checkbox.setChecked( lexemePattern.getCanonEqEnabled() );
			isUnicodeCharacterClassEnabled_Checkbox.setChecked( lexemePattern.getUnicodeCharacterClassEnabled() );
		}
	}

	private void updateData( ILexemePatternDataAccess lexemePattern )
	{
		// Does nothing for null, which is what saveData passes when no pattern exists and the
		// schema id is -1.
		if( lexemePattern == null )
			return;

		lexemePattern.setTitleRawData( patternTitle_InputText.getValue() );
		lexemePattern.setDescriptionRawData( patternDescription_InputText.getValue() );
		lexemePattern.setRegExRawData( patternRegEx_InputText.getValue() );
		lexemePattern.setUnixLinesEnabled( isUnixLinesEnabled_Checkbox.isChecked() );
		lexemePattern.setCaseInsensitiveEnabled( isCaseInsensitiveEnabled_Checkbox.isChecked() );
		lexemePattern.setCommentsEnabled( isCommentsEnabled_Checkbox.isChecked() );
		lexemePattern.setMultiLineEnabled( isMultiLineEnabled_Checkbox.isChecked() );
		lexemePattern.setLiteralEnabled( isLiteralEnabled_Checkbox.isChecked() );
		lexemePattern.setDotAllEnabled( isDotAllEnabled_Checkbox.isChecked() );
		lexemePattern.setUnicodeCaseEnabled( isUnicodeCaseEnabled_Checkbox.isChecked() );
		lexemePattern.setCanonEqEnabled( isCanonEqEnabled_Checkbox.isChecked() );
		lexemePattern.setUnicodeCharacterClassEnabled( isUnicodeCharacterClassEnabled_Checkbox.isChecked() );

		// Only EngineObjectBase instances are saved here; other implementations receive the new
		// values, but this form makes no save call on them.
		if( lexemePattern instanceof EngineObjectBase )
			( ( EngineObjectBase )lexemePattern ).save( true );
	}

	@Override
	public boolean saveData()
	{
		if( !shouldSubmitData() )
			return false;

		HighlightingController controller = getController();

		ILexemePatternDataAccess lexemePattern = controller.getLexemePattern();
		// Falls back to creating a pattern for this form's lexeme type under the controller's
		// schema.
		if( lexemePattern == null )
		{
			Integer schemaId = controller.getSchemaId();

			// A schema id of -1 prevents creation; lexemePattern then stays null, updateData
			// returns early, and the cache is still reset and true returned.
			if( schemaId.intValue() != -1 )
			{
				lexemePattern = getHighlightingManager().createLexemePattern(
						schemaId,
						lexemeType,
						false );
			}
		}

		updateData( lexemePattern );
		// The cache is reset after the write, so cached highlighting does not outlive the changed
		// pattern data.
		controller.resetHighlightingCache();

		return true;
	}
}
