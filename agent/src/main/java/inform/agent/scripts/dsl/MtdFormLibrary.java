/*
 * Registers one read-only script function per metadata type. Each call asks its supplier for a
 * fresh object and, when the script passes an argument, lets that object load itself from it.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DBuildupDatasource;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DDatasource;
import inform.agent.mtd.obj.DDatasourceField;
import inform.agent.mtd.obj.DDirectoryDatasource;
import inform.agent.mtd.obj.DObject;

import java.util.function.Supplier;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The MtdForm object of a form's DSL text: its functions build the metadata objects that the text
 * names by them (MtdForm.datamodel({…}), MtdForm.datasource({…}), …) from the object they are given.
 */
public class MtdFormLibrary extends ScriptableObject {
    public MtdFormLibrary(Scriptable scope) {
        setParentScope(scope);
        // Object.prototype makes the usual object methods reachable on MtdForm.
        setPrototype(ScriptableObject.getObjectPrototype(scope));
        define("datamodel", () -> new DDatamodel(null));
        define("datasource", () -> new DDatasource(null, 2, null));
        define("directoryDatasource", () -> new DDirectoryDatasource(null, null));
        define("buildupDatasource", () -> new DBuildupDatasource(null, null));
        define("datasourceField", () -> new DDatasourceField(null));
    }

    private void define(String name, Supplier<DObject> factory) {
        // The function gets the library's parent scope and Function.prototype, so scripts see it
        // as an ordinary function.
        defineProperty(name, new BaseFunction(getParentScope(), ScriptableObject.getFunctionPrototype(getParentScope())) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                DObject item = factory.get();
                // Only the first argument is used; with none, the object keeps its constructor's
                // defaults.
                if (args.length > 0) {
                    item.loadScriptValue(args[0]);
                }
                return item;
            }
        }, READONLY | PERMANENT);
    }

    @Override
    public String getClassName() {
        return "MtdForm";
    }
}
