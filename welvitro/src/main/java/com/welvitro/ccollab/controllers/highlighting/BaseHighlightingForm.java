/*
 * Forms a base class for syntax highlighting forms. It keeps the owning controller and, when a
 * schema is given, the same object seen as IHighlightingSchemaDataAccess for reading and writing
 * schema data. Subclasses implement saveData. executeAction returns false by default, so
 * AdminEditHighlighting falls back to saveData.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.html.form.Form;

public abstract class BaseHighlightingForm extends Form
{
	private final HighlightingController controller;
	protected IHighlightingSchema schema = null;
	protected IHighlightingSchemaDataAccess schemaData = null;
	
	public BaseHighlightingForm(String formName, HighlightingController controller)
	{
		super(formName);
		this.controller = controller;
	}

	public BaseHighlightingForm(String formName, HighlightingController controller, IHighlightingSchema schema)
	{
		this(formName, controller);
		this.schema = schema;
		// A null schema also fails the instanceof test, so this constructor always throws
		// AssertionError for null.
		if (this.schema instanceof IHighlightingSchemaDataAccess)
			schemaData = (IHighlightingSchemaDataAccess)this.schema;
		
		else throw new AssertionError("IHighlightingSchemaDataAccess must be supported by IHighlightingSchema implementation.");
	}
	
	protected HighlightingController getController()
	{
		return controller;
	}
	
	public IHighlightingSchemasManager getHighlightingManager()
	{
		return controller.getHighlightingManager();
	}
	
	public abstract boolean saveData();

	/**
	 * By default the form counts as submitted only if it was itself submitted; subclasses can
	 * override this.
	 */
	protected boolean shouldSubmitData()
	{
		return wasSubmitted();
	}

	public boolean executeAction()
	{
		return false;
	}
}
