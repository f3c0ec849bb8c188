/*
 * Describes what is known in advance about an expression result. The base class knows nothing: it
 * may be scalar or list, has no value and reports no types. Two shared base instances come from
 * unknown() and local(). condenseList builds a list structure from element structures, and cast
 * converts a structure to a target type; both prefer keeping concrete values and fall back to
 * weaker structures.
 */
package com.torneno.core;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.structure.StructureList;
import com.torneno.core.structure.StructureListUnknown;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureTypeList;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.structure.StructureValues;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Structure {

  private static final Structure UNKNOWN = new Structure();
  private static final Structure LOCAL = new Structure();

  protected Structure() {

  }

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

  /**
   * The base class never holds a value; condenseList calls this only after every element has
   * reported isValueOnly.
   */
  public Value getValue() {
    throw new IllegalStateException("Cannot get Value");
  }

  @Override
  public String toString() {
    return "Structure";
  }

  /**
   * Null means the types are not known; condenseList turns any null here into an unknown list.
   */
  public Set<Type> getTypes() {
    return null;
  }

  /**
   * Empty input gives an empty variant list value. If every element is a value, those values are
   * condensed into one list value. Otherwise the elements' type sets are merged: any null set
   * gives an unknown list, no types gives an empty variant list, and more than one type gives an
   * untyped StructureList.
   */
  public static Structure condenseList(Structure[] body, Session sc) {

    int length = body.length;
    if (length == 0) {
      return new StructureValue(Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
    } else {

      boolean isAllValues = true;
      for (Structure s : body) {
        if (!s.isValueOnly()) {
          isAllValues = false;
          break;
        }
      }

      if (isAllValues) {
        Value[] values = new Value[body.length];
        for (int i = 0; i < body.length; i++) {
          try {
            values[i] = body[i].getValue();
          } catch (IllegalStateException e) {
            // don't know a value
            break;
          }
        }
        return new StructureValue(Condense.condenseList(values, sc));
      }
      Set<Type> types = new HashSet<Type>();
      for (Structure s : body) {
        Set<Type> ts = s.getTypes();
        if (ts == null) {
          return StructureListUnknown.unknown();
        }
        types.addAll(ts);
      }
      if (types.size() != 1) {
        if (types.size() == 0) {
          return new StructureValue(Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
        } else {
          return new StructureList(body);
        }
      } else {
        // With exactly one type, the loop picks it up; a scalar type is turned into its list type,
        // and a list type is kept.
        Type t = Type.LIST;
        for (Type type : types) {
          t = type;
        }
        if (!t.isListType()) {
          t = t.listOf();
        }
        return new StructureTypeList(t, body);
      }
    }
  }

  /**
   * Returns a StructureType of toType whenever the input is neither a value nor a set of values,
   * or its cast throws.
   */
  public static Structure cast(Type toType, Structure from, Session sc) {
    if (from instanceof StructureType && toType.equals(((StructureType) from).getType())) {
      return from;
    }
    try {
      if (from instanceof StructureValue) {
        Value value = ((StructureValue) from).getValue();
        return new StructureValue(toType.cast(value, sc));
      }
    } catch (Exception e) {
      // TODO cast tostring for structures?
      // ditch
    }
    try {
      if (from instanceof StructureValues) {
        StructureValues structureValues = (StructureValues) from;
        Set<Value> values = structureValues.getValues();
        Set<Value> castValues = new LinkedHashSet<Value>();
        for (Value value : values) {
          castValues.add(toType.cast(value, sc));
        }
        // One input value gives exactly one cast value, so that value is returned as a single
        // StructureValue.
        if (values.size() == 1) {
          for (Value value : castValues) {
            return new StructureValue(value);
          }
        }
        return new StructureValues(castValues);
      }
    } catch (Exception e) {
      // TODO cast tostring for structures?
      // ditch
    }
    return new StructureType(toType);
  }
}
