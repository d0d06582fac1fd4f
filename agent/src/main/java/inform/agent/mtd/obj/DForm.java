/*
 * Reads and writes a whole form in two shapes. One is the tagged binary stream (loadTaggedContent
 * and storeTaggedContent). The other is DSL text: storeTextContent writes it, and
 * createFromJavaScriptObjects takes the objects that its evaluated regions define. Both loaders
 * build components and controls by type code through createComponent and createControl, so they
 * produce the same classes. Caption, width and height are owned by formProps, so they appear in
 * the FORM region, and under tag 4 next to formProps' other properties.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A form: its parameters, datamodel, non-visual components, controls, own properties and client
 * script. Tagged: 1 the datamodel, 2 a component and 3 a control (each a stream: 1 the header as
 * seven ints, 2 the script name, 3 the component's own tags, 4 a component's description), 4 the
 * form's properties, 5 the client script. Its DSL text has one region per part (//#region NAME …
 * //#endregion NAME), each defining the object that DslRuntimeForm reads: parameters, datamodel,
 * components, controls, form.
 */
public class DForm extends DComponentContainer
{
	/**
	 * The root form has no owner, no name and options 0.
	 */
	public DForm()
	{
		super(null, null, 0);
	}

	/**
	 * Builds the form from the objects that the DSL regions defined; a missing one leaves its part
	 * empty.
	 */
	public void createFromJavaScriptObjects(Object parameters, Object datamodel, Object components, Object controls,
			Object formProps, String clientScript)
	{
		if (datamodel != null)
			this.datamodel.loadScriptValue(datamodel);
		// Parameters live inside the datamodel, so they are loaded into datamodel.parameters after
		// the datamodel itself.
		if (parameters != null)
			this.datamodel.parameters.loadScriptValue(parameters);
		// A value that is not an array is ignored. Each item must be a Scriptable with
		// componentType and id, or the cast throws. Options are 0 here, unlike loadPart, which
		// takes them from header slot 6.
		if (components instanceof NativeArray)
			for (Object item : (NativeArray) components)
			{
				Scriptable obj = (Scriptable) item;
				NonVisualComponent component = createComponent(intOf(obj, "componentType"), intOf(obj, "id"), 0);
				component.loadScriptValue(obj);
				this.components.properties.add(component);
			}
		if (controls instanceof NativeArray)
			for (Object item : (NativeArray) controls)
			{
				Scriptable obj = (Scriptable) item;
				// Only type and id come from the script; the other five header slots are 0.
				DFormControl control = createControl(new int[] {intOf(obj, "componentType"), intOf(obj, "id"), 0, 0, 0, 0, 0});
				control.loadScriptValue(obj);
				this.controls.properties.add(control);
			}
		if (formProps != null)
			this.formProps.loadScriptValue(formProps);
		// Set even when the script passes null.
		this.clientScript.setValue(clientScript);
	}

	private static int intOf(Scriptable obj, String name)
	{
		return ValueCaster.toInt(ScriptableObject.getProperty(obj, name));
	}

	/**
	 * The component of the type code (5 popup menu … 801 agreement); a type this library does not
	 * know gives a plain component that keeps its tags.
	 */
	public static NonVisualComponent createComponent(int type, int id, int options)
	{
		// For example, 301 gives a DScriptLauncher, while 302 gives a plain NonVisualComponent
		// that records type 302.
		switch (type)
		{
			case 5: return new DPopupMenuComponent(id, options);
			case 8: return new DPeriodAdjust(id, options);
			case 9: return new DServerTask(id, options);
			case 10: return new DSpellCheckComponent(id, options);
			case 201: return new DReportLauncherComponent(id, options);
			case 301: return new DScriptLauncher(id, options);
			case 401: return new DDbfReader(id, options);
			case 403: return new DExternalFilesComponent(id, options);
			case 405: return new DReplicaLauncherComponent(id, options);
			case 501: return new DSpExecComponent(id, options);
			case 502: return new DDatalocator(id, options);
			case 601: return new DNodeLauncherComponent(id, options);
			case 701: return new DSignSelectorComponent(id, options);
			case 702: return new DSignEditorComponent(id, options);
			case 801: return new DAgreementComponent(id, options);
			default: return new NonVisualComponent(type, id, options);
		}
	}

	/**
	 * The control of the header's type code (7 panel); another type gives a plain control that keeps
	 * its tags.
	 */
	public static DFormControl createControl(int[] h)
	{
		// h[0] picks the class. A panel's type is fixed, so it gets h[1] to h[6], while a plain
		// control gets all seven values in order.
		if (h[0] == 7)
			return new DFormPanel(h[1], h[2], h[3], h[4], h[5], h[6]);
		return new DFormControl(h[0], h[1], h[2], h[3], h[4], h[5], h[6]);
	}

	@Override
	public NonVisualComponent findComponent(int id, Class cls)
	{
		// Linear search with the first match winning; a null cls accepts any class. For example,
		// findComponent(3, DScriptLauncher.class) passes over a component with id 3 of another
		// class.
		for (DProperty p : components.properties)
			if (((NonVisualComponent) p).id.value == id && (cls == null || cls.isInstance(p)))
				return (NonVisualComponent) p;
		return null;
	}

	@Override
	public DControl findControl(int id)
	{
		for (DProperty p : controls.properties)
			if (((DFormControl) p).id.value == id)
				return (DControl) p;
		return null;
	}

	@Override
	public DDatasource findDatasource(int uid)
	{
		return datamodel.findDatasource(uid);
	}

	@Override
	public DParameter findParameter(int id)
	{
		return datamodel.parameters.find(id);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Tag 1 is the datamodel's nested stream, 2 and 3 are component and control parts, 4 is
		// the form properties, 5 is the client script, and any other tag is kept as unhandled.
		while (in.next())
			switch (in.getCurrentTag())
			{
				case 1:
					datamodel.loadTaggedContent(in.getStreamReader());
					break;
				case 2:
				case 3:
					loadPart(in.getCurrentTag(), in.getStreamReader());
					break;
				case 4:
				{
					// Caption, width and height go to their own fields, and other tags go to
					// formProps as unhandled. On store, formProps.storeTaggedContent runs right
					// after the three.
					TaggedReader sub = in.getStreamReader();
					while (sub.next())
						switch (sub.getCurrentTag())
						{
							case 1: caption.loadTaggedContent(sub); break;
							case 2: width.loadTaggedContent(sub); break;
							case 3: height.loadTaggedContent(sub); break;
							default: formProps.addUnhandled().loadTaggedContent(sub);
						}
					break;
				}
				case 5:
					clientScript.loadTaggedContent(in);
					break;
				default:
					addUnhandled().loadTaggedContent(in);
			}
	}

	private void loadPart(int tag, TaggedReader in) throws IOException
	{
		// The header item (tag 1) is read first. It must hold seven little-endian ints (28 bytes),
		// or getInt throws BufferUnderflowException.
		in.get(1);
		ByteBuffer header = ByteBuffer.wrap(in.getRaw()).order(ByteOrder.LITTLE_ENDIAN);
		int[] h = new int[7];
		for (int i = 0; i < h.length; i++)
			h[i] = header.getInt();
		DComponent part;
		DPropertyString scriptName;
		DPropertyString description = null;
		if (tag == 2)
		{
			// A component takes its options from header slot 6, while a control receives the whole
			// header.
			NonVisualComponent component = createComponent(h[0], h[1], h[6]);
			scriptName = component.scriptName;
			description = component.description;
			// The part is added to its list before its own content is read.
			components.properties.add(part = component);
		} else
		{
			DFormControl control = createControl(h);
			scriptName = control.scriptName;
			controls.properties.add(part = control);
		}
		// After the header, tag 2 is the script name, tag 3 the part's nested stream, and tag 4
		// the description, which only components have. Other tags are skipped and not kept.
		while (in.next())
			if (in.getCurrentTag() == 2)
				scriptName.loadTaggedContent(in);
			else if (in.getCurrentTag() == 3)
				part.loadTaggedContent(in.getStreamReader());
			else if (in.getCurrentTag() == 4 && description != null)
				description.loadTaggedContent(in);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Write order: datamodel, components in list order, controls, form properties, client
		// script, and then the base class's storing.
		datamodel.storeTaggedContentAs(1, out);
		for (DProperty p : components.properties)
		{
			NonVisualComponent component = (NonVisualComponent) p;
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			TaggedWriter sub = new TaggedWriter(content);
			int[] header = new int[7];
			// The header starts as seven zeros, and the component fills it while writing its
			// content into sub.
			component.storeTaggedContent(header, sub);
			sub.flush();
			storePart(2, header, component.scriptName, component.description, content, out);
		}
		for (DProperty p : controls.properties)
		{
			DFormControl control = (DFormControl) p;
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			TaggedWriter sub = new TaggedWriter(content);
			int[] header = new int[7];
			control.storeTaggedContent(header, sub);
			sub.flush();
			storePart(3, header, control.scriptName, null, content, out);
		}
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		TaggedWriter sub = new TaggedWriter(props);
		caption.storeTaggedContentAs(1, sub);
		width.storeTaggedContentAs(2, sub);
		height.storeTaggedContentAs(3, sub);
		formProps.storeTaggedContent(sub);
		sub.flush();
		// Tag 4 is left out entirely when the properties wrote nothing.
		if (props.size() != 0)
			out.putRaw(4, props);
		clientScript.storeTaggedContentAs(5, out);
		super.storeTaggedContent(out);
	}

	private static void storePart(int tag, int[] header, DPropertyString scriptName, DPropertyString description,
			ByteArrayOutputStream content, TaggedWriter out) throws IOException
	{
		// Seven ints become 28 little-endian bytes, the layout that loadPart reads.
		ByteBuffer h = ByteBuffer.allocate(4 * header.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : header)
			h.putInt(value);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter sub = new TaggedWriter(data);
		// Part stream: 1 header, 2 script name, 3 content, and 4 description only when one is
		// given; controls always pass null.
		sub.putRaw(1, h.array());
		scriptName.storeTaggedContentAs(2, sub);
		sub.putRaw(3, content);
		if (description != null)
			description.storeTaggedContentAs(4, sub);
		sub.flush();
		out.putRaw(tag, data);
	}

	/**
	 * Writes the DSL text: the regions that DslRuntimeForm evaluates, each defining its object as a
	 * constant (const datamodel = MtdForm.datamodel({…}); and so on).
	 */
	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		// The regions come in a fixed order. DATAMODEL writes the named nodes before the datamodel
		// constant. textOptions, level and needComma are not used, and the result is always 1.
		addRegion(out, "PARAMETERS", constText(datamodel.parameters));
		addRegion(out, "DATAMODEL", datamodel.storeNamedNodes(new StringBuilder()).append(constText(datamodel)).toString().trim());
		addRegion(out, "COMPONENTS", constText(components));
		addRegion(out, "CONTROLS", constText(controls));
		addRegion(out, "FORM", constText(formProps));
		addRegion(out, "CLIENT SCRIPT", clientScript.value);
		return 1;
	}

	/**
	 * The property's text "name: value" as the statement "const name = value;", or "" when it
	 * writes nothing.
	 */
	private static String constText(DProperty property)
	{
		// For example, the text "form: {caption: 'A'}" becomes "\nconst form = {caption: 'A'};".
		// The split is at the first ": ", so text that is not empty must contain it.
		StringBuilder text = new StringBuilder();
		property.storeTextContent(0, text, 0, false);
		String s = text.toString().trim();
		if (s.isEmpty())
			return s;
		int colon = s.indexOf(": ");
		return "\nconst " + s.substring(0, colon) + " = " + s.substring(colon + 2) + ";";
	}

	private static void addRegion(StringBuilder out, String region, String body)
	{
		out.append("//#region ").append(region).append('\n');
		// A null or blank body gives a region with only its two marker lines, such as "//#region
		// FORM" followed by "//#endregion FORM".
		if (body != null && !body.trim().isEmpty())
			out.append(body.trim()).append('\n');
		out.append("//#endregion ").append(region).append('\n');
	}

	protected final DDatamodel datamodel = new DDatamodel(this);
	/**
	 * Neither array has an item factory; the loaders add items straight to their properties lists.
	 */
	protected final DArray components = new DArray(this, "components", 2);
	protected final DArray controls = new DArray(this, "controls", 2);
	protected final DObject formProps = new DObject(this, "form");
	/**
	 * Owned by formProps rather than the form, so the text output writes these inside the FORM
	 * object.
	 */
	protected final DPropertyString caption = new DPropertyString(formProps, "caption", 2097154);
	protected final DPropertyInt width = new DPropertyInt(formProps, "width", 32770);
	protected final DPropertyInt height = new DPropertyInt(formProps, "height", 32770);
	protected final DPropertyString clientScript = new DPropertyString(this, "clientScript", 2097154);
}
