/*
 * Identifies an external key by datasource number, bound type and sequence number, without a bound
 * value. It can be rebuilt from the array that asParameter returns, using the index constants at
 * the end of the class. It counts as null when it has no bound type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;

public class ExternalKeyUnbound implements CoreData,Cloneable,Serializable,Nullable {
  static final long serialVersionUID = 1L;
  protected final int datasource;
  protected final Type bound_type;
  protected final int seq_number;

  public ExternalKeyUnbound(Object parameter) throws InvalidTypeException, ArrayIndexOutOfBoundsException, IllegalArgumentException {
    if(parameter == null) {
      throw new NullPointerException("Cannot construct ExternalKeyUnbound from null parameter");
    }

    // Object[] elements may be any Number; a null at BOUND_TYPE leaves bound_type null, so the key
    // then reports isNull.
    if (parameter instanceof Object[]) {
      Object[] array=(Object[])parameter;
      datasource=((Number)array[DATASOURCE]).intValue();
      bound_type=array[BOUND_TYPE]==null ? null : Type.getType(((Number)array[BOUND_TYPE]).intValue());
      seq_number=((Number)array[SEQ_NUMBER]).intValue();
    } else if (parameter instanceof int[]) {
      // An int[] cannot carry a null, so its type id is always looked up through Type.getType.
      int[] array=(int[])parameter;
      datasource=array[DATASOURCE];
      bound_type=Type.getType(array[BOUND_TYPE]);
      seq_number=array[SEQ_NUMBER];
    } else throw new IllegalArgumentException("Invalid type");
  }

  public ExternalKeyUnbound(int datasource, Type bound_type, int seq_number) throws InvalidTypeException, ArrayIndexOutOfBoundsException,
      IllegalArgumentException {
    this.datasource = datasource;
    this.bound_type = bound_type;
    this.seq_number = seq_number;
  }

  @Override
  public boolean isNull() {
    return bound_type==null;
  }

  @Override
  public ExternalKeyUnbound clone() {
    try {
      return (ExternalKeyUnbound)super.clone();
    } catch (CloneNotSupportedException e) {
        // The class implements Cloneable, so Object.clone does not throw here.
        throw new InternalError();
    }
  }

  public String toString() {
    String seq;
    // Integer.MIN_VALUE marks an absent sequence number and drops the suffix, while for example 7
    // gives " at sequence number 7".
    if (seq_number!=Integer.MIN_VALUE) {
      seq=" at sequence number "+seq_number;
    } else {
      seq="";
    }
    String typeName=bound_type==null ? "null" : bound_type.getTypeName();
    return "[External Key Unbound to datasource "+datasource+" type "+typeName+seq+"]";
  }

  @Override
  public Object asParameter() {
    // Three-element layout read back by the Object[] constructor. ExternalKey extends it with
    // indices 3 and 4. A missing bound type is written as null.
    return new Object[]{Integer.valueOf(datasource),bound_type==null ? null : bound_type.getTypeId().intValue(),Integer.valueOf(seq_number)};
  }

  public static final int DATASOURCE =0;
  public static final int BOUND_TYPE =1;
  public static final int SEQ_NUMBER =2;

}
