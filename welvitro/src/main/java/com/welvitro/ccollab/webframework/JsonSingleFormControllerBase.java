package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.IFormResult;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A controller that handles a single form and generates a JSON object containing
 * the validation result and database outcome.
 */
public abstract class JsonSingleFormControllerBase extends JsonControllerBase
	{
	/**
	 * See {@link JsonControllerBase#createForms} for details.
	 */
	@Override
	protected final void createForms()
		{
		// The form is kept in a field because doPageLoad and print read it without a null check,
		// so createForm must not return null.
		form = createForm();
		addForm(form);
		}

	/**
	 * Executes the form if it was submitted and filled successfully.
	 */
	@Override
	public final Controller doPageLoad(boolean fillFormSuccessful)
		{
		// A redirect from the base class wins, and the form is not executed.
		Controller redirect = super.doPageLoad(fillFormSuccessful);

		if (redirect != null)
			return redirect;

		// The form runs only when it was submitted and filled without problems. Otherwise
		// formResult stays null, and print treats that as empty errors, warnings and messages.
		if (fillFormSuccessful && form.wasSubmitted())
			{
			try
				{
				formResult = executeForm(form);
				}
			catch (CollabException ce)
				{
				// A failure becomes a page error and is reported under errorMessages.
				appendError(ce);
				}
			}

		return null;
		}

	/**
	 * See {@link JsonControllerBase#print} for details.
	 */
	@Override
	protected final void print(JsonWriter json) throws IOException, CollabException
		{
		// The finally block closes this object even if a later step throws. An array opened before
		// the throw is left open.
		json.printObjectStart();

		try
			{
			// Add any validation errors - each error is represented as an object with an id and message
			Map<IFormInput, List<String>> errors = form.getValidationErrors();

			// Validation errors take precedence: when any exist, error messages are not reported.
			// For example, title "Name" with errors "required" and "too long" gives msg "Name:
			// required; too long".
			if (!errors.isEmpty())
				{
				json.printProperty("success", false);
				json.printPropertyKey("errors");
				json.printArrayStart();

				for (Map.Entry<IFormInput, List<String>> error : errors.entrySet())
					{
					json.printObjectStart();
					json.printProperty("id", error.getKey().getName());
					StringBuilder message = new StringBuilder(100);
					message.append(error.getKey().getTitle()).append(":  ");
					message.append(StringUtils.join(error.getValue().iterator(), "; "));
					json.printProperty("msg", message.toString());
					json.printObjectEnd();
					}

				json.printArrayEnd();
				}
			else
				{
				// there were no validation errors; report errors if any and success/failure
				Set<String> otherErrors = getEncodedErrors();
				// Both sources must be empty for success to be true.
				String formErrors[] = formResult == null ? ArrayUtils.EMPTY_STRING_ARRAY : formResult.getErrors();

				if (otherErrors.size() > 0 || formErrors.length > 0)
					{
					json.printProperty("success", false);
					json.printPropertyKey("errorMessages");
					json.printArrayStart();

					for (String errorMessage : otherErrors)
						json.printValue(errorMessage);

					// add any errors found in the result after executing form
					for (String errorMessage : formErrors)
						json.printValue(errorMessage);

					json.printArrayEnd();
					}
				else
					json.printProperty("success", true);
				}

			// Check for warnings.
			Set<String> warnings = getEncodedWarnings();
			// Warnings and messages are reported whether or not the request succeeded.
			String formWarnings[] = formResult == null ? ArrayUtils.EMPTY_STRING_ARRAY : formResult.getWarnings();

			if (warnings.size() > 0 || formWarnings.length > 0)
				{
				json.printPropertyKey("warnings");
				json.printArrayStart();

				for (String warning : warnings)
					json.printValue(warning);

				// add any warnings found in the result after executing form
				for (String warning : formWarnings)
					json.printValue(warning);

				json.printArrayEnd();
				}

			// Check for messages.
			Set<String> messages = getEncodedMessages();
			String formMessages[] = formResult == null ? ArrayUtils.EMPTY_STRING_ARRAY : formResult.getMessages();

			if (messages.size() > 0 || formMessages.length > 0)
				{
				json.printPropertyKey("messages");
				json.printArrayStart();

				for (String message : messages)
					json.printValue(message);

				// add any messages found in the result after executing form
				for (String message : formMessages)
					json.printValue(message);

				json.printArrayEnd();
				}
			}
		finally
			{
			json.printObjectEnd();
			}
		}

	protected Form form;
	private IFormResult formResult;

	/**
	 * Subclasses will override this method in order to register page state.
	 */
	@Override
	protected abstract void registerPageState();

	/**
	 * @return Subclasses will override this method in order to create a {@link Form}
	 * with variables.
	 */
	protected abstract Form createForm();

	/**
	 * Subclasses will override this method in order to perform an action using
	 * the values filled out in the form.
	 *
	 * @param form The form values to use
	 * @return An IFormResult with the outcome of the operation
	 * @throws CollabException If a Collaborator exception occurs
	 */
	protected abstract IFormResult executeForm(Form form) throws CollabException;
	}
