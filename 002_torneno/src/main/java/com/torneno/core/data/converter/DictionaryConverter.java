/*
 * Converts between a map of typed keys and values and the Dictionary data type. convertParameter
 * flattens the map into three parallel arrays of keys, key type ids and fields. Keys are converted
 * by their own type and values always as variants. convertReturn reverses this into an
 * insertion-ordered map of front-end typed values, dropping entries it cannot convert.
 */
package com.torneno.core.data.converter;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

class DictionaryConverter extends TypeConverter {
  private static final Logger LOG = Logger.getLogger(DictionaryConverter.class);
  
  public Object convertParameter(ParameterConversionMap handler, Long typeId, Object obj) throws InvalidTypeException {
    if (obj == null) {
      return null;
    }
    
    // The cast is unchecked, so input that is not a map fails with a ClassCastException.
    Map<TypedValue,TypedValue> dictionaryValue = (Map<TypedValue,TypedValue>)obj;
    // The arrays share one index filled in map iteration order, so keys[i], keyTypes[i] and
    // fields[i] always describe the same entry.
    int size = dictionaryValue.size();
    Object[] keys = new Object[size];
    Integer[] keyTypes = new Integer[size];
    Object[] fields = new Object[size];
    int i = 0;
    for (Map.Entry<?,TypedValue> mapEntry : dictionaryValue.entrySet()) {
      Object keyObject = mapEntry.getKey();
      
      //keyObject can be a plain String instead of a TypedValue
      if(keyObject instanceof String){
        keys[i] = keyObject;
        keyTypes[i] = 3; // string type id
      }else{
        TypedValue keyTypedValue = (TypedValue)keyObject;
        Long keyType = keyTypedValue.getInstanceType();
        // The key is converted through the parameter converter for its own instance type; that
        // type id is then narrowed from Long to int for storage.
        keys[i] = getParameter(handler, keyType, keyTypedValue.getValue());
        keyTypes[i] = keyType.intValue();
      }
      // Values are converted as variants whatever their own type is.
      fields[i] = getParameter(handler, AppianTypeLong.VARIANT, mapEntry.getValue());
      i++;
    }
    return new Dictionary(keys, keyTypes, fields);
  }
  
  public Object convertReturn(ReturnConversionMap handler, Long type, Object returnObject) throws InvalidTypeException {
    
    if (returnObject == null) {
      return null;
    }

    Dictionary dictionary = (Dictionary)returnObject;
    Object keys = null;
    Long[] keyTypes = null;
    Object values = null; 
    int keysLength = 0, keyTypesLength = 0, valuesLength = 0, length = 0;
        
    Map<TypedValue,TypedValue> map = null;
    Object key = null;
    Long keyType = null;
    Object v = null;
    TypedValue tvValue = null;
    TypedValue tvKey = null;
    
    keys = dictionary.getKeys();
    // A missing key or key type array yields null rather than an error.
    if (keys == null)  return null; 
    
    keyTypes = dictionary.getKeyTypesLong();
    if (keyTypes == null) return null;

    values = dictionary.getFieldStorageValues().toArray();
    if (values == null)  return null;
    
    keysLength = Array.getLength(keys);
    keyTypesLength = keyTypes.length;
    valuesLength = Array.getLength(values);
    // All three lengths must agree. For example, 3 keys, 3 key types and 2 values throw a
    // ReturnException whose message ends "(3/3/2)".
    if (keysLength != keyTypesLength || keyTypesLength != valuesLength) {      
      String msg = "Dictionary components lengths mismatched (" + keysLength + "/" + keyTypesLength + "/" + valuesLength + ")";
      throw new ReturnException(Object[].class, returnObject, handler, msg);
    }
    
    length = keysLength;
    // A LinkedHashMap keeps the dictionary's index order in the returned map.
    map = new LinkedHashMap<TypedValue, TypedValue>();
    
    for (int i=0; i<length; i++) {  
      try { 
        key = Array.get(keys, i);
        // The value is read per index from the dictionary itself; the values array above is used
        // only for the length check.
        v = dictionary.getAtIndex(i);
                
        // A null key is logged and skipped, while a null value is skipped silently.
        if (key == null) {
          LOG.error("NULL key found. Ignoring entry: " + v);
          continue;
        } else if (v == null) {
          //value is null; skip the entry
          continue;
        } else if (!(v instanceof Value)) {
          LOG.error("Could not set key [" + key + ":" + (key != null ? key.getClass() : null) + "] to value [" + v + ":" + (v != null ? v.getClass() : null) 
                  + "] in Dictionary. Value must be of type " + Value.class.getName());
          continue;
        }
        
        keyType = keyTypes[i];
        //String keys are used as they are; all other key types are converted
        if (!AppianTypeLong.STRING.equals(keyType)) {
          key = getReturn(handler, keyType, key);
        }
        // The value is rewrapped in a Variant and converted as the variant type. Its result is
        // cast to TypedValue below, so a conversion yielding another class fails and is caught.
        v = getReturn(handler, AppianTypeLong.VARIANT, new Variant((Value)v)); 
        tvKey = frontEndTypedValue(keyType, key);
        tvValue = frontEndTypedValue((TypedValue)v);
        
        map.put(tvKey, tvValue);        
        
      } catch (Exception e) { //swallow the exception so the remaining entries can proceed
        // map.put is the last step, so a failed entry is never half-added; the loop continues and
        // the map is returned without that entry.
        LOG.error("Could not set key [" + key + ":" + (key != null ? key.getClass() : null) + "] to value [" + v + ":" + (v != null ? v.getClass() : null) 
            + "] in Dictionary", e);
      }
    }
    return map;
  }
}
