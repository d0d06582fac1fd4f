/*
 * Wraps one reflected service method so that a JSON command can call it. The constructor records
 * the endpoint name, the method and its implementation class, and it allows at most one method
 * parameter. runCommand creates a new implementation instance, gives it the context and rejects
 * unauthenticated calls to methods lacking NoAuthRequired. It then converts "args" to the
 * parameter type, invokes the method and wraps the return value as {"result": ...}.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.collaborator.json.services.NoAuthRequired;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unchecked")
class CommandHandler {
	private static final String COMMAND_CANNOT_BE_EXECUTED_WITHOUT_AUTHENTICATION_FORMAT =
			"You must be authenticated to call %s method.";

	private String endpointName;
	private Method method;
	private Class<?> implementation;

	private Class<?> requestType;
	private Class<?> returnType;
	private boolean returnIsVoid;

	public CommandHandler(String endpointName, Method method, Class<?> implementation) {
		this.endpointName = endpointName;
		this.method = method;
		this.implementation = implementation;

		this.returnType = method.getReturnType();
		// Both the primitive void and the Void wrapper count, and either makes the result {}.
		this.returnIsVoid = returnType.equals(Void.TYPE) || returnType.equals(Void.class);

		Class<?>[] paramTypes = method.getParameterTypes();
		// All arguments must arrive as fields of a single request object, so a method with two or
		// more parameters is refused when the handler is built.
		if (paramTypes.length > 1) {
			throw new IllegalArgumentException(getFullName() + " takes too many parameters!");
		} else if (paramTypes.length == 1) {
			this.requestType = paramTypes[0];
		} else {
			this.requestType = null;
		}
	}

	public String getFullName() {
		return endpointName + "." + method.getName();
	}

	public ObjectNode runCommand(JsonNode command, CommandContext ctx) throws Throwable {
		// The implementation needs a public no-argument constructor, or getConstructor throws. A
		// new instance per command means no instance state is carried from one command to the
		// next.
		Constructor<?> constructor = implementation.getConstructor();
		Object instance = constructor.newInstance();
		Service service = (Service) instance;
		service.setContext(ctx);

		// path returns a missing node instead of null when "args" is absent, which the checks
		// below test with isMissingNode.
		JsonNode args = command.path("args");

		Object methodReturn;
		try {

			// The check is made before any argument handling, so an unauthenticated caller gets an
			// AuthenticationError even if its args are also wrong.
			boolean isMethodNeedsAuthorization = !method.isAnnotationPresent(NoAuthRequired.class);
			boolean isUserAuthenticated = ctx.getAuthenticatedUser() != null;

			if (isMethodNeedsAuthorization && !isUserAuthenticated) {
				throw new JsonError(
						"AuthenticationError",
						String.format(COMMAND_CANNOT_BE_EXECUTED_WITHOUT_AUTHENTICATION_FORMAT, getFullName())
				);
			}

			if (requestType == null) {
				// An empty args object or array is accepted for a parameterless method. Only a
				// non-empty one is rejected.
				if (!args.isMissingNode() && args.size() > 0)
					throw new JsonError(
							"IllegalArgumentException",
							"The command '" + getFullName() + "' does not accept arguments"
					);
				methodReturn = method.invoke(instance);
			} else {
				if (args.isMissingNode())
					throw new JsonError(
							"IllegalArgumentException",
							"The command '" + getFullName() + "' requires an 'args' object."
					);

				// Jackson's convertValue maps the args fields onto requestType and throws
				// IllegalArgumentException when they cannot be converted.
				Object request = JsonService.MAPPER.convertValue(args, requestType);
				methodReturn = method.invoke(instance, request);
			}
		} catch (InvocationTargetException wrapped) {
			// Rethrows the method's own exception rather than the reflection wrapper. Errors
			// raised before invoke, such as JsonError, propagate unchanged.
			throw wrapped.getCause();
		}

		// Serialize whatever object the method returned into the right JSON type. If this
		// method returns void, always send back {} as the response.
		ObjectNode wrappedValue = wrapReturnValue(methodReturn);

		ObjectNode response = JsonService.MAPPER.createObjectNode();
		response.put("result", (JsonNode) wrappedValue);
		return response;
	}

	private ObjectNode wrapReturnValue(Object methodReturn) {
		// A null return is treated like void and yields {}.
		if (returnIsVoid || methodReturn == null)
			return JsonService.MAPPER.createObjectNode();

		JsonNode json = JsonService.MAPPER.convertValue(methodReturn, JsonNode.class);

		// Object results are used as they are. Scalars and arrays go under "value", so returning 5
		// gives {"result":{"value":5}}.
		if (json instanceof ObjectNode) {
			return (ObjectNode) json;
		}

		ObjectNode out = JsonService.MAPPER.createObjectNode();
		out.put("value", json);
		return out;
	}

	Class<?> getRequestType() {
		return requestType;
	}

	Class<?> getResponseType() {
		return returnType;
	}
}
