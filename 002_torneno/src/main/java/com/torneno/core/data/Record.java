/*
 * Holds a typed record as an array of field storage values whose names, types and order come from
 * its Type's PropertyDescriptor array, resolved lazily and cached together with the index of an
 * "@attributes" property. Reads go through nth, which unwraps values of LValue context-reference
 * type, so callers see storage values rather than references. Access by name resolves an index
 * with getIndex and then reads by index, and the map view builds its entries on those same index
 * reads. Field changes happen in place through setValueAtIndex, which casts into the field's
 * storage form, or as a new record from the copy constructor with one field replaced.
 */
package com.torneno.core.data;

import com.torneno.common.dml.Dml;
import com.torneno.core.Data;
import com.torneno.core.HasType;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.converters.ValueParameterConverter;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Objects;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A record backed by an array of fields.
 * <p>The map view is read-only: {@code put} and {@code remove} throw an UnsupportedOperationException.
 */
public class Record extends AbstractMap<Object, Object> implements HasType, FieldAddressable, Nullable, CoreData, Cloneable, Serializable {
 
  static final long serialVersionUID = 1L;
  
  /**
   * Storage in property order; it may be a wrapper array such as Integer[] from objectArrayOf, and
   * slots may hold Values of context-reference type that nth unwraps on each read.
   */
  private Object[] fields;
  private Type type;
  
  // Resolved lazily from the type
  private Type.PropertyDescriptor[] instanceProperties;
  private int attributesIndex = -1;
  
  public Record(Type type, Object fields) {
    this(type, fields, null);
  }
  
  /**
   * Properties are resolved on the source first so its attributesIndex is current; its
   * dereferenced storage values are copied into a blank array of the same component type, and
   * value is stored only when field is in range, so a bad index yields an unchanged copy. With no
   * source fields the array is sized from the property count and other slots stay null.
   */
  public Record(Record record, int field, Object value) {
    this.type = record.type;
    this.instanceProperties = record.getInstanceProperties();
    this.attributesIndex = record.attributesIndex;
    final Object[] otherFields = record.fields != null ? record.getFieldStorageValues() : null;
    this.fields = record.blankFieldsOf();
    if(otherFields != null) {
      System.arraycopy(otherFields, 0, this.fields, 0, fields.length);
    }
    if (this.fields != null) {
      if (field >= 0 && field < fields.length) {
        this.fields[field] = value;
      }
    }
  }

  /**
   * Copies the field array and replaces each slot with Value.cloneOf of its dereferenced value, so
   * the clone does not share the array and holds values rather than references; type and
   * properties stay shared.
   */
  public Record clone() {
    try {
      Record clone = (Record)super.clone();
      if (clone.fields != null) {
        clone.fields = clone.fields.clone();
        final int length = clone.fields.length;
        for (int i = 0; i < length; i++) {
          clone.fields[i] = Value.cloneOf(clone.nth(i));
        }
      }
      return clone;
    } catch (CloneNotSupportedException e ) {
      throw new InternalError("Record must be cloneable");
    }
  }

  /**
   * Sized by the property count when there are no fields yet, and null without properties;
   * otherwise it matches the current length and component type, so an Integer[] stays Integer[].
   */
  public Object[] blankFieldsOf() {
    if (this.fields == null) {
      getInstanceProperties();
      if (this.instanceProperties != null) {
        return new Object[this.instanceProperties.length];
      } else {
        return null;
      }
    } else {
      final Class componentType = this.fields.getClass().getComponentType();
      final int length = this.fields.length;
      // Keep the component type of the existing fields array
      return (Object[])Array.newInstance(componentType, length);
    }
  }
  
  public Record(Type type, Object fields, Type.PropertyDescriptor[] instanceProperties) {
    this.type = type;
    this.fields = objectArrayOf(fields);
    this.instanceProperties = instanceProperties;
  }
  
  /**
   * An Object[], wrapper arrays included, is returned as is and not copied, so the record shares
   * the caller's array; each listed primitive array is boxed element by element, e.g. int[]{1,2}
   * becomes Integer[]{1,2}; anything else, including a char[], becomes the single element of an
   * Object[].
   */
  public static Object[] objectArrayOf(Object fields) {
    if (fields == null)
      return null;
    
    if (fields instanceof Object[]) {
      return (Object[])fields;
    } else if (fields instanceof int[]) {
      int[] source = (int[])fields;
      int length = source.length;
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        result[i] = Integer.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof double[]) {
      double[] source = (double[])fields;
      int length = source.length;
      Double[] result = new Double[length];
      for (int i = 0; i < length; i++) {
        result[i] = Double.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof long[]) {
      long[] source = (long[])fields;
      int length = source.length;
      Long[] result = new Long[length];
      for (int i = 0; i < length; i++) {
        result[i] = Long.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof byte[]) {
      byte[] source = (byte[])fields;
      int length = source.length;
      Byte[] result = new Byte[length];
      for (int i = 0; i < length; i++) {
        result[i] = Byte.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof short[]) {
      short[] source = (short[])fields;
      int length = source.length;
      Short[] result = new Short[length];
      for (int i = 0; i < length; i++) {
        result[i] = Short.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof float[]) {
      float[] source = (float[])fields;
      int length = source.length;
      Float[] result = new Float[length];
      for (int i = 0; i < length; i++) {
        result[i] = Float.valueOf(source[i]);
      }
      return result;
    } else if (fields instanceof boolean[]) {
      boolean[] source = (boolean[])fields;
      int length = source.length;
      Boolean[] result = new Boolean[length];
      for (int i = 0; i < length; i++) {
        result[i] = Boolean.valueOf(source[i]);
      }
      return result;
    }
    
    return new Object[] { fields };
  }
  
  /**
   * Returns a native parameter for this Record
   */
  public Object asParameter() {
    // Each dereferenced field is converted with ValueParameterConverter.convertStorageValue into a
    // new Object[]; no fields gives null.
    if (fields == null) {
      return null;
    } else {
      int length = fields.length;
      Object[] parameter = new Object[length];
      for (int i = 0; i < length; i++) {
        parameter[i] = ValueParameterConverter.convertStorageValue(nth(i));
      }
      return parameter;
    }
  }
  
  /**
   * Resolves once from the type and caches the result; with neither cached properties nor a type
   * it returns null, which getIndex and getFieldKeys treat as having no fields.
   */
  public Type.PropertyDescriptor[] getInstanceProperties() {
    if (instanceProperties != null) {
      return instanceProperties;
    } else if (type != null) {
      this.attributesIndex = type.getInstancePropertyIndex("@attributes");
      this.instanceProperties = type.getInstanceProperties();
      return instanceProperties;
    }
    return null;
  }
  
  /**
   * No bounds check: an index outside the property array throws ArrayIndexOutOfBoundsException.
   */
  public Type.PropertyDescriptor getPropertyDescriptor( int field ) {
    return getInstanceProperties()[field];
  }
  
  /**
   * Cloning keeps the array's component type, then every slot is replaced by its dereferenced
   * value; fields must be non-null here.
   */
  public Object[] getFieldStorageValues() {
    Object[] fs = (Object[])fields.clone();
    for (int i = 0; i < fs.length; i++) {
      fs[i] = nth(i);
    }
    return fs;
  }
  
  public int getFieldCount() { 
    return fields != null ? fields.length : 0;
  }

  /**
   * An unknown key gives index -1, which getAtIndex turns into null.
   */
  public Object get(Object key) {
    return getAtIndex(getIndex( key ));
  }
  
  /**
   * An unknown key yields a Type.NULL value instead of throwing.
   */
  public Value getValue(Object key) throws InvalidTypeException {
    int index = getIndex( key );
    if (index >= 0) {
      return getType( index ).valueOf(getAtIndex(index));
    } else {
      return Type.NULL.valueOf(null);
    }
  }
  
  /**
   * Gets the Type that describes this Record
   * @return The Type that describes this record, or <code>null</code> if no type is available
   */
  public com.torneno.core.expr.portable.Type getType() {
    return type;
  }
  
  /**
   * Gets each value with its respective type
   * @return The Values within this record
   */
  public Value[] getFields() {
    // The local array shadows the field; each slot is paired with its property type.
    if (fields == null) return null;
    int length = fields.length;
    Value[] fields = new Value[length];
    for (int i = 0; i < length; i++) {
      fields[i] = getType( i ).valueOf(nth(i));
    }
    return fields;
  }
  
  /**
   * Gets the type of the field value stored at a field index 
   * @param field The field index
   * @return The type 
   */
  public Type getType( int field) {
    // Requires resolvable properties and an in-range index.
    return getInstanceProperties()[field].getType();
  }
  
  /**
   * Gets the value
   * @param field
   * @return value
   */
  public Object getAtIndex( int field) {
    // Out-of-range indexes and missing fields give null rather than throwing.
    return (field >= 0
    && fields != null && field < fields.length) ? nth(field) : null;
  }
  
  private Object nth(int i) {
    return dereference(fields[i]);
  }
  
  /**
   * Only Values whose type is an LValue context-reference type are unwrapped, via dereference()
   * then getValue(); other Values and objects pass through unchanged.
   */
  protected Object dereference(Object o) {
    if (o instanceof Value && ((Value)o).getType().isLValueContextReferenceType() ) {
      Value d = ((Value)o).dereference();
      return d.getValue();
    } else {
      return o;
    }    
  }

  public Value getValueAtIndex(int field) {
    return (field >= 0 && fields != null && field < fields.length) ? getType( field ).valueOf(nth(field)) : Type.NULL.valueOf(null);
  }
  
  public void setValueAtIndex(Session session, Value value, int field) {
    // Mutates in place despite the read-only map view: the value is cast to the field's storage
    // form with castStorage under the given session, and an out-of-range index is ignored without
    // error.
    if ( field >= 0 && fields != null && field < fields.length) {
      fields[field] = getType( field ).castStorage(value, session);
    }
  }

  /**
   * Gets the index of the key
   * @param key
   * @return index
   */
  public int getIndex(Object key) {
    // Linear search with name.equals(key), so the first match wins and a key that is not an equal
    // String never matches.
    final com.torneno.core.expr.portable.Type.PropertyDescriptor[] instanceProperties = getInstanceProperties();
    if (instanceProperties != null) {
      for (int i = 0; i < instanceProperties.length; i++) {
        if (instanceProperties[i].getName().equals(key))
          return i;
      }
    }
    return -1;
  }

  /**
   * Gets the key of the index
   * @param index
   * @return key
   */
  private Object getKey(int index) {
    // No bounds check; entrySet only calls it with indexes below size().
    final com.torneno.core.expr.portable.Type.PropertyDescriptor[] instanceProperties = getInstanceProperties();
    if (instanceProperties != null) 
      return instanceProperties[index].getName();
    return null;
  }

  public boolean isNull() {
    if (fields == null || type == null)
      return true;
    
    getInstanceProperties();
    if (attributesIndex < 0) return false;
    
    try {
    Record attr = (Record)nth(attributesIndex);
    Value nil = (attr == null) ? null : attr.getValue("@nil"); 
    if (nil == null)
      return false;
    
    return nil.booleanValue();
    } catch (Exception e) {
    }
    
    return false;
  }

  /**
   * Counts property keys from getFieldKeys rather than the length of the field array.
   */
  public int size() {
    String[] keys = getFieldKeys();
    return (null == keys) ? 0 : keys.length;
  }

  /**
   * Entries are views, not snapshots: each reads its key and value by index when asked, so later
   * setValueAtIndex calls show through, and hasNext rechecks size() on every call.
   */
  public Set<Entry<Object, Object>> entrySet() {
    return new AbstractSet<Entry<Object, Object>>() {
      public Iterator<Entry<Object, Object>> iterator() {
        return new Iterator<Entry<Object, Object>>() {
          private int i;

          public boolean hasNext() {
            return i < size();
          }

          public Entry<Object, Object> next() {
            if (!hasNext()) {
              throw new NoSuchElementException("Only " + size() + " elements.");
            }
            // Copies the index before incrementing so each entry keeps its own position.
            final int i = this.i++;
            return new Entry<Object, Object>() {
              public Object getKey() {
                return Record.this.getKey( i );
              }
              public Object getValue() {
                return Record.this.getAtIndex(i);                
              }
              public Object setValue(final Object value) {
                throw new UnsupportedOperationException("Entry is read only value=" + value);
              }
              public int hashCode() {
                return Objects.hashCode(getKey(), getValue());
              }
              public boolean equals(final Object other) {
                return other == this || (other instanceof Entry && equals0((Entry<Object, Object>)other));
              }          
              private boolean equals0(final Entry<Object, Object> other) {
                return Objects.equal(getKey(), other.getKey()) && Objects.equal(getValue(), other.getValue());
              }

              public String toString() {
                return getKey() + "=" + getValue();
              }
            };
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }

          public String toString() {
            return Record.this.toString();
          }
        };
      }

      public int size() {
        return Record.this.size();
      }

      public String toString() {
        return Record.this.toString();
      }
    };
  }

  public Object put(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public Object remove(Object key) {
    throw new UnsupportedOperationException();
  }

  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }  

  public String toString(Session session) {
    if (type != null) {
      try {
        // On failure, fall back to listing the fields below
        return Data.toString( type, this, session);
      } catch (Exception e) {
      }
    }
    
    // Fallback shape is [a, b], each field cast to STRING through its property type, using
    // String.valueOf when that cast throws; a record without fields prints null.
    StringBuilder sb = new StringBuilder();
    
    if (fields != null) {
      sb.append("[");
      for (int i = 0, length = fields.length; i < length; i++) {
        if (i != 0) 
          sb.append(", ");
        
        try {
          sb.append(Type.STRING.cast(getType(i).valueOf(nth(i)), session));
          continue;
        } catch (Exception e) { 
        }
        
        sb.append(String.valueOf(nth(i)));
      }
      sb.append(']');
    } else {
      sb.append("null");
    }
    
    return sb.toString();
  }
  
  /**
   * Sums the type's hash and Value.hc of each field under its property type, so field order does
   * not affect the sum; null records hash to 0 to agree with equals, and an exception returns
   * whatever was summed so far.
   */
  public int hashCode(){
    int hc = 0;
 
    try{
      if(isNull())
        return 0;
  
      if (type != null)
        hc += type.hashCode();
  
      if (fields != null) {
        Type.PropertyDescriptor[] prop = getInstanceProperties();
        int length = fields.length;
        for (int i = 0; i < length; i++) {
          Type compareType = prop[i].getType();
          hc += Value.hc(compareType, nth(i));
        }
      }
    }catch(Exception e){}
    
    return hc;
  }

  /**
   * Null records equal only other null records or null. Otherwise types must both be absent or
   * equal, the same array instance is equal at once, lengths must match, and each field pair is
   * compared with Value.eq using this record's property type on both sides; any exception gives
   * false.
   */
  public boolean equals(Object o) {
    try {
      if (o == null)
        return isNull();
      if (!(o instanceof Record))
        return false;
      Record other = (Record)o;
      if (isNull())
        return other.isNull();

      if (type != null && other.type != null) {
        if (!type.equals(other.type))
          return false;
      } else if (type != other.type) {
        return false;
      }
      
      if (fields == other.fields)
        return true;
      
      if (fields == null || other.fields == null)
        return false;
      
      if (fields.length != other.fields.length)
        return false;
  
      int length = fields.length;
      if (length == 0)
        return true;
      
      Type.PropertyDescriptor[] prop = getInstanceProperties();
      for (int i = 0; i < length; i++) {
        Type compareType = prop[i].getType(); 
        if (!Value.eq(nth(i), compareType, other.nth(i), compareType))
          return false;
      }
  
      return true;
    } catch (Exception e){}
    
    return false;
  }

  /**
   * Returns Dml.ELS when no properties exist or none are declared; otherwise fills the names in
   * property order, walking from the end.
   */
  public String[] getFieldKeys() {
    final Type.PropertyDescriptor[] prop = getInstanceProperties();
    int length;
    if ((null == instanceProperties) || (0 == (length = prop.length))) {
      return Dml.ELS;
    }
    final String[] keys = new String[length];
    for (int i = length; i-- > 0;) {
      keys[i] = instanceProperties[i].getName();
    }
    return keys;
  }
  
  /**
   * Convert this Record into an instance of the given class
   * @param cls the target class
   * @return the new java object for the Record
   */
  public <T extends Object>  T cast(Session session, Class<T> cls) throws IntrospectionException, InstantiationException, IllegalAccessException {
    // Conversion is delegated to Dictionary.cast with this record as the source.
    return Dictionary.cast(session, cls, this);
  }
}
