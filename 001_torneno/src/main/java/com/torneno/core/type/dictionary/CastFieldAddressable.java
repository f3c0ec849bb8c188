package com.torneno.core.type.dictionary;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Extracts the fields of a {@link FieldAddressable} and constructs a new Dictionary from them.
 * This is done to copy values from an {@link ImmutableDictionary}, a {@link Dictionary} backed by an array,
 * or a {@link Dictionary} from an ad-hoc dictionary cast.
 */
public class CastFieldAddressable extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    
    // When item types match, the same instance is returned uncopied.
    if(value == null) {
      return null;
    }
    
    Type toTypeOf = to.typeOf();
    Type fromTypeOf = from.typeOf();
    //If the type of the from and to are different (item type of a list for example)
    if(!fromTypeOf.equals(toTypeOf)){
      // Any value other than an ImmutableDictionary must be a Dictionary, or the cast below
      // throws.
      FieldAddressable fieldAddressable = (FieldAddressable) value;
      //Set the elements to a generic array
      Object[] values = fieldAddressable.getFieldStorageValuesAsArray();
      //If it is an immutable dictionary, no cast needs to happen
      if(fieldAddressable instanceof ImmutableDictionary){
        // Keys and values are reused exactly as they are; item types are not converted.
        return (T) new Dictionary(fieldAddressable.keys(), values);
      }
      //If there are values
      if (values != null) {
        // When values is null the conversion is skipped and the original value is returned
        // unchanged.
        Dictionary dictionary = (Dictionary) fieldAddressable;
        //Perform a cast on the array of Dictionary values
        Object valuesAfterCast = Data.castVector(toTypeOf, fromTypeOf, values, session); 
        // Keys are kept; only the values are converted to the target item type.
        return (T) new Dictionary(dictionary.keys(), valuesAfterCast);
      }
    }
    return (T) value;
  }
}
