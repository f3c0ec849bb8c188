/*
 * Implements a one-argument system-domain expression function that converts record type references
 * to record type ids. A list of references becomes a list of ids, with null entries removed and
 * unreadable ids turned into -1. A single reference becomes a single id, and any other argument
 * type throws IllegalArgumentException.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Objects;

public class GetRecordIdsFromRecordTypeReferences extends com.torneno.core.expr.fn.Function {
  public static final String FN_NAME = "getRecordIdsFromRecordTypeReferences";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Cast either a list of record type references or a single record type reference to record type ids
   * @param args - Appian Expression argument arrays
   * @return Appian Value
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 1, 1);
    if (args[0].getType() == Type.LIST_OF_RECORD_TYPE_REFERENCE) {
      final RecordTypeReference[] recordTypeReferences = (RecordTypeReference[]) args[0].getValue();
      // A null or empty list returns a null single record type id, not an empty list of ids.
      if (recordTypeReferences == null || recordTypeReferences.length == 0) {
        return Type.RECORD_TYPE_ID.nullValue();
      }

      // Null references are filtered out before conversion, so the result can be shorter than the
      // input; for example [ref, null, ref] gives two ids.
      final Integer[] recordTypeIds = Arrays.stream(recordTypeReferences)
          .filter(Objects::nonNull)
          .map(GetRecordIdsFromRecordTypeReferences::getIdFromRecordTypeReference)
          .toArray(Integer[]::new);
      return Type.LIST_OF_RECORD_TYPE_ID.valueOf(recordTypeIds);
    }

    if (args[0].getType() == Type.RECORD_TYPE_REFERENCE) {
      final RecordTypeReference recordTypeReferences = (RecordTypeReference) args[0].getValue();
      // A null single reference yields a null id instead of reaching getIdFromRecordTypeReference.
      return recordTypeReferences == null ? Type.RECORD_TYPE_ID.nullValue()
          : Type.RECORD_TYPE_ID.valueOf(getIdFromRecordTypeReference(recordTypeReferences));
    }

    // No devariant step is applied here, so the argument type must be exactly one of the two
    // reference types compared above.
    throw new IllegalArgumentException("Could not cast type to record type id. Type: " + args[0].getType());
  }

  private static int getIdFromRecordTypeReference(RecordTypeReference recordTypeReference) {
    try {
      // The value from getId is cast to int. Any exception thrown while reading it is caught, so
      // one bad reference does not fail the whole list.
      return (int) recordTypeReference.getId();
    } catch (final Exception e) {
      // -1 when the id can't be read
      return -1;
    }
  }
}
