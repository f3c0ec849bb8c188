package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Values that can be addressed in a field by span of a field address
 * (related to LVALUEs)
 */
public interface FieldAddressable extends Nullable {
  /**
   * Key-based accessors take a field key. Index-based accessors take a field position, as returned
   * by getIndex.
   */
  public Object get(Object key);
  public Value getValue(Object key) throws InvalidTypeException;
  public Type getType(int field);
  public int getIndex(Object key);
  public Object getAtIndex(int field);
  public Value getValueAtIndex(int field);
  public Value[] getFields();
  public void setValueAtIndex(Session session, Value value, int field);
  public int getFieldCount();
  public String[] getFieldKeys();
  public Object[] getFieldStorageValues();
   
  public FieldAddressable clone();
}
