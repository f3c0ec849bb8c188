/*
 * Builds a link-style view model dictionary for one child parse-model node, given the child and
 * its parent parse model as the two arguments. The node type comes from the expd_getnodetype
 * system rule and the link label from GetNodeDisplayNameAppianInternal. Path, elementType and
 * isUnlimitedParam are read from the child dictionary with defaults. An icon type is chosen from
 * the child's subtype and name. A case-insensitive set of UI component names, shared by all
 * instances, is filled when an instance is constructed and is consulted when choosing the icon.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.type.config.plugin.SystemDatatypeProvider;
import com.google.common.annotations.VisibleForTesting;

import java.util.TreeSet;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.commons.lang.StringUtils;

public class DesignViewLinkElementViewModelCreatorAppianInternal extends Function
{
	private static final String FIELD = "Field";
	private static final String WIDGET = "Widget";
	private static final String LAYOUT = "Layout";
	protected static final String ICON_LIST = "ID_LIST";
	protected static final String ICON_COMPONENT = "ID_UI_COMPONENT";
	protected static final String ICON_FN = "ID_FN";
	private static final String GET_NODE_TYPE_RULE_NAME = "expd_getnodetype";
	private static final String[] PARENT_CHILD_PARSEMODEL_KEYWORDS = { "parentParseModel", "childParseModel" };
	/**
	 * The values built in eval are matched to these keys by position, so adding or reordering a
	 * key here needs the same change to viewModelValues.
	 */
	private static final String[] VIEW_MODEL_KEYWORDS = { "title", "value", "linkLabel", "details", "path", "elementType", "uiType", "isUnlimitedParam",
			"unlimitedParamPosition", "isEmptyElement", "icontype", "isResettable" };

	/**
	 * Static and shared by every instance, and compared case-insensitively, so a component name
	 * matches whatever its letter case.
	 */
	private static TreeSet<String> componentNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	private final Value LINK = Type.STRING.valueOf("link");
	private final Value NULL_STRING_VALUE = Type.STRING.nullValue();
	private final Value FALSE_BOOL_VALUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);

	protected final String FUNCTION = ParseModelNodeSubtype.FUNCTION.toString();
	protected final String SYSTEM_RULE = ParseModelNodeSubtype.SYSTEMRULE.toString();
	protected final String RULE = ParseModelNodeSubtype.RULE.toString();

	public DesignViewLinkElementViewModelCreatorAppianInternal()
	{
		// The set is loaded only when it is still empty, so later constructions reuse the names
		// loaded by an earlier one.
		if (componentNames.isEmpty())
		{
			componentNames.addAll(SystemDatatypeProvider.getUiComponentNames());
		}
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException
	{
		// Exactly two arguments: the child parse model first, then the parent.
		super.check(value, 2, 2);

		Value childModelValue = value[0];
		Value parentModelValue = value[1];

		// A null child is returned as it is, without running either rule.
		if (isNull(childModelValue))
		{
			return childModelValue;
		}

		Value<Dictionary> childModelRuntimeValue = childModelValue.getRuntimeValue();
		Value parentModelRuntimeValue = parentModelValue.getRuntimeValue();
		Dictionary childModel = childModelRuntimeValue.getValue();

		Variant[] path = getValue(childModel, "path", null);
		String nodeType = getNodeType(evalPath, parentModelRuntimeValue, childModelRuntimeValue, context).trim();
		String linkLabel = getLinkLabel(evalPath, parentModelRuntimeValue, childModelRuntimeValue, context);
		String elementType = getValue(childModel, "elementType", "");
		Integer isUnlimitedParam = getValue(childModel, "isUnlimitedParam", Type.BOOLEAN_FALSE);
		String iconType = getIconType(childModel);

		// isResettable is true only when isUnlimitedParam is present and false; because a missing
		// key defaults to false, a node without that key is resettable.
		Integer isResettable = (isUnlimitedParam != null && Type.BOOLEAN_FALSE.equals(isUnlimitedParam)) ? Type.BOOLEAN_TRUE
				: Type.BOOLEAN_FALSE;

		// The node type goes under value and the constant link under uiType; title, details and
		// unlimitedParamPosition are null strings, and isEmptyElement is always false.
		Value[] viewModelValues = { NULL_STRING_VALUE, Type.STRING.valueOf(nodeType), Type.STRING.valueOf(linkLabel), NULL_STRING_VALUE,
				Type.LIST_OF_VARIANT.valueOf(path), Type.STRING.valueOf(elementType), LINK, Type.BOOLEAN.valueOf(isUnlimitedParam), NULL_STRING_VALUE,
				FALSE_BOOL_VALUE, Type.STRING.valueOf(iconType), Type.BOOLEAN.valueOf(isResettable) };

		return Type.DICTIONARY.valueOf(new Dictionary(VIEW_MODEL_KEYWORDS, viewModelValues));
	}

	/**
	 * Unwraps an entry in two steps and returns the default when either the stored Value or its
	 * runtime value is missing or null; the result is an unchecked cast to T, so the default's
	 * type must match what the entry holds.
	 */
	private <T> T getValue(Dictionary dictionary, String key, T defaultValue)
	{
		Value entryValue = (Value) dictionary.get(key);
		if (isNull(entryValue))
		{
			return defaultValue;
		}

		Value<T> entryRuntimeValue = entryValue.getRuntimeValue();
		if (isNull(entryRuntimeValue))
		{
			return defaultValue;
		}

		return entryRuntimeValue.getValue();
	}

	private boolean isNull(Value value)
	{
		return (value == null || value.isNull());
	}

	private String getNodeType(EvalPath evalPath, Value parentParseModel, Value childParseModel, AppianScriptContext context) throws ScriptException
	{
		// The rule is looked up on every call and receives the parent and child under the
		// parentParseModel and childParseModel keywords.
		Rule getNodeTypeRule = RuleRepository.getSysRuleByFoldedName(GET_NODE_TYPE_RULE_NAME);

		Value result = getNodeTypeRule.eval(evalPath, PARENT_CHILD_PARSEMODEL_KEYWORDS, new Value[] { parentParseModel, childParseModel }, context);

		// A null rule result becomes an empty string, so eval can trim it safely.
		if (isNull(result))
		{
			return "";
		}

		return (String) result.getRuntimeValue().getValue();
	}

	private String getLinkLabel(EvalPath evalPath, Value<?> parentParseModel, Value<?> childParseModel, AppianScriptContext context) throws ScriptException
	{
		// A null parent or child reference is replaced with a null dictionary before the
		// display-name helper is called.
		Value result = GetNodeDisplayNameAppianInternal.getNodeDisplayName(
				null == parentParseModel ? (Type.DICTIONARY.nullOf()) : ((Dictionary) parentParseModel.getValue()),
				null == childParseModel ? (Type.DICTIONARY.nullOf()) : ((Dictionary) childParseModel.getValue()), context, evalPath);

		if (isNull(result))
		{
			return "";
		}

		return (String) result.getRuntimeValue().getValue();
	}

	/**
	 * Returns the type of icon based on the parse model type
	 * */
	@VisibleForTesting
	protected String getIconType(Dictionary parseModel)
	{
		// The component check runs first because system rules also count as functions: a matching
		// system rule gets the component icon, other functions and rules get the function icon,
		// and anything else gets the list icon.
		if (isParseModelAComponent(parseModel))
		{
			return ICON_COMPONENT;
		}
		else if (isParseModelAFunction(parseModel))
		{
			return ICON_FN;
		}
		return ICON_LIST;
	}

	/**
	 * Returns true if the parseModel is the type of a component otherwise returns false
	 * */
	private boolean isParseModelAComponent(Dictionary parseModel)
	{
		// String.valueOf turns a missing name into the text "null", which only matches a component
		// or keyword by that text.
		String name = String.valueOf(parseModel.get("name"));
		String subtype = DictionaryToParseModelDeserializer.getSubtype(parseModel);
		if (SYSTEM_RULE.equalsIgnoreCase(subtype))
		{
			// Only system rules qualify; the name must be a known component name or contain
			// Layout, Widget or Field in any case, so a name ending in "field" counts.
			if (componentNames.contains(name) || StringUtils.containsIgnoreCase(name, LAYOUT) || StringUtils.containsIgnoreCase(name, WIDGET)
					|| StringUtils.containsIgnoreCase(name, FIELD))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the parse model is the type of a function otherwise returns false
	 */
	private boolean isParseModelAFunction(Dictionary parseModel)
	{
		String subtype = DictionaryToParseModelDeserializer.getSubtype(parseModel);
		// Subtypes are compared ignoring case against the function, system rule and rule subtype
		// names.
		return FUNCTION.equalsIgnoreCase(subtype) || SYSTEM_RULE.equalsIgnoreCase(subtype) || RULE.equalsIgnoreCase(subtype);
	}
}
