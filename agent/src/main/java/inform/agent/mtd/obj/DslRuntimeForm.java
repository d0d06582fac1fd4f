/*
 * Runs a form DSL script and turns its results into a serialized form. evaluateContent evaluates
 * five named regions in turn, and each callback saves one JavaScript object into a field.
 * getContent then takes the client script text, builds a DForm from those five objects and that
 * text, and returns its tagged bytes. While the top-level scope exists, it carries an
 * MtdFormLibrary object under the library's class name.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdFormLibrary;

public class DslRuntimeForm extends DslRuntime {

    public DslRuntimeForm(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node,  String dslContent) {
        super(parentContext, parentTask, ssHost, node, dslContent);

    }

    @Override
    protected void evaluateContent() throws Exception {
        // The callback stores the script's global parameters object in jsParameters; the other
        // four calls follow the same pattern with their own names and fields.
        evaluateRegions(
                "PARAMETERS",
                "Параметры",
                "PARAMETERS",
                () -> jsParameters = getJavaScriptObject("parameters"));

        evaluateRegions(
                "DATAMODEL",
                "Модель данных",
                "DATAMODEL",
                () -> jsDatamodel = getJavaScriptObject("datamodel"));

        evaluateRegions(
                "COMPONENTS",
                "Компоненты",
                "COMPONENTS",
                () -> jsComponents = getJavaScriptObject("components"));

        evaluateRegions(
                "CONTROLS",
                "Контролы",
                "CONTROLS",
                () -> jsControls = getJavaScriptObject("controls"));

        evaluateRegions(
                "FORM",
                "Свойства формы",
                "FORM",
                () -> jsFormProps = getJavaScriptObject("form"));
    }

    @Override
    protected byte[] getContent() throws Exception {
        // The client script is not evaluated like the other regions; its text is taken from
        // dslContent, with offsets passed along.
        String clientScript = extractRegions(dslContent, "CLIENT SCRIPT", "CLIENT SCRIPT", offsets);

        // ---------- формирование итогового образа редактируемого объекта
        DForm form = new DForm();

        // Reads the five js fields as the evaluateContent callbacks left them; any field no
        // callback set is still null.
        form.createFromJavaScriptObjects(
                jsParameters,
                jsDatamodel,
                jsComponents,
                jsControls,
                jsFormProps,
                clientScript);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        form.storeTaggedContent(out);
        // Flushing pushes everything written to out into data before the bytes are taken.
        out.flush();

        return data.toByteArray();
    }

    @Override
    protected void createTopLevelScope() {
        super.createTopLevelScope();

        mtdForm = new MtdFormLibrary(topLevelScope);
        // Exposes the library to scripts as a constant named after its class; closeTopLevelScope
        // drops the reference once the parent scope is closed.
        MtdFormLibrary.putConstProperty(topLevelScope, mtdForm.getClassName(), mtdForm);
    }

    @Override
    protected void closeTopLevelScope() {
        super.closeTopLevelScope();

        mtdForm = null;
    }

    @Override
    public String getClassName() {
        return "DslRuntimeForm";
    }

    protected final String[] regions = new String[] {
            "PARAMETERS",
            "DATAMODEL",
            "COMPONENTS",
            "CONTROLS",
            "FORM",
            "CLIENT SCRIPT"
    };

    Object jsParameters = null;
    Object jsDatamodel = null;
    Object jsComponents = null;
    Object jsControls = null;
    Object jsFormProps = null;

    private MtdFormLibrary mtdForm;
}
