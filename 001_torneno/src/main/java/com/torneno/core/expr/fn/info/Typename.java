/*
 * Implements a uniform expression function that maps integer type ids, or lists of them, to type
 * names, with the superclass applying op to each item. The internationalized flag is fixed at
 * construction and selects the localized datatype name for the caller's locale. Otherwise record
 * proxy types use their datatype name and all other types use their type name.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Locale;
import java.util.Set;

public class Typename extends PublicUniformFunction<Integer,String> {
  public static final String FN_NAME = "typenamei18n_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

	private boolean internationalized;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    nullCheck(value, 1);
    return super.eval(evalPath, value, context);
  }

  @Override
  public String op(Integer item, AppianScriptContext context) {
    // Integer.MIN_VALUE must be caught before Math.abs, whose result for it overflows back to the
    // same negative value.
    if (item.intValue() == Integer.MIN_VALUE) {
      return "null";
    }
    // Negative ids resolve to the same type as their positive value, so -3 and 3 give the same
    // name.
    int typeId = Math.abs(item.intValue());
    try {
      Type<Object> type = Type.getType(Integer.valueOf(typeId));

      // Internationalize the type name.
			if (internationalized) {
				Locale userLocale = context.getLocale();
				return type.getDatatype().getLocalizedName(userLocale);
			}

      if (RecordProxyDatatypeUtils.isRecordProxyDatatype(type)) {
        return type.getDatatype().getName();
      }
      return type.getTypeName();
    } catch (InvalidTypeException e) {
      // An unknown id surfaces as IllegalArgumentException naming the original item.
      throw new IllegalArgumentException("Cannot obtain typename of type id " + item);
    }
  }

	public Typename(boolean bolInternationalized) {
		super(false, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING, Type.LIST_OF_STRING, "null");
		internationalized = bolInternationalized;
	}

	public Typename() {
		this(false);
	}

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
	  return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
