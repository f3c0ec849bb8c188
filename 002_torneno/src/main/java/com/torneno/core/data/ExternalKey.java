/*
 * Extends an unbound external key with the key value itself, read from positions 3 and 4 of the
 * same parameter array whose positions 0 to 2 the parent constructor reads. The bound key is
 * converted once in the constructor and is then what isNull, toString(Session) and asParameter
 * report.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Class to hold external key information.
 */
public class ExternalKey extends ExternalKeyUnbound implements CoreData, Cloneable, Serializable, Nullable {
  static final long serialVersionUID = 1;

  private final Value boundKey;

  public static final int BOUND_KEY_DATA = 3;

  public static final int BOUND_KEY_TYPE = 4;

  public ExternalKey(Object parameter) throws InvalidTypeException {
    super(parameter);
    if (parameter == null) {
      throw new NullPointerException("Cannot construct ExternalKey from null parameter");
    }
    Object bound_key_data = Array.get(parameter, BOUND_KEY_DATA);
    int bound_key_type = Array.getInt(parameter, BOUND_KEY_TYPE);
    // Looks up the type by its integer id and converts the raw data with that type's valueOf.
    this.boundKey = Type.getType(Integer.valueOf(bound_key_type)).valueOf(bound_key_data);
  }

  @Override
  public boolean isNull() {
    // Only the bound key decides nullness; the parent's bound_type check is not consulted.
    return this.boundKey == null || this.boundKey.isNull();
  }

  @Override
  public ExternalKey clone() {
    // Shallow copy: the clone shares the same bound key Value.
    return (ExternalKey) super.clone();
  }

  public Value getBoundValue() throws InvalidTypeException {
    return this.boundKey;
  }

  public String toString(Session session) {
    // A seq_number of Integer.MIN_VALUE leaves out the sequence text.
    String seq = this.seq_number != Integer.MIN_VALUE ? " at sequence number " + seq_number : "";
    String typeName = this.bound_type.getTypeName();
    String boundKeyTypeName = this.boundKey.getType().getTypeName();
    String externalKey = this.boundKey.toString(session);
    return "[External Key '" + externalKey + "' (type " + typeName + ":" + boundKeyTypeName + ") bound to datasource  " + this.datasource
        + " type " + typeName + ":" + this.bound_type + seq + "]";
  }

  @Override
  public Object asParameter() {
    // Five elements in the positions the index constants name, with the bound key's type id
    // narrowed to int.
    return new Object[] { this.datasource, this.bound_type, this.seq_number, this.boundKey.getValue(), this.boundKey.getType().getTypeId().intValue() };
  }
}
