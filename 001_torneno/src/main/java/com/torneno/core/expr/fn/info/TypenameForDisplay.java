/*
 * Turns type ids into display names for a locale. System types use their localized datatype name,
 * record proxy types use the record name visible to a non-admin user, and other types use their
 * type name. List types are wrapped by the bundle's listOf message around the scalar name, with
 * bundles looked up under this class's name. Instance methods resolve ids through the injected
 * TypeRetriever, while the static forms take a Type directly; as an expression function it is
 * system-only and applies op to each id.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultResourceBundleControl;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static context Typename utils and FN
 * Internationalized and supports generic types (list<T>)
 */
public class TypenameForDisplay extends UniformFunction<Integer, String> {
	private static final String CLASS_NAME = TypenameForDisplay.class.getName();
	public static final String FN_NAME = "typenameForDisplay";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	public static final String LIST_OF = "listOf";
	public static final String NOT_VISIBLE = "notVisible";
	private TypeRetriever typeRetriever;

	public TypenameForDisplay(TypeRetriever typeRetriever) {
		super(false, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING, Type.LIST_OF_STRING, "null");
		// A null retriever falls back to the global Type.getType lookup.
		this.typeRetriever = typeRetriever != null ? typeRetriever : Type::getType;
	}

	@Override
	public boolean isSystemOnly() {
		return true;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		nullCheck(value, 1);
		return super.eval(evalPath, value, context);
	}

	@Override
	public String op(Integer typeId, AppianScriptContext context) {
		// The bundle control comes from the expression environment, so bundle lookup follows that
		// environment rather than the default control.
		ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
		return typeToStringWithControl(typeId.intValue(), context.getLocale(), control);
	}

	public String typeToString(int typeId, Locale locale) {
		Type<?> type = typeRetriever.getType(typeId);
		return typeToString(type, locale);
	}

	public String typeToStringWithControl(int typeId, Locale locale, ResourceBundle.Control control) {
		Type<?> type = typeRetriever.getType(typeId);
		return typeToStringWithControl(type, locale, control);
	}

	/**
	 * Same dispatch as typeToStringWithControl, but it creates a new DefaultResourceBundleControl
	 * on each call.
	 */
	public static String typeToString(Type type, Locale locale) {
		ResourceBundle.Control control = new DefaultResourceBundleControl();
		if (type.isSystemType()) {
			return getTypeNameForSystemType(type, locale, control);
		}
		if (RecordProxyDatatypeUtils.isRecordProxyDatatype(type)) {
			// The notVisible text is looked up before the record name is known and serves as the
			// fallback when the record is hidden.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale, control);
			String localizedInvisible = getResource(resourceBundle, TypenameForDisplay.NOT_VISIBLE);
			return getTypeNameForRecordProxyDatatypeAsNonAdmin(type, locale, localizedInvisible);
		}

		return getTypeNameForCustomType(type, locale, control);
	}

	public static String typeToStringWithControl(Type type, Locale locale, ResourceBundle.Control control) {
		if (type.isSystemType()) {
			return getTypeNameForSystemType(type, locale, control);
		}
		if (RecordProxyDatatypeUtils.isRecordProxyDatatype(type)) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale, control);
			String localizedInvisible = getResource(resourceBundle, TypenameForDisplay.NOT_VISIBLE);
			return getTypeNameForRecordProxyDatatypeAsNonAdmin(type, locale, localizedInvisible);
		}

		return getTypeNameForCustomType(type, locale, control);
	}

	public String typeToString(long typeId, Locale locale) {
		// Narrows with a plain cast, so ids outside the int range wrap around.
		return typeToString((int) typeId, locale);
	}

	private static String getTypeNameForSystemType(Type systemType, Locale locale, ResourceBundle.Control control) {
		String localizedName = systemType.getDatatype().getLocalizedName(locale);
		// Localized list names ending in ?list are rebuilt as listOf applied to the scalar's
		// localized name; list names without that suffix are returned as they are.
		if (systemType.isListType() && localizedName.endsWith("?list")) { // localizedNames for list types end in '?list'
			String scalarLocalizedName = systemType.typeOf().getDatatype().getLocalizedName(locale);
			ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale, control);
			localizedName = getResource(resourceBundle, TypenameForDisplay.LIST_OF, scalarLocalizedName);
		}
		return localizedName;
	}

	public static String getTypeNameForRecordProxyDatatypeAsNonAdmin(Type recordProxyType, Locale locale, String defaultName) {
		// Always resolves as a non-admin, so the name comes from the record type facade and may be
		// hidden.
		return getTypeNameForRecordProxyDatatype(recordProxyType, locale, defaultName, false);
	}

	private static String getTypeNameForRecordProxyDatatype(Type recordProxyType, Locale locale, String defaultName, boolean getAsAdmin) {
		// The name is resolved on the scalar type; for a list the record name is then wrapped with
		// listOf.
		Type scalarRecordProxyType = recordProxyType.isListType() ? recordProxyType.typeOf() : recordProxyType;
		String recordName;
		if (getAsAdmin) {
			recordName = scalarRecordProxyType.getProxyTypeNameNullable();
		} else {
			PortableRecordTypeFacade portableRecordTypeFacade = EvaluationEnvironment.getRecordTypeFacade();
			// The datatype's name within its namespace serves as the record type UUID for the
			// lookup.
			String recordTypeUuid = scalarRecordProxyType.getDatatype().getNameWithinNamespace();
			recordName = portableRecordTypeFacade.getRecordNameByUuid(recordTypeUuid);
		}
		// This RecordProxyDataType is not visible for the non-admin users, so assign non-visible message
		if (recordName == null) {
			return defaultName;
		}
		// This listOf lookup goes through the locale-only getResource, which uses the default
		// bundle control rather than the caller's control.
		return recordProxyType.isListType() ? getResource(locale, LIST_OF, recordName) : recordName;
	}

	private static String getTypeNameForCustomType(Type customType, Locale locale, ResourceBundle.Control control) {
		ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale, control);
		// Custom types use their raw type name, not a localized one; a list of a custom type
		// becomes listOf with the scalar's type name.
		return customType.isListType() ? getResource(resourceBundle, LIST_OF, customType.typeOf().getTypeName()) : customType.getTypeName();
	}

	private static String getResource(Locale locale, String key, String...params) {
		ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale);
		return BundleUtils.getText(resourceBundle, key, params);
	}

	private static String getResource(ResourceBundle resourceBundle, String key, String...params) {
		return BundleUtils.getText(resourceBundle, key, params);
	}
}
