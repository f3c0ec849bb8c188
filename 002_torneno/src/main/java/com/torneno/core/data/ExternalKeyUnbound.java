package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * External key that is not bound to a key value: a data source, a bound type and a sequence number.
 */
public class ExternalKeyUnbound implements CoreData, Cloneable, Serializable, Nullable {
  static final long serialVersionUID = 1;

  /**
   * datasource is a handle for the data source.
   * bound_type is the slot type within the data source.
   * seq_number indicates which specific index for response types
   */
  protected final int datasource;
  protected final Type bound_type;
  protected final int seq_number;

  /**
   * These are the parameter indexes for the data source, bound type id and sequence number;
   * asParameter writes them in the same order.
   */
  public static final int DATASOURCE = 0;

  public static final int BOUND_TYPE = 1;

  public static final int SEQ_NUMBER = 2;

  public ExternalKeyUnbound(Object parameter) throws InvalidTypeException, ArrayIndexOutOfBoundsException, IllegalArgumentException {
    // throws if there is a problem
    if (parameter == null) {
      throw new NullPointerException("Cannot construct ExternalKeyUnbound from null parameter");
    }
    // The parameter must be an array whose elements widen to int. An array shorter than 3 throws
    // ArrayIndexOutOfBoundsException, and an element of another type throws
    // IllegalArgumentException.
    this.datasource = Array.getInt(parameter, DATASOURCE);
    this.bound_type = Type.getType(Integer.valueOf(Array.getInt(parameter, BOUND_TYPE)));
    this.seq_number = Array.getInt(parameter, SEQ_NUMBER);
  }

  @Override
  public boolean isNull() {
    // Only the bound type decides nullness; the data source and sequence number are not checked.
    return this.bound_type == null;
  }

  @Override
  public ExternalKeyUnbound clone() {
    try {
      // A shallow copy is enough here, because all fields are final.
      return (ExternalKeyUnbound) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  @Override
  public String toString() {
    // Integer.MIN_VALUE means there is no sequence number, and it is left out of the text.
    String seq = this.seq_number != Integer.MIN_VALUE ? " at sequence number " + seq_number : "";
    String typeName = this.bound_type.getTypeName();
    return "[External Key Unbound to datasource " + this.datasource + " type " + typeName + seq + "]";
  }

  @Override
  public Object asParameter() {
    return new Object[] { this.datasource, this.bound_type == null ? null : this.bound_type.getTypeId().intValue(), this.seq_number };
  }
}
