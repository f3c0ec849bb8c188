/*
 * Array storage for Dictionary elements that adds memory weighting and selection by field name
 * across every element. A string index on the array is pushed down into each dictionary, the
 * matches are gathered into a list of variants, and any remaining indices are applied to that
 * list. Element reads and writes at the typed storage level work directly on an Object[].
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;

import java.util.List;
import java.util.Map;

/**
 * Storage used for REPRESENTING an array of Dictionary objects. 
 */
public final class StorageDictionaryArray extends StorageFieldAddressableArray<Dictionary> {
  private static final long serialVersionUID = 1L;

  private static final StorageDictionaryArray INSTANCE = new StorageDictionaryArray();

  /* instance */

  private StorageDictionaryArray() {}

  public static StorageDictionaryArray getInstance() {
    return INSTANCE;
  }

  /* common methods */

  @Override
  public StorageDictionary getComponentStorage() {
    return StorageDictionary.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Dictionary[].class;
  }

  @Override
  public long getMemoryWeight(Dictionary[] array) {
    // Weight is the sum of each element's weight from StorageDictionary; a null or empty array
    // weighs zero.
    if (array == null || array.length==0) return 0;
    StorageDictionary componentStorage = getComponentStorage();
    long weight = 0;
    for (Dictionary dictionary : array) {
      weight += componentStorage.getMemoryWeight(dictionary);
    }
    return weight;
  }   

  public boolean isInstance(Object o) {
    return o instanceof Dictionary[];
  }

  public Object elementAtTypedValueStorage(Object array, int index) {
    // The element is cast to Map, so a non-null element of another class fails with
    // ClassCastException.
    return (Map) ((Object[]) array)[index];
  }

  public void setElementAtTypedValueStorage(Object array, int index, Object typedValueStorageElement) {
    ((Object[]) array)[index] = typedValueStorageElement;
  }

  public Dictionary[][] newArray(int size) {
    return new Dictionary[size][];
  }

  public Dictionary[] getDefault() {
    return StorageDictionary.EMPTY_ARRAY;
  }

  /* select from array */

  @Override
  protected Value doSelect_stringIndex(Value<Dictionary[]> value, String stringIndex, Select.SelectIndex[] remainingIndices,
      Value defaultValue, Session session, boolean isInsideSysRule) {
    // get each element at index, get field with key, and combine into array
    int length = value.getLength();
    // One result slot per element keeps positions aligned, e.g. [{a:1},{b:2}] indexed by "a" gives
    // [1, null].
    Variant[] result = Type.VARIANT.newArray(length);
    for (int j = 0; j < length; j++) {
      Object item = value.getElementAt(j);
      Dictionary dictionary = (Dictionary) item;

      /* convert null element into empty element */
      Object entry = new Variant(Type.NULL.nullValue());
      if (dictionary != null) {
	        List<String> keys = dictionary.getFieldKeys();
	        // A dictionary with no keys is an error rather than a null entry; FallbackToDefault
	        // sees any supplied default before the exception is thrown.
	        if (keys == null || keys.size() == 0) {
	          FallbackToDefault.signalIfNotNull(defaultValue);
	          throw new IllegalArgumentException("Invalid index: Cannot index property '"+stringIndex+"' of type "+Type.STRING+" into empty "+value.getType());
	        }
	
	        //find key location in array from dictionary object
	        for (int i=0; i<keys.size(); i++) {
	        	
	          String key = keys.get(i);
	          if (key != null && key.equals(stringIndex)) {
	              // Keys and values are parallel, so the value for the key at position i is read
	              // with getAtIndex(i). Only the first matching key is used, and a key that is
	              // never found leaves the null entry.
	              Object found = dictionary.getAtIndex(i);
	              entry =  found == null ? new Variant(Type.NULL.nullValue()) : (Value)found;
	              break;
	          }
	        }
      }
      
      // Found values must be Variants, otherwise this cast fails.
      result[j] = (Variant)entry;
    }

    // Remaining indices act on the gathered list rather than the dictionaries, with the same
    // default and session.
    return Type.LIST_OF_VARIANT.valueOf(result).select(remainingIndices, defaultValue, session, isInsideSysRule);
  }
}
