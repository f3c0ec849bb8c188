/*
 * Static entry points for converting, validating, reading and modifying typed values. Casts go
 * straight to TypeCast, and toString builds on the STRING cast. Select, insert, update and delete
 * pass their work to the Value being changed, and most of them first turn a null Value into a
 * value of the NULL type. Every method is stateless apart from the two constant flags.
 */
package com.torneno.core;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.op.TypeCast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Methods designed to use the appian value object get, set, and cast methods.
 * No need to instantiate the appian value types just use get, set and cast
 * methods to interface with them.
 */
public final class Data {

  private Data() {
  }

  /* ***** CONSTANTS ********************************************/
  public static final boolean selectNullFromInvalidList = false;
  /**
   * Constant false flag.
   */
  public static final boolean selectNullFromInvalidField = false;

  /* ***** STRINGIFY ********************************************/
  /**
   * Returns a String based on the given type with the given value. Meant for
   * displaying readable text messages for given Appian type, NOT for
   * marshalling necessarily.
   */
  public static String toString(Type from, Object value, Session session) {
    // Any Exception from the STRING cast is caught here, so callers get text instead of an
    // exception: the settings provider chooses between Constants.NULLTEXT and a message that
    // embeds the exception's text.
    try {
      return cast(Type.STRING, from, value, session);
    } catch (Exception e) {
      return EvaluationEnvironment.getSettingsProvider().getToStringExpressionHidesError() ? Constants.NULLTEXT : "String has invalid data (" + e.getMessage() + ")";
    }
  }

  /**
   * Like toString(...) but specifically for char string values.
   */
  public static String toCharString(Type from, Object value, Session session) {
    // Follows exactly the same path as toString, with no separate handling for char strings.
    return toString(from, value, session);
  }

  /* ***** CASTING *********************************************/

  public static <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // The four cast overloads cover Type to Type, Type[] to Type[], Type to an array of T, and
    // Type[] to a single Type, and each forwards its arguments to TypeCast unchanged.
    return TypeCast.cast(to, from, value, session);
  }

  public static Object cast(Type[] to, Type[] from, Object value, Session session) throws InvalidTypeException {
    return TypeCast.cast(to, from, value, session);
  }

  public static <T> T[] cast(Type<T> toType, Type[] from, Object value, Session session) throws InvalidTypeException {
    return TypeCast.cast(toType, from, value, session);
  }

  public static Object cast(Type[] to, Type fromType, Object value, Session session) throws InvalidTypeException {
    return TypeCast.cast(to, fromType, value, session);
  }

  public static Object castVector(Type toType, Type fromType, Object value, Session session) throws InvalidTypeException {
    return TypeCast.castVector(toType, fromType, value, session);
  }

  public static Object castBulk(Type toType, Type fromType, Object value, Session session) throws InvalidTypeException {
    return TypeCast.castBulk(toType, fromType, value, session);
  }

  /* ***** DATA NULL *********************************************/

  public static boolean isNull(Type type, Object value) throws InvalidTypeException {
    return type.isNull(value);
  }

  /* ***** DATA VALIDATION **************************************/

  public static <T> T validate(Type<T> type, Object value) {
    return (T) type.validate(value);
  }

  /**
   * Validates in place: each slot of the caller's array is overwritten with its validated result,
   * and that same array is returned. A null array comes back as null.
   */
  public static <T> T[] validate(Type<T> type, Object[] value) {
    if (value != null) {
      Object baseInput = null;
      for (int i = 0, n = value.length; i < n; i++) {
        baseInput = value[i];
        value[i] = type.validate(baseInput);
      }
    }
    return (T[]) value;
  }

  /* ***** SELECTS *********************************************/
  public static Dictionary selectAnyAttributeDictionary(Value value) {
    // A null Value yields null here rather than a call on it.
    if (value == null) {
      return null;
    }
    return value.selectAnyAttributeDictionary();
  }

  public static Value select(Value value, Value[] idx, Value defaultValue, Session session) throws InvalidTypeException {
    // A null source returns the NULL type's null value, and defaultValue is not used in that case.
    if (value == null)
      return Type.NULL.nullValue();

    // The Value indices are converted to SelectIndex form, and the constant
    // selectNullFromInvalidList (false) fills the final flag, the same slot the other overload
    // takes as isInsideSysRule.
    return value.select(Select.indicesFrom_synthetic(idx), defaultValue, session, selectNullFromInvalidList);
  }

  public static Value select(Value value, Select.SelectIndex[] idx, Value defaultValue, Session session, boolean isInsideSysRule) throws InvalidTypeException {
    if (value == null)
      return Type.NULL.nullValue();

    return value.select(idx, defaultValue, session, isInsideSysRule);
  }

  /* ***** DELETES *******************************************/
  public static Value delete(Value value, Value[] idx, Session session) throws InvalidTypeException {
    return value.delete(idx, session);
  }

  /* ***** INSERTS *********************************************/
  public static Value insert(Value value, Value[] idx, Value assignValue, Session session) throws InvalidTypeException {
    // A null target is replaced by a NULL-type value so the insert still runs against a Value.
    if (value == null)
      value = Type.NULL.valueOf(null);
    return value.insert(idx, assignValue, session);
  }

  public static Value append(Value value, Value assignValue, Session session) throws InvalidTypeException {
    if (value == null)
      value = Type.NULL.valueOf(null);
    // The single INTEGER index is Integer.MAX_VALUE, taken from Constants.INTEGER_INFINITY_OBJECT.
    return value.insert(new Value[] { Type.INTEGER.valueOf( Constants.INTEGER_INFINITY_OBJECT) }, assignValue, session);
  }

  public static Value prepend(Value value, Value assignValue, Session session) throws InvalidTypeException {
    if (value == null)
      value = Type.NULL.valueOf(null);
    // The single INTEGER index is 1, the value of Constants.BOOLEAN_TRUE.
    return value.insert(new Value[] { Type.INTEGER.valueOf( Constants.BOOLEAN_TRUE) }, assignValue, session);
  }

  /* ***** UPDATES ******************************************/
  public static Value update(Value value, Value[] idx, Value assignValue, Session session) throws InvalidTypeException {
    // The four-argument form is the five-argument form with UpdateMode.DEFAULT.
    return update(value, idx, assignValue, UpdateMode.DEFAULT, session);
  }

  public static Value update(Value value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session) throws InvalidTypeException {
    if (value == null)
      value = Type.NULL.valueOf(null);
    return value.update(idx, assignValue, updateMode, session);
  }
}
