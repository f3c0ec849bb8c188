/*
 * Describes a value known to be one of a set of concrete values, with the parent's type set built
 * from each value's type. The inherited shape queries scan that type set, built when the object is
 * constructed, but they call the overridden isEmpty, which counts values. getTypes builds a fresh
 * set from the current values on each call.
 */
package com.torneno.core.structure;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StructureValues extends StructureTypes {
  private final Set<Value> values;

  public StructureValues(final Value... value) {
    // A static helper is needed because super must run before any field is set. If two values
    // share a type, that type appears once in the parent set.
    super(getTypesArray(value));
    this.values = new LinkedHashSet<Value>();
    this.values.addAll(Arrays.asList(value));
  }

  public StructureValues(final Set<Value> values) {
    super(getTypes(values));
    this.values = values;
  }
  
  private static Set<Type> getTypes(Set<Value> values) {
    Set<Type> types = new LinkedHashSet<Type>();
    for (Value value : values) {
      types.add(value.getType());
    }
    return types;
  }
  
  private static Type[] getTypesArray(final Value... value) {
    int arrayLength = value.length;
    Type[] types = new Type[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      types[i] = value[i].getType();
    }
    return types;
  }

  public Set<Value> getValues() {
    return this.values;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("values", this.values).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureValues)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureValues that = (StructureValues) o;
    // Equality needs both the type sets compared by the parent and the value sets to match, and
    // the hash adds both.
    return Objects.equal(this.values, that.values);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + this.values.hashCode();
  }

  @Override
  public boolean isEmpty() {
    return this.values.size() == 0;
  }

  @Override
  public Set<Type> getTypes() {
    Set<Type> types = new LinkedHashSet<Type>();
    for (Value value : this.values) {
      types.add(value.getType());
    }
    return types;
  }
}
