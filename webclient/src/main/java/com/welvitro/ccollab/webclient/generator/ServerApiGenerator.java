/*
 * Generates, at GWT compile time, the single class GeneratedServerApiImpl, which subclasses
 * AbstractServerApiImpl and gives every overridable method of IUnversionedClientApi a counterpart
 * that takes a callback and returns void. Each generated method wraps its arguments in an
 * anonymous IServerApiCall that forwards them to the async API. That object reports
 * authentication, caching and XSRF flags taken from the method's annotations and can encode the
 * call as a query string. The method then passes the object and the caller's callback to
 * executeApiCall. encodeCallAsQueryStatement builds that query expression as Java source text for
 * methods marked @Cache.
 */
package com.welvitro.ccollab.webclient.generator;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.NotFoundException;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.welvitro.ccollab.datamodel.client.unversioned.Cache;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.webclient.serverapi.InternalGeneratedServerApi;
import com.welvitro.collaborator.json.services.NoAuthRequired;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServerApiGenerator extends Generator
{
	/**
	 * Package and class name are fixed, so a single generated implementation serves the whole
	 * module.
	 */
	public static final String SERVER_API_PACKAGE = "com.welvitro.ccollab.webclient.serverapi";
	public static final String GENERATED_CLASS_NAME = "GeneratedServerApiImpl";

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName)
	throws UnableToCompleteException {
		// Only works for InternalGeneratedServerApi interface, period.
		if (!InternalGeneratedServerApi.class.getName().equals(typeName)) {
			// The output name below does not depend on typeName, so any other requested type fails
			// the build here.
			logger.log(TreeLogger.ERROR,
					this.getClass().getSimpleName() + " only works with " +
							InternalGeneratedServerApi.class.getName() + ", not " + typeName);
			throw new UnableToCompleteException();
		}

		JClassType unversionedApiType;
		try {
			// The methods to implement are read from IUnversionedClientApi, not from the requested
			// interface.
			unversionedApiType = context.getTypeOracle().getType(IUnversionedClientApi.class.getName());
		} catch (NotFoundException e) {
			logger.log(TreeLogger.ERROR, "IUnversionedClientApi type not found", e);
			throw new UnableToCompleteException();
		}

		// Make sure we haven't already generated this one
		PrintWriter out =
				context.tryCreate(logger, SERVER_API_PACKAGE, GENERATED_CLASS_NAME);
		// A null writer means the class was already generated in this context; its name is
		// returned so that existing class is used.
		if (out == null)
			return SERVER_API_PACKAGE + "." + GENERATED_CLASS_NAME;

		ClassSourceFileComposerFactory factory = 
				new ClassSourceFileComposerFactory(SERVER_API_PACKAGE, GENERATED_CLASS_NAME);

		factory.setSuperclass("AbstractServerApiImpl");
		// The generated source refers to these types by their simple names.
		factory.addImport("com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync");
		factory.addImport("com.google.gwt.user.client.rpc.AsyncCallback");

		SourceWriter sourceWriter = factory.createSourceWriter(context, out);

		// For every method on unversionedApiType, emit an implementation of that method as follows:
		//
		// 1. It has the same signature, except that all parameters are final, an AsyncCallback
		//    instance is added, and the return type is always void
		// 2. It only does two things:
		//    - It initializes a call object as an IServerApiCall<T>, with appropriate fields
		//    - It calls the inherited executeApiCall method
		for (JMethod method : unversionedApiType.getOverridableMethods()) {
			logger.log(TreeLogger.TRACE, "Implementing " + method.getReadableDeclaration());

			sourceWriter.println();
			sourceWriter.print("public void %s(", method.getName());

			// Parameters
			Iterable<String> parameters = Iterables.transform(Arrays.asList(method.getParameters()), new Function<JParameter,String>() {
				public String apply(JParameter parameter) {
					return "final " + parameter.getType().getParameterizedQualifiedSourceName()
							+ " " + parameter.getName();
				}
			});

			// Async callback. Return type needs to be changed to boxed primitive, if return type is primitive
			JType returnType = method.getReturnType();
			// Generic type arguments cannot be primitive, so for example an int return becomes
			// AsyncCallback<java.lang.Integer>.
			String asyncType = returnType.isPrimitive() != null
					? returnType.isPrimitive().getQualifiedBoxedSourceName()
					: returnType.getParameterizedQualifiedSourceName();
			parameters = Iterables.concat(parameters,
					Collections.singleton("final AsyncCallback<" + asyncType + "> callback"));

			sourceWriter.print(Joiner.on(", ").join(parameters));
			sourceWriter.print(")");

			sourceWriter.println(" {");
			sourceWriter.println();

			sourceWriter.indent();

			// Subclass of IServerApiCall
			sourceWriter.println("IServerApiCall call = new IServerApiCall<%s>() {", asyncType);
			sourceWriter.indent();

			sourceWriter.println("public void execute(IUnversionedClientApiAsync api, AsyncCallback<%s> callback) {",
					asyncType);
			sourceWriter.indent();
			// Arguments are forwarded by name in declaration order, with callback appended as the
			// last argument.
			sourceWriter.print("api.%s(", method.getName());
			sourceWriter.print(Joiner.on(", ").join(Iterables.concat(
					Iterables.transform(Arrays.asList(method.getParameters()),
						new Function<JParameter,String>() {
							public String apply(JParameter parameter) {
								return parameter.getName();
							}					
						}),
					Collections.singleton("callback"))));
			sourceWriter.println(");");
			sourceWriter.outdent();
			sourceWriter.println("}");

			sourceWriter.println();
			sourceWriter.println("public boolean isAuthRequired() {");
			sourceWriter.indent();
			// The annotation is tested at generation time, so the emitted body is a constant: true
			// unless @NoAuthRequired is present.
			sourceWriter.println("return %s;",
					! method.isAnnotationPresent(NoAuthRequired.class));
			sourceWriter.outdent();
			sourceWriter.println("}");

			// If @Cache is present on this method, then cache the method
			boolean cache = method.isAnnotationPresent(Cache.class);
			sourceWriter.println();
			sourceWriter.println("public boolean isCache() {");
			sourceWriter.indent();
			sourceWriter.println("return %s;",
					cache);
			sourceWriter.outdent();
			sourceWriter.println("}");

			// XSRF protected unless annotated with @NoXsrfProtect
			boolean xsrfProtected = !method.isAnnotationPresent(NoXsrfProtect.class);
			sourceWriter.println();
			sourceWriter.println("public boolean isXsrfProtected() {");
			sourceWriter.indent();
			sourceWriter.println("return %s;",
					xsrfProtected);
			sourceWriter.outdent();
			sourceWriter.println("}");

			sourceWriter.println();
			sourceWriter.println("public String getMethodName() {");
			sourceWriter.indent();
			// The Java method name is emitted as a string literal, so each generated call reports
			// the API method it wraps.
			sourceWriter.println("return \"%s\";", method.getName());
			sourceWriter.outdent();
			sourceWriter.println("}");

			// Outputs code to encode parameters into query statement
			sourceWriter.println();
			// Only @Cache methods get a real body here; for any other method the generated
			// encodeCallAsQuery throws IllegalStateException when called.
			sourceWriter.println("public String encodeCallAsQuery() {");
			sourceWriter.indent();
			// throw free statement if the method is annotated for cache
			if (cache)
				sourceWriter.println("return %s;",
						encodeCallAsQueryStatement(method));
			else
				sourceWriter.println("throw new IllegalStateException(\"API method not annotated with @Cache\");");
			sourceWriter.outdent();
			sourceWriter.println("}");
			
			sourceWriter.println();
			sourceWriter.outdent();
			sourceWriter.println("};");

			sourceWriter.println();

			// Runs once the call object is fully built; the outer method returns void, so results
			// reach the caller only through the callback.
			sourceWriter.println("executeApiCall(call, callback);");

			sourceWriter.outdent();
			sourceWriter.println("}");
		}

		sourceWriter.commit(logger);

		return SERVER_API_PACKAGE + "." + GENERATED_CLASS_NAME;
	}

	/**
	 * Returns Java source for a string expression, not the query itself. For getUser(int id,
	 * String name) it yields "m=getUser" + "&p=" + encodeQueryString(((Object)id).toString()) +
	 * "&p=" + encodeQueryString(name == null ? "n" : ("o" + name)), adding one p entry per
	 * parameter in declaration order.
	 */
	private static String encodeCallAsQueryStatement(JMethod method) throws UnableToCompleteException {
		StringBuilder sb = new StringBuilder();
		sb.append("\"").append("m" + '=' + method.getName()).append('"');
		List<JParameter> methodParams = Lists.newArrayList(method.getParameters());

		for(JParameter param : methodParams)
		{
			sb.append(" + \"&" + "p" + "=\" + encodeQueryString(");
			
			// primitives just use toString fn, enums and strings have some branch conditions
			if (param.getType().isPrimitive() != null)
			{
				// The cast boxes the primitive so toString can be called on it; for example 5
				// becomes "5".
				sb.append("((Object)").append(param.getName()).append(").toString()");
			}
			else
			{
				// Null becomes "n" and any value is prefixed with "o", so a null argument and the
				// string "null" encode differently, as "n" versus "onull".
				sb.append(param.getName()).append(" == null").append(" ? ")
				.append('"').append('n').append("\"").append(" : ")
				.append("(\"").append('o').append("\" + ");
				if (!"java.lang.String".equals(param.getType().getQualifiedSourceName()))
				{
					// The assert states the rule that reference parameters of cached methods be
					// Strings or enums; enums are encoded by their name().
					assert(param.getType().isEnum() != null):  "Only primitives, Strings, and enums allowed as parameters of @Cache'd methods";
					sb.append(param.getName()).append(".name()");
				}
				else
				{
					sb.append(param.getName());
				}
				sb.append(")");
			}
				
			// Closes the encodeQueryString call opened for this parameter.
			sb.append(")");
		}

		return sb.toString();
	}
}
