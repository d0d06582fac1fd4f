package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabUserException;
import com.welvitro.io.JsonWriter;

import java.io.IOException;

/**
 * Emit JSON for a page. Most of the details are up to the subclass.
 */
public abstract class JsonControllerBase extends Controller
	{
	/**
	 * @return The MIME type to be used for this page
	 */
	@Override
	public String getMimeType()
		{
		return "text/javascript";
		}

	/**
	 * Emit the page-specific JSON response.
	 *
	 * @throws IOException Throws when an IO exception occurs
	 * @throws CollabException Throws when a collaborator exception occurs
	 */
	@Override
	public void emitResponse() throws IOException, CollabException
		{
		// Only the JSON body is written, with no HTML wrapper.
		print(new JsonWriter(getResponse().getWriter()));
		}

	/**
	 * Final, so the order is fixed: base initialization, then page state, then forms, which may
	 * read that state.
	 */
	@Override
	public final void doInit() throws CollabException
		{
		super.doInit();
		registerPageState();
		createForms();
		}

	/**
	 * Subclasses will override this method to provide the JSON response.
	 *
	 * @param json Writer to write the JSON response
	 * @throws IOException If an IO Exception occurs
	 * @throws CollabException If a Collaborator exception occurs
	 */
	protected abstract void print(JsonWriter json) throws IOException, CollabException;

	/**
	 * Subclasses will override this method in order to register page state.
	 */
	protected abstract void registerPageState();

	/**
	 * Subclasses will override this method in order to create forms to access
	 * page variables.
	 */
	protected abstract void createForms();

	/**
	 * Helper subclasses may want to only allow themselves to be called via a POST.
	 *
	 * @throws CollabException if the request is not a POST
	 */
	protected final void requirePost() throws CollabException
		{
		String method = getRequest().getMethod();

		// The comparison is case-sensitive, so only exactly "POST" passes. Any other method raises
		// a user error naming it.
		if (!method.equals("POST"))
			throw new CollabUserException("This action requires a post request but was sent with " + method);
		}
	}
