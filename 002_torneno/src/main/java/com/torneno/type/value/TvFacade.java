package com.torneno.type.value;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A {@link Facade} over typed values: the fields of a record typed value are found by the names of
 * the instance properties of its type, and a field is viewed as a typed value of the property's
 * type (or as the typed value it holds, for a field of type Any Type).
 */
public final class TvFacade implements Facade<TypedValue> {

  private final TypedValue typedValue;
  private final TypeService typeService;

  private TvFacade(TypedValue typedValue, TypeService typeService) {
    this.typedValue = typedValue;
    this.typeService = typeService;
  }

  public static Facade<TypedValue> create(TypedValue typedValue, TypeService typeService) {
    return new TvFacade(typedValue, typeService);
  }

  @Override
  public Facade<TypedValue> valAt(String fieldName) {
    if (typedValue == null || !(typedValue.getValue() instanceof Object[])) {
      return new TvFacade(null, typeService);
    }
    NamedTypedValue[] fields = typeService.getType(typedValue.getInstanceType()).getInstanceProperties();
    Object[] fieldValues = (Object[]) typedValue.getValue();
    for (int i = 0; fields != null && i < fields.length && i < fieldValues.length; i++) {
      if (fieldName.equals(fields[i].getName())) {
        Object fieldValue = fieldValues[i];
        TypedValue field = fieldValue instanceof TypedValue ? (TypedValue) fieldValue
            : new TypedValue(fields[i].getInstanceType(), fieldValue);
        return new TvFacade(field, typeService);
      }
    }
    return new TvFacade(null, typeService);
  }

  @Override
  public TypedValue value() {
    return typedValue;
  }
}
