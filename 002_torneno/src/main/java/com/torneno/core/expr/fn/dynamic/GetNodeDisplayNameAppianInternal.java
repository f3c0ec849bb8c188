package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function that gives the label to show for a parse-model node, given the node and its
 * parent.
 */
public class GetNodeDisplayNameAppianInternal extends Function
{

  private static String NAME_KEY = "name";
  private static String VALUE_KEY = "value";
  private static String SYSTEMRULE_SUBTYPE = "systemrule";
  private static String RULE_SUBTYPE = "rule";
  private static String FUNCTION_SUBTYPE = "function";

  private static String LITERAL_TYPE = "literal";
  private static String EXPRESSION_TYPE = "expression";

  @Override
  public boolean hideFromTrace() { return true; }

  @Override
  public Value eval(EvalPath evalPath, Value[] val, AppianScriptContext ctx) throws ScriptException
  {
    // Exactly two arguments. Both must hold Dictionary values, or the casts below throw
    // ClassCastException.
    super.check(val, 2, 2);
    Dictionary parentParseModel = (Dictionary) val[0].getValue();
    Dictionary childParseModel = (Dictionary) val[1].getValue();
    return getNodeDisplayName(parentParseModel, childParseModel, ctx, evalPath);
  }

  /**
   * Returns a Value corresponding to the display name of the given node. This name could be the display name of the type, or the friendly name.
   *
   * @param childParseModel
   *          : The node we would like to find the display name of.
   * @throws ScriptException 
   */
  public static Value getNodeDisplayName(Dictionary parentParseModel, Dictionary childParseModel, AppianScriptContext ctx, EvalPath evalPath) throws ScriptException
  {
    String childSubtype = DictionaryToParseModelDeserializer.getSubtype(childParseModel);
    boolean childIsSystemRule = isSubtype(childSubtype, SYSTEMRULE_SUBTYPE);

    // String.valueOf turns a missing name into the text "null", which is then used as the name.
    String nodeName = String.valueOf(childParseModel.get(NAME_KEY));
    // Literals and expressions are shown by their value.
    if(DictionaryToParseModelDeserializer.isType(childParseModel, LITERAL_TYPE) || DictionaryToParseModelDeserializer.isType(childParseModel, EXPRESSION_TYPE))
    {
     
      // Literals and expressions skip every name lookup. The stored value is returned as is.
      return (Value) childParseModel.get(VALUE_KEY);
    }
    Dictionary childContextMap = null;
    if (childIsSystemRule)
    {
      // Only system rules consult the metadata, keyed by the lower-cased name.
      childContextMap = (Dictionary) SystemRuleMetadata.getSystemRuleMetadataDictionary().getAtKey(nodeName.toLowerCase());
    }

    if (null == childContextMap)
    {
      // If the child node is a function or rule, return its name.
      if ((isSubtype(childSubtype, FUNCTION_SUBTYPE) || isSubtype(childSubtype, RULE_SUBTYPE) || childIsSystemRule))
      {
        // A system rule without metadata also lands here, showing its raw name.
        return Type.STRING.valueOf(nodeName);
      }
      else // In all other cases (UIs, dataTypes), return the type display name.
      {               
        return GetTypeDisplayNameAppianInternal.getTypeDisplayName(parentParseModel, childParseModel, ctx, evalPath);
      }
    } 
    else
    {
      // Metadata present: use the friendly name, which itself falls back to the node name when no
      // label exists.
      return GetFriendlyNameAppianInternal.getFriendlyName(Type.STRING.valueOf(nodeName), ctx.getLocale());
    }
    
  }

  /**
   * Returns true if the given subtype is equal to the expected subtype
   */
  private static boolean isSubtype(String actualSubtype, String expectedSubtype)
  {
    // A null subtype never matches, and the comparison is case sensitive.
    return actualSubtype != null && actualSubtype.equals(expectedSubtype);
  }
}
