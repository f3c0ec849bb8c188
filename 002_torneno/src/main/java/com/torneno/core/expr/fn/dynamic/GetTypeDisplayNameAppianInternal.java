package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.exprdesigner.sysrulemetadata.DesignViewOverrideTypeName;
import com.torneno.exprdesigner.sysrulemetadata.RuleEntry;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.Locale;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This function returns the display type name for a parameter.
 * For the parameter of a system rule, if the type name is in override map, we display the correpsonding value.
 * Otherwise, the type display name is taken from Type.getTypeName().
 * If the type is not defined, use the default type name in the ParseModel.
 */
public class GetTypeDisplayNameAppianInternal extends Function{
  private static final String EMPTY_STRING = "";

  private static String LIST_SUFFIX = "?list";

  private static String LIST_OF_RESOURCE_KEY = "sysrule.util_getTypeDisplayName.listOf";
  private static String FRIENDLY_BUNDLE_NAME = "expd.FriendlyNames";

  private static final String[] FRIENDLY_PLURAL_NAME_KEYWORDS = new String[] {"systemName"};

  private static String TO_FRIENDLY_PLURAL_NAME_RULE = "expd_toFriendlyPluralName";
  private static Rule toFriendlyPluralName;

  /**
   * (non-Javadoc)
   * @see com.torneno.core.expr.fn.Function#hideFromTrace()
   */
  @Override
  public boolean hideFromTrace(){
    return true;
  }

  /**
   * Method to get the type display name for the child node
   * @param args (args[0] - parent parseModel, args[1] - parseModel of the child (argument))
   * @return type display name
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext context) throws ScriptException{
    super.check(args, 2, 2);
    Dictionary parentParseModel = (Dictionary) args[0].getValue();
    Dictionary childParseModel  = (Dictionary) args[1].getValue();
    return getTypeDisplayName(parentParseModel, childParseModel, context, evalPath);
  }

  /**
   * @param parentParseModel
   * @param childParseModel
   * @param context
   * @return type display name
   * @throws ScriptException
   */
  public static Value getTypeDisplayName(Dictionary parentParseModel, Dictionary childParseModel, AppianScriptContext context, EvalPath evalPath)
  throws ScriptException{

    // The plural-name rule is resolved on the first call and cached in a static field, so later
    // calls reuse the same Rule.
    initialize();

    String nodeName = String.valueOf(childParseModel.get("elementName"));
    Locale locale = context.getLocale();

    // A system-rule override takes precedence over any name derived from the child's type.
    DesignViewOverrideTypeName overrideTypeName = getOverrideTypeName(parentParseModel, nodeName);
    if (null != overrideTypeName) {
      return Type.STRING.valueOf(overrideTypeName.getTypeName(locale));
    }

    String childTypeIdString = DictionaryToParseModelDeserializer.getSubtype(childParseModel);
    // A child with no subtype gets an empty display name.
    if (null == childTypeIdString) {
      return Type.STRING.valueOf(EMPTY_STRING);
    }

    // The subtype is expected to be a numeric type id, and Integer.parseInt throws
    // NumberFormatException if it is not.
    int childTypeId = Integer.parseInt(childTypeIdString);
    if (childTypeId == 197) {
      //special handling for list of variant; the suffix is not ?list, but rather an entry in the resource keys
      return Type.STRING.valueOf(DesignViewOverrideTypeName.LIST_OF_VARIANT.getTypeName(locale));
    }

    Type  childType = Type.getType(Integer.valueOf(childTypeId));
    // An unknown type id falls back to the child's own "name" value.
    if(null == childType) {
      return (Value) childParseModel.getValue("name");
    }

    String defaultTypeDisplayName = childType.getTypeName();
    // For list types the suffix is stripped and the singular name is pluralized. For example,
    // "Text?list" minus the 5 characters of "?list" gives "Text", whose plural is then placed into
    // the "list of" resource message.
    if (defaultTypeDisplayName.endsWith(LIST_SUFFIX)) {
      String singularTypeName = defaultTypeDisplayName.substring(0, defaultTypeDisplayName.length() - LIST_SUFFIX.length());

      // The rule is called with the keyword argument systemName set to the singular type name.
      Value pluralName = toFriendlyPluralName.eval(evalPath,
                                                   FRIENDLY_PLURAL_NAME_KEYWORDS,
                                                   new Value[] {Type.STRING.valueOf(singularTypeName)},
                                                   context);

      Value[] values = new Value[] {Type.STRING.valueOf(FRIENDLY_BUNDLE_NAME),
                                    Type.STRING.valueOf(LIST_OF_RESOURCE_KEY),
                                    pluralName};

      // ResourceFromBundleAppianInternal prefixes the bundle name, and the plural name fills the
      // message's first placeholder.
      return new ResourceFromBundleAppianInternal().eval(evalPath, values, context);
    }

    // Otherwise just return the default type.
    return Type.STRING.valueOf(defaultTypeDisplayName);
  }

  /**
   * @param parentParseModel
   * @param nodeName
   * @return DesignViewOverrideTypeName
   */
  private static DesignViewOverrideTypeName getOverrideTypeName(Dictionary parentParseModel, String nodeName) {
    // With no parent there is nothing to look up, so there is no override.
    if (null == parentParseModel || parentParseModel.isNull()) {
      return null;
    }
    String ruleName = String.valueOf(parentParseModel.get("name"));

    if (DictionaryToParseModelDeserializer.isSystemRule(parentParseModel)) {
      // Rule metadata and inputs are looked up by lower-cased names.
      RuleEntry ruleEntry = (RuleEntry) SystemRuleMetadata.getSystemRuleMetadataMap().get(ruleName.toLowerCase());
      if (null != ruleEntry) {
        RuleInputEntry ruleInputEntry = ruleEntry.getRuleInput(nodeName.toLowerCase());
        if (null != ruleInputEntry) {
          return ruleInputEntry.getTypeName();
        }
      }
    }

    return null;
  }

  private static void initialize() throws ScriptException {
    if (null == toFriendlyPluralName) {
      toFriendlyPluralName = RuleRepository.getSysRuleByFoldedName(TO_FRIENDLY_PLURAL_NAME_RULE);
    }
  }
}
