/*
 * Flattens a Value into the pair form the mapper passes on: the storage value and its integer type
 * id. convert hands Object targets back to the ParameterConversionMap by runtime class; any other
 * target goes to convertValue. convertValue unwraps the Value, normalises its payload with
 * convertStorageValue and packs the result. An Integer payload with a type becomes an int[];
 * anything else becomes an Object[], and a null payload of a listed type id gets a sentinel.
 * convertStorageValue recurses into arrays of CoreData elements and unboxes Integer and Double
 * arrays.
 */
package com.torneno.core.services.converters;

import com.torneno.core.Constants;
import com.torneno.core.data.CoreData;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.parameters.ParameterConverter;

import java.lang.reflect.Array;

public class ValueParameterConverter implements ParameterConverter, Constants {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if (value == null) return null;

    ParameterConversionMap pcm = (ParameterConversionMap) conversionMap;
    if(targetClass == Object.class) {
      targetClass = value.getClass();
      return pcm.convert(targetClass, value);
    } else {
      return convertValue(value);
    }
  }

  public static Object convertValue(Object o) {
    if (o == null) return null;
    Value v = (Value) o;

    return convertValue(v.getType(), v.getValue());
  }

  public static Object convertValue(Type valueType, Object value) {

    // A null Type or a null id leaves type null, which skips all of the null substitution below.
    Long typeId = (valueType != null) ? valueType.getTypeId() : null;
    Integer type = (typeId != null) ? Integer.valueOf(typeId.intValue()) : null;

    // Normalised before packing, so arrays and CoreData go into the pair in primitive or parameter
    // form.
    value = convertStorageValue(value);

    // An Integer value with a type id is packed into an int[], with the type id as its second element.
    if (value instanceof Integer && type != null) {
      return new int[] {((Integer) value).intValue(), type };
    } else {
      // With no type id the pair is returned as {value, null}; ValueReturnConverter turns a null
      // second element back into null.
      if (type == null) return new Object[] { value, type };

      // A null payload gets a per-type sentinel: Integer.MIN_VALUE in an int[] for the integer
      // list, NaN for the double list and an empty string for the string list; any other id keeps
      // null in an Object[].
      if (value == null) {
        if (extendsTypeInteger(type)) return new int[] { Integer.MIN_VALUE, type };
        if (extendsTypeDouble(type)) return new Object[] { Double.valueOf(Double.NaN), type };
        if (extendsTypeString(type)) return new Object[] { "", type };
      }
      return new Object[] { value, type };
    }
  }

  /**
   * Checks the id against a fixed list for the integer sentinel; an id not listed returns false.
   * No id appears in more than one of the three lists, so the order of the sentinel checks does
   * not change the result.
   */
  private static final boolean extendsTypeInteger(Integer type) {
    if (type == null) return false;

    switch (type.intValue()) {
    case 1:
    case 5:
    case 7:
    case 8:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 26:
    case 31:
    case 36:
    case 37:
    case 38:
    case 40:
    case 41:
    case 50:
    case 52:
    case 59:
    case 60:
    case 61:
    case 62:
    case 63:
    case 65:
    case 80:
    case 82:
    case 83:
    case 84:
    case 85:
    case 86:
    case 87:
    case 200:
    case 201:
      return true;
    default:
      return false;
    }
  }

  /**
   * Fixed list of ids that take the NaN sentinel.
   */
  private static final boolean extendsTypeDouble(Integer type) {
    if (type == null) return false;

    switch (type.intValue()) {
    case 2:
    case 9:
    case 29:
      return true;
    default:
      return false;
    }

  }

  /**
   * Fixed list of ids that take the empty-string sentinel.
   */
  private static final boolean extendsTypeString(Integer type) {
    if (type == null) return false;
    switch (type.intValue()) {
    case 3:
    case 4:
    case 32:
    case 33:
    case 34:
    case 53:
    case 64:
    case 70:
    case 81:
    case 88:
    case 204:
      return true;
    default:
      return false;
    }
  }

  /**
   * A CoreData value that is not an array becomes its asParameter form, and any other non-array
   * value passes through unchanged; arrays go through the two passes below.
   */
  public static Object convertStorageValue(Object value) {
    if (value != null) {
      // getComponentType is null for anything that is not an array, which sends such values to the
      // CoreData branch.
      Class elementClass = value.getClass().getComponentType();
      if (elementClass != null) {
        /**
         * If the array's element class implements CoreData, each element
         * is converted recursively into a parameter value.
         */
        Object interfaces[] = elementClass.getGenericInterfaces();
        // getGenericInterfaces lists only the interfaces the element class declares directly, so
        // CoreData reached through a superclass or a sub-interface is not matched.
        if (interfaces != null){
          for(int i=0 ; i<interfaces.length; i++){
            if(CoreData.class.equals(interfaces[i])){
              int length = Array.getLength(value);
              Object result[] = new Object[length];
              for (int i1 = 0; i1 < length; i1++) {
                // Each element goes back through this method, so nested arrays are converted too
                // and null elements come back as null.
                Array.set(result, i1, convertStorageValue(Array.get(value, i1)));
              }
              value = result;
              break;
            }
          }
        }
        /** Boxed arrays are converted to primitive arrays **/
        if (elementClass == Integer.class && !(value instanceof int[])) {
          int length = Array.getLength(value);
          int[] result = new int[length];
          Integer dValue = null;
          // E.g. Integer[] {3, null, 5} becomes int[] {3, Integer.MIN_VALUE, 5}.
          for (int i = 0; i < length; i++) {
            dValue = (Integer) Array.get(value, i);
            if(dValue != null){
              result[i] = dValue.intValue();
            }
            else{
              /** Null elements become the integer null sentinel **/
              result[i] = Integer.MIN_VALUE;
            }
          }
          value = result;
        } else if (elementClass == Double.class && !(value instanceof double[])) {
          int length = Array.getLength(value);
          double[] result = new double[length];
          Double dValue = null;
          // E.g. Double[] {1.5, null} becomes double[] {1.5, NaN}.
          for (int i = 0; i < length; i++) {
            dValue = (Double) Array.get(value, i);
            if(dValue != null){
              result[i] = dValue.doubleValue();
            }
            else{
              /** Null elements become NaN **/
              result[i] = Double.NaN;
            }
          }
          value = result;
        }
      } else if (value instanceof CoreData) {
        value = ((CoreData) value).asParameter();
      }
    }
    return value;
  }

  /**
   * Object, because the result may be an int[] or an Object[].
   */
  public Class getDestinationClass() {
    return Object.class;
  }

  public Class getConversionClass() {
    return Value.class;
  }
}
