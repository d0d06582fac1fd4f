/*
 * Resolves script names in three steps: the object's own slots first, then methods marked
 * FunctionTag, then getters marked PropertyTag. The marked members of each class are found by
 * reflection once and cached in two static maps shared by all threads. Calls convert script
 * arguments to Java with toJava and results back with toScript, and an exception thrown by a
 * method reaches the script as a script error.
 */
package inform.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A Java object that scripts use as their own: its methods marked {@link FunctionTag} are the
 * script's functions of the same name, its getters marked {@link PropertyTag} (getXxx/isXxx) the
 * read-only properties xxx.
 */
public abstract class SmartScriptableObject extends ScriptableObject {

    /**
     * Runtime retention is needed because members finds the marks by reflection while the program
     * runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface FunctionTag {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PropertyTag {
    }

    /**
     * Caches keyed by the concrete class; ConcurrentHashMap lets many threads fill and read them,
     * and each class is scanned once.
     */
    private static final Map<Class<?>, Map<String, Method>> FUNCTIONS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> PROPERTIES = new ConcurrentHashMap<>();

    private static Map<String, Method> members(Map<Class<?>, Map<String, Method>> cache, Class<?> type, boolean properties) {
        return cache.computeIfAbsent(type, t -> {
            Map<String, Method> members = new HashMap<>();
            // getMethods lists only public methods, inherited ones included, so a marked private
            // method is never found; one name keeps one method, so of two marked overloads only
            // one survives.
            for (Method m : t.getMethods()) {
                if (!properties && m.isAnnotationPresent(FunctionTag.class)) {
                    members.put(m.getName(), m);
                } else if (properties && m.isAnnotationPresent(PropertyTag.class)) {
                    // The get or is prefix is cut and the next letter lowered: getName gives name,
                    // and isEmpty gives empty.
                    String name = m.getName().replaceFirst("^(get|is)", "");
                    members.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), m);
                }
            }
            return members;
        });
    }

    @Override
    public boolean has(String name, Scriptable start) {
        // Must agree with get, so that Rhino's name checks and lookups see the same members.
        return super.has(name, start) || members(FUNCTIONS, getClass(), false).containsKey(name)
                || members(PROPERTIES, getClass(), true).containsKey(name);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Own slots come first; a value a script assigns under a marked name is stored there and
        // hides the method or getter.
        Object value = super.get(name, start);
        if (value != NOT_FOUND) {
            return value;
        }
        Method function = members(FUNCTIONS, getClass(), false).get(name);
        if (function != null) {
            // A new function object is made on every read, bound to this object whatever this the
            // script calls it with.
            return new JavaFunction(function, this);
        }
        Method property = members(PROPERTIES, getClass(), true).get(name);
        if (property != null) {
            // Properties are computed on every read by calling the getter with no arguments.
            return toScript(Context.getCurrentContext(), this, invoke(property, new Object[0]), property.getReturnType());
        }
        return NOT_FOUND;
    }

    private Object invoke(Method method, Object[] args) {
        try {
            return method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // The cause is rethrown, so the script sees the method's own exception rather than the
            // reflection wrapper.
            throw Context.throwAsScriptRuntimeEx(e.getCause());
        } catch (IllegalAccessException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    /**
     * A script argument for a Java parameter: an Object parameter takes the script value as it is
     * (undefined included), a wrapped Java object unwrapped and a script string as a String; other
     * types are converted by Rhino.
     */
    private static Object toJava(Object arg, Class<?> type) {
        if (type == Object.class) {
            if (arg instanceof Wrapper) {
                return ((Wrapper) arg).unwrap();
            }
            return arg instanceof CharSequence ? arg.toString() : arg;
        }
        return Context.jsToJava(arg, type);
    }

    /**
     * A Java result for a script: strings, numbers and booleans as script values, other objects
     * wrapped by Rhino (a scriptable object stays itself).
     */
    private static Object toScript(Context cx, Scriptable scope, Object result, Class<?> type) {
        if (result instanceof String || result instanceof Number || result instanceof Boolean) {
            return result;
        }
        return cx.getWrapFactory().wrap(cx, scope, result, type);
    }

    private static final class JavaFunction extends BaseFunction {
        private final Method method;
        private final SmartScriptableObject target;

        JavaFunction(Method method, SmartScriptableObject target) {
            super(target, getFunctionPrototype(target));
            this.method = method;
            this.target = target;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Missing arguments become undefined and extra ones are ignored: setValue(0, 0)
                // from a script passes undefined as the value.
                javaArgs[i] = toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
            }
            Object result = target.invoke(method, javaArgs);
            // A void method gives undefined to the script.
            if (method.getReturnType() == void.class) {
                return Undefined.instance;
            }
            return toScript(cx, scope, result, method.getReturnType());
        }

        @Override
        public String getFunctionName() {
            return method.getName();
        }
    }
}
