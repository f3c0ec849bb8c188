package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.IdentifierValidity;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Common logic for converting Appian maps (tree and dictionary)
 *
 */
public abstract class AbstractAppianMapConverter<T> extends AllowListAwareExpressionWriter {

  /**
   * A null value becomes a cast of null, and an empty map becomes emptyOf. Otherwise the output is
   * the start text, key: value pairs, then the end text.
   */
  @Override
  public String convert(Value v, int simplifyMask,
                        Map<Type, String> typeToWrapperRuleMap,
                        Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext appianScriptContext, Type forcedCastType) {
    Object o = v.getValue();
    if (o == null) {
      return displayCastExpression(v.getType(), "null", simplifyMask, null);
    }
    // A value that is not an AbstractAppianMap throws ClassCastException.
    AbstractAppianMap map = (AbstractAppianMap)o;
    Object keys[] = map.getKeys();
    int length = keys.length;
    PortableRecordTypeFacade rtf = EvaluationEnvironment.getRecordTypeFacade();
    if (length == 0) {
      return emptyOf(simplifyMask, v.getType(), rtf);
    }

    EnclosingExpression enclosingExpression = enclosingExpression(v.getType(), rtf);
    StringBuilder sb = new StringBuilder(enclosingExpression.start);
    T context = getContext(v.getType(), rtf);

    // Each value is converted recursively with the same mask and maps; forcedCastType is not
    // passed on.
    final Function<Value, String> converterFn = v1 -> ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(v1,
      simplifyMask, typeToWrapperRuleMap, customConverters, allowListedQName, appianScriptContext);
    return convertAppianMapToString(v, appianScriptContext, map, keys, context, sb, converterFn, enclosingExpression);
  }

  /**
   * Method to convert Appian Maps to the respective script expressions
   */
  protected String convertAppianMapToString(Value v, AppianScriptContext appianScriptContext, AbstractAppianMap map, Object[] keys, T context, StringBuilder sb, Function<Value, String> converterFn, EnclosingExpression enclosingExpression) {
    boolean written = false;
    for (int i = 0; i < keys.length; i++) {
      // One null or empty key makes the whole result null, and any partly built text is discarded.
      String key = keys[i] != null ? String.valueOf(keys[i]) : null;
      // Maps with null or blank keys cannot be converted
      if (key == null || key.isEmpty()) {
        return null;
      }
      // Matching entries add nothing to the output and skip the pre/post hooks.
      if (RecordSearchResultsMapConverterHelper.isSemanticSearchResultsMap(v, key)) {
        // skip
      } else {
        Value value = map.getValueAtIndex(i);
        if (written) {
          sb.append(", ");
        }
        written = true;
        String displayKey = transformKey(key, v.getType(), context, converterFn, EvaluationEnvironment.getLiteralStorageTypeFactory());
        sb.append(displayKey);
        // preProcess and postProcess bracket the value conversion, so subclasses can track the
        // current key in the script context.
        preProcess(key, appianScriptContext);
        sb.append(": ");
        sb.append(converterFn.apply(value));
        postProcess(key, appianScriptContext);
      }
    }
    sb.append(enclosingExpression.end);
    return sb.toString();
  }

  /**
   * get fixed part of Expression displayed as part of preProcessing
   */
  protected abstract EnclosingExpression enclosingExpression(Type v, PortableRecordTypeFacade rtf);

  /**
   * get Empty Expression for Map
   */
  protected abstract String emptyOf(int simplifyMask, Type type, PortableRecordTypeFacade rtf);

  /**
   * Holds the fixed text written before and after the key/value pairs.
   */
  protected static class EnclosingExpression {
    private final String start;
    private final String end;

    protected EnclosingExpression(String start, String end) {
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Gets the context to be passed for processing the values transformKey.
   */
  protected T getContext(Type type, PortableRecordTypeFacade rtf) {
    // Default: no context, so transformKey receives null.
    return null;
  }

  /**
   * Transform the key to a valid Expression String if needed which has got details mapped.
   *
   * @return a valid Expression format of Map key.
   */
  protected String transformKey(String k, Type t, T context, Function<Value, String> converter, PortableLiteralStorageTypeFactory pltsf) {
    // Keys that are not simple identifiers are wrapped in single quotes; for example, a b becomes
    // 'a b'.
    return (!IdentifierValidity.isSimple(k)) ? "'" + k + "'" : k;
  }

  /**
   * Do StringBuilder actions before map value added to expression
   */
  protected void preProcess(String key, AppianScriptContext context) {
  }

  /**
   * Do StringBuilder actions after map value added to expression
   */
  protected void postProcess(String key, AppianScriptContext context) {
  }

}
