/*
 * Implements a one-argument system-domain expression function that converts record type ids into
 * lists of record type references. The argument is devariant-unwrapped first. An empty variant
 * list, a null or empty id list, or a null id gives a null single reference. A list of ids, and
 * also a single id, gives a list of references built by the literal storage type factory from the
 * context's expression environment.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

public class GetRecordTypeReferencesFromRecordIds extends com.torneno.core.expr.fn.Function{

  public static final String FN_NAME = "getRecordTypeReferencesFromRecordIds";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Cast a list of record type ids or single record type id to list of record type references
   *
   * @param args
   *          - Appian Expression argument arrays
   * @return Appian Value
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 1, 1);

    Value runtimeValue = Devariant.devariant(args[0]);
    // An empty untyped list counts as no ids and returns a null reference before the id-specific
    // branches; the cast to Object[] is done only after the type test passes.
    if (runtimeValue.getType() == Type.LIST_OF_VARIANT && ((Object[])runtimeValue.getValue()).length == 0) {
      return Type.RECORD_TYPE_REFERENCE.nullValue();
    }

    // The factory is fetched once and shared by both branches below.
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = asc.getExpressionEnvironment().getLiteralStorageTypeFactory();
    if (runtimeValue.getType() == Type.LIST_OF_RECORD_TYPE_ID) {
      final Integer[] recordTypeIds = (Integer[]) runtimeValue.getValue();
      if (recordTypeIds == null || recordTypeIds.length == 0) {
        return Type.RECORD_TYPE_REFERENCE.nullValue();
      }

      // Each Integer is widened to long before the factory call; for example ids [3, 7] become two
      // references built from 3L and 7L, in input order.
      final RecordTypeReference[] recordTypeReferences = Arrays.stream(recordTypeIds)
          .map(Integer::longValue)
          .map(literalStorageTypeFactory::createRecordTypeReference)
          .toArray(RecordTypeReference[]::new);

      return Type.LIST_OF_RECORD_TYPE_REFERENCE.valueOf(recordTypeReferences);
    }

    if (runtimeValue.getType() == Type.RECORD_TYPE_ID) {
      final Integer id = (Integer) runtimeValue.getValue();
      if (id == null) {
        return Type.RECORD_TYPE_REFERENCE.nullValue();
      }
      final RecordTypeReference recordTypeReference = literalStorageTypeFactory.createRecordTypeReference(Long.valueOf(id.longValue()));
      // A single id still produces a LIST_OF_RECORD_TYPE_REFERENCE with one element, while the
      // null cases above return a null single reference.
      return Type.LIST_OF_RECORD_TYPE_REFERENCE.valueOf(new RecordTypeReference[] {recordTypeReference});
    }

    // Any other runtime type ends here, including a variant list that is not empty.
    throw new IllegalArgumentException("Could not cast type to record type reference. Type: " + runtimeValue.getType());
  }
}
