/*
 * Converts an array into a list of references, pulling reference ids out of Variants. For most
 * combinations of source and target types it yields an empty array from to.newArray.
 */
package com.torneno.core.type.list_of_reference;

import com.torneno.common.AList;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastList extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null)
      return null;
    
    Type nonListFromType = from.typeOf();
    // When the element types are already equal, no copy is made.
    if (to.typeOf().equals(nonListFromType))
      return (T)value;
    
    Type fromBaseType = nonListFromType.getBase(); 
    // A union or variant source yields an empty array before its length is even read.
    if (Type.UNION.equals(fromBaseType) || Type.VARIANT.equals(fromBaseType))
      return (T)to.newArray(0);
    
    int length = Array.getLength(value);
    if (length == 0)
      return (T)to.newArray(0);
    
    Type tbase = to.typeOf().getBase();
    Long referenceTypeId = Type.REFERENCE.getTypeId();
    
    // A union target whose "types" property lists the reference type id is handled as a variant
    // target.
    if (Type.UNION.equals(tbase)) {
      NamedTypedValue types = to.typeOf().getDatatype().getTypeProperty("types");
      Number[] typeIds = (Number[])types.getValue();
      boolean found = false;
      
      for (Number type : typeIds) {
        if (referenceTypeId.equals(type)) {
          found = true;
          break;
        }
      }
      
      if (found)
        tbase = Type.VARIANT;
    }
    
    AList<Integer> alist = new AList<Integer>();
    
    // Only Variants tagged with the reference type id are kept, so the output can be shorter than
    // the input. For example, [ref 5, null, string "a", ref 9] gives [5, 9].
    if (Type.VARIANT.equals(tbase)) {
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        Variant v = (Variant) item;
        if (v != null && v.getLongType().equals(referenceTypeId))
          alist.add((Integer)v.getValue());
      }
      return (T)alist.toArray(to.newArray(alist.size()));
    }
    
    // Any other target base type gets an empty array.
    return (T)to.newArray(0);
  }
}
