/*
 * Extends an unbound external key with a bound key value, stored alongside the datasource, bound
 * type and sequence number it inherits. Its parameter form is the base three-element array plus
 * the bound value's raw data at index 3 and its type id at index 4. The Object[] constructor reads
 * these back with Type.getType(id).valueOf(data).
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;

public class ExternalKey extends ExternalKeyUnbound implements CoreData,Cloneable,Serializable,Nullable {
  static final long serialVersionUID = 1L;

  private final Value boundKey;

  public ExternalKey(Object parameter) throws InvalidTypeException {
    super(parameter);
    if (parameter instanceof Object[]) {
      Object[] array=(Object[])parameter;
      Object bound_key_data=array[BOUND_KEY_DATA];
      int bound_key_type=((Number)array[BOUND_KEY_TYPE]).intValue();
      boundKey=Type.getType(bound_key_type).valueOf(bound_key_data);
    } else if (parameter instanceof int[]) {
        // In an int[] parameter the bound data at index 3 is itself an int, which is boxed before
        // valueOf converts it; the base constructor has already read indices 0 to 2.
        int[] array=(int[])parameter;
        Object bound_key_data=array[BOUND_KEY_DATA];
        int bound_key_type=array[BOUND_KEY_TYPE];
        boundKey=Type.getType(bound_key_type).valueOf(bound_key_data);
    } else throw new IllegalArgumentException("Invalid type");
  }

  @SuppressWarnings("rawtypes")
  public ExternalKey(Value boundKey, int datasource, Type bound_type, int seq_number)
      throws InvalidTypeException, ArrayIndexOutOfBoundsException, IllegalArgumentException {
    super(datasource,bound_type,seq_number);
    this.boundKey = boundKey.clone();
  }

  @Override
  public boolean isNull() {
    // Nullness here depends only on the bound value, not on bound_type as in the base class.
    return boundKey==null || boundKey.isNull();
  }

  @Override
  public ExternalKey clone() {
    // super.clone ends in Object.clone, so the copy shares the same boundKey reference.
    return (ExternalKey)super.clone();
  }

  public Value getBoundValue() throws InvalidTypeException {
    return boundKey;
  }

  public String toString(Session session) {
    String seq;
    if (seq_number!=Integer.MIN_VALUE) {
      seq=" at sequence number "+seq_number;
    } else {
      seq="";
    }
    String typeName=bound_type.getTypeName();
    // Unlike the base toString, this dereferences both bound_type and boundKey without a null
    // check.
    String boundKeyTypeName=boundKey.getType().getTypeName();
    String externalKey=boundKey.toString(session);
    return "[External Key '"+externalKey+"' (type "+typeName+":"+boundKeyTypeName+
    ") bound to datasource  "+datasource+" type "+typeName+":"+bound_type+seq+"]";
  }

  @Override
  public Object asParameter() {
    return new Object[]{Integer.valueOf(datasource),bound_type==null ? null : bound_type.getTypeId().intValue(),Integer.valueOf(seq_number),boundKey.getValue(),boundKey.getType().getTypeId().intValue()};
  }

  public static final int BOUND_KEY_DATA =3;
  public static final int BOUND_KEY_TYPE =4;
}
