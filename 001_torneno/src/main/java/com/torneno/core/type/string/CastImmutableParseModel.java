/*
 * Converts an ImmutableParseModel value to a string by returning its identifier. registerCasts
 * installs this conversion for both the CHARSTRING and STRING targets. Using the same argument
 * order, it also installs a CastEvaluationError conversion that targets the model type.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.ImmutableParseModelConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastImmutableParseModel extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException
  {
    // A null value yields an empty string rather than null. Any non-null value must be an
    // ImmutableParseModel, or the cast fails with ClassCastException.
    return (value == null) ? (T) "" : (T) ((ImmutableParseModel) value).getIdentifier();
  }

  public static void registerCasts() {
    registerDynamicCastSafe(Type.CHARSTRING, ImmutableParseModelConstants.QNAME, CastImmutableParseModel::new);
    registerDynamicCastSafe(Type.STRING, ImmutableParseModelConstants.QNAME, CastImmutableParseModel::new);
    registerDynamicCastSafe(ImmutableParseModelConstants.QNAME, Type.EVALUATION_ERROR, CastEvaluationError::new);
  }
}
