/*
 * Describes what is known in advance about an expression result: whether it can be a scalar or a
 * list, its exact value if known, and its possible types. The base class knows nothing. It may
 * take either shape, has no value and reports null types, and two shared instances of it are
 * handed out. condenseList merges the structures of list elements into one structure for the whole
 * list. cast derives the structure after a type conversion, keeping known values where the
 * conversion succeeds.
 */
package com.torneno.core;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureList;
import com.torneno.core.structure.StructureListUnknown;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureTypeList;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.structure.StructureValues;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Structure {
  private static final Structure UNKNOWN = new Structure();
  private static final Structure LOCAL = new Structure();

  protected Structure() {}

  public static Structure unknown() {
    return UNKNOWN;
  }

  public static Structure local() {
    return LOCAL;
  }

  public boolean isScalarOnly() {
    return false;
  }

  public boolean isListOnly() {
    return false;
  }

  public boolean isEverScalar() {
    return true;
  }

  public boolean isEverList() {
    return true;
  }

  public boolean isValueOnly() {
    return false;
  }

  public Value getValue() throws InvalidStateException {
    throw new InvalidStateException("Cannot get Value");
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).toString();
  }

  /**
   * Null means the possible types are unknown; condenseList treats it as making the whole list
   * unknown.
   */
  public Set<Type> getTypes() {
    return null;
  }

  /**
   * Cases are tried from most to least specific: every value known, then any unknown type, then
   * the number of distinct element types. An empty body gives an empty list-of-variant value.
   */
  public static Structure condenseList(final Structure[] body, Session session) {
    int length = body.length;
    if (length == 0) {
      return new StructureValue(Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    }
    boolean valueOnly = true;
    for (Structure check : body) {
      if (!check.isValueOnly()) {
        valueOnly = false;
        break;
      }
    }
    // When every element is value-only, the list itself becomes a known value built by
    // Value.condenseList.
    if (valueOnly) {
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        try {
          values[i] = body[i].getValue();
        } catch (InvalidStateException e) {
          break;
        }
      }
      return new StructureValue(Value.condenseList(values, session));
    }
    Set<Type> types = new HashSet<Type>();
    for (Structure check : body) {
      Set<Type> checkTypes = check.getTypes();
      if (checkTypes == null) {
        return StructureListUnknown.unknown();
      }
      types.addAll(checkTypes);
    }
    // Two or more distinct types keep the per-element structures. No types at all gives an empty
    // list value, the same as an empty body.
    if (types.size() != 1) {
      if (types.size() == 0) {
        return new StructureValue(Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
      }
      return new StructureList(body);
    }
    // Exactly one type remains, so the loop just picks it up; Type.LIST is only a starting value.
    // Elements that all have a scalar type T give the list type of T, while elements already of a
    // list type keep that type.
    Type listOfType = Type.LIST;
    for (Type check : types) {
      listOfType = check;
    }
    if (!listOfType.isListType()) {
      listOfType = listOfType.listOf();
    }
    return new StructureTypeList(listOfType, body);
  }

  /**
   * Returns the input unchanged when it already has exactly the target type. Otherwise it tries to
   * keep known values, and falls back to a structure holding only the target type when a cast
   * throws.
   */
  public static Structure cast(Type toType, Structure from, Session session) {
    if ((from instanceof StructureType) && toType.equals(((StructureType) from).getType())) {
      return from;
    }

    try {
      if (from instanceof StructureValue) {
        Value value = ((StructureValue) from).getValue();
        return new StructureValue(toType.cast(value, session));
      }
    } catch (Exception e) {
      // Cast failed; fall back to a type-only structure
    }

    try {
      if (from instanceof StructureValues) {
        StructureValues structureValues = (StructureValues) from;
        Set<Value> values = structureValues.getValues();
        // A linked set keeps the input order and merges values that become equal after casting.
        Set<Value> result = new LinkedHashSet<Value>();
        for (Value value : values) {
          result.add(toType.cast(value, session));
        }
        // A single input value gives a single cast value, so it is returned as a StructureValue
        // rather than a one-element set.
        if (values.size() == 1) {
          for (Value value : result) {
            return new StructureValue(value);
          }
        }
        return new StructureValues(result);
      }
    } catch (Exception e) {
      // Cast failed; fall back to a type-only structure
    }

    return new StructureType(toType);
  }
}
