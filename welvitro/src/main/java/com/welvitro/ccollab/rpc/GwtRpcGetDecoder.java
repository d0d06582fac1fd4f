package com.welvitro.ccollab.rpc;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RpcToken;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Decodes GWT-RPC calls sent as HTTP GET requests.
 */
public final class GwtRpcGetDecoder {

    /**
     * Caches, per service class, the interface names already confirmed as implemented. Only hits
     * are stored, so misses are recomputed on each call. All access synchronizes on this map.
     */
    private static Map<Class<?>, Set<String>> serviceToImplementedInterfacesMap = new HashMap<Class<?>, Set<String>>();

    public static RPCRequest decodeRequest(HttpServletRequest request) {
        return decodeRequest(request, null);
    }

    /**
     * A null type skips the check that the requested interface belongs to an expected service.
     */
    public static RPCRequest decodeRequest(HttpServletRequest request, Class<?> type) {
        return decodeRequest(request, type, null);
    }

    /**
     * Parses an GET HTTP request for a GWT-RPC call.
     * <p>
     * The developer can give an expected service type to further restrict the decoding. If given, an exception is
     * thrown if the requested interface isn't an implementation of the passed class.
     * 
     * @param request request to parse.
     * @param type the expected service class.
     * @param serializationPolicyProvider needed to serialize/deserialize objects.
     * @return Parsed RPCRequest.
     */
    public static RPCRequest decodeRequest(final HttpServletRequest request, Class<?> type,
            final SerializationPolicyProvider serializationPolicyProvider) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        RpcToken rpcToken = null;
        String serviceIntfName;

        try {
            // The interface name comes from a request header, and the method name and arguments
            // come from query parameters.
            serviceIntfName = request.getHeader("X-SmartBear-ServiceInterfaceName");

            // This runs before Class.forName, so when a type is given, a name outside its
            // interfaces is rejected without being loaded.
            if ((type != null) && !implementsInterface(type, serviceIntfName)) {
                throw new IncompatibleRemoteServiceException("Blocked attempt to access interface '" + serviceIntfName
                        + "', which is not implemented by '" + printTypeName(type)
                        + "'; this is either misconfiguration or a hack attempt");
            }

            SerializationPolicy serializationPolicy = serializationPolicyProvider == null ? RPC.getDefaultSerializationPolicy()
                    : serializationPolicyProvider.getSerializationPolicy(request.getHeader("X-GWT-Module-Base"),
                    request.getHeader("X-SmartBear-GwtSerializationPolicyStrongName"));

            // Load the requested service interface
            Class<?> serviceIntf;
            try {
                // Passing false loads the class without running its static initializers. Only
                // subtypes of RemoteService are accepted.
                serviceIntf = Class.forName(serviceIntfName, false, classLoader);
                if (!RemoteService.class.isAssignableFrom(serviceIntf)) {
                    throw new IncompatibleRemoteServiceException("Blocked attempt to access interface '"
                            + printTypeName(serviceIntf)
                            + "', which doesn't extend RemoteService; this is either misconfiguration or a hack attempt");
                }
            } catch (ClassNotFoundException e) {
                throw new IncompatibleRemoteServiceException("Could not locate requested interface '" + serviceIntfName
                        + "' in default classloader", e);
            }

            // Read the method, validate it, and deserialize the parameters
            String serviceMethodName = request.getParameter("m");
            try {
                Method method = null;
                // The first method with a matching name wins. Overloads are not told apart, and
                // getMethods() has no fixed order.
                for (Method aMethod : serviceIntf.getMethods()) {
                    if (aMethod.getName().equals(serviceMethodName)) {
                        method = aMethod;
                        break;
                    }
                }

                if (method == null) {
                    throw new NoSuchMethodException();
                }

                Class<?>[] parameterTypes = method.getParameterTypes();

                // "p" values bind to the parameters by position. Values beyond the parameter count
                // are ignored.
                String[] parameterValueStrings = request.getParameterValues("p");

                Object[] parameterValues = new Object[parameterTypes.length];
                for (int i = 0; i < parameterValues.length; i++) {
                    parameterValues[i] = deserializeValue(parameterTypes[i], parameterValueStrings[i]);
                }

                // No RPC token is ever decoded here, and the flags are always 0.
                return new RPCRequest(method, parameterValues, rpcToken, serializationPolicy, 0);
            } catch (NoSuchMethodException e) {
                throw new IncompatibleRemoteServiceException(formatMethodNotFoundErrorMessage(serviceIntf,
                        serviceMethodName));
            }
        } catch (SerializationException ex) {
            // If possible, show this problem on the client.
            throw new IncompatibleRemoteServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Decodes a String parameterValue into an appropriately typed object.
     * <p>
     * Primitive types are parsed directly; Strings and enums are expected to be either "n" (null) or prefixed
     * with "o".
     * 
     * @param valueClass valueClass.
     * @param parameterValue parameterValue.
     * @return Deserialized object.
     * 
     * @throws com.google.gwt.user.client.rpc.SerializationException Exception if inpus is not deserializable.
     */
    static Object deserializeValue(Class<?> valueClass, String parameterValue) throws SerializationException {
        // Primitive parse failures surface as NumberFormatException, not SerializationException.
        // parseBoolean yields false for anything but "true" in any case. Boxed types such as
        // Integer.class reach the unsupported branch.
        if (boolean.class.equals(valueClass)) {
            return Boolean.parseBoolean(parameterValue);
        } else if (byte.class.equals(valueClass)) {
            return Byte.parseByte(parameterValue);
        } else if (char.class.equals(valueClass)) {
            // Only the first character is used. An empty value throws
            // StringIndexOutOfBoundsException.
            return parameterValue.charAt(0);
        } else if (double.class.equals(valueClass)) {
            return Double.parseDouble(parameterValue);
        } else if (float.class.equals(valueClass)) {
            return Float.parseFloat(parameterValue);
        } else if (int.class.equals(valueClass)) {
            return Integer.parseInt(parameterValue);
        } else if (long.class.equals(valueClass)) {
            return Long.parseLong(parameterValue);
        } else if (short.class.equals(valueClass)) {
            return Short.parseShort(parameterValue);
        } else if (String.class.equals(valueClass) || valueClass.isEnum()) {
            // "n" means null, and "o" prefixes a value: "oHello" gives "Hello", "o" gives "", and
            // "on" gives "n". Enums are matched by constant name, e.g. "oDELETED".
            if (Character.toString('n').equals(parameterValue)) {
                return null;
            } else if (parameterValue.startsWith(Character.toString('o'))) {
                parameterValue = parameterValue.substring(1);

                if (String.class.equals(valueClass)) {
                    return parameterValue;
                } else {
                    // Enum:
                    try {
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        Object enumInstance = Enum.valueOf((Class) valueClass, parameterValue);
                        return enumInstance;
                    } catch (IllegalArgumentException e) {
                        throw new SerializationException("No value of '" + valueClass.getName() + "' named '"
                                + parameterValue + "'");
                    }
                }
            } else {
                throw new SerializationException("Parameter '" + parameterValue + "' didn't start with "
                        + Character.toString('o'));
            }
        } else {
            throw new SerializationException("Don't support deserializing parameter of type " + valueClass
                    + " - only primitive types and String are supported");
        }
    }

    private static String formatMethodNotFoundErrorMessage(Class<?> serviceIntf, String requestedMethodName) {
        StringBuffer sb = new StringBuffer();
        sb.append("Could not locate requested method '");

        sb.append(requestedMethodName);
        sb.append('(');
        String parenthesizedSignature = "...";
        sb.append(parenthesizedSignature);
        sb.append(')');

        sb.append("' in interface '");
        sb.append(printTypeName(serviceIntf));
        sb.append('\'');

        return sb.toString();
    }

    /**
     * Walks from the service class up to, but not including, RemoteServiceServlet. Each declared
     * interface and its superinterfaces are checked against the name.
     */
    private static boolean implementsInterface(Class<?> service, String intfName) {
        // Look up the cached interfaces of the service
        synchronized (serviceToImplementedInterfacesMap) {
            Set<String> interfaceSet = serviceToImplementedInterfacesMap.get(service);

            // Lookup interfaces in the map
            if (interfaceSet != null) {
                if (interfaceSet.contains(intfName)) {
                    return true;
                }
            } else {
                // Create an interface set and add to the map of services
                interfaceSet = new HashSet<String>();
                // The empty set is stored even when the lookup later fails.
                serviceToImplementedInterfacesMap.put(service, interfaceSet);
            }

            if (!service.isInterface()) {
                // Unwind the type hierarchy of the service.
                // Test all super classes
                for (; service != null && !RemoteServiceServlet.class.equals(service); service = service
                        .getSuperclass()) {
                    // Test all interfaces implemented by the current class/interface
                    Class<?>[] intfs = service.getInterfaces();
                    for (Class<?> intf : intfs) {
                        if (implementsInterfaceRecursive(intf, intfName)) {
                            interfaceSet.add(intfName);
                            return true;
                        }
                    }
                }
            } else {
                // Single interface
                // Test all super interface too
                if (implementsInterfaceRecursive(service, intfName)) {
                    interfaceSet.add(intfName);
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean implementsInterfaceRecursive(Class<?> clazz, String intfName) {
        // Callers pass only interfaces. The search is depth-first over superinterfaces.
        assert (clazz.isInterface());

        if (clazz.getName().equals(intfName)) {
            return true;
        }

        Class<?>[] intfs = clazz.getInterfaces();
        for (Class<?> intf : intfs) {
            if (implementsInterfaceRecursive(intf, intfName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Examples: int[][] gives "int[][]", and Outer$Inner gives "Outer.Inner".
     */
    private static String printTypeName(Class<?> type) {
        // We want to match the source code representation, not the internal "dollar-sign" notation
        if (type.equals(int.class)) {
            return "int";
        } else if (type.equals(long.class)) {
            return "long";
        } else if (type.equals(short.class)) {
            return "short";
        } else if (type.equals(byte.class)) {
            return "byte";
        } else if (type.equals(char.class)) {
            return "char";
        } else if (type.equals(boolean.class)) {
            return "boolean";
        } else if (type.equals(float.class)) {
            return "float";
        } else if (type.equals(double.class)) {
            return "double";
        } else if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            return printTypeName(componentType) + "[]";
        }
        // Since the array case is handled above, it's safe to assume only inner classes return dollars signs in their
        // names
        return type.getName().replace('$', '.');
    }

    // Util class
    private GwtRpcGetDecoder() {
    }

}
