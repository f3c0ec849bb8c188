/*
 * Builds a new value in which the element reached by a chain of indices is replaced, recursing one
 * index level at a time. The public update entry point checks the value's base type. Variants and
 * unions are unwrapped, updated and rewrapped, and null, deferred and enum values are handled up
 * front. It then pops the first index and sends the work to a dictionary, property-name or numeric
 * handler, each of which calls update again on the inner element with the remaining indices. The
 * mutable static IGNORE_FUNCTION flag is shared by every caller and decides what a null index
 * does.
 */
package com.torneno.core.op;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Sub;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import org.apache.commons.lang.ArrayUtils;

public class Update implements Constants {
  /**
   * Public operator nodes, one per arithmetic or concatenation symbol, built once at class load
   * from a token text whose first argument is null.
   */
  public static final Add ADD = new Add(new TokenText(null, "+"));
  public static final Sub SUB = new Sub(new TokenText(null, "-"));
  public static final Mul MUL = new Mul(new TokenText(null, "*"));
  public static final Div DIV = new Div(new TokenText(null, "/"));
  public static final Pow POW = new Pow(new TokenText(null, "^"));
  public static final Cat CAT = new Cat(new TokenText(null, "&"));
  /**
   * Passed as preserveVariants by the four-argument update. When true, a null scalar is turned
   * into an empty list even with no index left, and a variant with no index left is rewrapped
   * rather than replaced by the assignment.
   */
  public static final boolean AUTO_EXPAND = true;
  // If set to false, we return the assignment value if the final index in a set
  // is null.
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_SHOULD_BE_FINAL", justification = "Functionality is fine, suppresses eclipse dead code warning.")
  public static boolean IGNORE_FUNCTION = true;

  /**
   * Looks up the string key in the dictionary and updates the stored entry with the remaining
   * indices. The result is a new Dictionary built over a copied value array. If no key matches, a
   * new entry is appended instead, built as a nested dictionary when further indices remain.
   */
  private static Value updateDictionary(Value value, Value current,
                                        Value[] idx, Value assign, boolean preserveVariants, Session session)
      throws InvalidTypeException {
    Type type = value.getType();
    Type currentType = current.getType();
    // Only a STRING-typed index can select a dictionary entry, so a numeric index such as 1 throws
    // here instead of being treated as a position.
    if (!Type.STRING.equals(currentType)) {
      throw new IllegalArgumentException("Invalid index type: Cannot index property of type '" + currentType
          + "' into dictionary ");
    }
    Type typeof = type.typeOf();

    Dictionary dictionary = (Dictionary) value.getValue();

    // A null dictionary is treated as one with no keys, types or values, so the append path below
    // creates its first entry.
    Object[] keys = (dictionary == null ? null : dictionary.getKeys());
    if (keys == null) {
      keys = new Object[0];
    }

    Type[] keyTypes = (dictionary == null ? null : dictionary.getKeyTypes());
    if (keyTypes == null) {
      keyTypes = new Type[0];
    }

    Object[] values = (dictionary == null ? null
        : dictionary.getFieldStorageValues().toArray());
    if (values == null) {
      values = new Object[0];
    }

    // keys, keyTypes and values are read in parallel by position, so all three must have the same
    // length.
    for (int i = 0; i < keyTypes.length; i++) {
      if (currentType.equals(keyTypes[i]) && keys[i] != null) {
        Object key = current.getValue();
        // A key matches if it is equal, or if both are strings that are equal ignoring case. The
        // first match wins, so index "Name" updates a stored "name" and keeps the stored spelling.
        if (keys[i].equals(key)
            || (keys[i] instanceof String && key instanceof String && ((String) keys[i]).equalsIgnoreCase((String) key))) {
          Object keyedItem = Array.get(values, i);
          Value keyedValue;
          // With no index left the old entry is not read. Recursion starts from a null variant, so
          // the assignment decides the new entry on its own.
          if (idx.length == 0) {
            keyedValue = Type.VARIANT.valueOf(null);
          } else {
            if (keyedItem instanceof Variant) {
              keyedValue = (Variant) keyedItem;
            } else {
              keyedValue = typeof.valueOf(keyedItem);
            }
          }
          Value avt = update(
              keyedValue, idx, assign, preserveVariants, session);
          // The value array is cloned before writing, so the dictionary that was passed in keeps
          // its old entry.
          Object cloned = values.clone();
          Array.set(
              cloned, i, typeof.castStorage(avt,
                  session));
          return type.valueOf(new Dictionary(keys, keyTypes, cloned));
        }
      }
    }

    // The new key keeps the exact spelling and type of the index, and the value array grows by one
    // slot to match.
    keys = ArrayUtils.add(keys, current.getValue());
    keyTypes = (Type[]) ArrayUtils.add(keyTypes, currentType);

    int length = Array.getLength(values);
    Object[] temp = new Object[length + 1];
    System.arraycopy(values, 0, temp, 0, length);

    // there is an index left, so we must treat the dictionary entry
    // as a dictionary itself.
    if (idx.length > 0) {
      // The new entry is built as an empty dictionary and filled by recursion, so the next index
      // must be a string. For example, d["a"]["b"] := 1 on an empty dictionary gives {a: {b: 1}}.
      Type idxTypeof = idx[0].getType().typeOf();

      if (!Type.STRING.equals(idxTypeof) && !Type.CHARSTRING.equals(idxTypeof)) {
        throw new IllegalArgumentException("Invalid index type: Cannot index property '" + idx[0] + "' into dictionary ");
      }

      // Create a dictionary to update. This is an empty dictionary, and
      // then as update goes through all the indices, it will correctly
      // make entries at the proper levels and finally the last level can
      // be assigned its value as normal.
      Value keyedValue = Type.DICTIONARY.valueOf(new Dictionary(
          new String[0], new Value[0]));
      assign = update(
          keyedValue, idx, assign, preserveVariants, session);
    }

    // The assignment is cast to the dictionary's element type before it is stored in the last
    // slot.
    Object assignObject = typeof.castStorage(assign, session);
    Array.set(temp, length, assignObject);
    dictionary = new Dictionary(keys, keyTypes, temp);
    return type.valueOf(dictionary);
  }

  /**
   * Resolves a property name to a record field. It tries an exact match first, then a
   * case-insensitive one, and hands the field position to the general overload.
   */
  private static Value updateRecord(Value value, String stringIndex, Value[] idx,
                                    Value assign, boolean preserveVariants, Session session)
      throws InvalidTypeException {
    Type type = value.getType();
    String name = stringIndex.toLowerCase();

    PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
    int ipropsLength = iprops.length;
    // A null record is replaced by a record of the same type with every field null, so a field of
    // an absent record can be set.
    if (value == null || value.getValue() == null) {
      value = type.valueOf(new Record(type, new Object[ipropsLength]));
    }
    if (iprops != null && ipropsLength > 0) {
      int index = -1;
      for (int i = 0; i < ipropsLength; i++) {
        if (iprops[i].getName().equals(stringIndex)) {
          index = i;
          break;
        }
      }
      if (index < 0) {
        for (int i = 0; i < ipropsLength; i++) {
          if (iprops[i].getName().equalsIgnoreCase(name)) {
            index = i;
            break;
          }
        }
      }
      // The general overload expects a 1-based position, so index + 1 is passed. An unmatched name
      // (-1) becomes 0 and is rejected there.
      return updateRecord(value, iprops, stringIndex, index + 1, idx,
          assign, preserveVariants,
          session);
    }
    throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
  }

  /**
   * Numeric record access: index is already 1-based, for example 2 for the second field.
   */
  private static Value updateRecord(Value value, int index, Value[] idx,
                                    Value assign, boolean preserveVariants, Session session)
      throws InvalidTypeException {
    return updateRecord(value, null, null, index, idx, assign,
        preserveVariants, session);
  }

  /**
   * Checks that the 1-based position is within the field count, reads that field, and updates it
   * with the remaining indices. The result is cast to the field's declared type and written back
   * through setStorage.
   */
  private static Value updateRecord(Value value,
                                    PropertyDescriptor[] iprops, String stringIndex, int index, Value[] idx,
                                    Value assign, boolean preserveVariants, Session session)
      throws InvalidTypeException {
    Type type = value.getType();
    if (iprops == null) {
      iprops = type.getDatatype().getInstanceProperties();
    }

    if (index < 1 || index > iprops.length) {
      if (stringIndex == null) {
        // Numeric positions have no name, so the error message shows them as "#3".
        stringIndex = "#" + index;
      }
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
    }
    index--;
    Type datatype = iprops[index].getType();
    Record record = (Record) value.getValue();
    if (record == null) {
      record = new Record(type, new Object[iprops.length]);
    }
    Object fieldValueObject = record.getAtIndex(index);
    // The field is wrapped in its declared type so that the recursive update dispatches on that
    // type and not on the raw storage object.
    Value current = datatype.valueOf(fieldValueObject);
    current = update(current, idx, assign, preserveVariants, session);

    return type
        .valueOf(record.setStorage(index,
            datatype.castStorage(current, session)));
  }

  /**
   * Applies a property name to a record, or to each element of a list. For a list of records, the
   * field is gathered from every element as a column, updated as one list, and written back. For a
   * list of variants, each element is updated on its own.
   */
  private static Value updateStringIndex(Value value, String stringIndex,
                                         Value[] idx, Value assign, boolean preserveVariants, Session session)
      throws InvalidTypeException {
    Type type = value.getType();

    // value is already a Record value
    if (type.isRecordType()) {
      return updateRecord(value, stringIndex, idx, assign, preserveVariants,
          session);
    }

    if (!type.isListType()) {
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
    }

    // For a list, the assignment must also be a list. A scalar such as 5 is cast to a list of its
    // own type, and if the result is still not a list the update is rejected.
    if (!assign.getType().isListType()) {
      Type listOfAssignType = assign.getType().listOf();
      if (listOfAssignType != null) {
        // attempt to do a cast
        assign = listOfAssignType.cast(assign, session);
      }

      if (!assign.getType().isListType()) {
        throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
      }
    }

    // now that we know it's a list.
    Type typeof = type.typeOf();

    // ******************
    // NULL
    // ******************
    if (value == null || value.isNull()) {
      // A null list is replaced by an empty array of the element type, so the expansion below can
      // grow it.
      value = type.valueOf(typeof.newArray(0));
    }
    Object[] assignObject = (Object[]) assign.getValue();
    if (assignObject == null) {
      assignObject = new Object[0];
    }
    // The list is grown to at least the assignment's length. For example, an empty list assigned
    // three values becomes three elements long before per-element updates.
    int max = Math.max(0, assignObject.length);
    Object[] expanded = expandValue(
        (Object[]) value.getValue(), typeof, max);
    value = value.getType().valueOf(expanded);

    // ******************
    // LIST of VARIANTS
    // ******************
    if (!typeof.isRecordType()) {
      // if we are dealing with a variant list...
      if (Type.VARIANT.equals(typeof) || Type.UNION.equals(typeof.getBase())) {
        Variant array[] = (Variant[]) value.getValue();
        int length = array.length;
        Variant[] result = new Variant[length];
        boolean assignFromList = assign.getType().isListType();
        if (assignFromList
            && ((Object[]) assign.getValue()).length != length) {
          throw new IllegalArgumentException("Invalid index: Cannot update value of length "
              + length
              + " by assigning value of length "
              + ((Object[]) assign.getValue()).length);
        }
        for (int i = 0; i < length; i++) {
          Value assignElement = (assignFromList) ? assign.getType().typeOf()
              .valueOf(((Object[]) assign.getValue())[i])
              : assign;

          Variant variantToUpdate = array[i];
          Value valueToUpdate = variantToUpdate.getType().valueOf(
              variantToUpdate.getValue());
          Value v = updateStringIndex(valueToUpdate, stringIndex, idx,
              assignElement, preserveVariants, session);
          result[i] = (Variant) typeof.valueOf(
              new Variant(v)).getValue();
        }
        return type.valueOf(result);
      } else {
        // Lists of plain scalar types have no properties, so a name index cannot apply to them.
        throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
      }
    }

    // ******************
    // LIST of RECORDS
    // ******************
    PropertyDescriptor[] iprops = typeof.getDatatype().getInstanceProperties();
    if (iprops == null || iprops.length == 0) {
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
    }

    // Null slots in the list are filled with the type's default record, or with an all-null record
    // if there is none, so every element has a field to read and set.
    Value<Record> def = typeof.getDefault();
    int ipropsLength = iprops.length;
    if (def == null || def.isNull()) {
      def = typeof.valueOf(new Record(typeof, new Object[ipropsLength]));
    }

    Record[] array = (Record[]) value.getValue();
    if (array == null) {
      array = new Record[0];
    } else {
      // The record array is cloned, so filling null slots and setting fields do not write into the
      // caller's array.
      array = array.clone();
    }

    int length = array.length;

    // patch up the array
    for (int i = 0; i < length; i++) {
      if (array[i] == null) {
        array[i] = def.getValue();
      }
    }

    // The same lookup as for a single record: exact name first, then case-insensitive.
    String name = stringIndex.toLowerCase();
    String oname = stringIndex;
    int index = -1;
    for (int i = 0; i < ipropsLength; i++) {
      if (iprops[i].getName().equals(oname)) {
        index = i;
        break;
      }
    }
    if (index < 0) {
      for (int i = 0; i < ipropsLength; i++) {
        if (iprops[i].getName().equalsIgnoreCase(name)) {
          index = i;
          break;
        }
      }
    }
    if (index < 0) {
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
    }

    Type inner_typeof = iprops[index].getType();
    if (inner_typeof == null) {
      throw new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' into type " + type);
    }

    Type list_inner_typeof = inner_typeof.listOf();
    if (list_inner_typeof == null) {
      throw new IllegalArgumentException("Cannot derive list type from " + inner_typeof
          + " in which to store data of type " + assign.getType());
    }

    // dig holds the named field of every record, in list order. The remaining indices then address
    // that column, so people["name"][2] updates the second person's name.
    Object[] dig = inner_typeof.newArray(array.length);
    if (array.length > 0) {
      for (int i = 0; i < array.length; i++) {
        dig[i] = array[i].getAtIndex(index);
      }
    }

    assign = update(list_inner_typeof.valueOf(dig), idx, assign, preserveVariants,
        session);
    assignObject = (Object[]) assign.getValue();

    if (array.length > 0 && assignObject != null) {
      int examine = array.length;
      for (int i = 0; i < examine; i++) {
        array[i] = array[i].setStorage(index, inner_typeof.castStorage(
            assign, session));
      }
    }

    return type.valueOf(array);
  }

  /**
   * Normalizes a numeric index to Integer or Integer[]. Doubles are rounded with Math.round (2.5
   * becomes 3, 2.4 becomes 2). Any other Number is truncated with intValue.
   */
  private static Value updateNumberIndex(Value value, Object numberIndex,
                                         Value[] idx, Value assign, boolean preserveVariants,
                                         Session session) throws InvalidTypeException {
    if (numberIndex instanceof Integer || numberIndex instanceof Integer[]) {
      // do nothing
    } else if (numberIndex instanceof Double) {
      // Round to the closest integer.
      numberIndex = (int) Math.round(((Double) numberIndex).doubleValue());
    } else if (numberIndex instanceof Double[]) {
      Double[] source = (Double[]) numberIndex;
      int length = source.length;
      Integer[] target = new Integer[length];
      for (int i = 0; i < length; i++) {
        target[i] = (int) Math.round(source[i].doubleValue());
      }
      numberIndex = target;
    } else if (numberIndex instanceof Number) {
      numberIndex = ((Number) numberIndex).intValue();
    } else if (numberIndex instanceof Number[]) {
      Number[] source = (Number[]) numberIndex;
      int length = source.length;
      Integer[] listIndex = new Integer[length];
      for (int i = 0; i < length; i++) {
        listIndex[i] = source[i].intValue();
      }
      numberIndex = listIndex;
    } else {
      throw new IllegalArgumentException("Invalid index: Cannot use other than Number index to updateNumberIndex");
    }

    return updateIntegerIndex(value, numberIndex, idx, assign,
        preserveVariants, session);
  }

  /**
   * Applies 1-based numeric indices. In a list it writes to one slot or to several slots. In a
   * record it writes to one field. In a string it writes characters in place. Any other scalar is
   * recast as a list of its type.
   */
  private static Value updateIntegerIndex(Value value, Object numberIndex,
                                          Value[] idx, Value assign, boolean preserveVariants,
                                          Session session) throws InvalidTypeException {
    Type type = value.getType();
    boolean scalar = false;
    int scalarIndex = 0;
    int[] listIndex;
    // A single Integer is a scalar index. Any number array becomes int positions that are written
    // together.
    if (numberIndex instanceof Integer) {
      scalar = true;
      scalarIndex = ((Integer) numberIndex).intValue();
      listIndex = new int[0];
    } else {
      Number[] source = (Number[]) numberIndex;
      int length = source.length;
      listIndex = new int[length];
      for (int i = 0; i < length; i++) {
        listIndex[i] = source[i].intValue();
      }
    }

    Object valueObject = value.getValue();
    if (type.isListType()) {
      Type typeof = type.typeOf();

      // it adds an empty list of the appropriate type
      // if the list is null.
      Object[] array = (Object[]) valueObject;
      // A null list is treated as empty, and an existing list is cloned, so the slots written
      // below never touch the caller's array.
      if (array == null) {
        // Overwrites array with an empty list.
        array = typeof.newArray(0);
      } else {
        // clone array
        array = array.clone();
      }

      int length = array.length;
      // Integer.MAX_VALUE is resolved to the list length and so addresses the last element. size
      // is at least 1, so on an empty list it addresses the first slot.
      int size = length;
      if (size == 0) {
        size = 1;
      }

      if (scalar) {
        // The index must be 1 or more. Larger indices grow the list: index 5 on a two-element list
        // expands it to five elements before slot 4 (0-based) is written.
        validateIndex(scalarIndex);
        if (scalarIndex == Integer.MAX_VALUE) {
          scalarIndex = size;
        }
        scalarIndex--;
        array = expandValue(array, typeof, scalarIndex + 1);
        length = array.length;

        // Assigning null at the final level stores the element type's own null rather than a raw
        // Type.NULL value.
        if (Type.NULL == assign.getType() && idx.length == 0) {
          array[scalarIndex] = typeof.nullOf();
        } else {
          Value avt = update(typeof.valueOf(array[scalarIndex]),
              idx, assign, preserveVariants, session);
          array[scalarIndex] = typeof.castStorage(avt,
              session);
        }
        return type.valueOf(array);
      }

      // An empty index list changes nothing, and the original value is returned.
      if (listIndex.length == 0) {
        return value;
      }
      validateIndices(listIndex);

      // max tracks the largest 0-based position and starts at 0. For indices [2, 5] on a
      // three-element list, the positions become [1, 4] and the list is expanded to five elements.
      int max = 0;
      for (int i = 0; i < listIndex.length; i++) {
        if (listIndex[i] == Integer.MAX_VALUE) {
          listIndex[i] = size;
        }
        listIndex[i]--;
        if (listIndex[i] > max) {
          max = listIndex[i];
        }
      }

      array = expandValue(array, typeof, max + 1);
      length = array.length;

      // The selected elements are gathered in index order, repeats included, and updated as one
      // sublist with the remaining indices.
      Object sublist = typeof.newArray(listIndex.length);
      int count = 0;
      for (int index : listIndex) {
        Array.set(sublist, count, array[index]);
        count++;
      }

      Value avt = update(type.valueOf(sublist), idx, assign,
          preserveVariants, session);
      Object assignObground = type.castStorage(avt, session);

      // note: assignObground may now have been converted into an
      // array of type 'typeof'

      if (Type.NULL != avt.getType() && assignObground != null) {
        int assignObgroundLength = Array.getLength(assignObground);
        // A list assignment must supply exactly one value per index. The modulo on count reuses
        // result items cyclically, so a single result item is written to every listed position.
        // With repeated indices, the later write wins.
        if (assign.getType().isListType()) {
          if (assignObgroundLength != listIndex.length) {
            throw new ExpressionRuntimeException(
                String.format(
                    "The list of indices and list of new values must be of equal length. The list of indices has %s items. The list of new values has %s items",
                    listIndex.length, assignObgroundLength));
          }
        }
        count = 0;
        for (int index : listIndex) {
          Object item = Array.get(assignObground, count);
          count = (count + 1) % assignObgroundLength;
          Array.set(array, index, item);
        }
      } else {
        int assignObgroundLength = listIndex.length;
        Object typedNull = Type.NULL == avt.getType() ? null : typeof.nullOf();
        for (int index : listIndex) {
          Array.set(array, index, typedNull);
        }
      }

      return type.valueOf(array);
    }

    // ******************
    // RECORD TYPE
    // ******************
    if (type.isRecordType()) {
      if (scalar) {
        return updateRecord(value, scalarIndex, idx, assign,
            preserveVariants, session);
      }
      throw new IllegalArgumentException("Invalid index: Cannot use multiple numeric indices into record for update");
    }

    // ******************
    // PRIMITIVE TYPE
    // ******************
    if (idx.length > 0) {
      throw new IllegalArgumentException(
          "Invalid index: Cannot use more indexes than levels of value (" + idx.length + " index level(s) too many)");
    }

    Type base = type.getFoundation();

    // The assignment's text is written at 1-based character positions. A scalar index writes
    // consecutive positions: "hello" with index 2 and "ey" gives "heylo". Positions past the end
    // append, so "ab" with index 5 and "x" gives "abx". An index list reuses characters
    // cyclically, and empty text leaves the string unchanged.
    if (Type.STRING.equals(base) || Type.CHARSTRING.equals(base)) {
      String assignText = assign.toString(session);
      int assignObgroundLength = assignText.length();
      if (scalar) {
        listIndex = new int[assignObgroundLength];
        for (int i = 0; i < listIndex.length; i++) {
          listIndex[i] = scalarIndex + i;
        }
      }

      StringBuilder sb = new StringBuilder((String) value.getValue());
      for (int i = 0; i < listIndex.length; i++) {
        listIndex[i]--;
      }

      if (assignObgroundLength > 0) {
        int count = 0;
        for (int index : listIndex) {
          char ch = assignText.charAt(count);
          count = (count + 1) % assignObgroundLength;
          if (index < 0 || index >= sb.length()) {
            sb.append(ch);
          } else {
            sb.setCharAt(index, ch);
          }
        }
      }
      return type.valueOf(sb.toString());
    }

    // This case hits when we index into a primitive.
    // We should cast it to the listof primitive and try again!

    if (type.isListType()) {
      throw new IllegalArgumentException("Invalid index: Cannot update integer index from type " + type);
    }

    Type listOf = type.listOf();
    return update(listOf.cast(value, session), idx, assign,
        preserveVariants, session);
  }

  /**
   * Grows the array to size and returns it unchanged if it is already long enough. For variant or
   * union elements, if Condense finds one concrete element type, the new slots hold variants
   * wrapping clones of that type's null value. Otherwise new slots come from newArray for the
   * element type, so callers reread the array's length.
   */
  private static Object[] expandValue(Object[] array, Type<?> typeof, int size) {
    if (size > array.length) {
      Type<?> t = typeof;
      if (Type.VARIANT.equals(typeof) || Type.UNION.equals(typeof)) {
        t = Condense.condenseType((Value[]) array);
        if (!Type.VARIANT.equals(t) && !Type.UNION.equals(t)) {
          Object[] temp = (Object[]) typeof.newArray(size);
          System.arraycopy(array, 0, temp, 0, array.length);
          Value nullValue = t.nullValue();
          for (int i = array.length; i < temp.length; i++) {
            temp[i] = new Variant(nullValue.clone());
          }
          return temp;
        }
      }

      if (t.equals(typeof)) {
        Object[] temp = (Object[]) typeof.newArray(size);
        System.arraycopy(array, 0, temp, 0, array.length);
        return temp;
      }
    }
    return array;
  }

  /**
   * Checks every position before any of them are decremented to 0-based.
   */
  private static void validateIndices(int[] listIndex) {
    for (int i : listIndex) {
      validateIndex(i);
    }
  }

  // Prevent array index out of bounds
  private static void validateIndex(int index) {
    // Only the lower bound is checked: 0 or a negative index throws. Indices past the end are
    // allowed because the list grows to fit.
    if (index < 1) {
      throw new ExpressionRuntimeException(
          String.format(
              "An invalid index is present (%s). Indices must be greater than or equal to one",
              index));
    }
  }

  /**
   * Unwraps nested variants to the innermost non-variant value, typed by the variant that holds
   * it, then converts it with external. A variant of a variant of "name" becomes a plain value
   * holding "name".
   */
  private final static Value simplifiedIndex(Value index, Session session) {
    Object object = index.getValue();
    Variant v;

    for (; object instanceof Variant; object = v.getValue()) {
      v = (Variant) object;
      if (!((v.getValue()) instanceof Variant)) {
        index = v.getType().valueOf(v.getValue());
        break;
      }
    }

    index = index.external(session);

    return index;
  }

  /**
   * Updates with variant preservation set to AUTO_EXPAND.
   */
  public static Value update(Value value, Value[] idx, Value assign, Session session)
      throws InvalidTypeException {
    return update(value, idx, assign, AUTO_EXPAND, session);
  }

  public static Value update(Value value, Value[] idx, Value assign,
                             boolean preserveVariants, Session session) throws InvalidTypeException {
    // A null index array is an error. An empty array means the assignment replaces the value at
    // this level.
    if (idx == null) {
      throw new NullPointerException("Cannot update at null index");
    }

    // A null value that will be indexed (or any null value when preserveVariants is true) becomes
    // an empty list, except records and dictionaries. A null integer indexed by 3 becomes an empty
    // integer list, which the numeric path then grows to three elements.
    if ((idx.length > 0 || preserveVariants) && value.isNull()
        && !value.getType().isRecordType() && !Type.DICTIONARY.equals(value.getType())) {
      Type type = value.getType();
      if (type.isListType()) {
        value = type.valueOf(type.typeOf().newArray(0));
      } else {
        value = type.listOf().valueOf(type.newArray(0));
      }
    }

    Type type = value.getType();
    if (type == null) {
      return Type.NULL.valueOf(null);
    }
    Type base = type.getFoundation();

    // A variant is updated through its inner value and rewrapped. With preserveVariants false and
    // no index left, the assignment replaces the whole variant.
    if (Type.VARIANT.equals(base)) {
      if (!preserveVariants && idx.length == 0) {
        return assign;
      }

      Value avt = update((Value) value.getValue(), idx,
          assign, preserveVariants, session);
      return type.valueOf(new Variant(avt));
    }

    if (Type.DEFERRED.equals(base)) {
      throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
    }

    // A value whose base type is null stays null, and the assignment is dropped.
    if (Type.NULL.equals(base)) {
      return Type.NULL.valueOf(null);
    }

    // The updated inner value must have one of the union's member types, in which case it is
    // rewrapped, or the union's own type. A null result gives the union's null value, and any
    // other type throws.
    if (Type.UNION.equals(base)) {
      if (!preserveVariants && idx.length == 0) {
        return assign;
      }

      Value avt = update((Value) value.getValue(), idx,
          assign, preserveVariants, session);
      Type assignType = avt.getType();
      if (Type.NULL.equals(assignType)) {
        return type.nullValue();
      }

      Type[] unionTypes = type.unionTypes();
      for (Type unionType : unionTypes) {
        if (assignType.equals(unionType)) {
          return type.valueOf(new Variant(avt));
        }
      }
      if (assignType.equals(type)) {
        return avt;
      }

      throw new IllegalArgumentException("Invalid value of type '" + assignType + "' assigned to union of type '"
          + type + "'");
    }

    if (CoreTypeLong.ENUM.equals(base.getTypeId())) {
      throw new IllegalArgumentException("Cannot index into enum");
    }

    // If there are no more indicies left...
    if (idx.length == 0) {
      // we know that the idx is at a final index level,
      // so we can go ahead and assign to it without any problems.
      return assign;
    }

    // Only the first index is resolved here. Later indices are resolved as the recursion reaches
    // them.
    Value current = simplifiedIndex(idx[0], session);
    Object currentValue = current.getValue();

    // A null index never selects anything. IGNORE_FUNCTION decides between keeping the value,
    // throwing, or returning the assignment.
    if (current.isNull()) {
      if (IGNORE_FUNCTION) {
        // if there was only one ORIGINAL index but it was null as it is
        // here,
        // we just return the current value.
        if (idx.length == 1) {
          return value;
        }
        throw new IllegalArgumentException("Cannot use more indexes than levels of value (" + idx.length + " index level(s) too many)");
      }
      return assign;
    }

    // pop the top index level off the stack of indices
    idx = (Value[]) ArrayUtils.remove(idx, 0);

    // Dictionaries are checked before the index kind because they accept only string keys and run
    // their own key matching.
    if (Type.DICTIONARY.equals(base)) {
      return updateDictionary(value, current, idx, assign,
          preserveVariants, session);
    }

    // A string index names a property, and a number or number array selects positions.
    if (currentValue instanceof String) {
      return updateStringIndex(value, (String) currentValue, idx,
          assign, preserveVariants, session);
    }

    if (currentValue instanceof Number || currentValue instanceof Number[]) {
      return updateNumberIndex(value, currentValue, idx, assign,
          preserveVariants, session);
    }

    // otherwise,
    // If we haven't already returned or done anything, then the index
    // value is basically meaningless. It's not a numeric index, nor a
    // string, so treat the value as a list and push the index to the
    // update function again recursively

    if (type.isListType()) {
      throw new IllegalArgumentException("Invalid index: Cannot update integer index from type " + type);
    }

    Type listOf = type.listOf();
    return update(listOf.cast(value, session), idx, assign,
        preserveVariants, session);
  }

  /**
   * A class-wide script context built once at load time and named "Update" in the static block
   * below.
   */
  private static AppianScriptContext appianScriptContext = AppianScriptContextBuilder
      .init().build();

  static {
    appianScriptContext.setName("Update");
  }
}
