/*
 * Builds a fresh Rhino scope for each DSL evaluation and sets it as the executable's parent scope,
 * so names the executable does not hold itself resolve to the standard objects and print.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Builds the top-level scopes in which the scripts of a request run.
 */
public class ScriptableRequest {
    /**
     * A fresh scope for evaluating a DSL text: the standard objects, and print(...), which writes
     * its arguments to the request's log. The executable becomes a child of the scope.
     */
    public static Scriptable createTopLevelScopeForDsl(Context cx, GenericServerSideExecutable executable, ServerSideHost ssHost) {
        ScriptableObject scope = cx.initStandardObjects();
        executable.setParentScope(scope);
        ScriptableObject.putProperty(scope, "print", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                StringBuilder text = new StringBuilder();
                for (Object arg : args) {
                    // Arguments are converted by JavaScript rules and joined by single spaces:
                    // print("a", 1, true) writes "a 1 true", and no arguments write an empty
                    // string.
                    text.append(text.length() == 0 ? "" : " ").append(Context.toString(arg));
                }
                // With no host the text is dropped, and print still returns undefined.
                if (ssHost != null) {
                    ssHost.putRequestStateLog(text.toString());
                }
                return Context.getUndefinedValue();
            }
        });
        return scope;
    }
}
