package com.torneno.core.data;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Variant represents the variant datatype: a value wrapped together with its type.
 */
public class Variant extends Value implements Nullable, CoreData, Serializable, DeepCloneable {
  static final long serialVersionUID = 1L;
  
  // cache of null-valued Variants per type, so that only one such Variant exists per type
  private static final Map<Long, Variant> NULL_VARIANTS_BY_TYPE = new ConcurrentHashMap<>();
  
  // By having this in a nested holder class, it is only loaded when getNull() is called for the first time.
  private static class NullVariantHolder {
    /**
     * The holder class defers creation to the first getNull() call, and the JVM's class
     * initialisation makes it thread-safe.
     */
    private static final Variant INSTANCE = new Variant(Value.getNull());
  }
  
  /**
   * Copies the type and inner value of the argument; a Variant passed in is not unwrapped further.
   */
  public Variant(Value valueToWrapInVariant) {
    super(valueToWrapInVariant.getType(), valueToWrapInVariant.getValue());
  }

  /**
   * Creates a Variant from the given incoming value.
   * 
   * @param value the incoming value, may be null
   * @return the Variant, or null if the incoming value is null
   */
  public static Variant toVariant(Value value) {
    // An existing Variant is returned as the same object, not copied.
    if (value instanceof Variant) {
      return (Variant)value;
    }
    
    if (value == null) {
      return null;
    }

    // A Value of type Null gets the shared getNull() instance. Other null-valued types share one
    // cached Variant per type id.
    if (value.getValue() == null) {
      // if the value inside the variant is null and the type is Null then return the null Variant
      if (Type.NULL.equals(value.getType())) {
        return getNull();
      }
      // if there is no inner value, return a Variant from the cache, rather than creating a new one
      return NULL_VARIANTS_BY_TYPE.computeIfAbsent(value.getLongType(), (Long typeId) -> new Variant(value));
    }
        
    // A non-null inner value always produces a new Variant.
    return new Variant(value);
  }
  
  public static Variant getNull() {
    return NullVariantHolder.INSTANCE;
  }

  @Override
  public Variant clone() {
    return (Variant)super.clone();
  }

  @Override
  public Object asParameter() {
    Type dataTuple = getType();
    Object value = getValue();

    // With no type, the result is the pair {value, null}.
    if (dataTuple != null) {
      return dataTuple.valueOf(value).asParameterTuple();
    }
    return new Object[] {value, null};
  }

  
  @Override
  public String toString(Session session) {
    Type type = getType();
    // A Variant without a type prints as an empty string.
    if (type == null) {
      return "";
    }
    try {
      return Data.cast(Type.STRING, type, getValue(), session);
    } catch (InvalidTypeException ite) {
      // A failed cast is reported as text instead of being thrown, so printing never fails on a
      // bad type.
      return "[Invalid Variant Type " + type + ":" + ite + "]";
    }
  }

  @Override
  public boolean equals(Object o){
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

}
