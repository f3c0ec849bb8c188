/*
 * Maps integer type ids to type names, either the plain type name or a name localized to the
 * locale of the evaluation context. The constructor declares integer or list-of-integer input and
 * string or list-of-string output, and op converts one id at a time. The internationalized flag is
 * fixed at construction and picks between the two naming paths.
 */
package com.torneno.core.expr.fn.info;

import java.util.Locale;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Typename extends UniformFunction<Integer, String> implements Constants {
  /**
   * FN_NAME together with the FN domain forms FN_ID, the identifier of this function.
   */
  public static final String FN_NAME = "typenamei18n_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private boolean internationalized;

  public Typename(boolean internationalized) {
    // Passes the literal "null" as the last argument, the same string op returns for a null id.
    super(false, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING, Type.LIST_OF_STRING, "null");
    this.internationalized = internationalized;
  }

  public Typename() {
    this(false);
  }

  @Override
  public Value eval(EvalPath path, Value<?>[] args, AppianScriptContext context) throws ScriptException {
    // Arguments go through nullCheck before the superclass evaluation, which then calls op.
    nullCheck(args, 1);
    return super.eval(path, args, context);
  }

  @Override
  public String op(Integer typeId, AppianScriptContext context) {
    // Integer.MIN_VALUE serves as the null marker, so it returns "null"; testing it first also
    // keeps Math.abs from being called on MIN_VALUE, where it would overflow and stay negative.
    if (typeId == Integer.MIN_VALUE) {
      return "null";
    }
    // A negative id such as -5 is looked up as 5, so a list id and its element id give the same
    // name.
    int id = Math.abs(typeId); // Take into account both list and non-list types
    try {
      Type<Object> type = Type.getType(Integer.valueOf(id));
      if (internationalized) {
        Locale userLocale = context.getLocale();
        return type.getDatatype().getLocalizedName(userLocale);
      } else {
        return type.getTypeName();
      }
    } catch (InvalidTypeException e) {
      // Bad type
      throw new IllegalArgumentException("Cannot obtain typename of type id " + typeId); // Bad typeid
    }
  }
}
