package com.torneno.core.op;

import com.torneno.common.AList;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Optional;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Inserts a value into another at an index path, one index per recursion level, and returns
 * rebuilt values of the original type.
 */
public class Insert {

  public static final boolean AUTO_EXPAND = true;
  public static final boolean BACKWARD_BUG_COMPATIBLE = true;

  /**
   * Public entry; a null top-level value is first turned into an empty list.
   */
  public static Value insert(Value value, Value[] idx, Value assignValue, Session session) throws InvalidTypeException {
    return insert (value, idx, assignValue, session, true);
  }

  private static Value insertnb(Value value, Value[] idx, Value assignValue, Session session) throws InvalidTypeException {
    return insert (value, idx, assignValue, session, false);
  }

  // Helper method for [] and bracket notation
  private static Value insert(Value value, Value[] idx, Value assignValue, Session session, boolean transformNull) throws InvalidTypeException {
    if (idx == null) {
      throw new NullPointerException("Cannot insert at null index");
    }

    // if the only index passed was null,
    // this indicates to append to the end of a list.
    if (idx.length == 1 && idx[0].isNull()) {
      // A single null index means append at this level, so the value is returned unchanged here.
      return value;
    }

    // Only the public entry turns a null value into an empty list. Record-typed nulls are left for
    // insertStringIndex, which instantiates the record.
    if (transformNull && value.isNull() && !value.getType().isRecordType()) {
      // If we have to nonchalantly transform nulls into arrays AND they represent records assignValue we're looking for trouble
      Type type = assignValue.getType(); // required for nulls and to return same type when deref null

      // When assigning to null with [], initialize with lists and not arbitrary arrays.
      if (Type.NULL.equals(type)) {
        // A null assignment type would give no element type, so an empty list of null is used.
        type = Type.LIST_OF_NULL;
        value = type.valueOf(new Object[0]);
      } else {
        // A list assignment gets an empty list of that type, and a scalar one gets an empty list
        // of its type. Assigning an integer to null starts from an empty integer list.
        value = type.isListType() ? type.valueOf(type.typeOf().newArray(0)) : type.listOf().valueOf(type.newArray(0));
      }
    }

    if (value != null && !Type.NULL.equals(value.getType())) {
      Type type = value.getType();
      Type base = type.getFoundation();

      // --------------------------------------------------
      // Variant: Remove wrapper
      //
      // If either the before or after-index value is a Variant,
      // the entire value must be a Variant.
      // The algorithm is easier to implement if we handle the
      // unwrapping and re-wrapping at the top level.
      // --------------------------------------------------
      if (Type.VARIANT.equals(base)) {
        // Nested calls pass false so that null values below the top level are kept as null.
        Value avt = insert((Value) value.getValue(), idx, assignValue, session, false);
        return type.valueOf(new Variant(avt));
      }

      // --------------------------------------------------
      // Deferred: Exception
      // --------------------------------------------------
      if (Type.DEFERRED.equals(base)) {
        // The semantics of what you were trying to do aren't clear.
        // You probably were trying to do this:
        //  deferredExpr[index].<field>
        // If so...
        //  Use the Append *operator* if you're trying to add
        //  to a list deferred expression.
        //  Use the deref([]) *function* if you're trying to
        //  navigate a record deferred expression.
        throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
      }

      // --------------------------------------------------
      // Union: Cast and recurse.
      // --------------------------------------------------
      if (Type.UNION.equals(base)) {
        // Attempt to index into the union's value.
        // Then, cast that result back to some assignable
        // type, and again into the union type.
        // This should work and do the right thing.  If not,
        // use an assignment of the union type instead of
        //     a:b.f
        // you should be able to do this:
        //     a:(value(a:b)) ~~ update(value(a:b), {"f"}, value: f(a:b.f))

        Value avt = insertnb((Value) value.getValue(), idx, assignValue, session);
        Type assignType = avt.getType();
        Type[] unionTypes = type.unionTypes();

        for (Type unionType : unionTypes) {
          // The result must equal one of the member types, or the union type itself, to be
          // accepted.
          if (assignType.equals(unionType)) {
            return type.valueOf(avt);
          }
        }
        if (assignType.equals(type)) {
          return avt;
        } else {
          throw new IllegalArgumentException("Invalid value of type '" + assignType + "' assigned to union of type '" + type + "'");
        }
      }

      // --------------------------------------------------
      // Enum: Exception
      // --------------------------------------------------
      if (Type.ENUM.equals(base)) {
        throw new IllegalArgumentException("Cannot index into enum");
      }

      // --------------------------------------------------
      // Insert: everything else
      // --------------------------------------------------
      
      // Insert value in an index array.

      // If there are no indices, we're inserting the value.
      if (idx.length == 0) {
        // With no indices left, the value is returned unchanged, not the assigned value.
        return value;
      }

      Value current = idx[0];
      // If current is null, we're done; return original value.
      // This will be the case if we're calling through a union,
      // and can't actually cast the assignment value to one of
      // the composite types.
      if (current.isNull()) {
        return value;
      }

      // The first index is consumed here, and the rest are passed down level by level.
      idx = (Value[]) ArrayUtils.remove(idx, 0);
      // Dictionaries are checked before the index type, so an index of any type is treated as a
      // key.
      if (Type.DICTIONARY.equals(base)) {
        return insertDictionary(value, current, idx, assignValue, session);
      }

      Object objectIndex = current.getValue();
      Type currentType = current.getType();
      if (objectIndex instanceof String) {
        String stringIndex = (String) objectIndex;
        return insertStringIndex(value, stringIndex, idx, assignValue, session);
      } 
      else if (objectIndex instanceof Number || objectIndex instanceof Number[]) {
        return insertNumberIndex(value, base, current, objectIndex, idx, assignValue, session);
      } 
      else {
        // Other index types are cast to an integer, or to a list of integers when the value is a
        // list.
        try {
          if (type.isListType()) {
            objectIndex = Data.cast(Type.LIST_OF_INTEGER, currentType, objectIndex, session);
            return insertNumberIndex(value, base, current, objectIndex, idx, assignValue, session);
          } else {
            objectIndex = Data.cast(Type.INTEGER, currentType, objectIndex, session);
            return insertNumberIndex(value, base, current, objectIndex, idx, assignValue, session);
          }
        }
        catch (InvalidTypeException e) {      // Invalid index: Cannot insert <objectIndex> index on type <type>
          // If the index cannot be cast, a scalar value is cast to a list of its type and retried.
          // The current index is appended after the remaining ones, not put back in front. A list
          // value gets no retry, so this recursion happens at most once per level.
          if (!type.isListType()) {
            Type listOf = type.listOf();
            idx = (Value[]) ArrayUtils.add(idx, current);
            return insertnb(listOf.cast(value, session), idx, assignValue, session);
          } 
          else {
            throw new IllegalArgumentException("Invalid index: Cannot insert integer index from type " + type);
          }
        }
      }
    }
    return Type.NULL.valueOf((Object) null);
  }

  private static Value insertDictionary(Value value, Value current, Value[] idx, Value assignValue, Session session) throws InvalidTypeException
  {
    Type type = value.getType();
    Type currentType = current.getType();
    Type typeof = type.typeOf();
    Dictionary dictionary = (Dictionary) value.getValue();
    Object[] keys = dictionary.getKeys();
    Type[] keyTypes = dictionary.getKeyTypes();
    Object values = dictionary.getFieldStorageValues();

    if (keyTypes != null && currentType != null) {
      for (int i = 0; i < keyTypes.length; i++) {
        // A key matches only when its type equals the index type and the values are equal. The
        // same value under another type does not match.
        if (currentType.equals(keyTypes[i])) {
          if (keys[i] == null) {
            continue; // skip nulls
          }
          
          Object keyValue = current.getValue();
          if (keys[i].equals(keyValue)) {
            Object keyedItem = Array.get(values, i);
            Value keyedValue = null;
            // Variant entries are used as stored, while other entries are wrapped as the
            // dictionary's element type.
            if (keyedItem instanceof Variant)
              keyedValue = (Variant) keyedItem;
            else
              keyedValue = typeof.valueOf(keyedItem);
            // At the last level the assigned value replaces the entry. Otherwise the remaining
            // indices are inserted into the stored value.
            Value avt = idx.length > 0 ? insertnb(keyedValue, idx, assignValue, session) : assignValue;
            // A null result removes the key, its type and its value together, so the three arrays
            // stay the same length. Removing i=1 from 3 entries copies entries 0 and 2.
            if (avt.isNull()) {
              // A null result removes the key and its value
              keys = ArrayUtils.remove(keys, i);
              keyTypes = (Type[]) ArrayUtils.remove(keyTypes, i);
              int length = Array.getLength(values);
              Object[] temp = new Object[length - 1];
              System.arraycopy(values, 0, temp, 0, i);
              System.arraycopy(values, i + 1, temp, i, length - i - 1);
              values = temp;
            }
            else {
              Array.set(values, i, typeof.castStorage(avt, session));
            }
            dictionary = new Dictionary(keys, keyTypes, values);
            return type.valueOf(dictionary);
          }
        }
      }
      // Did not find a matching key; add it.
      if (idx.length > 0) {
        // A missing key can only be added at the last index level. Deeper paths into an unknown
        // key throw.
        throw new IllegalArgumentException("Invalid index: No such dictionary key: '" + current.getValue() + "'");
      }
      keys = ArrayUtils.add(keys, current.getValue());
      keyTypes = (Type[]) ArrayUtils.add(keyTypes, current.getType());
      int length = Array.getLength(values);
      // A new key goes at the end, with its value cast to the element storage type.
      Object[] temp = new Object[length + 1];
      System.arraycopy(values, 0, temp, 0, length);
      Object assignValueObject = typeof.castStorage(assignValue, session);
      Array.set(temp, length, assignValueObject);

      dictionary = new Dictionary(keys, keyTypes,temp);
      return type.valueOf(dictionary);
    }
    // Without key types or an index type, the dictionary is promoted to a list and retried.
    if (!type.isListType()) {
      Type listOf = type.listOf();
      idx = (Value[])ArrayUtils.add(idx, current);
      return insertnb(listOf.cast(value, session), idx, assignValue, session);
    } 
    else {
      throw new IllegalArgumentException("Invalid index: Cannot insert integer index from type " + type);
    }
  }

  private static boolean IGNORE_CASE = false;
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_NULL_PARAM_DEREF", 
      justification = "The first parameter of new Record() is checked for null before calling the constructor.")
  private static Value insertStringIndex(Value value, String stringIndex, Value[] idx, Value assignValue, Session session) throws InvalidTypeException
  {
    Type type = value.getType(); // required for nulls and to return same type when deref null
    String name = stringIndex.toLowerCase();
    String oname = stringIndex;

    if (type.isRecordType()){
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();
      // A null record becomes a record with one null slot per instance property before the field
      // is set.
      if (value == null || value.getValue() == null) { // instantiate a null value
        value = type.valueOf(new Record(type, new Object[iprops.length]));
      }
      if (iprops != null && iprops.length > 0) {
        int index = -1;
        // separate out two-pass logic to favor case-sensitive field name
        for (int i = 0; i < iprops.length; i++) {          
          if (iprops[i].getName().equals(oname)) {
            index = i;
          }
        }
        if (index < 0) {
          for (int i = 0; i < iprops.length; i++) {          
            // IGNORE_CASE is false, so the second pass only matches a property named exactly the
            // lower-cased index. Index "Name" finds a property "name".
            if (iprops[i].getName().equals(name) || (IGNORE_CASE && iprops[i].getName().equalsIgnoreCase(name))) {
              index = i;
            }
          }
        }

        if (index >= 0) {
          Type fieldType = Type.getType(iprops[index].getInstanceType());
          Record record = (Record) value.getValue();
          Object fieldValueObject = (record != null ? record.getAtIndex(index) : null);
          Value fieldValue = fieldType.valueOf(fieldValueObject);
          Value avt = insertnb(fieldValue, idx, assignValue, session);
          return type.valueOf(new Record(record, index, fieldType.castStorage(avt, session)));
        }
      }
    }

    if (!type.isListType()) {
      throw cannotIndexPropertyException(stringIndex, type);
    } 
    // At this point, we know we have a list type, 
    // so we have to verify that both sides of assignment 
    // are of list type before proceeding.
    if (!assignValue.getType().isListType()) {
      // A scalar assignment is cast to its list type, so each record receives one element.
      Type listOfAssignType = assignValue.getType().listOf();
      if (listOfAssignType != null) {
        assignValue = listOfAssignType.cast(assignValue, session);
      }
      if (!assignValue.getType().isListType()) {
        throw cannotIndexPropertyException(stringIndex, type);
      }
    }
    // Pre-condition: all args are list types

    // Make sure the list's element type is a record.
    Type typeof = type.typeOf();
    if (!typeof.isRecordType()) {
      throw cannotIndexPropertyException(stringIndex, type);
    }

    if (value == null || value.isNull()) { // should not happen, null record handled by insert(), null lists handled by update()
      value = type.valueOf(typeof.newArray(0));
    }

    // A null list assignment is treated as one element holding the type's null.
    Object[] assignValueObject = (Object[]) assignValue.getValue();
    if (assignValueObject == null) {
      assignValueObject = new Object[]{assignValue.getType().nullOf()};
      assignValue = assignValue.getType().valueOf(assignValueObject);
    }

    // Here max is the assignment length minus one, floored at 0, and the list is grown to max + 1
    // entries. Assigning 3 items to a 1-record list gives max 2, so the list grows to length
    // 3.
    int max = Math.max(0, assignValueObject.length - 1); // should be max index to write to 
    if (assignValueObject.length > ((Object[])value.getValue()).length) {
      // need to expand
      Object[] temp = new Object[max + 1];
      System.arraycopy(value.getValue(), 0, temp, 0, ((Object[])value.getValue()).length);
      value = value.getType().valueOf(temp);
    }

    NamedTypedValue[] iprops = typeof.getDatatype().getInstanceProperties();
    if (iprops == null || iprops.length == 0) {
      throw cannotIndexPropertyException(stringIndex, type);
    }

    // Make sure we have a value for the rest of the function
    Value<Record> def = typeof.getDefault();
    // Null slots are filled with the type default, or with an all-null record when there is none.
    if (def == null || def.isNull()) {
      // we are indexing into existing null record
      def = typeof.valueOf(new Record(typeof, new Object[iprops.length]));
    }

    // Fill missing records with the default
    Record array[] = (Record[]) value.getValue();
    if (array == null) { // really should not happen
      array = new Record[0];
    }
    // Only the first min(records, assignments) slots are filled.
    int examine = Math.min(array.length, assignValueObject.length);
    for (int i = 0; i < examine; i++) {
      if (array[i] == null) {
        array[i] = (Record) def.getValue();
      }
    }

    // separate out two-pass logic to favor case-sensitive field name
    int index = -1;
    for (int i = 0; i < iprops.length; i++) {          
      if (iprops[i].getName().equals(oname)) {
        index = i;
        break;
      }
    }
    if (index < 0) {
      for (int i = 0; i < iprops.length; i++) {          
        if (iprops[i].getName().equals(name) || (IGNORE_CASE && iprops[i].getName().equalsIgnoreCase(name))) {
          index = i;
          break;
        }
      }
    }

    if (index < 0) {
      throw cannotIndexPropertyException(stringIndex, type);
    }

    Type inner_typeof = Type.getType(iprops[index].getInstanceType());
    if (inner_typeof == null) {
      throw cannotIndexPropertyException(stringIndex, type);
    }
    Type list_inner_typeof = inner_typeof.listOf();
    if (list_inner_typeof == null) {
      throw new IllegalArgumentException("Cannot derive list type from " + inner_typeof + " in which to store data of type " + assignValue.getType());
    }

    // re-create value to get fully casted as the list type
    value = insertnb(type.valueOf(array), idx, def, session);
    array = (Record[]) value.getValue();

    // Make a list of the values
    Object[] dig = (Object[]) inner_typeof.newArray(examine);
    if (array.length > 0) {
      for (int i = 0; i < examine; i++) {
        Record record = array[i];
        dig[i] = record.getAtIndex(index);
      }
    }

    // Insert data values into this list
    assignValue = list_inner_typeof.valueOf(dig).update(session, assignValue, idx);

    // Cast the items to the list type
    assignValueObject = (Object[]) list_inner_typeof.cast(assignValue, session).getValue(); // need this to get Array Object instead of List

    if (array.length > 0 && assignValueObject != null) {
      // Replace the values in the records
      examine = assignValueObject.length;
      for (int i = 0; i < examine; i++) {
        array[i] = new Record(array[i], index, assignValueObject[i]);
      }
    }
    return type.valueOf(array);
  }
  
  private static IllegalArgumentException cannotIndexPropertyException(String stringIndex, Type type)
  {
    return new IllegalArgumentException("Invalid index: Cannot index property '" + stringIndex + "' of type " + Type.STRING + " into type " + type);
  }

  private static Value insertNumberIndex(Value value, Type base, Value current, Object objectIndex, Value[] idx, Value assignValue, Session session) throws InvalidTypeException, ArrayIndexOutOfBoundsException, IllegalArgumentException
  {
    Type type = value.getType();
    if (objectIndex instanceof Double) {
      // Math.round rounds half up, so 2.5 becomes index 3 and 2.4 becomes 2.
      objectIndex = (int) Math.round(((Double) objectIndex).doubleValue());
    }
    else if (objectIndex instanceof Double[]) {
      Double[] source = (Double[]) objectIndex;
      int length = source.length;
      Integer[] target = new Integer[length];
      for (int i = 0; i < length; i++)
        target[i] = (int) Math.round(source[i].doubleValue());
      objectIndex = target;
    }

    boolean isScalarAssignValue = !assignValue.getType().isListType();

    boolean isScalarIndex = false;
    int scalarIndex = 0;
    int[] listIndex = {};
    if (objectIndex instanceof Integer) {
      isScalarIndex = true;
      scalarIndex = ((Integer) objectIndex).intValue();
    }
    else if (objectIndex instanceof Number ) {
      isScalarIndex = true;
      scalarIndex = ((Number) objectIndex).intValue();
      objectIndex = scalarIndex;
    }
    else {
      // Only a Number[] can reach this point, because the caller passes a Number, a Number[], or
      // the result of an integer cast.
      Number[] source = (Number[])objectIndex;
      int length = source.length;
      listIndex = new int[length];
      for (int i = 0; i < length; i++)
        listIndex[i] = source[i].intValue();
    }
    Object valueObject = value.getValue();

    // --------------------------------------------------
    // Numeric index on List type
    // --------------------------------------------------
    // Inserting at an integer index should ADD
    // an element to a list, not REPLACE one.
    // /////////////////////////////////////////////////
    if (type.isListType()) {

      // Get the list's contained type
      Type typeof = type.typeOf();

      // Work on the list's backing array
      Object[] array = (Object[]) valueObject;
      if (array == null) {
        array = (Object[]) typeof.newArray(0);
      }
      int length = array.length;

      if (idx.length == 0) {
        // --------------------------------------------------
        // Last index level: insert into this list
        // --------------------------------------------------
        if (isScalarIndex) {
          // --------------------------------------------------
          // Inserting at a scalar numeric index
          // --------------------------------------------------
          scalarIndex--; // adjust index
          assignValue = type.cast(assignValue, session);

          // --------------------------------------------------
          // Inserting a scalar value
          // --------------------------------------------------
          if (!assignValue.getType().isListType()) {
            // Indices past the end or below 1 append. For a list of 3, index 5 and index 0 both
            // insert at position 3.
            if (scalarIndex > length) {
              scalarIndex = length;
            }
            else if (scalarIndex < 0) {
              scalarIndex = length;
            }
            Object insertValue = assignValue.getValue();
            Object result = ArrayUtils.add(array, scalarIndex, insertValue);
            return type.valueOf(result);
          } 
          // --------------------------------------------------
          // Inserting a list
          // --------------------------------------------------
          else {
            // NB: This means that a:b[3, {3, 4},7] is the same as a:b[merge( {3, 7, {3, 4}} )]
            Object[] assignValueObject = (Object[]) assignValue.getValue();    // get the assignValue object as array
            if (assignValueObject == null) {
              // A null list assignment inserts one null element.
              assignValueObject = assignValue.getType().typeOf().newArray(1);
            }
            int assignLength = Array.getLength(assignValueObject);
            Type assignTypeOf = assignValue.getType().typeOf();   // get typeOf for the array
            for (int i=0; i<assignLength; i++) {
              // This is inserting one at a time.  This is not the correct behavior for index-based insert on lists.
              // Note that recursion should not be used as it may cause unnecessary casting.
              Value item = assignTypeOf.valueOf(Array.get(assignValueObject, i));
              item = typeof.cast(item, session);
              if (scalarIndex > length) {
                scalarIndex = length;
              }
              else if (scalarIndex < 0) {
                scalarIndex = length;
              }
              Object insertValue = item.getValue();
              array = ArrayUtils.add(array, scalarIndex, insertValue);
              // Each following element goes right after the one before it, so order is kept.
              // Inserting {x,y} at 2 into [a,b] gives [a,x,y,b].
              scalarIndex++; // add one extra to the index for each value inserted (adding lists referenced at same index)
              length++; // increase viewable length
            }
            return type.valueOf(array);
          }
        }
        // --------------------------------------------------
        // Inserting at a list of numeric index
        // --------------------------------------------------
        else {
          // convert the assignValue into the parent list type
          assignValue = type.cast(assignValue, session);
          // dup the array into a list
          List elements = new AList(array);
          Object[] assignArray = (Object[]) assignValue.getValue();

          if (assignArray == null) {
            assignArray = new Object[] { type.nullOf() };
          }

          // If we have less to insert than we have indices, then pad out the insert the difference
          if (listIndex.length > assignArray.length) {
            // if we are updating a scalar, we should replicate it
            if (isScalarAssignValue) {
              Object av = assignArray[0];
              assignArray = new Object[listIndex.length];
              for (int i=0; i<assignArray.length; i++) {
                assignArray[i] = av;
              }
            }
            else {
              Object[] tempArr = new Object[listIndex.length];
              System.arraycopy(assignArray, 0, tempArr, 0, assignArray.length);
              Arrays.fill(tempArr, assignArray.length, tempArr.length, typeof.nullOf()); // index extends past assign array
              assignArray = tempArr;
            }
          }

          AList<Integer> indices = new AList(listIndex.length);

          // Convert 1-based indices to 0-based insert positions
          for (int i = 0; i < listIndex.length; i++) {
            // Null index entries are left as they are and skipped by the insert loop below, so
            // they add nothing.
            if (Type.INTEGER.isNull(listIndex[i])) {
              // Do nothing - we will treat this as an append.
            } else if (listIndex[i] > length) {
              // If the number is too big for append, treat this as an append
              listIndex[i] = length;
            } else if (listIndex[i] <= 0) {
              // If the number is too small for append, treat this as an append
              listIndex[i] = length;
            } else { // index is between 1 and length inclusive
              listIndex[i]--;
            }
            indices.add(new Integer(listIndex[i]));
          }

          // Maintain an offset in case adjacent indices are supplied, so that values are placed immediately after the index to which they correspond.
          int count = 0;
          // Positions are visited in the order sortIntArray yields and count shifts each insert by
          // the number already made, so earlier inserts do not displace later targets. Visiting
          // ascending, [a,b,c] with indices {1,3} and values {x,y} gives positions 0 and 2, then x
          // at 0 and y at 2+1, which yields [x,a,b,y,c].
          for (int i : indices.sortIntArray()) {
            if (!Type.INTEGER.isNull(listIndex[i])) {
              elements.add(listIndex[i] + count, assignArray[i]);
              count++;
            }
          }

          return type.valueOf(elements.toArray((Object[]) typeof.newArray(elements.size())));
        }
      }
      // --------------------------------------------------
      // Inserting a scalar
      // --------------------------------------------------
      // a:b[1][10][4] ~~ 5
      //
      // Inserts 5 at a:b[1][10][4]
      // (This adds to the existing list)
      //
      // a:b[1][10][4] ~~ {1, 2, 3}
      //
      // inserts {1, 2, 3} at a:b[1][10][4]
      // (This adds to the existing list.)
      //
      // a:b[1][10][4] ~~ {{1, 2, 3}, 4, 5}
      //
      // inserts {{1, 2, 3}, 4, 5} at a:b[1][10][4]
      // (This adds to the existing list.)
      //
      else if (isScalarIndex) {
        scalarIndex--; // adjust index

        // Extend the list as necessary
        if (scalarIndex >= array.length) {
          // An index past the end grows the list with empty slots up to that index. A list of 2
          // indexed at 5 becomes length 5 before the deeper insert.
          Object[] temp = (Object[]) typeof.newArray(scalarIndex + 1);
          System.arraycopy(array, 0, temp, 0, length);
          array = temp;
          length = array.length;
        }

        // Get the value as of the indexer
        // Next, insert the rest of the indexers into that value,
        // recursively
        // Finally, cast the result back to the original contained
        // type, to which we add it to our list
        Value avt = insertnb(typeof.valueOf(array[scalarIndex]), idx, assignValue, session);
        Object assignValueObject = typeof.castStorage(avt, session);
        array[scalarIndex] = assignValueObject;
        return type.valueOf(array);
      }
      // --------------------------------------------------
      // Inserting for each indexed value in a list of numeric index
      // --------------------------------------------------
      // a:b[{1,10,12}][10][4] ~~ 5
      //
      // Inserts 5 at a:b[1][10][4] and a:b[10][10][4] and a:b[12][10][4]
      //
      // a:b[{1,10,12}][10][4] ~~ {1, 2, 3}
      //
      // inserts 1 at a:b[1][10][4]
      // inserts 2 at a:b[10][10][4]
      // inserts 3 at a:b[12][10][4]
      //
      //
      // a:b[{1,10,12}][10][4] ~~ {{1, 2, 3}, 4, 5}
      //
      // inserts {1, 2, 3} at a:b[1][10][4]
      // inserts 4 at a:b[10][10][4]
      // inserts 5 at a:b[12][10][4]
      //
      else {
        // Subtract 1 from each index
        int max = 0;
        for (int i = 0; i < listIndex.length; i++) {
          listIndex[i]--;
          if (listIndex[i] > max)
            max = listIndex[i];
        }

        // Next, get the one level "beneath"
        //
        // a:b          is TEXT[][]
        // a:b[{1,5}]   is TEXT[]
        // a:b[{1,5}]   is TEXT[][]
        // a:b[{1,5}]   is TEXT[][][]
        //
        // Next, insert the rest of the indexers into that value,
        // recursively
        //
        // Finally, cast the result back to the original contained
        // type, to which we individually add back the indices from
        // our single value
        int arrayLength = array.length;
        // Indices are 0-based here, so the list must hold max + 1 entries.
        if (listIndex.length > 0 && max >= 0 && max >= array.length) {
          Object[] temp = (Object[]) typeof.newArray(max + 1);
          System.arraycopy(array, 0, temp, 0, length);
          array = temp;
          length = array.length;
        }

        // Get a list of all the items to insert into
        Object sublist = typeof.newArray(listIndex.length);
        int count = 0;
        for (int index : listIndex) {
          // This reads from the original array, bounded by its original length, not the extended
          // copy. Slots beyond it use the element type's cast of the NULL default.
          Object item = index < arrayLength ? Array.get(valueObject, index) : typeof.cast(Type.NULL.getDefault(), session).getValue();
          Array.set(sublist, count, item);
          count++;
        }

        // Assign the submitted value to the list of items
        Value avt = insertnb(type.valueOf(sublist), idx, assignValue, session);
        Object assignValueObject = type.castStorage(avt, session);

        // Replace those items in the array
        count = 0;
        // With duplicate indices, the item written last wins.
        for (int index : listIndex) {
          Array.set(array, index, Array.get(assignValueObject, count));
          count++;
        }
        return type.valueOf(array);
      }
    }
    // --------------------------------------------------
    // Numeric index on Non-List type
    // --------------------------------------------------
    // Must have a singular assignment
    // Assignment must have STRING base
    // /////////////////////////////////////////////////
    else { // not list Type - base assumes list with depth
      // A non-list value has a single level, so no further indices may follow.
      if (idx.length > 0) {
        throw new IllegalArgumentException("Invalid index: Cannot use more indexes than levels of value (" + idx.length + " index level(s) too many)");
      }
      // Text insertion needs a string or charstring value and an assignment castable to string.
      // Anything else is promoted to a list.
      Optional<String> optionalAssignment = Type.STRING.tryCastStorage(assignValue, session);
      if(optionalAssignment.isPresent() && (Type.STRING.equals(base) || Type.CHARSTRING.equals(base))) {
        String assign = optionalAssignment.get();
        if (isScalarIndex) {
          listIndex = new int[] { scalarIndex };
        }
        // insert single string into an index in another string
        StringBuilder sb = new StringBuilder();
        String string = (String) value.getValue();
        int length = string.length();

        for (int i = 0; i < listIndex.length; i++) {
          // String indices are 1-based. Below 1 throws, past the end inserts at the end, and
          // otherwise the index becomes 0-based. For "abc", index 2 with "X" gives "aXbc".
          if (listIndex[i] < 1) {
            throw new IllegalArgumentException("Invalid index: " + listIndex[i] + " < 1 on String insert");
          }
          else if (listIndex[i] > length) {
            listIndex[i] = length;
          }
          else {
            listIndex[i]--;
          }
        }

        int lastIndex = 0;
        int[] sortedIndices = Arrays.copyOf(listIndex, listIndex.length);
        Arrays.sort(sortedIndices);

        for (int index : sortedIndices) {
          // Duplicate indices at or past the end append the text again without another substring.
          // For "abc", indices {9,9} with "X" give "abcXX", and {1,1} give "XXabc" because
          // substring(0,0) is empty.
          if (index >= length && lastIndex == index) {
            // Duplicate index greater than the length of the string
            sb.append(assign);
          } else {
            sb.append(string.substring(lastIndex, index));
            sb.append(assign);
          }
          lastIndex = index;
        }

        if (lastIndex < length) {
          sb.append(string.substring(lastIndex));
        }

        return type.valueOf(sb.toString());
      } 
      else {
        // This branch is only reached for non-list types, so the value is cast to its list type
        // and retried with the index appended.
        if (!type.isListType()) {
          Type listOf = type.listOf();

          // Add the current indexer back and retry on the list form of the value.
          idx = (Value[]) ArrayUtils.add(idx, current);
          return insertnb(listOf.cast(value, session), idx, assignValue, session);
        } 
        else {
          throw new IllegalArgumentException("Invalid index: Cannot insert integer index from type " + type);
        }
      }
    }
  }
}
