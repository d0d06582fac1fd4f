/*
 * Renders and saves a tab for a highlighting schema's keywords and extra keyword characters, and
 * shows read-only copies of the values its ancestor schemas define. The tab wraps two forms: a
 * data form printed only when the schema has a non-blank parent GUID, and the main editing form.
 * saveData forwards to each form that reports data to submit. printTabContent prints in a fixed
 * order: the tutorial, the optional parameters form, the main form in a titled box, the inherited
 * extra keyword chars and then the inherited keywords. Each inherited section walks the parent
 * chain through getParentSchema until it reaches null.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EditKeywordsTab extends BaseHighlightingTab
{
	private final BaseHighlightingForm editStringsDataForm;
	private final BaseHighlightingForm editStringsForm;

	public EditKeywordsTab(
			String tabId,
			String tabTitle,
			String tabHint,
			IHighlightingSchema schema,
			BaseHighlightingForm editStringsDataForm,
			BaseHighlightingForm editStringsForm
			)
	{
		super(
				tabId,
				tabTitle,
				tabHint,
				schema,
				new Form[] { editStringsDataForm, editStringsForm },
				editStringsDataForm.getController()
				);
		this.editStringsDataForm = editStringsDataForm;
		this.editStringsForm = editStringsForm;
	}

	/**
	 * Joins whatever schema.getKeywords returns, one entry per line, and stripEnd drops trailing
	 * newlines so the text never ends in an empty line.
	 */
	protected String getKeywords()
	{
		List<String> keywords = schema.getKeywords();
		String result = StringUtils.join( keywords, '\n' );
		return StringUtils.stripEnd(
				result,
				"\n" );
	}

	protected String getOwnKeywords(IHighlightingSchema schema)
	{
		// Reads the raw text stored on the given schema itself, not the merged list, so that
		// callers can tell a schema's own keywords from its ancestors'.
		IHighlightingSchemaDataAccess schemaDataAccess = getSchemaDataAccess( schema );
		String keywordsRawData = schemaDataAccess.getKeywordsRawData();

		List<String> normalizedKeywords = new ArrayList<String>();
		// Splits on CRLF, LF, a lone CR, semicolons, commas or any run of whitespace, so
		// "if;else\nwhile" becomes "if", "else" and "while".
		normalizedKeywords.addAll( Arrays.asList( keywordsRawData.split( "\\r?\\n|\\r|;|,|\\s+" ) ) );

		// Rejoins with newlines so the result has the same separator as getKeywords before the two
		// lengths are compared in printParentKeywords.
		String result = StringUtils.join( normalizedKeywords, '\n' );
		return StringUtils.stripEnd( result, "\n" );
	}

	private void printParentKeywords(HtmlWriter out) throws IOException
	{
		String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();
		// A schema without a parent has nothing inherited, so the whole section is skipped.
		if( StringUtils.isBlank( parentSchemaGuid ) )
			return;

		String allKeywords = getKeywords();
		String ownKeywords = getOwnKeywords( schema );
		if( allKeywords.isEmpty() )
			return;

		// A length difference between the effective text and the own text is taken to mean that
		// ancestors contribute keywords. For example, own "if\nelse" (7 chars) against all
		// "if\nelse\nwhile" (13 chars) shows the section, while equal lengths print nothing.
		if( allKeywords.length() != ownKeywords.length() )
		{
			CommonHtml.printTitleBoxStart( out, "Inherited Keywords" );
			// The finally block closes the title box even if writing fails partway, which keeps
			// the opened box balanced.
			try
			{
				CommonHtml.printTitleBoxStartContent( out );

				IHighlightingSchema parentSchema = schema.getParentSchema();
				// Visits every ancestor up to the root; an ancestor whose own keywords are blank
				// gets no heading or field.
				while( parentSchema != null )
				{
					String strings = getOwnKeywords( parentSchema );
					if( StringUtils.isNotBlank( strings ) )
					{
						out.print( String.format(
								"<h2>Keywords inherited from the '%s' schema</h2>",
								parentSchema.getTitle() ) );
						InputTextArea parentStringsInputTextArea = new InputTextArea();
						parentStringsInputTextArea.setReadOnly( true );
						parentStringsInputTextArea.setDefaultValue( strings );
						parentStringsInputTextArea.printFormElement( getController(), out );
					}

					parentSchema = parentSchema.getParentSchema();
				}
			}
			finally
			{
				CommonHtml.printTitleBoxEnd( out );
			}
		}
	}

	@Override
	public void saveData()
	{
		// Each form is checked separately, so one request can save both forms, one of them or
		// neither.
		if( editStringsDataForm.shouldSubmitData() )
			editStringsDataForm.saveData();

		if( editStringsForm.shouldSubmitData() )
			editStringsForm.saveData();
	}

	@Override
	public void printTabContent( HtmlWriter out ) throws IOException
	{
		printTabTutorial( out );

		String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();

		// The parameters form appears only for schemas that have a parent.
		if( StringUtils.isNotBlank( parentSchemaGuid ) )
		{
			out.println( Strings.indentHeaderHtml( "Configure parameters" ) );
			editStringsDataForm.printAsLongForm( getController(), out );
			out.println( "<BR>" );
		}

		CommonHtml.printTitleBoxStart( out, String.format(
				"%s",
				schema.getTitle() ) );
		try
		{
			CommonHtml.printTitleBoxStartContent( out );
			editStringsForm.printAsLongForm( getController(), out );
		}
		finally
		{
			CommonHtml.printTitleBoxEnd( out );
		}

		printParentExtraKeywordChars( out );

		printParentKeywords( out );
	}

	private void printParentExtraKeywordChars( HtmlWriter out ) throws IOException
	{
		String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();
		if( StringUtils.isBlank( parentSchemaGuid ) )
			return;

		String allExtraKeywordChars = getExtraKeywordChars();
		String ownExtraKeywordChars = getOwnExtraKeywordChars( schema );
		if( allExtraKeywordChars.isEmpty() )
			return;

		// Uses the same length test as the keywords section: differing lengths mean that ancestors
		// add characters.
		if( allExtraKeywordChars.length() != ownExtraKeywordChars.length() )
		{
			CommonHtml.printTitleBoxStart( out, "Inherited extra keyword chars" );
			try
			{
				CommonHtml.printTitleBoxStartContent( out );

				IHighlightingSchema parentSchema = schema.getParentSchema();
				while( parentSchema != null )
				{
					String extraKeywordChars = getOwnExtraKeywordChars( parentSchema );
					if( StringUtils.isNotBlank( extraKeywordChars ) )
					{
						out.print( String.format(
								"<h2>Extra keyword chars inherited from the '%s' schema</h2>",
								parentSchema.getTitle() ) );
						InputText parentExtraKeywordCharsInputTextArea = new InputText();
						parentExtraKeywordCharsInputTextArea.setReadOnly( true );
						parentExtraKeywordCharsInputTextArea.setDefaultValue( extraKeywordChars );
						parentExtraKeywordCharsInputTextArea.printFormElement( getController(), out );
					}

					parentSchema = parentSchema.getParentSchema();
				}
			}
			finally
			{
				CommonHtml.printTitleBoxEnd( out );
			}
		}
	}

	private String getOwnExtraKeywordChars(IHighlightingSchema schema)
	{
		IHighlightingSchemaDataAccess schemaDataAccess = getSchemaDataAccess( schema );
		// Returns the given schema's own raw value, while getExtraKeywordChars returns the
		// schema's effective value.
		return schemaDataAccess.getExtraKeywordCharsRawData();
	}

	private String getExtraKeywordChars()
	{
		return schema.getExtraKeywordChars();
	}
}
