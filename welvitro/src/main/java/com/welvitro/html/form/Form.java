/*
 * Renders a list of form inputs as HTML in several table layouts (long, wide, columned, rowed,
 * mini, plus single-group variants) and reads a submitted servlet request back into those inputs.
 * Every full-form layout begins with printFormStart, which writes the form tag, a hidden
 * "submitted" marker named after the form, and a fresh per-session token, and ends with
 * printFormEnd. loadInputData later looks for that marker, checks the HTTP method and, for POST,
 * the token, copies parameter values or uploaded files into the inputs, and validates them. Errors
 * go into the validationErrors map, which the layouts read to mark failing cells. The token is
 * removed from the session only after a fully valid load, so a page must be rendered before its
 * POST can pass.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataTable;
import com.welvitro.upload.MultipartRequestWrapper;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.owasp.esapi.ESAPI;

/**
 * Instances carry per-request state: submitted, submittedButton and validationErrors are set by
 * loadInputData and read by the print methods, and none of them is reset by the code here.
 */
public class Form
{
	/**
	 * Raw script printed after the long-form table by printFormJavaScript; null or empty prints
	 * nothing.
	 */
	private String javaScript;

	private static final Log	LOG	= LogFactory.getLog(Form.class);

	/**
	 * One shared generator supplies the 32 random bytes mixed into every token by generateToken.
	 */
	private static final SecureRandom	TOKEN_RANDOM	= new SecureRandom();

	public Form()
	{
	}

	/**
	 * Assigns the name directly, so the hyphen check in setName is not applied here.
	 */
	public Form(String name)
	{
		this.name = name;
	}

	public String getJavaScript()
	{
		return javaScript;
	}

	public void setJavaScript(String javaScript)
	{
		this.javaScript = javaScript;
	}

	/**
	 * When true, the generated submit handler re-enables every element of the form before
	 * returning, so inputs disabled in the page are still sent.
	 */
	public boolean shouldEnableInputsOnSubmit()
	{
		return enableInputsOnSubmit;
	}

	public void setEnableInputsOnSubmit(boolean enable)
	{
		enableInputsOnSubmit = enable;
	}

	/**
	 * Subclass hook: a non-blank return is placed before "this.form.reset();" in the revert
	 * button's onClick; null gives a plain reset.
	 */
	protected String getOnBeforeRevert()
	{
		return null;
	}

	/**
	 * The non-recursive call returns the live inputs list, so changes to it change the form. The
	 * recursive call builds a new list in which each container's getSub list follows the container
	 * itself; entries inside that sub list are not scanned again.
	 */
	public List<IFormInput> getInputs(boolean recursive)
	{
		if (!recursive)
			return inputs;

		ArrayList<IFormInput> result = new ArrayList<IFormInput>(inputs.size());

		for (IFormInput input : inputs)
		{
			result.add(input);
			if (input instanceof IFormInputContainer)
				result.addAll(((IFormInputContainer) input).getSub());
		}

		return result;
	}


	/**
	 * Does nothing when the input is absent. The index is applied after removal, so moving a to
	 * index 2 in [a, b, c] yields [b, c, a]; an index beyond the shortened list throws
	 * IndexOutOfBoundsException.
	 */
	public void setInputPosition(IFormInput input, int index)
	{
		int current = inputs.indexOf(input);
		if (current == -1)
			return;

		inputs.remove(current);
		inputs.add(index, input);
	}


	/**
	 * The first input whose name equals the argument wins; a null name argument matches nothing
	 * and gives null.
	 */
	public IFormInput getInputByName(String name, boolean recursive)
	{
		List<IFormInput> inputList = getInputs(recursive);

		for (IFormInput input : inputList)
		{
			if (input.getName().equals(name))
				return input;
		}

		return null;
	}


	/**
	 * Searches only top-level inputs, like getInputByName(name, false) but without going through
	 * getInputs.
	 */
	public IFormInput getInputByName(String name)
	{
		for (IFormInput input : inputs)
		{
			if (input.getName().equals(name))
				return input;
		}

		return null;
	}


	/**
	 * Sets the input's back-reference to this form; removeInput drops the input from the list
	 * without touching that reference.
	 */
	public void addInput(IFormInput input)
	{
		inputs.add(input);
		input.setForm(this);
	}


	public boolean removeInput(IFormInput input)
	{
		return inputs.remove(input);
	}


	/**
	 * Buttons in submits are kept apart from inputs, so they are absent from getInputs, the query
	 * string and getFormData, and are printed only by printFormSubmit.
	 */
	public void addSubmit(InputButton submit)
	{
		submits.add(submit);
		submit.setForm(this);
	}


	public ArrayList<InputButton> getSubmits()
	{
		return submits;
	}


	/**
	 * Null values fall back to the default. The separator is the "&amp;" entity, so the result is
	 * meant for HTML markup.
	 */
	public String getQueryString()
	{
		// Only top-level inputs are included; containers contribute their own name and value, not
		// their sub-inputs.
		StringBuilder result = new StringBuilder(40);

		Iterator<IFormInput> iterInputs = inputs.iterator();

		while (iterInputs.hasNext())
		{
			IFormInput formInput = iterInputs.next();

			result.append(HtmlWriter.urlEncode(formInput.getName()));
			result.append('=');

			String value = formInput.getValue();

			if (value == null)
				value = formInput.getDefaultValue();

			result.append(HtmlWriter.urlEncode(value));

			// The separator goes only between pairs, so two inputs give
			// name1=value1&amp;name2=value2 with nothing trailing.
			if (iterInputs.hasNext())
				result.append("&amp;");
		}

		return result.toString();
	}


	/**
	 * Fills the caller's map. A container adds its whole getFormData map, which replaces any
	 * earlier entries with the same keys; a plain input is added only when its value is non-null
	 * and either defaults are wanted or isInputValueDefault says the value differs from the
	 * default.
	 */
	public void getFormData(Map<String, String> data, boolean includeDefaults, boolean withSubmitted)
	{
		for (IFormInput input : getInputs(false))
		{
			if (input instanceof IFormInputContainer)
			{
				IFormInputContainer inputMulti = (IFormInputContainer) input;
				data.putAll(inputMulti.getFormData(includeDefaults));
			}
			else
			{
				String value = input.getValue();

				if (value != null && (includeDefaults || !isInputValueDefault(value, input.getDefaultValue())))
					data.put(input.getName(), value);
			}
		}

		// Adds the same marker key that wasFormSubmitted looks for, with value "1".
		if (withSubmitted)
		{
			data.put("formSubmitted" + getName(), "1");
		}
	}


	/**
	 * Null always counts as default, and an empty string counts only when there is no default:
	 * ("", null) gives true, ("", "a") false, ("a", "a") true.
	 */
	static boolean isInputValueDefault(String value, String defaultValue)
	{
		if (value == null)
			return true;
		else if (value.equals(defaultValue))
			return true;
		else if (value.length() == 0 && defaultValue == null)
			return true;
		else
			return false;
	}


	/**
	 * Returns true without doing anything when the form's marker is absent. Otherwise it returns
	 * false if the POST token fails, any input validation fails, or form-level validation leaves
	 * errors. A wrong HTTP method is only logged: submitted stays false but the inputs are still
	 * loaded.
	 */
	public boolean loadInputData(FormContainer container, HttpServletRequest request)
	{
		boolean result = true;

		Map inputData = request.getParameterMap();

		if (wasFormSubmitted(inputData))
		{
			// The comparison uses equals, so the configured method must match the request's method
			// string exactly, such as POST.
			if (method.equals(request.getMethod()))
				submitted = true;
			else
				LOG.info("Invalid submission method: form " + name + " should be submitted with method " + method);

			// Only POST requests are token-checked. reset is false so a failed check does not
			// consume the saved token; the token is removed at the end only after every check
			// passes.
			if ("POST".equals(request.getMethod()) && !isTokenValid(inputData, request, false) )
			{
				LOG.info("Invalid security token: form " + name);
				container.appendError("Invalid security token: form security token is not valid anymore. Try to perform action one more time.");
				result = false;
			}

			// Recursive, so container sub-inputs are filled too. An input with no parameter is
			// handled in one of three ways: in a multipart request a non-checkbox input looks for
			// an uploaded file and is validated; a checkbox is set unchecked, since browsers send
			// nothing for an unchecked box; any other absent input keeps its value and is not
			// validated.
			for (IFormInput input : getInputs(true))
			{
				// The servlet parameter map normally holds String[] values; any other type is
				// wrapped into a one-element array using toString.
				Object rawValue = inputData.get(input.getName());

				if (rawValue != null)
				{
					String[] valueArray;

					if (rawValue instanceof String[])
					{
						valueArray = (String[]) rawValue;
					}
					else
					{
						valueArray = new String[] { rawValue.toString() };
					}

					// Multi-valued inputs receive every submitted value; other inputs get only the
					// first, so for a=1&a=2 a single-valued input ends up with "1".
					if (input instanceof IInputMultiValued)
						((IInputMultiValued)input).setValueArray(valueArray);
					else
						input.setValue(valueArray[0]);

					String validationError = input.validate();

					if (validationError != null)
					{
						registerValidationError(container,input, validationError);
						result = false;
					}
				}
				else if (request instanceof MultipartRequestWrapper && !(input instanceof InputCheckbox))
				{
					// Validation below runs whether or not a file was found, so an input that
					// requires a value still reports an error when nothing was uploaded.
					MultipartRequestWrapper wrapper = (MultipartRequestWrapper)request;

					FileItem item = wrapper.getUploadFile(input.getName());

					if (item != null)
					{
						try
						{
							input.setInputStream(item.getInputStream());
							input.setValue(item.getName());
						}
						catch (IOException ioe)
						{
							// The upload error is reported to the container but does not set
							// result to false; validate still runs on the input.
							container.appendError("Error uploading file: " + item.getName());
						}
					}

					String validationError = input.validate();

					if (validationError != null)
					{
						registerValidationError(container, input, validationError);
						result = false;
					}
				}
				else if (input instanceof InputCheckbox)
				{
					((InputCheckbox) input).setChecked(false);
				}
			}

			// A "buttonSubmit" parameter comes from the default submit button printed by
			// printFormDefaultSubmit, and its title is recorded; otherwise the extra submit
			// buttons and then input buttons are matched by parameter name.
			if (!inputData.containsKey("buttonSubmit"))
			{
				for (InputButton button : submits)
				{
					if (inputData.containsKey(button.getName()))
					{
						submittedButton = button.getTitle();
						break;
					}
					else if (inputData.containsKey(button.getName() + ".x"))
					{
						// Image buttons send their click coordinates as name.x and name.y rather
						// than name, so the ".x" key also identifies the button.
						submittedButton = button.getTitle();
						break;
					}
				}

				// submittedButton is not cleared at the start of the call, so a title from an
				// earlier load on this instance stays when no button matches now.
				if (null == submittedButton)
				{
					// Unlike the submits loop there is no break, so when several input buttons
					// match, the last one in the list wins.
					for (IFormInput input : inputs)
					{
						if (input instanceof InputButton)
						{
							InputButton button = (InputButton) input;

							if (inputData.containsKey(button.getName()))
							{
								submittedButton = button.getTitle();
							}
						}
					}
				}
			}
			else
			{
				submittedButton = getSubmitTitle();
			}

			// Form-level validate runs only if every input passed. hasValidationErrors reads the
			// whole map, which nothing in this class clears, so errors registered on an earlier
			// call also make the result false.
			if (result)
			{
				validate(container);
				result = !hasValidationErrors();
			}

			// The token is consumed only on full success, so a rejected submission can be
			// corrected and posted again with the same token.
			if (result)
				resetToken( request );
		}

		return result;
	}


	/**
	 * Any value for the marker key, even an empty string, counts as a submission.
	 */
	protected boolean wasFormSubmitted(Map inputData)
	{
		return inputData.get("formSubmitted" + getName()) != null;
	}

	/**
	 * Hook for form-level checks; implementations report problems through registerValidationError.
	 * The base version adds nothing.
	 */
	public void validate(FormContainer wizard)
	{
	}

	public boolean hasValidationErrors()
	{
		return !validationErrors.isEmpty();
	}

	/**
	 * A read-only view over the live map, so it reflects errors registered after the call.
	 */
	public Map<IFormInput, List<String>> getValidationErrors()
	{
		return Collections.unmodifiableMap(validationErrors);
	}

	/**
	 * Blank messages are ignored. The message is passed through the default text decorator with
	 * the HTML content encoder before it is stored and shown.
	 */
	public void registerValidationError(FormContainer container, IFormInput input, String error)
	{
		if (StringUtils.isNotBlank(error))
		{
			String encodedError = CollabReusable.getDefaultTextDecorator().decorate(error, HtmlContentEncoder.INSTANCE);
			// Only errors tied to an input enter the map; an error with a null input reaches the
			// container alone, so hasValidationErrors stays false for it and loadInputData can
			// still return true.
			if (input != null)
			{
				if(!validationErrors.containsKey(input))
				{
					validationErrors.put(input, new ArrayList<String>());
				}

				// Messages accumulate per input, so two errors on one input give a two-entry list
				// and two container messages.
				validationErrors.get(input).add(encodedError);
                container.appendError("Invalid input: " + ESAPI.encoder().encodeForHTML(input.getTitle()) + ": " + encodedError);
			}
			else
			{
				container.appendError("Invalid input: " + encodedError);
			}
		}
	}


	/**
	 * Also hides the default submit and revert buttons, which setAllReadOnlyExcept does not do.
	 */
	public void setAllReadOnly()
	{
		for (IFormInput input : getInputs(false))
			input.setReadOnly(true);

		setHasSubmit(false);
		setHasRevert(false);
	}


	/**
	 * With no arguments the varargs array is empty rather than null, so every top-level input
	 * becomes read-only while the buttons stay shown; only an explicit null delegates to
	 * setAllReadOnly.
	 */
	public void setAllReadOnlyExcept(String... inputTitles)
	{
		if (inputTitles == null)
		{
			setAllReadOnly();
		}
		else
		{
			for (IFormInput input : getInputs(false))
			{
				// Inputs are matched by title, not by name; inputs whose titles are listed keep
				// their current read-only state.
				boolean excludeField = ArrayUtils.contains(inputTitles, input.getTitle());
				if (!excludeField )
				{
					input.setReadOnly(true);
				}
			}
		}
	}


	/**
	 * Only visible top-level inputs are cleared; hidden inputs and container sub-inputs keep their
	 * values.
	 */
	public void clear()
	{
		for (IFormInput input : getInputs(false))
		{
			if (input.isVisible())
				input.setValue(null);
		}
	}


	public void appendOnChange(String onChange)
	{
		for (IFormInput input : getInputs(true))
		{
			if (input.isVisible())
			{
				// Appends to whatever handler is already set, so calling this twice with the same
				// script adds it twice.
				input.setOnChange(input.getOnChange() + onChange);
			}
		}
	}

	private void printFormJavaScript( HtmlWriter htmlWriter ) throws IOException
	{
		String javascript = getJavaScript();
		if ( Strings.isNullOrEmpty( javascript ))
			return;

		htmlWriter.printJavaScriptStart();
		htmlWriter.println( javascript );
		htmlWriter.printJavaScriptEnd();
	}

	/**
	 * Must be called before any input markup of a full layout, because it opens the form element
	 * and writes the hidden fields that loadInputData depends on.
	 */
	public void printFormStart(FormContainer container, HtmlWriter out) throws IOException
	{
		// Writes a script block defining the submit function before the form tag whose onSubmit
		// attribute calls it.
		String onSubmitFunctionName = printOnFormButtonHandler( out, "onSubmit", getOnSubmit() );

		out.println( "<form name=\"" + getName() +
					"\" enctype=\"" + getEncType() + "\" accept-charset=\"UTF-8\" id=\"" + getName() + "\" method=\"" + getMethod() + "\" action=\"" + getAction() +
					"\" onSubmit=\"return " + onSubmitFunctionName + "( this );\">" );

		// The marker field that wasFormSubmitted looks for; a form named edit gets the field
		// formSubmittededit.
		out.println( "<input type=\"hidden\" name=\"formSubmitted" + getName() + "\" value=\"1\">" );

		// The field name equals the TOKEN constant, which isTokenValid reads from the request.
		// saveToken replaces the session token at every render, so only the most recently rendered
		// copy of this form in a session carries a valid token.
		out.println( "<input type=\"hidden\" name=\"collaborator.security.token\" value=\"" + saveToken( container.getRequest() ) + "\">" );

		// add pageState attributes as hidden inputs

		for (Map.Entry<String, String> pair : container.getPageState().getStateVariables().entrySet())
		{
			String name = pair.getKey();

			// Page-state variables that already exist as top-level inputs are skipped, so a name
			// is not sent twice.
			if (getInputByName(name) == null)
			{
				// All state names except "page" get a "pv_" prefix; a variable sort becomes the
				// hidden field pv_sort.
				if (!name.equals("page"))
					name = "pv_" + name;

				// The value is XML-encoded and then quote-encoded before being put in the
				// attribute.
				out.println( "<input type=\"hidden\" name=\"" + name + "\" value=\"" + HtmlWriter.quotedEncode(HtmlWriter.xmlEncode(pair.getValue())) + "\">" );
			}
		}

		// Both offsets start at 0; the submit handler's preserveScroll call is emitted only when
		// scrollPreserved is set and the browser supports scrollTo.
		if (isScrollPreserved())
		{
			out.println( "<input type=\"hidden\" name=\"offsetX\" value=\"0\">" );
			out.println( "<input type=\"hidden\" name=\"offsetY\" value=\"0\">" );
		}

		// Print invisible inputs

		for (IFormInput input : getInputs(false))
		{
			// Hidden top-level inputs are all written here, which lets the layout methods skip
			// invisible inputs.
			if (!input.isVisible())
				input.printFormElement(container, out);
		}
	}

	/**
	 * The function name is buttonName followed by the form name, so "onSubmit" for form edit gives
	 * onSubmitedit. Each visible named input's validation script is wrapped in try/catch, so an
	 * exception thrown by one script is swallowed and the rest of the handler still runs.
	 */
	private String printOnFormButtonHandler( HtmlWriter out , String buttonName, String onButtonAction ) throws IOException
	{
		String onFormButtonFunctionName = buttonName + getName();
		out.printJavaScriptStart();
		out.println( "function " + onFormButtonFunctionName + "( form ) {");

		for (IFormInput input : getInputs(true))
		{
			if ((input.getName().length() > 0) && input.isVisible() )
			{
				String javascript = getValidationJavascript(input, out);

				if (StringUtils.isNotBlank(javascript))
				{
					out.println("try { ");
					out.println(javascript);
					out.println("}catch ( e ){} ");
				}
			}
		}

		if (scrollPreserved && out.getBrowser().jsSupportsScrollTo())
			out.println("if ( ! preserveScroll( form ) ) return false;");

		if (shouldEnableInputsOnSubmit())
			out.println("for(var i = 0; i < form.length; i++) form.elements[i].disabled = false;");

		// onButtonAction must not be null; an empty string adds nothing before the final return
		// true.
		if (onButtonAction.length() > 0)
			out.println(onButtonAction);

		out.println("return true; }");
		out.printJavaScriptEnd();

		return onFormButtonFunctionName;
	}

	/**
	 * The script is rendered into a temporary writer for the same browser, so it can be checked
	 * for blankness before being wrapped in try/catch.
	 */
	private static String getValidationJavascript( IFormInput input, HtmlWriter out ) throws IOException
	{
		// Print the input's validation script into a string and return it.

		StringWriter   sWriter  = new StringWriter();
		HtmlWriter     hWriter  = new HtmlWriter( sWriter, out.getBrowser() );

		input.printValidationJavascript( hWriter );

		return sWriter.toString();
	}

	/**
	 * A non-blank cssClass is appended after a space, e.g. "PromptTable" plus wide gives
	 * "PromptTable wide".
	 */
	private String getStyleClass(String baseClass)
	{
		if (StringUtils.isNotBlank(getCssClass()))
			return baseClass + " " + getCssClass();
		else
			return baseClass;
	}

	/**
	 * A single multipart top-level input switches the whole form to multipart/form-data; inputs
	 * inside containers are not checked.
	 */
	private String getEncType()
	{
		for( IFormInput input : getInputs( false ))
		{
			if( input.isMultipart() )
				return "multipart/form-data";
		}

		return "application/x-www-form-urlencoded;charset=UTF-8";
	}

	public void printFormEnd(FormContainer container, HtmlWriter out)
	throws IOException
	{
		out.println("</form>");

		// The first visible input in recursive order is chosen, which may be a container itself.
		// The script addresses it as document.formName.inputName.
		if (isFocusOnLoad())
		{
			IFormInput firstVisibleInput = null;

			for (IFormInput input : getInputs(true))
			{
				if (input.isVisible())
				{
					firstVisibleInput = input;
					break;
				}
			}

			if (firstVisibleInput != null)
			{
				out.printJavaScriptStart();
				out.println("setFocusSupreme( document." + getName() + "." + firstVisibleInput.getName() + " );");
				out.printJavaScriptEnd();
			}
		}
	}

	public void printFormTitle(FormContainer container, HtmlWriter out)
	throws IOException
	{
		// Titles are printed as given, without encoding here.
		if (getEncodedTitle().length() > 0)
		{
			out.println("<h2>");
			out.println(getEncodedTitle());
			out.println("</h2>");
		}

		if (getEncodedSubTitle().length() > 0)
		{
			out.println("<p class=Prose>");
			out.println(getEncodedSubTitle());
			out.println("</p>");
		}
	}

	public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled, boolean needSubmitId) throws IOException
	{
		for (InputButton button : submits)
		{
			// The read-only flag is set on each button and stays set after printing.
			button.setReadOnly(!enabled);
			button.printFormElement(container, out);
		}

		printFormDefaultSubmit(out, enabled, needSubmitId);
	}

	public void printFormDefaultSubmit(HtmlWriter out, boolean enabled, boolean needSubmitId) throws IOException
	{
		if (hasSubmit())
		{
			// The name buttonSubmit is what loadInputData checks for. With needSubmitId, form edit
			// gets id buttonSubmitEdit, since the form name is capitalized.
			out.print( "<input type=\"submit\" name=\"buttonSubmit\" value=\"" + getSubmitTitle() + "\" " + (needSubmitId ? "id=\"buttonSubmit" + StringUtils.capitalize(getName()) + "\"" : "" ) + " class=\"Button\"" );
			if (!enabled)
				out.print(" disabled");
			// The hint is written into the title attribute as given, without encoding here.
			if (submitHint != null)
				out.print(" title=\"" + submitHint + "\"");
			out.print(">");
		}
	}

	/**
	 * This overload and the next use the form's enabled field for the button state.
	 */
	public void printFormSubmit(FormContainer container, HtmlWriter out, boolean needSubmitId) throws IOException
	{
		printFormSubmit(container, out, enabled, needSubmitId);
	}

	public void printFormSubmit(FormContainer container, HtmlWriter out) throws IOException
	{
		printFormSubmit(container, out, enabled, false);
	}

	public void printFormRevert(FormContainer container, HtmlWriter out) throws IOException
	{
		String beforeRevert = getOnBeforeRevert();

		String onClick = "this.form.reset();";

		if (StringUtils.isNotBlank(beforeRevert))
			onClick = beforeRevert + onClick;

		out.println(String.format("<input type=\"Button\" value=\"Revert\" onClick=\"%s\" class=\"Button\">", onClick));
	}

	public void printAsLongForm(FormContainer container, HtmlWriter out)
	throws IOException
	{
		printAsLongForm(container, out, true, true, 1, null, "");
	}


	public void printAsLongForm(FormContainer container, HtmlWriter out, InputTable table) throws IOException
	{
		printAsLongForm(container, out, true, true, 1, table, "");
	}

	public void printAsLongForm(FormContainer container, HtmlWriter out, boolean showTitles)
	throws IOException
	{
		printAsLongForm(container, out, showTitles, true, 1,null, "");
	}

	public void printAsLongForm(FormContainer container, HtmlWriter out, boolean showTitles, boolean showAllButtonRows) throws IOException
	{
		printAsLongForm(container, out, showTitles, showAllButtonRows, 1, null, "");
	}

	public void printAsLongForm(FormContainer container, HtmlWriter out, boolean showTitles, boolean showAllButtonRows, String tableCustomCssClassName) throws IOException
	{
		printAsLongForm(container, out, showTitles, showAllButtonRows, 1,null, tableCustomCssClassName);
	}

	/**
	 * Each layout column takes two cells, a label and a control, so colSpanAll for one column is
	 * 2. col counts the inputs already placed in the current row and is passed through
	 * printInputInLongForm and printDrainColumnRow.
	 */
	public void printAsLongForm(FormContainer container, HtmlWriter out, boolean showTitles, boolean showAllButtonRows, int numColumns, InputTable table, String tableCustomCssClassName)
	throws IOException
	{
		boolean hadHeaders = false;
		int col;
		int colSpanAll = numColumns * 2;

		String styleClass = "PromptTable";
		if (isCondensed())
		{
			styleClass += " PromptTableCondensed";
		}

		// The custom class name is appended after a space even when it is empty.
		styleClass += " " + tableCustomCssClassName;

		printFormStart(container, out);
		printFormTitle(container, out);

		out.println( "<table id=\"" + getName() + "Table\" class=\"" + getStyleClass(styleClass) + "\" cellspacing=0 cellpadding=0>");
		out.println( "<tbody>" );

		col = 0;
		boolean isFirstDivider = true;
		boolean tableHeaderPrinted = false;
		for (IFormInput input : inputs)
		{
			// Invisible inputs were already written by printFormStart.
			if (!input.isVisible())
			{
				continue;
			}
			if (input instanceof InputHeader)
			{
				InputHeader inputHeader = (InputHeader) input;

				// A header with no column count of its own spans the full table width.
				int headerColSpan = inputHeader.getNumColumns() > 0 ? inputHeader.getNumColumns() : colSpanAll;

				// A header always starts on a fresh row, so any partly filled row is padded and
				// closed first.
				printDrainColumnRow( out, col, numColumns );
				col = 0;

				// A button row before a header appears only after a first header has been printed,
				// so buttons close each earlier section but never come before the first one.
				if (hadHeaders && showAllButtonRows && inputHeader.isSubmitButtonsNeeded())
				{
					printLongFormButtonRow(container, out, headerColSpan);
				}

				// Only the first divider gets the extra "First" class.
				if (isFirstDivider)
				{
					out.print("<tr><th class=\"SectionDivider\" colspan=\"" + headerColSpan + "\"><div class=\"SectionDivider First\"><h3>");
					isFirstDivider = false;
				}
				else
				{
					out.print("<tr><th class=\"SectionDivider\" colspan=\"" + headerColSpan + "\"><div class=\"SectionDivider\"><h3>");
				}

				input.printFormElement(container, out);
				out.println("</div></h3>");

				// A non-empty subtext closes the header cell and adds a full-width row holding the
				// subtext.
				if (input.getEncodedSubtext().length() > 0)
				{
					out.println("</th>\n</tr>\n<tr><td colspan=\"" + headerColSpan + "\"><h4>");
					out.println(input.getEncodedSubtext());
					out.println("</h4>\n");
				}

				out.println("</td></tr>");
				hadHeaders = true;
			}
			else if (input instanceof CustomFormInput)
			{
				// Custom inputs write their own markup with no row or cell wrapping, and col does
				// not move.
				input.printFormElement(container, out);
			}
			else if (input instanceof InputGroup)
			{
				// A group closes the current body and opens a new one with id formName-groupName,
				// classed show or hide from isShown; that body is closed by the next group or by
				// the final button row.
				printDrainColumnRow( out, col, numColumns );
				col = 0;

				InputGroup inputGroup = (InputGroup)input;
				String showClass = inputGroup.isShown() ? "show" : "hide";
				out.print( "</tbody><tbody id=\"" + getName() + "-" + input.getName() + "\" class=\"inputgroup " + showClass + "\" >");
			}
			else if (table != null && table.getAllInputs().contains(input))
			{
				// The column-title row for the input table is printed once, before its first
				// input: an empty cell for the label column, then one cell per header.
				if (!tableHeaderPrinted)
				{
					out.print("<td></td>");
					for (IFormInput header : table.getHeaders())
					{
						out.print("<td class=\"tableColumnHeader\">");
						out.print(ESAPI.encoder().encodeForHTML(header.getTitle()));
						out.println("</td>");
					}
					tableHeaderPrinted = true;
				}
				// Inputs belonging to the table use the table's own column count, and only the
				// first cell of each table row gets a label.
				col = printInputInLongForm(container, out, showTitles, table.getNumColumns(), col, input, true);
			}
			else
			{
				col = printInputInLongForm(container, out, showTitles, numColumns, col, input, false);
			}
		}

		// The final button row passes needSubmitId true, so only the default submit at the bottom
		// of the form gets an id.
		printDrainColumnRow(out, col, numColumns);
		// printLongFormButtonRow writes "</tbody>" even when no buttons follow, so the table's
		// final body is closed there.
		printLongFormButtonRow(container, out, colSpanAll, true);
		out.println( "</tbody>" );
		out.println("</table>");

		printFormJavaScript(out);
		printFormEnd(container, out);
	}

	public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName ) throws IOException
	{
		printGroupAsLongForm( container, out, groupName, true, 1 );
	}

	public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName, boolean showTitles) throws IOException
	{
		printGroupAsLongForm( container, out, groupName, showTitles, 1 );
	}

	/**
	 * Prints only the inputs between the named group marker and the next group marker, skipping
	 * headers. No form tag, title or buttons are written, so the caller has to surround it with
	 * printFormStart and printFormEnd.
	 */
	public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName, boolean showTitles, int numColumns ) throws IOException
	{
		String styleClass = "PromptTable";
		if (isCondensed())
		{
			styleClass += " PromptTableCondensed";
		}

		// The table id joins the form name, the group name as a Java identifier, and "Table".
		out.print( "<table id=\"" ).print( getName() ).print( Strings.toJavaIdentifier( groupName ) ).print( "Table\" class=\"" ).print( getStyleClass( styleClass ) )
		   .println( "\" cellspacing=0 cellpadding=0>");

		boolean inGroup = false;
		int col = 0;

		for (IFormInput input : inputs)
		{
			if (input instanceof InputGroup)
			{
				// The loop ends at the first group marker after the wanted one; if the name never
				// matches, an empty table is printed.
				if (inGroup)
					break;

				if (StringUtils.equals(input.getName(), groupName))
				{
					inGroup = true;

					out.print( "<tbody id=\"" ).print( getName() ).print( "-" ).print( input.getName() ).println( "\" class=\"inputgroup\" >");
				}
			}
			else if (!(input instanceof InputHeader) && inGroup)
			{
				col = printInputInLongForm( container, out, showTitles, numColumns, col, input, false );
			}
		}

		if (inGroup)
			out.println("</tbody>");

		out.println("</table>");
	}

	/**
	 * Returns the updated col. With numColumns 2: col 0 opens a row and becomes 1; the next call
	 * adds cells without a new row, col reaches 2, so the row is closed and 0 is returned.
	 */
	private int printInputInLongForm( FormContainer container, HtmlWriter out, boolean showTitles, int numColumns, int col, IFormInput input, boolean isPartOfTable )
			throws IOException
	{
		String cssClass;

		// The leading space lets the class be appended to other class names in the same attribute.
		if ( validationErrors.containsKey( input ) )
		{
			cssClass = " ValidationFailed";
		}
		else
		{
			cssClass = "";
		}

		if ( col == 0 )
		{
			out.println( "<tr>" );
		}

		// Table inputs after a row's first column skip the label cell, so a table row has one
		// label followed by its controls.
		if ( !isPartOfTable || col == 0 )
		{
			if ( input.isLabeled() )
			{
				out.print( "<td class=\"tableLeftColumn " + cssClass + "\"><div class=\"formCaption\">" );
				if ( showTitles && !StringUtils.isBlank( input.getTitle() ) )
				{
					out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
					out.print( ":" );
				}
				else
				{
					out.print( "&nbsp;" );
				}
				out.println( "</div></td>" );
			}
			else
			{
				out.println( "<td></td>" );
			}
		}

		out.println( "<td class=\"" + cssClass + "\">" );

		input.printFormElement( container, out );

		if ( input.getEncodedHelpDoc().length() > 0 )
		{
			out.println( "<div class=\"description\">" );
			out.print( input.getEncodedHelpDoc() );
			out.println( "</div>" );
		}

		if ( input.getEncodedSubtext().length() > 0 )
		{
			out.println( "<div class=\"description\">" );
			out.print( input.getEncodedSubtext() );
			out.println( "</div>" );
		}

		out.println( "</td>" );

		if ( ++col == numColumns )
		{
			out.println( "</tr>" );
			col = 0;
		}
		return col;
	}

	/**
	 * col 0 means no row is open, so nothing is written. For numColumns 3 and col 1 the loop adds
	 * two empty label/control pairs before closing the row.
	 */
	private void printDrainColumnRow(HtmlWriter out, int col, int numColumns)
	throws IOException
	{
		if (col == 0)
			return;

		while (col++ < numColumns)
			out.print("<td>&nbsp;</td><td>&nbsp;</td>");

		out.println("</tr>");
	}

	private void printLongFormButtonRow(FormContainer container, HtmlWriter out, int colSpan)
	throws IOException
	{
		printLongFormButtonRow( container, out, colSpan, false );
	}

	/**
	 * Always closes the current body first; a new body with the buttons is opened only when a
	 * submit or revert button is enabled.
	 */
	private void printLongFormButtonRow( FormContainer container, HtmlWriter out, int colSpan, boolean needSubmitId )
	throws IOException
	{
		out.println("</tbody>");

		if (hasSubmit() || hasRevert())
		{
			out.println("<tbody>");
			out.println("<tr>");
			out.println("<td class='sectionSubmit'></td>");

			// The first cell lines up with the label column, so the button cell spans colSpan - 1,
			// e.g. 1 for a one-column form.
			out.println("<td class='sectionSubmit' colspan=" + (colSpan - 1) + ">");
		
			printFormSubmit( container, out, needSubmitId );

			if (hasRevert())
				printFormRevert(container, out);

			out.println("</td>");
			out.println("</tr>");
		}
	}

	/**
	 * Lays all visible top-level inputs side by side: one row of titles, then one row of controls,
	 * with an extra column for the submit controls when any exist.
	 */
	public void printAsWideForm(FormContainer container, HtmlWriter out)
	throws IOException
	{
		printFormStart(container, out);
		printFormTitle(container, out);

		// The size counts hidden inputs too, so a form holding only hidden inputs still gets a
		// table with empty rows; an empty form prints just the submit controls.
		if( inputs.size() > 0 )
		{
			out.println( "<table class=\"" + getStyleClass("DataTable") + "\" cellspacing=0 cellpadding=0>");

			out.println("<tr>");

			for (IFormInput input : inputs)
			{
				if (input.isVisible())
				{
					String cssClass = "";

					if (validationErrors.containsKey(input))
						cssClass = " class=ValidationFailed ";

					out.print("<td " + cssClass + " align=left>");
					out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
					out.println("</td>");
				}
			}

			if( hasSubmitControls() )
				out.println( "<td>&nbsp;</td>" );

			out.println("</tr><tr>");

			for (IFormInput input : inputs)
			{
				if (input.isVisible())
				{
					String cssClass = "";

					if( validationErrors.containsKey( input ))
						cssClass = " class=ValidationFailed ";

					out.println( "<td "+cssClass+" >" );
					input.printFormElement(container, out);

					if (input.getEncodedSubtext().length() > 0)
					{
						out.println("<br><div class=Description>");
						out.print(input.getEncodedSubtext());
						out.println("</div>");
					}

					out.println("</td>");
				}
			}

			if( hasSubmitControls() )
			{
				out.println( "<td>" );
				printFormSubmit( container, out );
				out.println( "</td>" );
			}
			out.println( "</tr></table>" );
		}
		else
			printFormSubmit(container, out );

		printFormEnd(container, out);
	}

	private boolean hasSubmitControls()
	{
		return hasSubmit() || !WelvitroUtils.isEmpty( submits );
	}

	/**
	 * The title row stops after numColumns visible inputs, while controls wrap into new rows every
	 * numColumns; with 2 columns and 5 inputs there are three control rows (2, 2, 1) and titles
	 * for the first two only.
	 */
	public void printAsColumnedForm(FormContainer container, HtmlWriter out, int numColumns)
	throws IOException
	{
		printFormStart(container, out);
		printFormTitle(container, out);

		out.println("<table class=DataTable cellspacing=0 cellpadding=0>");
		out.println("<tr>");

		int colCount = 0;
		String cssStyle;

		for (IFormInput input : inputs)
		{
			if (!input.isVisible())
				continue;

			cssStyle = "";

			if (validationErrors.containsKey(input))
				cssStyle = " class=ValidationError ";

			out.print("<td align=left " + cssStyle + ">");
			out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
			out.println("</td>");

			if (++colCount == numColumns)
				break;
		}

		out.println("</tr><tr>");
		colCount = 0;

		for (IFormInput input : inputs)
		{
			if (input.isVisible())
			{
				// colCount restarts at 1 rather than 0 because the current input becomes the first
				// cell of the new row.
				if (++colCount > numColumns)
				{
					out.println("</tr><tr>");
					colCount = 1;
				}

				cssStyle = "";

				if (validationErrors.containsKey(input))
					cssStyle = " class=ValidationError ";

				out.println("<td" + cssStyle + ">");
				input.printFormElement(container, out);

				if (input.getEncodedSubtext().length() > 0)
				{
					out.println("<br><div class=Description>");
					out.print(input.getEncodedSubtext());
					out.println("</div>");
				}

				out.println("</td>");
			}
		}

		// The last row holds the submit controls, an optional revert cell, and empty cells up to
		// numColumns; with one column and revert shown the row has two cells and no padding.
		colCount = 0;
		out.println("</tr><tr>");

		out.print("<td>");
		printFormSubmit(container, out);
		out.println("</td>");
		colCount++;

		if (hasRevert())
		{
			out.print("<td>");
			printFormRevert(container, out);
			out.println("</td>");
			colCount++;
		}

		while (colCount < numColumns)
		{
			out.println("<td></td>");
			colCount++;
		}

		out.println("</tr></table>");

		printFormEnd(container, out);
	}


	/**
	 * Two passes over the inputs, each covering only the inputs between the named group marker and
	 * the next group: titles for the first numColumns visible ones, then every control wrapped
	 * every numColumns. No form tag or buttons are written.
	 */
	public void printGroupAsColumnedForm(FormContainer container, HtmlWriter out, String groupName, int numColumns)
	throws IOException
	{
		out.println("<table class=\"DataTable\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("<tr>");

		int colCount = 0;
		boolean inGroup = false;
		String cssStyle;

		for (IFormInput input : inputs)
		{
			if (input instanceof InputGroup)
			{
				if (!inGroup)
				{
					if (StringUtils.equals(input.getName(), groupName))
						inGroup = true;
				}
				else
					break;
			}
			else if (!(input instanceof InputHeader))
			{
				if (inGroup)
				{
					if (input.isVisible())
					{
						cssStyle = "";

						if (validationErrors.containsKey(input))
							cssStyle = " class=ValidationError ";

						out.print("<td align=left " + cssStyle + ">");
						out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
						out.println("</td>");

						if (++colCount == numColumns)
							break;
					}
				}
			}
		}

		out.println("</tr><tr>");

		colCount = 0;
		inGroup = false;

		for (IFormInput input : inputs)
		{
			if (input instanceof InputGroup)
			{
				if (!inGroup)
				{
					if (StringUtils.equals(input.getName(), groupName))
						inGroup = true;
				}
				else
					break;
			}
			else if (!(input instanceof InputHeader))
			{
				if (inGroup)
				{
					if (input.isVisible())
					{
						if (++colCount > numColumns)
						{
							out.println("</tr><tr>");
							colCount = 1;
						}

						cssStyle = "";

						if (validationErrors.containsKey(input))
							cssStyle = " class=ValidationError ";

						out.println("<td" + cssStyle + ">");
						input.printFormElement(container, out);

						if (input.getEncodedSubtext().length() > 0)
						{
							out.println("<br><div class=Description>");
							out.print(input.getEncodedSubtext());
							out.println("</div>");
						}

						out.println("</td>");
					}
				}
			}
		}

		colCount = 0;
		out.println("</tr></table>");
	}


	/**
	 * The first inputsNotInColumns inputs go into a separate label/value table; the remaining
	 * visible inputs fill a grid with one cell per column header and a row title taken from each
	 * row's first-column input.
	 */
	public void printAsRowedForm(FormContainer container, HtmlWriter out, String[] columnHeaders,
								int inputsNotInColumns, boolean repeatHeaders)
	throws IOException
	{
		ArrayList<IFormInput> visibleInputs = new ArrayList<IFormInput>();
		HashSet<IFormInput> hiddenInputs = new HashSet<IFormInput>();

		for (IFormInput input : inputs)
		{
			if (input.isVisible())
				visibleInputs.add(input);
			else
				hiddenInputs.add(input);
		}

		int numColumns  = columnHeaders.length;
		// The number of grid inputs is divided by numColumns with truncation. An empty
		// columnHeaders array makes numColumns zero, and the division then throws
		// ArithmeticException.
		int numRows     = (visibleInputs.size() - inputsNotInColumns) / numColumns;
		String styleClass = "DataTable";
		if (isCondensed())
			styleClass += " DataTableCondensed";

		printFormStart(container, out);
		printFormTitle(container, out);

		if (inputsNotInColumns > 0)
		{
			out.println("<table class=\"" + getStyleClass(styleClass) + "\" cellspacing=0 cellpadding=0>");

			for (int idx = 0; idx < inputsNotInColumns; idx++)
			{
				// This block indexes the full inputs list, while the grid below indexes
				// visibleInputs.
				IFormInput input = inputs.get(idx);

				String cssClass;

				if (validationErrors.containsKey(input))
					cssClass = " class=\"ValidationFailed\" ";
				else
					cssClass = "";

				out.println("<tr>");

				out.print("<td" + cssClass + ">");

				if (input.isLabeled() && !StringUtils.isBlank(input.getTitle()))
				{
					out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
					out.print(":");
				}
				else
				{
					out.print("&nbsp;");
				}

				out.println("</td><td" + cssClass + ">");

				input.printFormElement(container, out);

				if (input.getEncodedHelpDoc().length() > 0)
				{
					out.println("<div class=Description>");
					out.print(input.getEncodedHelpDoc());
					out.println("</div>");
				}

				if (input.getEncodedSubtext().length() > 0)
				{
					out.println("<div class=Description>");
					out.print(input.getEncodedSubtext());
					out.println("</div>");
				}

				out.println("</td></tr>");
			}

			out.println("</table>");
			out.println("<br>");
		}

		// With repeatHeaders false the column headers appear once above the grid; otherwise they
		// are repeated before every row.
		out.println("<table class=\"" + styleClass + "\" cellspacing=0 cellpadding=0>");

	    if (!repeatHeaders)
	    {
			out.println("<tr><td></td>");
			for (int k = 0; k < numColumns; k++)
				out.println("<td align=left>" + CollabReusable.getFormattedHtml(columnHeaders[k]) + "</td>");

			out.println("</tr>");
		}

		int idxInput = inputsNotInColumns;
		IFormInput lastInput = null;

		for (int idx = inputsNotInColumns; idx < visibleInputs.size(); idx++)
		{
			// The grid is filled column by column: the cell at row r and column c shows
			// visibleInputs[lead + r + c * numRows]. With no lead, 3 columns and 6 inputs, numRows
			// is 2, so row 0 shows inputs 0, 2, 4 and row 1 shows 1, 3, 5; the mapping holds when
			// the count divides evenly.
			int idxColumn = ((idx - inputsNotInColumns) % numColumns);

			if (idxColumn == 0)
				idxInput = ((idx - inputsNotInColumns) / numColumns) + inputsNotInColumns;

			IFormInput input = visibleInputs.get(idxInput);

			if (idxColumn == 0)  // Time for row header
			{
				// Before each row after the first, the previous row is closed, and with
				// repeatHeaders the last input's help text fills a full-width row under it.
				if (idx > inputsNotInColumns)
				{
					out.println("</tr>");

			        if (repeatHeaders)
					{
						out.print("<tr><td style=\"margin-top: 0px; padding-top: 0px;\" colspan=" + numColumns + ">" +
								  "<div class=Description style=\"margin-bottom: 2ex;\">");
						out.print(lastInput.getEncodedHelpDoc());
						out.println("</div></td></tr>");
			        }
				}

			    if (repeatHeaders)
			    {
			    	out.println("<tr><td>&nbsp;</td>");
			        for (int k = 0; k < numColumns; k++)
			        	out.println("<td>" + CollabReusable.getFormattedHtml(columnHeaders[k]) + "</td>");
					out.println("</tr>");
			    }

				// With repeatHeaders the title cell spans two rows, covering the row's controls
				// and the help row written after it.
				int titleRowSpan = repeatHeaders ? 2 : 1;

				out.print("<tr><td rowspan=" + titleRowSpan + " style=\"vertical-align: top; text-align: right;\">" +
							ESAPI.encoder().encodeForHTML(input.getTitle()) + ":");

				if (!repeatHeaders && input.getEncodedHelpDoc().length() > 0)
				{
					out.print("<br><div class=Description>");
					out.print(input.getEncodedHelpDoc());
					out.print("</div>");
				}

				out.println("</td>");
			}

			String cssClass = "";

            if (validationErrors.containsKey(input))
                cssClass = " class=ValidationFailed ";

			out.print("<td" + cssClass + ">");

			input.printFormElement(container, out);

			if (input.getEncodedSubtext().length() > 0)
			{
				out.print("<br><div class=Description>");
				out.print(input.getEncodedSubtext());
				out.print("</div>");
			}

			out.println("</td>");

            lastInput = input;
			// Moving on by numRows reaches the same row's input in the next column.
			idxInput += numRows;
		}

		out.println("</tr>");

      // The help row of the last grid row is written here, since the loop only writes it when a
      // following row begins.
      if (repeatHeaders && lastInput != null)
      {
		out.print("<tr><td style=\"margin-top: 0px; padding-top: 0px;\" colspan=" + numColumns + ">" +
					"<div class=Description style=\"margin-bottom: 2ex;\">");
		out.print(lastInput.getEncodedHelpDoc());
		out.println("</div></td></tr>");

      }

		out.println("<tr><td></td>");
		out.print("<td colspan=" + numColumns + ">");
		printFormSubmit(container, out);

		if (hasRevert())
		{
			out.println("&nbsp;&nbsp;&nbsp;&nbsp;");
			printFormRevert(container, out);
		}

		out.println("</td></tr></table>");

		printFormEnd(container, out);
	}

	/**
	 * All visible top-level inputs go side by side in one row as label/control pairs, followed by
	 * a submit cell when the submit title is not empty.
	 */
	public void printAsMiniForm( FormContainer container, HtmlWriter out )
	 		throws IOException
	{
		printFormStart( container, out );
		printFormTitle( container, out );

		out.println( "<table class=\"" + getStyleClass("PromptTable") + "\" cellspacing=0 cellpadding=0>");

		out.println( "<tr>" );

		for( IFormInput input : inputs )
		{
			if( input.isVisible() )
				printInputInMiniForm( container, out, input );
		}

		if( getSubmitTitle().length() > 0 )
		{
			out.print( "<td>" );
			printFormSubmit( container, out );
			out.print( "</td>" );
		}

		out.println( "</tr></table>" );

		printFormEnd( container, out );
	}

	/**
	 * Prints the named group's visible inputs in one row, collecting its buttons and printing them
	 * after all the other inputs; no form tag is written.
	 */
	public void printGroupAsMiniForm( FormContainer container, HtmlWriter out, String groupName )
			throws IOException
	{
		out.println("<table class=\"" + getStyleClass("PromptTable") + "\" cellspacing=0 cellpadding=0>");

		out.println("<tr>");

		boolean inGroup = false;
		ArrayList<InputButton> buttons = new ArrayList<InputButton>(2);

		for (IFormInput input : inputs)
		{
			if (input instanceof InputGroup)
			{
				if (inGroup)
					break;

				if (StringUtils.equals(input.getName(), groupName))
				{
					inGroup = true;

					out.print("<tbody id=\"").print(getName()).print("-").print(input.getName()).println("\" class=\"inputgroup\" >");
				}
			}
			else if (inGroup)
			{
				if (input.isVisible())
				{
					if (!(input instanceof InputButton))
						printInputInMiniForm(container, out, input);
					else
						buttons.add((InputButton)input);
				}
			}
		}

		for (InputButton button : buttons)
		{
			out.print("<td>");
			button.printFormElement(container, out);
			out.print("</td>");
		}

		if (inGroup)
			out.println("</tbody>");

		out.println("</tr></table>");
	}


	/**
	 * Always prints the title followed by a colon, without the isLabeled and blank-title checks
	 * the long form makes.
	 */
	private void printInputInMiniForm(FormContainer container, HtmlWriter out, IFormInput input)
	throws IOException
	{
		String cssClass = "";

		if (validationErrors.containsKey(input))
			cssClass = " ValidationFailed ";

		out.print("<td class=\"tableLeftColumn " + cssClass + "\"><div class=\"formCaption\">");
		out.print( ESAPI.encoder().encodeForHTML(input.getTitle()) );
		out.println(":</div></td>");

		out.println("<td class=\"" + cssClass + "\">");
		input.printFormElement(container, out);

		if (input.getEncodedSubtext().length() > 0)
		{
			out.println("<br><div class=Description>");
			out.print(input.getEncodedSubtext());
			out.println("</div>");
		}

		out.println("</td>");
	}


	/**
	 * Builds a two-column Item/Value table from visible top-level non-header inputs, showing the
	 * default value when an input's value is null.
	 */
	public DataTable convertToDataTable()
	{
		DataTable table = new DataTable();

		table.addColumn( new DataColumn( "Item" ) );
		table.addColumn( new DataColumn( "Value" ) );

		for( IFormInput input : inputs )
		{
			if( input.isVisible() && !( input instanceof InputHeader ) )
				table.addRow( input.getTitle(), input.getValue() != null ? input.getValue() : input.getDefaultValue() );
		}

		return table;
	}


	public String getEncodedInitializationScript()
	{
		StringBuilder buf = new StringBuilder();

		for (IFormInput in : getInputs(true))
		{
			buf.append(in.getEncodedInitializationScript());

			// A newline is added after each script that lacks one; while the buffer is still empty
			// nothing is added, so leading empty scripts leave no blank lines.
			if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '\n')
				buf.append('\n');
		}

		return buf.toString();
	}


    /**
     * Synchronized on this form, not on the session. The session key is TOKEN plus the form name,
     * so form edit uses collaborator.security.tokenedit and differently named forms keep separate
     * tokens.
     */
    public synchronized String saveToken( HttpServletRequest request )
    {
		// Generate a fresh token and store it in the session

		String token = generateToken( request );

		// generateToken returns null when the session cannot be used; the session attribute is
		// then left as it was.
		if( token != null )
			request.getSession().setAttribute( TOKEN + name, token );

		return token;
	}

    /**
     * Returns false when there is no session, no saved token, or no token in the request;
     * otherwise it compares the two strings exactly.
     */
    public synchronized boolean isTokenValid( Map inputData, HttpServletRequest request, boolean reset)
    {
		// getSession(false) does not create a session, so a request without one fails at once.
		HttpSession session = request.getSession(false);

		if (session == null)
			return false;

		// Retrieve the saved session token
		String savedToken = (String) session.getAttribute( TOKEN + name );

		if (savedToken == null)
			return false;

		// With reset the saved token is removed before the comparison, so it is gone even when the
		// check then fails.
		if (reset)
			resetToken(request);

		// Retrieve the transaction token from this request

		String token = null;
		Object rawValue = inputData.get( TOKEN );

		// Only a non-empty String[] value is read, and only its first element; any other value
		// type counts as no token.
		if (rawValue != null && rawValue instanceof String[] && ((String[]) rawValue).length > 0)
		    token = ((String[]) rawValue)[0];

		if( token == null )
			return false;

		return savedToken.equals(token);
	}

	/**
	 * Removes this form's token if a session exists; otherwise does nothing.
	 */
	public synchronized void resetToken(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session == null)
			return;

		session.removeAttribute( TOKEN + name );
	}

    /**
     * MD5 over the session id, the current time in milliseconds and 32 random bytes, returned as
     * 32 lowercase hex characters. getSession() creates a session when none exists.
     */
    private String generateToken( HttpServletRequest request )
    {
	    try
	    {
		    HttpSession session = request.getSession( );
		    byte id[] = session.getId().getBytes( StandardCharsets.UTF_8);
		    byte now[] = Long.toString( System.currentTimeMillis() ).getBytes( StandardCharsets.UTF_8);
		    byte nonce[] = new byte[32];
		    TOKEN_RANDOM.nextBytes( nonce );

		    // If MD5 is not available, NoSuchAlgorithmException is caught and null is returned,
		    // like the invalid-session case.
		    MessageDigest md   = MessageDigest.getInstance("MD5");

		    md.update( id );
		    md.update( now );
		    md.update( nonce );

		    return String.valueOf( Hex.encodeHex( md.digest() ) );
	    }
	    catch( IllegalStateException e ) // thrown if the session has been invalidated and no new one can be made
	    {
		    return null;
	    }
	    catch( NoSuchAlgorithmException e )
	    {
		    return null;
	    }
	}

    /**
     * Serves both as the hidden field name and as the prefix of the session attribute key.
     */
    private final String TOKEN	= "collaborator.security.token";

	/**
	 * Used in element ids, the submit function name, the marker field name and the session token
	 * key.
	 */
	private String				name;
	private ArrayList<IFormInput>	inputs					= new ArrayList<IFormInput>();
	private ArrayList<InputButton>	submits					= new ArrayList<InputButton>();
	private String				encodedTitle			= "";
	private String				submitTitle				= "Save";
	private String				submitHint				= null;
	/**
	 * Both buttons are shown by default; setAllReadOnly turns both off.
	 */
	private boolean				haveSubmit				= true;
	private boolean				haveRevert				= true;
	private String				encodedSubTitle			= "";
	private String				submittedButton			= null;
	private boolean				focusOnLoad				= false;
	private boolean				submitted				= false;
	private boolean				scrollPreserved			= true;
	private boolean				condensed				= false;
	/**
	 * Written into the form tag and compared with the request method in loadInputData.
	 */
	private String				method					= "POST";
	private String				onSubmit				= "";
	private String				action					= "go";
	private int				    defaultInputWidth		= -1;
	private String              cssClass;
	private boolean             enabled = true;
	private boolean				enableInputsOnSubmit	= false;

	/**
	 * Keyed by input object through its equals and hashCode; an input appears here only after
	 * registerValidationError was called with it.
	 */
	private HashMap<IFormInput, List<String>>	validationErrors	= new HashMap<IFormInput, List<String>>();


	public final String getMethod()
	{
		return method;
	}


	public final void setMethod(String method)
	{
		this.method = method;
	}


	public String getOnSubmit()
	{
		return onSubmit;
	}


	public void setOnSubmit(String onSubmit)
	{
		this.onSubmit = onSubmit;
	}


	/**
	 * True only after loadInputData saw this form's marker with the expected method; nothing here
	 * sets it back to false.
	 */
	public final boolean wasSubmitted()
	{
		return submitted;
	}


	/**
	 * Holds the title of the button matched in loadInputData, or null if none has matched yet.
	 */
	public final String getSubmittedButton()
	{
		return submittedButton;
	}


	public final boolean isCondensed()
	{
		return condensed;
	}


	public final void setIsCondensed(boolean condensed)
	{
		this.condensed = condensed;
	}


	public final boolean isScrollPreserved()
	{
		return scrollPreserved;
	}


	public final void setScrollPreserved(boolean scrollPreserved)
	{
		this.scrollPreserved = scrollPreserved;
	}


	public final boolean isFocusOnLoad()
	{
		return focusOnLoad;
	}


	public final void setFocusOnLoad(boolean focusOnLoad)
	{
		this.focusOnLoad = focusOnLoad;
	}


	public final String getEncodedSubTitle()
	{
		return encodedSubTitle;
	}


	public final void setEncodedSubTitle(String encodedSubTitle)
	{
		this.encodedSubTitle = encodedSubTitle;
	}


	public boolean hasRevert()
	{
		return haveRevert;
	}


	public void setHasRevert(boolean haveRevert )
	{
		this.haveRevert = haveRevert;
	}


	public boolean hasSubmit()
	{
		return this.haveSubmit;
	}


	public void setHasSubmit(boolean haveSubmit )
	{
		this.haveSubmit = haveSubmit;
	}


	public String getSubmitTitle()
	{
		return submitTitle;
	}


	public void setSubmitTitle(String submitTitle)
	{
		this.submitTitle = submitTitle;
	}

	public void setSubmitHint(String submitHint)
	{
		this.submitHint = submitHint;
	}

	public String getName()
	{
		return name;
	}


	public void setName(String name)
	throws IllegalArgumentException
	{
		// Hyphens are rejected; the group printers build tbody ids by joining the form name and
		// the group name with a hyphen.
		Validate.isTrue(!StringUtils.contains( name, '-' ), "Form name may not contain hyphens (-)");

		this.name = name;
	}


	public String getAction()
	{
		return action;
	}


	public void setAction(String action)
	{
		this.action = action;
	}

	public String getEncodedTitle()
	{
		return encodedTitle;
	}


	public void setEncodedTitle(String title)
	{
		this.encodedTitle = title;
	}


	public int getDefaultInputWidth()
	{
		return defaultInputWidth;
	}


	public void setDefaultInputWidth(int defaultInputWidth)
	{
		this.defaultInputWidth = defaultInputWidth;
	}


	public String getCssClass()
	{
		return cssClass;
	}


	public void setCssClass(String cssClass)
	{
		this.cssClass = cssClass;
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * The base version always throws UnsupportedOperationException, so a form meant to be executed
	 * has to override it.
	 */
	public IFormResult execute(IFormContext context) throws InvalidContextException
	{
	  throw new UnsupportedOperationException();
	}


	public IFormResult execute( IFormContext context, IProgressMonitor monitor )
	throws InvalidContextException
	{
		// The monitor is started with 100 units and marked done after execute returns; if execute
		// throws, done is not called.
		monitor.beginTask("Processing form submission", 100);
		IFormResult result = execute( context );
		monitor.done();
		return result;
	}

	@Override
	public String toString()
	{
		return getName() + ": submitted: " + wasSubmitted();
	}

	/**
	 * Checks only top-level inputs; an unknown name gives false, and so does a null value, since
	 * StringUtils.contains treats null as not containing.
	 */
	public boolean isInputValueContainsHiddenMask(String inputName) {
		IFormInput formInput = getInputByName(inputName);
		if (formInput == null)
			return false;

		return StringUtils.contains(formInput.getValue(), "***");
	}
}
