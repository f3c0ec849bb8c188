/*
 * Implements a two-argument system-domain expression function that lists related-record fields. It
 * gets discovery bindings for the first argument and looks up the fields recorded under the record
 * type UUID given as the second argument. For the fields that are related-record fields, it
 * returns their query info as a list of strings.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

/**
 * Discovers all related record field references of a record type in an Appian expression in the form of a
 * list of strings
 */
public class DiscoverRelatedRecordFields extends com.torneno.core.expr.fn.Function {
  public static final String FN_NAME = "discoverRelatedRecordFields";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 2, 2);
    final TopLevelDiscoveryBindings bindings = DiscoverRecordReferences.getBindingsFromValue(args[0], asc);
    // String.valueOf relies on the Value's toString, so the lookup key is whatever text that
    // produces for the second argument.
    final String recordTypeUuid = String.valueOf(args[1]);
    final Map<String, Set<RecordFieldData>> uuidToFields = bindings.getRecordFields();
    final Set<RecordFieldData> fields = uuidToFields.get(recordTypeUuid);
    // An unknown UUID gives a null set and a known one may give an empty set; both leave this
    // empty array, so the result is an empty list rather than a null value.
    String[] relatedRecordFields = {};
    if (fields != null && !fields.isEmpty()) {
      // Fields that are not related-record fields are dropped. For example, a set of three fields
      // with one related field yields a one-element list holding that field's query info.
      relatedRecordFields = fields.stream().filter(RecordFieldData::isRelatedRecordField)
          .map(RecordFieldData::getQueryInfo)
          .toArray(String[]::new);
    }

    return Type.LIST_OF_STRING.valueOf(relatedRecordFields);
  }
}
