/*
 * A structure that holds concrete values and derives its type set from each value's getType, so
 * the type-based predicates inherited from the parent apply to the values. Emptiness is counted on
 * the values, and getTypes rebuilds the type set from the values on every call.
 */
package com.torneno.core.structure;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class StructureValues extends StructureTypes {

  private final Set<Value> values;

  public StructureValues(Value... value) {
    // A static helper builds the type array, because the parent constructor must run before any
    // field of this class is set.
    super(getTypesArray(value));
    this.values = new LinkedHashSet<>();
    values.addAll(Arrays.asList(value));
  }

  public StructureValues(Set<Value> values) {
    super(getTypes(values));
    this.values = values;
  }

  /**
   * Two values of the same type yield a single type entry, since the result is a set.
   */
  private static Set<Type> getTypes(Set<Value> values) {
    Set<Type> types = new LinkedHashSet<>();
    for (Value value : values) {
       types.add(value.getType());
    }
    return types;
  }

  private static Type[] getTypesArray(Value... value) {
    int length = value.length;
    Type[] types = new Type[length];
    for (int i = 0; i < length; i++) {
      types[i] = value[i].getType();
    }
    return types;
  }

  public Set<Value> getValues() {
    return values;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureValues {")
      .append("values=[");
    if (values != null) {
      boolean init = true;
      for (Value value : values) {
        if (value !=   null ) {
          if (!init) {

            sb.append(", ");
          } else {
            init = false;
          }
          sb.append(value.toString());
        }
      }
    }
    sb.append("]}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureValues)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureValues other = (StructureValues) o;
    // The parent check has already compared the type sets; the values must match as well.
    return Objects.equals(values, other.values);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + values.hashCode();
  }

  @Override
  public boolean isEmpty() {
    return values.size() == 0;
  }

  @Override
  public Set<Type> getTypes() {
    Set<Type> types = new LinkedHashSet<>();
    for (Value value : values) {
       types.add(value.getType());
    }
    return types;
  }
}
