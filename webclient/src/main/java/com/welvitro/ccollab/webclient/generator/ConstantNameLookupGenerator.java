/*
 * Generates, at GWT compile time, a class implementing a lookup interface that maps int and String
 * constant values back to the names of the fields holding them. generate resolves the requested
 * interface and reads its @ConstantClass annotation to find the constant class. It then reads each
 * public static final int or String field of that class by reflection into an insertion-ordered
 * map of value to field name. The map is split by key type and handed to printIntLookupMethod and
 * printStringLookupMethod, which write a switch and an immutable map. printDefaultMethod adds
 * fallback overloads that call those lookups, and the generated class takes the interface's name
 * plus a GeneratedImpl suffix, in the same package.
 */
package com.welvitro.ccollab.webclient.generator;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JField;
import com.google.gwt.core.ext.typeinfo.JPrimitiveType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.NotFoundException;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.welvitro.ccollab.webclient.common.IConstantNameLookup;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Map;

public class ConstantNameLookupGenerator extends Generator
{
	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		JClassType interfaceType;
		try {
			interfaceType = context.getTypeOracle().getType(typeName);
		} catch (NotFoundException e) {
			logger.log(TreeLogger.ERROR, typeName + " not found", e);
			throw new UnableToCompleteException();
		}

		String generatedClassPackage = interfaceType.getPackage().getName();
		String generatedClassSimple = interfaceType.getSimpleSourceName() + "GeneratedImpl";

		// tryCreate returns null when this class was already generated in the current context;
		// returning the name then reuses that class instead of writing it twice.
		PrintWriter printWriter = context.tryCreate(logger, generatedClassPackage, generatedClassSimple);
		if (printWriter == null)
			return generatedClassPackage + "." + generatedClassSimple;

		// Searched through the type hierarchy, so the annotation may sit on a super-interface
		// rather than on the requested type itself.
		IConstantNameLookup.ConstantClass classAnnotation =
				interfaceType.findAnnotationInTypeHierarchy(IConstantNameLookup.ConstantClass.class);
		if (classAnnotation == null)
		{
			logger.log(TreeLogger.ERROR, typeName + " missing @" + IConstantNameLookup.ConstantClass.class.getSimpleName() + " annotation");
			throw new UnableToCompleteException();
		}
		Class<?> constantClass = classAnnotation.value();

		JClassType constantClassType;
		try {
			// The annotation yields a runtime Class, but field names and types come from the type
			// oracle, so the class must be both known to the compiler and loadable by the
			// generator for the reflection below.
			constantClassType = context.getTypeOracle().getType(constantClass.getCanonicalName());
		} catch (NotFoundException e) {
			logger.log(TreeLogger.ERROR, constantClass.getName() + " not found", e);
			throw new UnableToCompleteException();
		}

		JClassType stringClassType;
		try {
			// Needed both to test field types below and to name the String overload written by
			// printDefaultMethod.
			stringClassType = context.getTypeOracle().getType("java.lang.String");
		} catch (NotFoundException e) {
			// impossible
			throw new UnableToCompleteException();
		}

		// Build a map of int and String constant values and field names. In case a value is associated with
		// more than one field, the value is mapped to null.
		Map<Object, String> constantFields = Maps.newLinkedHashMap();
		JField[] fieldTypes = constantClassType.getFields();
		// Sorting before insertion into the linked map fixes the order of the generated switch
		// cases and map entries.
		TypeOracle.sort(fieldTypes);
		for (JField fieldType : fieldTypes) {
			String fieldName = fieldType.getName();

			if (!JPrimitiveType.INT.equals(fieldType.getType()) && !stringClassType.equals(fieldType.getType())) {
				// We need either ints or strings to look up
				logger.log(TreeLogger.Type.DEBUG, "Ignoring field " + fieldName + " because it's not an int or String");
				continue;
			}
			if (!fieldType.isStatic()) {
				// Constants are static
				logger.log(TreeLogger.Type.DEBUG, "Ignoring field" + fieldName + " because it's not static");
				continue;
			}
			if (!fieldType.isFinal()) {
				// Constants are final
				logger.log(TreeLogger.Type.DEBUG, "Ignoring field" + fieldName + " because it's not final");
				continue;
			}

			// Get value for this field. Will be Integer or String, since we checked above.
			Field field;
			try {
				// getField sees only public fields, so a static final int or String field that is
				// not public stops generation with an error here instead of being skipped.
				field = constantClass.getField(fieldName);
			} catch (Exception e) {
				logger.log(TreeLogger.Type.ERROR, "Error accessing field " + fieldName);
				throw new UnableToCompleteException();
			}

			Object fieldValue;
			try {
				// A null receiver is accepted because the field is known to be static; an int
				// value comes back boxed as Integer.
				fieldValue = field.get(null);
			} catch (Exception e) {
				logger.log(TreeLogger.Type.ERROR, "Error accessing value of field " + fieldName, e);
				throw new UnableToCompleteException();
			}

			// Example: A=1, B=1, C=1. A maps 1 to "A"; B finds "A", logs both names and maps 1 to
			// null; C finds null, so only C is logged and the value stays mapped to null.
			if (constantFields.containsKey(fieldValue)) {
				// Multiple fields with the same value
				String prevFieldName = constantFields.get(fieldValue);
				if (prevFieldName != null)
					logger.log(TreeLogger.Type.TRACE, "More than one constant field has value '" + fieldValue + "' (" + prevFieldName + ")");
				logger.log(TreeLogger.Type.TRACE, "More than one constant field has value '" + fieldValue + "' (" + fieldName + ")");
				constantFields.put(fieldValue, null);
			} else {
				constantFields.put(fieldValue, fieldName);
			}
		}

		ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(generatedClassPackage, generatedClassSimple);
		factory.addImplementedInterface(typeName);
		SourceWriter sourceWriter = factory.createSourceWriter(context, printWriter);

		sourceWriter.println();
		// An Integer key never equals a String key, so filtering by key type splits the map
		// without loss, and both views keep the sorted order.
		printIntLookupMethod(Maps.filterKeys(constantFields, Predicates.instanceOf(Integer.class)), sourceWriter);
		sourceWriter.println();
		printDefaultMethod(JPrimitiveType.INT, sourceWriter);
		sourceWriter.println();
		printStringLookupMethod(Maps.filterKeys(constantFields, Predicates.instanceOf(String.class)), sourceWriter);
		sourceWriter.println();
		printDefaultMethod(stringClassType, sourceWriter);
		sourceWriter.commit(logger);

		return generatedClassPackage + "." + generatedClassSimple;
	}

	/**
	 * Writes getConstantName(int) as a switch with one case per distinct int value plus a default
	 * returning null. Map keys are unique, so no case label repeats, which the generated switch
	 * needs in order to compile. A value shared by several fields keeps its case but is tagged
	 * with an //(ambiguous) comment.
	 */
	private void printIntLookupMethod(Map<Object, String> intConstantFields, SourceWriter sourceWriter) {
		// Output int lookup method as a switch
		sourceWriter.println("public String getConstantName(int constantValue) {");
		sourceWriter.indent();
		sourceWriter.println("switch(constantValue) {");
		sourceWriter.indent();
		for (Map.Entry<Object, String> entry : intConstantFields.entrySet()) {
			int fieldValue = (Integer) entry.getKey();
			String fieldName = entry.getValue();
			sourceWriter.println("case " + fieldValue + ":");
			// The field name is escaped so the emitted string literal is valid Java source.
			sourceWriter.indentln("return \"" + nullSafeEscape(fieldName) + "\";" + ((fieldName == null) ? " //(ambiguous)" : ""));
		}
		sourceWriter.println("default:");
			sourceWriter.indentln("return null;");
		sourceWriter.outdent();
		sourceWriter.println("}");
		sourceWriter.outdent();
		sourceWriter.println("}");
	}

	/**
	 * Writes a static ImmutableMap, built once per generated class, from each String constant
	 * value to its field name, and getConstantName(String) as a lookup in it; a value absent from
	 * the map yields null from get.
	 */
	private void printStringLookupMethod(Map<Object, String> stringConstantFields, SourceWriter sourceWriter) {
		// Output string constant map and its lookup method
		sourceWriter.println("static final private java.util.Map<String, String> STRING_CONSTANTS = "
				+ "com.google.common.collect.ImmutableMap.<String,String>builder()");
		for (Map.Entry<Object, String> entry : stringConstantFields.entrySet()) {
			String fieldValue = (String) entry.getKey();
			String fieldName = entry.getValue();
			// Both value and name are escaped, since a String constant may contain quotes,
			// backslashes or line breaks that would otherwise break the generated literal.
			sourceWriter.indentln(".put(\"" + nullSafeEscape(fieldValue) + "\", \"" + nullSafeEscape(fieldName) + "\")"+
					((fieldName == null) ? " //(ambiguous)" : "") );
		}
		sourceWriter.indentln(".build();");
		sourceWriter.println();
		sourceWriter.println("public String getConstantName(String constantValue) {");
		sourceWriter.indentln("return STRING_CONSTANTS.get(constantValue);");
		sourceWriter.println("}");
	}

	/**
	 * Writes the two-argument overload for the given parameter type, for example
	 * getConstantName(int constantValue, String defaultName), which returns defaultName whenever
	 * the one-argument lookup finds no name.
	 */
	private void printDefaultMethod(JType type, SourceWriter sourceWriter) {
		sourceWriter.println("public String getConstantName(" + type.getQualifiedSourceName() + " constantValue, String defaultName) {");
		sourceWriter.indent();
		sourceWriter.println("String name = getConstantName(constantValue);");
		sourceWriter.println("return name != null ? name : defaultName;");
		sourceWriter.outdent();
		sourceWriter.println("}");
	}
	
	/**
	 * Passes null through unchanged and otherwise applies the escape method inherited from
	 * Generator.
	 */
	private static final String nullSafeEscape(String value) {
		if (value == null)
			return value;
		return escape(value);
	}
}
