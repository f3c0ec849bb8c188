package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Set;

/**
 * Checks filters against a map from each field type to the value types it may be compared with;
 * a category without a map (null) accepts every field and value.
 */
public abstract class AbstractFilterCategoryValidator implements FilterValidator {

  /**
   * Field type to the set of value types accepted for it, or null when any pair is accepted.
   */
  public abstract Map getValidOperationsMap();

  @Override
  public void validate(Filter<TypedValue> filter, Type fieldType) {
    validateOperation(filter.getField(), fieldType, filter.getOperator(), filter.getValue());
  }

  /**
   * @throws AppianRuntimeException when the field's type is not in the map or the value's type is
   *           not accepted for it
   */
  public void validateOperation(String fieldDotNotation, Type leftType, FilterOperator filterOperator, TypedValue rightTypedValue) {
    Map validOperations = getValidOperationsMap();
    if (validOperations == null) {
      return;
    }
    Set validRightTypes = (Set) validOperations.get(leftType);
    Type rightType = rightTypedValue == null || rightTypedValue.getInstanceType() == null ? null :
        Type.getType(rightTypedValue.getInstanceType());
    if (validRightTypes == null || rightType == null || !validRightTypes.contains(rightType)) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_INVALID_FIELD_TYPE, fieldDotNotation,
          filterOperator == null ? null : filterOperator.getSymbol(), rightType);
    }
  }
}
