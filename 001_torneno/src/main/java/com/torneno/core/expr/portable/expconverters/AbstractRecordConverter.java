package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdentifierValidity;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.Validation;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * User define record converter. It convert user define record
 * into it's corresponding namespaces.
 * <p/>
 * ex exprValue= type-namespace:recordtype-shortname(fieldname: value, fieldname:value)
 *
 */
public abstract class AbstractRecordConverter extends AllowListAwareExpressionWriter {

  private static final String ARG_SEPARATOR = ", ";
  private static final String KEYWORD_SEPARATOR = ": ";

  /**
   * Order matters: the validator check runs before the null check, so a null value of a validated
   * type also yields null rather than a cast.
   */
  @Override
  public String convert(Value v, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext appianScriptContext, Type forcedCastType) {
    Type t = v.getType();

    //type-wrapper only works for record types that don't have a validator function attached
    if (appianScriptContext !=null && (simplifyMask & 0x1000) == 0x1000) {
        Validation validator = appianScriptContext.getExpressionEnvironment().getValidation();
        if(validator.hasValidator(t.getTypeId())){
          return null;
        }
    }

    // A null result means the record cannot be written as an expression.
    String typeConstructor = getTypeNameAndNamespace(t, typeToWrapperRuleMap);
    if (typeConstructor.isEmpty()) {
      // typeConstructor may be empty string for anonymous user defined types.  In this case, these types don't lend
      // themselves to be converted to an expression, since there is no way to provide the anonymous type.  Therefore,
      // a null is returned.
      return null;
    }

    com.torneno.core.data.Record r = (com.torneno.core.data.Record)v.getValue();
    if (r == null) {
      return displayCastExpression(t, "null", simplifyMask, forcedCastType);
    }

    return convert(typeConstructor, r, simplifyMask, typeToWrapperRuleMap, customConverters, allowListedQName, appianScriptContext);
  }

  /**
   * Returns the mask used for converting the fields; currently unchanged.
   */
  private static int filterMask(int simplifyMask) {
    return simplifyMask;
  }

  /**
   * Produces typeConstructor(field: value, ...).
   */
  private String convert(String typeConstructor, com.torneno.core.data.Record r, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext appianScriptContext) {
    KeysOptimized keys = r.keys();

    int length = keys.size();

    StringBuilder sb = new StringBuilder(typeConstructor).append('(');

    simplifyMask = filterMask(simplifyMask);
    // Bit 0x400 also turns on simple keywords, as 0x800 does.
    boolean singleValue = (simplifyMask & 0x400) == 0x400;
    boolean simple = singleValue || (simplifyMask & 0x800) == 0x800;

    boolean afterFirst = false;

    for (int i = 0; i < length; i++) {
      Value value = r.getValueAtIndex(i);
      // Missing entries are treated as null values and then omitted at the next check.
      if (value == null) {
        value = Type.NULL.valueOf(null);
      }
      String key = keys.get(i);

      if (value.isNull()) {
        continue;
      }

      // Separators are tracked with afterFirst because omitted fields write nothing.
      if (afterFirst) {
        sb.append(ARG_SEPARATOR);
      }

      // In simple mode, plain identifier keys are written bare; other keys go through Id.
      String keyword = simple && IdentifierValidity.isSimple(key) ? key : new Id(key).toString();
      Type displayType = r.getType(i);
      sb.append(keyword).append(KEYWORD_SEPARATOR);

      preProcess(key, appianScriptContext);
      // The field's declared type is passed as the forced cast type for the nested value.
      String expr =  ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(
        value,
        simplifyMask,
        typeToWrapperRuleMap,
        customConverters,
        allowListedQName,
        appianScriptContext,
        displayType
      );
      sb.append(expr);
      postProcess(key, appianScriptContext);
      afterFirst = true;
    }

    sb.append(')');
    return sb.toString();
  }

  /**
   * Do StringBuilder actions before map value added to expression
   */
  protected abstract void preProcess(String key, AppianScriptContext context);

  /**
   * Do StringBuilder actions after map value added to expression
   */
  protected abstract void postProcess(String key, AppianScriptContext context);
}
