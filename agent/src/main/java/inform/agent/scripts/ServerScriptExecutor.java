/*
 * Runs in two phases: first it reads the module's text by id over JDBC, then it enters a Rhino
 * context, fills a new scope and evaluates the text in it. The connection serves only the read,
 * and when it was opened here it is closed before any script runs. Parameter tags other than 14
 * and 6 are skipped.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a server script module: the script text of the module (table modules) is evaluated with
 * Rhino in a fresh scope that holds the script libraries (Excel), the request's host (host) and its
 * parameters: the module parameter (moduleParam, tag 14) and the JSON data (params, tag 6).
 */
public class ServerScriptExecutor {

    /**
     * @param connection the database connection to read the module through, null for one of its own
     * @param optimizationLevel Rhino's optimization level (-1 interpreted, 0 compiled)
     * @return the result of the script's last statement
     */
    public static Object execute(Connection connection, int optimizationLevel, double moduleId, byte[] parameters,
            ServerSideHost host) throws Exception {
        String text;
        // A caller's connection is borrowed and left open; without one, a connection to the server
        // node is opened and owned here.
        Connection c = connection != null ? connection : MtdEngine.serverNode().descriptor().connect();
        try (PreparedStatement st = c.prepareStatement("SELECT module_text FROM modules WHERE module_id = ?")) {
            st.setDouble(1, moduleId);
            try (ResultSet rs = st.executeQuery()) {
                // No row for the id stops with an InformException before any script context is
                // entered.
                if (!rs.next()) {
                    throw new InformException("Не найден модуль " + moduleId);
                }
                text = rs.getString(1);
            }
        } finally {
            if (connection == null) {
                c.close();
            }
        }

        // Context.enter binds a context to the current thread; the Context.exit in the finally
        // block must pair with it, or the thread keeps the context.
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(optimizationLevel);
            ScriptableObject scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "Excel", new ExcelLibrary(scope));
            ScriptableObject.putProperty(scope, "host", Context.javaToJS(host, scope));
            if (parameters != null) {
                TaggedReader in = new TaggedReader(parameters);
                while (in.next()) {
                    switch (in.getCurrentTag()) {
                        case 14:
                            ScriptableObject.putProperty(scope, "moduleParam", in.getString());
                            break;
                        case 6:
                            // The reviver returns its second argument, the value, so every parsed
                            // member is kept unchanged.
                            ScriptableObject.putProperty(scope, "params", NativeJSON.parse(cx, scope, in.getString(),
                                    (cx1, scope1, thisObj, args) -> args[1]));
                            break;
                    }
                }
            }
            return cx.evaluateString(scope, text, "module " + moduleId, 1, null);
        } finally {
            Context.exit();
        }
    }
}
