/*
 * Formats a record type reference as text through the environment's value formatter, after
 * converting it with the source type's valueOf. Null gives an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.formatter.PortableValueFormatter;
import com.torneno.type.formatter.PrettyPrintOptions;

public class CastRecordTypeReference extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws InvalidTypeException
  {
    if (value == null) {
      return (T) "";
    }
    PortableValueFormatter valueFormatter = EvaluationEnvironment.getValueFormatter();
    // Turning off type appending makes the output show the formatted value without its type.
    PrettyPrintOptions prettyPrintOptions = PrettyPrintOptions.builder().shouldAppendType(false).build();
    return (T) valueFormatter.format(from.valueOf(value), prettyPrintOptions);
  }
}
