package com.torneno.core.type.dictionary;

import com.torneno.core.CoreConfiguration;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecord extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    // Every field is cast to the target's element type, whatever its declared source type.
    Type toType = to.typeOf();
    // Keys follow the order of the source type's instance properties, defaulting to each
    // property's name and type.
    NamedTypedValue[] ntv = from.getDatatype().getInstanceProperties();
    int length = ntv.length;
    Record record = (Record) value;
    // The record must have at least as many field values as the type has properties, since
    // fields[i] is read for each one.
    Object[] fields = record.getFieldStorageValues();

    String[] keys = new String[length];
    Long[] keyTypes = new Long[length];
    Object[] result = new Object[record.getFieldCount()];

    for (int i = 0; i < length; ++i) {
      Long type = ntv[i].getInstanceType();
      keys[i] = ntv[i].getName();
      Type sourceType = Type.getType(type);

      // In a Dictionary cast, we need to check which type a Variant wraps if the source type is a type union
      // So that we can collapse the dictionary key for any type union.

      keyTypes[i] = type;
      Object source = fields[i];

      // Unwrapping runs only when union indexing is enabled and the field holds a Variant of a
      // union-typed property.
      if (source != null && CoreConfiguration.isUnionIndexingEnabled() && sourceType.isType(Type.UNION)
          && source instanceof Variant) {
        Variant sourceVariant = (Variant) source;
        NamedTypedValue[] tprops = sourceType.getDatatype().getTypeProperties();
        if (tprops != null) {
          String[] unionKeys = null;
          Number[] types = null;
          for(int k=0;k<tprops.length; ++k) {
            String typePropertyName = tprops[k].getName();
            if ("keys".equals(typePropertyName)) {
              unionKeys = (String[]) tprops[k].getValue();
            } else if ("types".equals(typePropertyName)) {
              types = (Number[]) tprops[k].getValue();
            }
          }
          // Keys and types pair by index, so if either list is missing or the lengths differ, the
          // property name and union type are kept.
          if (unionKeys != null && types != null && unionKeys.length == types.length){
            // If expected union types is not stored as expected, we need to use old behavior.
            for (int k=0;k<unionKeys.length; ++k) {
              String expectUnionKeyword = unionKeys[k];
              Number expectedType = types[k];
              // The first union member whose type id matches the variant's type wins; its keyword
              // replaces the key and the unwrapped value is cast.
              if (sourceVariant.getType().getTypeId().equals(expectedType)) {
                keys[i] = expectUnionKeyword;
                sourceType = ((Variant) source).getType();
                keyTypes[i] = sourceType.getTypeId();
                source = ((Variant) source).getValue();
                break;
              }
            }
          }
        }
      }

      // A field that cannot be cast becomes the null of the target type
      try {
        result[i] = Data.cast(toType, sourceType, source, session);
      } catch (Exception e) {
        result[i] = toType.nullOf();
      }
    }

    return (T) new Dictionary(keys, keyTypes, result);
  }

}
