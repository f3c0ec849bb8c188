/*
 * Returns the field names of a single record or field-addressable value as a list. The checks run
 * in a fixed order. List and UI types are rejected, record types answer from their type, and nulls
 * give an empty list. Record proxies answer from their RecordMap, and any other field-addressable
 * value answers for itself. Every other type raises an unexpected-parameter-type error.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

/**
 * Returns all fields of a FieldAddressable.
 */
public class Keys extends PublicFunction {
  private static final String FN_NAME = "keys";

  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = new String[] { "value" };

  public Keys() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] valueArray, AppianScriptContext appianScriptContext) throws ScriptException {
    check(valueArray, 1, 1);
    Value inputValue = valueArray[0];
    Type inputType = inputValue.getType();

    // These types are rejected before any cast, so a list is never treated as one addressable
    // value.
    if (inputType.isListType() || inputType.isUI())
      throw new AppianRuntimeException(ErrorCode.EE_UNEXPECTED_PARAMETER_TYPES, inputType.getTypeName());

    Object objectValue = inputValue.getValue();
    if (inputType.isRecordType())  {
      // The names come from the type, not the value, so this branch also works when the value is
      // null.
      return Type.LIST_OF_STRING.valueOf(inputType.keys().getKeys());
    } else if (Value.isNull(inputValue) && !RecordProxyDatatypeUtils.isRecordProxyDatatype(inputType)) {
      /* Don't do this for record proxy types so we can return the list of record fields for the null value. */
      return Type.LIST_OF_STRING.valueOf(new String[0]);
    } else if (RecordProxyDatatypeUtils.isRecordProxyDatatype(inputType)) {
      // A null proxy value gives an empty list typed as record fields rather than strings.
      return Value.isNull(inputValue) ? Type.LIST_OF_RECORD_FIELD.valueOf(new RecordField[0]) : ((RecordMap)objectValue).getKeysAsValue();
    } else if (inputType.isFieldAddressable()){
      // This branch is reached only for non-null values, because the null branch above comes
      // first, so the cast always has an object to work on.
      return ((FieldAddressable)objectValue).getKeysAsValue();
    } else {
      throw new AppianRuntimeException(ErrorCode.EE_UNEXPECTED_PARAMETER_TYPES, inputType.getTypeName());
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
