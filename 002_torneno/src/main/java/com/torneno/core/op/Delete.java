package com.torneno.core.op;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import org.apache.commons.lang.ArrayUtils;

/**
 * Delete operator, that will delete a position from a List
 */
public class Delete implements Constants {
  public static final boolean AUTO_EXPAND = true;

  /**
   * Deletes the given index path from a given value, and returns the resulting value.
   *
   * @param value    The value to delete from
   * @param idx      The indexes to follow through the value to delete from
   * @param session  The session
   * @return The result of deleting the value
   */
  public static Value delete(final Value value, Value[] idx, Session session) throws InvalidTypeException {
    /*
     * Do some checky checks.
     */
    if (idx == null)
      throw new NullPointerException("Cannot delete from null index");

    if (idx.length == 0)
      throw new IllegalArgumentException("Invalid delete: Cannot delete at given index level.");

    // Get the top-level index.
    Value index = idx[0];

    /*
     * Deleting a null, null.
     */
    // A null index is only rejected when it is the last index level.
    if (1 == idx.length && index.isNull())
      throw new NullPointerException("Invalid delete: null index.");

    // Get the top level of the value.
    Type<?,?> type = value.getType();

    // Short circuit when value is null
    if (type == null || Type.NULL.equals(type)) return Type.NULL.valueOf(null);

    // Get greatest known supertype.
    final Type<?,?> base = type.getFoundation();

    /*
     * Variants delegate to their wrapped value; some types can't be deleted from.
     */
    if (Type.VARIANT.equals(base) || Type.LIST_OF_VARIANT.equals(base)) {
      // The variant is deleted from, and the result is wrapped again under the original type.
      Value avt = delete((Value) value.getValue(), idx, session);
      return type.valueOf(new Variant(avt));
    }
    if (Type.DEFERRED.equals(base))
      throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");

    if (Type.NULL.equals(base)) return Type.NULL.valueOf(null);

    // The result is accepted only if its type equals one of the union's member types or the union
    // type itself. Otherwise this throws.
    if (Type.UNION.equals(base) || Type.LIST_OF_UNION.equals(base)) {
      Value avt = delete((Variant) value.getValue(), idx, session);
      Type<?, ?> assignType = avt.getType();
      // If it has assigned a valid type then value has the same type.
      Type<?, ?>[] unionTypes = type.unionTypes();
      for (Type<?, ?> unionType : unionTypes) {
        if (assignType.equals(unionType)) {
          return type.valueOf(avt);
        }
      }
      if (assignType.equals(type)) {
        return avt;
      }
      throw new IllegalArgumentException("Invalid value of type '" + assignType + "' assigned to union of type '" + type + "'");
    }
    if (Type.ENUM.equals(base))
      throw new IllegalArgumentException("Cannot index into enum");

    Object valVal;

    // Cut the top-level index off the index stack.
    idx = (Value[])ArrayUtils.remove(idx, 0);

    // Dictionaries are checked before the string test because their keys are matched by runtime
    // type, not only as strings.
    if (Type.DICTIONARY.equals(base)) {
      return deleteDictionary(value, index, idx, session);
    }

    valVal = index.getValue();

    // A string index addresses a record field by name.
    if (valVal instanceof String) {
      // a string index means we're indexing by record field
      return deleteStringIndex(value, (String) valVal, idx, session);
    }

    // Any other index must cast to an integer, or to an integer list when it is a list. Any cast
    // failure is reported with both types.
    try {
      // this could be an index into an array
      index = (index.getType().isListType()) ? Type.LIST_OF_INTEGER.cast(index, session) : Type.INTEGER.cast(index, session);
      valVal = index.getValue();

    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid index: Cannot index type " + index.getType() + " into type " + type);
    }

    return deleteNumberIndex(value, base, index, valVal, idx, session);

  }

  /**
   * While false, string keys must match exactly.
   */
  private static boolean IGNORE_CASE = false;

  private static Value deleteDictionary(final Value value, final Value index, final Value[] idx, Session session) throws InvalidTypeException {
    // A null dictionary is returned as is when this is the last level. Deeper levels cannot find
    // the key and throw.
    if(value.getValue() == null){
      if(idx.length == 0){
        return value;
      } else {
        throw new IllegalArgumentException("Invalid index: No such dictionary key: " + index);
      }
    }

    Value cindex = index.getRuntimeValue();
    Type<?, ?> cindexType = cindex.getType();

    Type<?, ?> type = value.getType();
    Type<?, ?> typeof = type.typeOf();

    Dictionary dict = (Dictionary) value.getValue();

    Object[] keys = dict.getKeys();
    Type<?, ?>[] keyTypes = dict.getKeyTypes();

    Object values = dict.getFieldStorageValues();

    // A key matches only when its stored type equals the index's runtime type and the keys are
    // equal.
    if(keyTypes != null && cindexType != null) {
      for(int i = 0; i < keyTypes.length; ++i){
        // matching types
        if(cindexType.equals(keyTypes[i])){
          if(keys[i] != null) {
            boolean match = false;
            Object cindexv = cindex.getValue();
            if (keys[i].equals(cindexv))
              match = true;
            else if (IGNORE_CASE
                && keys[i] instanceof String
                && cindexv instanceof String) {
              match = ((String)keys[i]).equalsIgnoreCase((String)cindexv);
            }

            // Only the first matching key is handled.
            if(match){
              if(idx.length == 0){
                // Keys, key types and values are each cut at position i so the three arrays stay
                // aligned. For example, keys {a,b,c} minus b gives {a,c}.
                keys = ArrayUtils.remove(keys, i);
                keyTypes = (Type<?, ?>[]) ArrayUtils.remove(keyTypes, i);
                int length = Array.getLength(values);
                Object temp = new Object[length - 1];
                System.arraycopy(values, 0, temp, 0, i);
                System.arraycopy(values, i + 1, temp, i, length - i - 1);
                values = temp;

              } else {
                // TODO: what happens if val is already a portable type? We should
                // be able to treat everything as a Variant but I'm not sure if all recipients
                // are ready for that.
                Object keyedItem = Array.get(values, i);
                Value keyedValue = null;
                if (keyedItem instanceof Variant) {
                  keyedValue = (Variant)keyedItem;
                } else {
                  keyedValue = typeof.valueOf(keyedItem);
                }
                // The deleted result is cast back to the element storage type before it is stored.
                Value avt = delete(keyedValue, idx, session);
                Object assignValue = typeof.castStorage(avt, session);
                Array.set(values, i, assignValue);
              }

              dict = new Dictionary(keys, keyTypes, values);
              return type.valueOf(dict);
            }
          }
        }
      }
    }

    if (idx.length > 0) {
      throw new IllegalArgumentException("Invalid index: No such dictionary key: " + cindex);
    } else {
      // no matching key: nothing to delete.
      return value;
    }
  }

  /**
   * Specialized for string index.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_NULL_PARAM_DEREF", justification="The first parameter of new Record() is checked for null before calling the constructor.")
  private static Value deleteStringIndex(Value value, final String index, final Value[] idx,
      Session session) throws InvalidTypeException,
      ArrayIndexOutOfBoundsException, IllegalArgumentException {

    Type<?, ?> type = value.getType();

    // The exact property name is tried first, then the lower-cased one.
    String name = index.toLowerCase();
    String oname = index; // keep original case

    if (type.isRecordType()) {
      // write to record field
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();

      if ((value == null) || (value.getValue() == null))
        value = type.valueOf(new Record(type, new Object[iprops.length]));
      // get the position of the property
      if ((iprops != null) && (iprops.length > 0)) {
        int index2 = -1;
        // The loop keeps the last matching property.
        for (int i = 0; i < iprops.length; i++) {
          if (iprops[i].getName().equals(oname)) {
            index2 = i;
          }
        }
        if (index2 < 0) {
          // this index is bad. try backing off to the lower-cased name
          for (int i = 0; i < iprops.length; i++) {
            if (iprops[i].getName().equals(name.toLowerCase())) {
              index2 = i;
            }
          }
        }
        if (index2 >= 0) {
          Type<?, ?> ft = Type.getType(iprops[index2].getInstanceType());

          Record r = (Record) value.getValue();

          if (r == null) {
            r = (Record)type.blankOf();
          }

          Object fieldValueObject = (r != null) ? r.getAtIndex(index2) : null;

          Value fieldValue = ft.valueOf(fieldValueObject);
          Value avt = delete(fieldValue, idx, session);
          Value newValue = type.valueOf(new Record(r, index2, ft.castStorage(avt, session)));

          return newValue;
        }
      }
    }

    // you are not allowed to perform this operation, sorry.
    throw new IllegalArgumentException("Invalid index: Cannot index property '" + index
        + "' of type " + Type.STRING + " into type " + type);
  }

  /**
   * Special case for indexing with integer indices.
   */
  private static Value deleteNumberIndex(final Value value, final Type<?, ?> base, final Value index,
      final Object indexValueObj, Value[] idx, Session session) throws InvalidTypeException,
      ArrayIndexOutOfBoundsException, IllegalArgumentException {

    Type<?, ?> type = value.getType();
    Object indexValue = indexValueObj;

    // it has to be an integer or an array of integers

    boolean isScalar = false;
    int scalarIndex = 0;

    // Convert indices from double to integer
    if (indexValue instanceof Double) {
      // Math.round sends halves upward, so 2.5 becomes 3 and 1.4 becomes 1.
      indexValue = (int) Math.round(((Double) indexValue));
    } else if (indexValue instanceof Double[]) {
      Double[] src = ((Double[]) indexValue);
      int length = src.length;
      Integer[] dst = new Integer[length];
      for (int i = 0; i < length; i++) {
        dst[i] = (int) Math.round(src[i]);
      }
      indexValue = dst;
    }

    int[] intIdx = new int[0];

    if (indexValue instanceof Integer) {
      isScalar = true;
      scalarIndex = ((Integer) indexValue);
    } else if (indexValue instanceof Number) {
      isScalar = true;
      scalarIndex = ((Number) indexValue).intValue();
      indexValue = scalarIndex;
    } else {
      // Anything that is not a single Number must be a Number array here, or the cast throws.
      Number[] src = ((Number[]) indexValue);
      int length = src.length;
      intIdx = new int[length];
      for (int i = 0; i < length; i++) {
        intIdx[i] = src[i].intValue();
      }
      indexValue = intIdx;
    }

    Object valVal = value.getValue();

    if (type.isListType()) {
      // Only an empty index list counts as empty. A scalar index never does.
      boolean isEmpty = (!isScalar && intIdx.length == 0);
      // the value to delete from has to be a list and the index an integer
      // or array of integers
      Type<?, ?> fa = type.typeOf();

      // an empty index list: check the remaining index levels.
      if (isEmpty) {
        // with no follow-on indices to go, there is nothing to delete.
        if (idx.length == 0)
          return value;

        // For a null list, every remaining level must itself be a non-null empty list. Any other
        // level throws, and the message reports index 0.
        if (valVal == null) {
          for(int i = 0; i < idx.length; ++i) {
            Value idx2 = idx[i];
            if(idx2.getType().isListType() && !idx2.isNull() && Array.getLength(idx2.getValue()) == 0)
              continue;
            else
              throw new ArrayIndexOutOfBoundsException("Invalid index (" + scalarIndex
                + ") for list: valid range is empty.");
          }

          return value;
        }
      }

      Value newValue;

      int length = Array.getLength(valVal);

      if (isScalar) {
        // Indexes are 1-based: index 1 is position 0, and the valid range is 1 to length. For a
        // 3-item list, index 3 becomes position 2, and index 4 throws.
        --scalarIndex;
        if (scalarIndex < 0 || scalarIndex >= length) {
          throw new ArrayIndexOutOfBoundsException("Invalid index (" + (scalarIndex + 1)
              + ") for list: valid range is 1..." + length);
        }
        //
        // Handle remaining, deeper indexes.
        //
        if (idx.length == 0) {
          // don't forget to delete actual item.
          return type.valueOf(ArrayUtils.remove((Object[]) (valVal), scalarIndex));
        } else {
          // since we are nested in another delete, use non pretty looping here.
          // Get the index to the deeper level.
          Object item = Array.get(valVal, scalarIndex);

          Value avt = delete(fa.valueOf(item), idx, session);

          Object assignValue = fa.castStorage(avt, session);

          // The nested result is written into the array held by value itself, which is then
          // wrapped again below.
          Array.set(valVal, scalarIndex, assignValue);
        }
      } else {
        // Offset all indices
        for (int i = 0; i < intIdx.length; ++i)
          --intIdx[i];

        // Marks each position to delete. A duplicate index marks the same slot again, so {2,2} on
        // a 3-item list removes one item. Any out-of-range index throws before anything is
        // removed.
        boolean[] booleans = new boolean[length];
        for (int j : intIdx) {
          if (j >= 0 && j < length) {
            booleans[j] = true;
          } else {
            throw new ArrayIndexOutOfBoundsException("Invalid index (" + (j + 1)
                + ") for list: valid range is 1..." + length);
          }
        }
        // Counts the surviving items. For example, length 5 with indexes {1,3} gives size 3.
        int size = 0;
        for (int i = 0; i < length; ++i) {
          if (!booleans[i]) {
            ++size;
          }
        }
        int index = 0;
        //
        // Handle remaining, deeper indexes.
        //
        if (idx.length == 0) {
          // don't forget to delete actual items.
          Object result = fa.newArray(size);
          for (int i = 0; i < length; ++i) {
            if (!booleans[i]) {
              Array.set(result, index, Array.get(valVal, i));
              ++index;
            }
          }
          return type.valueOf(result);
        } else {
          // since we are nested in another delete, handle nested.
          // Get the index to the deeper level.

          // extract the data that is going to be deleted.
          Object item = fa.newArray(intIdx.length);

          index = 0;
          for (int j : intIdx) {
            Object o = Array.get(valVal, j);
            Array.set(item, index, o);
            ++index;
          }

          Value avt = delete(type.valueOf(item), idx, session);
          Object assignValue = type.castStorage(avt, session);

          index = 0;
          // merge data back into valVal
          for (int j : intIdx) {
            Array.set(valVal, j, Array.get(assignValue, index));
            ++index;
          }
        }
      }

      // Something was indexed into
      newValue = type.valueOf(valVal);

      return newValue;
    }
    else {
      // the value is not a list
      if (idx.length > 0) {
        // cannot index deeper!
        throw new IllegalArgumentException(
            "Invalid index: Cannot use more indexes than levels of value (" + idx.length
                + " index level(s) too many)");
      }

      // For strings, the indexes pick characters to drop. For example, "abcd" with {2,4} gives
      // "ac".
      if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
        if (isScalar)
          intIdx = new int[] { scalarIndex };

        // Offset all indices
        for(int i = 0; i < intIdx.length; ++i)
          intIdx[i]--;

        String str = (String)value.getValue();

        // A null string is treated as empty, so every index is out of range and throws.
        if(str == null)
          str = "";

        int length = str.length();
        boolean[] booleans = new boolean[length];
        for (int j : intIdx) {
          if(j >= 0 && j < length)
            booleans[j] = true;
          else {
            throw new ArrayIndexOutOfBoundsException("Invalid index (" + (j + 1) + ") for list: valid range is 1..." + length);
          }
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < booleans.length; ++i)
          if(!booleans[i])
            sb.append(str.charAt(i));

        return type.valueOf(sb.toString());
      }
      else {
        // wrap the scalar value in a list and retry with the same index.
        if (!type.isListType()) {
          Type type2 = type.listOf();
          idx = (Value[])ArrayUtils.add(idx, index);
          return delete(type2.cast(value, session), idx, session);
        } else {
          throw new IllegalArgumentException("Invalid index: Cannot delete integer index from type " + type);
        }
      }
    }
  }
}
