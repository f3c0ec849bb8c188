package com.torneno.core.op;

import com.torneno.core.API;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.Data;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Referable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import org.apache.commons.lang.ArrayUtils;

public class Select {
  /**
   * This is a single shared instance placed into result arrays for missing dictionary entries.
   */
  private final static Value VARIANT_NULL_VALUE = new Variant(Type.NULL.nullValue());

  /**
   * Select the given indexes from the given Value, returning the default
   * value on failure when one is given.
   *
   * @param value the Value
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  public static Value select(Value value, Value[] idx, Value defaultValue, Session session)
  throws InvalidTypeException {
    if (defaultValue == null) {
      return selectnb(value, idx, defaultValue, session);
    }
    else {
      try {
        // Any exception, not only InvalidTypeException, is turned into the default when a default
        // is given.
        return selectnb(value, idx, defaultValue, session);
      }
      catch (Exception e) {
        return defaultValue;
      }
    }
  }

  /**
   * Select the given index from the given Dictionary.
   *
   * @param dictionary the Dictionary
   * @param current the selector.  May be a List.
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  private static Value selectDictionary(Dictionary dictionary, Value current, Value[] idx, Value defaultValue, Session session)
  throws InvalidTypeException {
    if (dictionary == null) {
      return Type.NULL.valueOf(null);
    }
    String[] keys = dictionary.getFieldKeys();
    if (keys != null && keys.length > 0) {
      // Keys are compared with equals against the raw index object, so only a String index with
      // the exact case matches. The first matching key wins.
      Object targetKey = current.getValue();
      for (int i=0; i<keys.length; i++) {
        if (keys[i] != null && keys[i].equals(targetKey)) {
          Object entry = dictionary.getAtIndex(i);
          if (entry == null) {
            // A missing entry or missing key gives NULL, and the remaining indexes are then
            // applied to that NULL.
            return selectDefault(Type.NULL.valueOf(null), idx, defaultValue, session);
          }
          else {
            Value v = (Value) entry;
            v = v.external(session);
            // Found entries are always returned as variants, so callers see the same result type
            // whatever the stored type is.
            if (!Type.VARIANT.equals(v.getType())) {
              v = Type.VARIANT.valueOf(new Variant(v));
            }
            return selectDefault(v, idx, defaultValue, session);
          }
        }
      }
    }
    // Failed to find key...
    return selectDefault(Type.NULL.valueOf(null), idx, defaultValue, session);
  }

  /**
   * Select the given index from the given Referable.
   *
   * @param referable the Referable
   * @param current the selector.  May be a List.
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  private static Value selectReferable(Referable referable, Value current, Value[] idx, Value defaultValue, Session session)
  throws InvalidTypeException {
    referable = com.torneno.core.expr.tree.Select.SelectReferable.composeReferable(referable, current);
    // The remaining indexes are applied to a context reference built from the composed referable,
    // not to a resolved value.
    return selectDefault(Type.CONTEXT_REFERENCE.valueOf(new ContextReference(referable, referable.getContext())), idx, defaultValue, session);
  }

  /**
   * Given a list of scalar Record type, slices across all properties with
   * the given name.
   *
   * This provides support for
   *   rec[{1, 2, 3}].prop
   *  and
   *   rec[{1, 2, 3}].("prop")
   *
   * @param value the list of record tables in which to slice a property
   * @param stringIndex property to slice
   * @param session a Session object in which to cast values
   * @return the list of values being sliced
   */
  private static Value selectStringIndexFromList(Value value, String stringIndex, Value[] idx, Value defaultValue,
      Session session) {
    // Select each element in the array rather than the whole array
    Type type = value.getType();
    Type elementType = type.typeOf();
    if (Type.VARIANT.equals(elementType)) {
      Variant[] vItems = (Variant[]) value.getValue();
      // A list of variants whose items share one type is cast to that type's list, so records or
      // dictionaries inside variants can be sliced. A genuinely mixed list stays variant and falls
      // to the general path.
      elementType = Type.condenseType(vItems);
      if (!Type.VARIANT.equals(elementType)) {
        if (elementType.isListType()) {
          type = elementType;
        }
        else {
          type = elementType.listOf();
        }
        value = type.cast(value, session);
      }
      else if (vItems.length == 0) {
        if (defaultValue != null) {
          // Called only when a default is present, ahead of the throw below. This same pattern
          // precedes every failure in this class.
          IgnoredRuntimeException.signal();
        }

        throw new IllegalArgumentException("Invalid index: " +
            "Cannot index property '" + stringIndex + "' " +
            "of type " + Type.STRING + " " +
            "into type " + type);
      }
    }

    // An unknown element type drops through to the general string select below.
    if (elementType == null) {
      // Return general selectStringIndex
    }
    else if (elementType.isDictionaryType()) {
      Object array = value.getValue();
      int length = Array.getLength(array);

      Variant[] result = Type.VARIANT.newArray(length);
      for (int j=0; j<length; j++) {
        Object item = Array.get(array, j);
        Dictionary dictionary = (Dictionary) item;
        // Elements that are null dictionaries, or that lack the key, yield a shared null variant,
        // so the result keeps one slot per input element.
        Object entry = VARIANT_NULL_VALUE;
        if (dictionary != null) {
          String[] keys = dictionary.getFieldKeys();
          // A non-null dictionary with no keys at all fails the whole slice rather than yielding
          // null for that element.
          if (keys == null || keys.length == 0) {
            if (defaultValue != null) {
              IgnoredRuntimeException.signal();
            }

            throw new IllegalArgumentException("Invalid index: " +
                "Cannot index property '" + stringIndex + "' " +
                "of type " + Type.STRING + " " +
                "into empty " + type);
          }
          for (int i=0; i<keys.length; i++) {
            if (keys[i] != null && keys[i].equals(stringIndex)) {
              Object found = dictionary.getAtIndex(i);
              entry = (found == null) ? VARIANT_NULL_VALUE
                  : (found instanceof Variant) ? found : new Variant((Value) found);
              break;
            }
          }
        }
        Array.set(result, j, entry);
      }
      return selectDefault(Type.VARIANT.listOf().valueOf(result), idx, defaultValue, session);
    }
    else if (elementType.isRecordType()) {
      NamedTypedValue[] iprops = elementType.getDatatype().getInstanceProperties();
      if (iprops != null && iprops.length > 0) {
        int index = findPropertyIndex(iprops, stringIndex);
        if (index >= 0) {
          Type sliceType = Type.getType(iprops[index].getInstanceType());
          Type listOfSliceType = sliceType.listOf();
          // A field type with no list type cannot hold the slice, so array-typed fields cannot be
          // sliced across a list.
          if (listOfSliceType == null) {
            if (defaultValue != null) {
              IgnoredRuntimeException.signal();
            }

            throw new IllegalArgumentException("Cannot index \"" + stringIndex + "\" because it is an array type (" + sliceType.getDescription() + "). Only fields with scalar types can be indexed from an array.");
          }

          Object array = value.getValue();
          int length = Array.getLength(array);
          Object result = sliceType.newArray(length);
          for (int j = 0; j < length; j++) {
            Object item = Array.get(array, j);
            Record record = (Record) item;
            // Null records contribute null in their slot instead of failing.
            item = record == null ? null : record.getAtIndex(index);
            Array.set(result, j, item);
          }
          return selectDefault(listOfSliceType.valueOf(result), idx, defaultValue, session);
        }
        else if (CoreConfiguration.isUnionIndexingEnabled()) {
          // Union transform to support:
          //   {
          //     rec{response:{accepted:"ok",response:""}},
          //     rec{response:{accepted:"ok",response:""}},
          //     rec{failure:{accepted:"notok",reason:""}}
          //   }.failure.reason
          UnionLocator unionLocator = findUnionLocator(iprops, stringIndex);
          if (unionLocator != null) {
            Type expectedUnionType = unionLocator.getExpectedUnionType();
            Type sliceType = expectedUnionType;
            Type listOfSliceType = sliceType.listOf();
            if (listOfSliceType == null) {
              if (defaultValue != null) {
                IgnoredRuntimeException.signal();
              }

              throw new IllegalArgumentException("Cannot index \"" + stringIndex + "\" because it is an array type (" + sliceType.getDescription() + "). Only fields with scalar types can be indexed from an array.");
            }

            Object array = value.getValue();
            int length = Array.getLength(array);
            Object result = sliceType.newArray(length);
            Value nullValue = expectedUnionType.valueOf(expectedUnionType.nullOf());
            for (int j = 0; j < length; j++) {
              Object item = Array.get(array, j);
              Record record = (Record) item;
              item = record == null ? null : record.getAtIndex(unionLocator.getIndex());
              // Elements whose union currently holds a different member, or holds nothing, get the
              // expected type's null. Example: {response, response, failure}.failure gives {null,
              // null, failure}.
              if (item instanceof Variant) {
                Variant found = (Variant) item;
                Object foundValue = found.getValue();
                if (foundValue != null && found.getType().equals(unionLocator.getExpectedUnionType()))
                  Array.set(result, j, foundValue);
                else
                  Array.set(result, j, nullValue.getValue());
              }
              else
                Array.set(result, j, nullValue.getValue());
            }
            return selectDefault(listOfSliceType.valueOf(result), idx, defaultValue, session);
          }
        }
      }
    }

    // No property found, do general select
    return selectStringIndexFromGeneral(value, stringIndex, idx, defaultValue, session);
  }

  /**
   * Select the given index from the given Record.
   *
   * @param value the Value
   * @param stringIndex the property name to select
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  public static Value selectStringIndexFromRecord(Value value, String stringIndex, Value[] idx, Value defaultValue, Session session) {
    Type type = value.getType();
    NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();

    if (iprops != null && iprops.length > 0) {
      Record record = (Record) value.getValue();

      int index = findPropertyIndex(iprops, stringIndex);
      if (index >= 0) {
        Type fieldType = Type.getType(iprops[index].getInstanceType());
        // A null record yields the field type's null, so properties of a null record still select.
        Object item = record == null ? null : record.getAtIndex(index);
        return selectDefault(fieldType.valueOf(item), idx, defaultValue, session);
      }
      else if (CoreConfiguration.isUnionIndexingEnabled()) {
        // Union transform to support:
        //   rec{response:{accepted:"ok",response:""}}.response
        //   rec{response:{accepted:"ok",response:""}}.response.accepted
        //   rec{response:{accepted:"ok",response:""}}.response.response
        UnionLocator unionLocator = findUnionLocator(iprops, stringIndex);
        if (unionLocator != null) {
          Type expectedUnionType = unionLocator.getExpectedUnionType();
          Object item = record == null ? null : record.getAtIndex(unionLocator.getIndex());
          if (item instanceof Variant) {
            Variant found = (Variant) item;
            // The union value is returned only when it holds the member named by the key.
            // Otherwise the typed null below is used, so a.failure on a response union is null
            // rather than an error.
            if (found.getType().equals(expectedUnionType)) {
              return selectDefault(found.getType().valueOf(found.getValue()), idx, defaultValue, session);
            }
          }

          Value nullValue = expectedUnionType.valueOf(expectedUnionType.nullOf());
          return selectDefault(nullValue, idx, defaultValue, session);
        }
      }
    }

    return selectStringIndexFromGeneral(value, stringIndex, idx, defaultValue, session);
  }

  /**
   * Select the given string index from the given Value.
   *
   * @param value the Value
   * @param stringIndex the property name to select
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  private static Value selectStringIndex(Value value, String stringIndex, Value[] idx, Value defaultValue, Session session) {
    Type type = value.getType();

    // Bean indexing
    if (Type.BEAN.equals(type)) {
      return selectDefault(getBean(value, stringIndex), idx, defaultValue, session);
    }
    else if (Type.LIST_OF_BEAN.equals(type)) {
      return selectDefault(getListOfBean(value, stringIndex), idx, defaultValue, session);
    }

    if (value.getValue() == null) {
      // A null value is replaced by its type's blank, so properties of an empty record or list can
      // still be selected. Only a type whose blank is also null reaches the error.
      value = type.valueOf(type.blankOf());
      if (value.getValue() == null){
        if (Data.selectNullFromInvalidField) {
          return Type.NULL.valueOf(null);
        }

        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        throw new IllegalArgumentException("Invalid index: " +
            "Cannot index property '" + stringIndex + "' " +
            "of type Text into null value of type " +
            value.getType());
      }
    }

    if (type.isListType()) {
      return selectStringIndexFromList(value, stringIndex, idx, defaultValue, session);
    }
    else if (type.isRecordType()) {
      return selectStringIndexFromRecord(value, stringIndex, idx, defaultValue, session);
    }
    else {
      return selectStringIndexFromGeneral(value, stringIndex, idx, defaultValue, session);
    }
  }

  /**
   * Select a string index from a "general" value (that is, something
   *   not specially handled above)
   *
   *  selectStringIndexFromList and selectStringIndexFromRecord will call
   *  this if those selects fail
   *
   * @param value the value to select on
   * @param stringIndex index
   * @param idx next index or null
   * @param defaultValue default value to return on failure
   * @param session the session within which to cast values
   * @return selected value
   */
  private static Value selectStringIndexFromGeneral(Value value, String stringIndex, Value[] idx, Value defaultValue, Session session) {
    Type type = value.getType();
    NamedTypedValue[] tprops = type.getDatatype().getTypeProperties();
    if (tprops != null && tprops.length > 0) {
      // Find first tprop
      String name = stringIndex.toLowerCase();
      int tpropsLength = tprops.length;
      for (int i=0; i<tpropsLength; i++) {
        if (tprops[i].getName().equals(name)) {
          Type fieldType = Type.getType(tprops[i].getInstanceType());
          Object item = API.javaToCore(
              fieldType.getTypeId(),
              tprops[i].getValue());
          return selectDefault(fieldType.valueOf(item), idx, defaultValue, session);
        }
      }
    }

    // Metadata handling
    if (stringIndex.length() > 0 && stringIndex.charAt(0) == '_') {
      return selectSystemProperty(stringIndex, value, idx, defaultValue, session);
    }

    // With this flag set, an unknown field yields null instead of an error, and any default is not
    // consulted.
    if (Data.selectNullFromInvalidField) {
      return Type.NULL.valueOf(null);
    }

    if (defaultValue != null) {
      IgnoredRuntimeException.signal();
    }

    throw new IllegalArgumentException("Invalid index: " +
        "Cannot index property '" + stringIndex + "' " +
        "of type " + Type.STRING + " " +
        "into type " + type);
  }

  /**
   * Select the given integer index from the given Value.
   *
   * @param value value to select on
   * @param objectIndex index number
   * @param idx next index or null
   * @param defaultValue to return if select fails
   * @param session the session within which to cast values
   * @return selected value
   */
  private static Value selectIntegerScalarIndex(Value value, Integer objectIndex, Value[] idx, Value defaultValue, Session session) {
    Type type = value.getType();
    int scalarIndex = Type.INTEGER.isNull(objectIndex) ? Integer.MIN_VALUE : objectIndex.intValue();
    Object valueObject = value.getValue();
    if (valueObject == null) {
      // With this flag set, indexing into a null list yields null, but a null scalar still fails.
      if (Data.selectNullFromInvalidList && type.isListType()) {
        return Type.NULL.valueOf(null);
      }

      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index (" +
          objectIndex + ") " +
          "for null value of type " +
          type);
    }

    if (type.isListType()) {
      Type typeof = type.typeOf();
      Object defaultValueObject = typeof.nullOf();
      boolean defaultList = false;
      boolean useDefault = false;
      Value castedDefault = defaultValue;
      if (defaultValue != null) {
        if (Type.DEFERRED.equals(defaultValue.getType())) {
          if (defaultValue != null) {
            IgnoredRuntimeException.signal();
          }

          throw new IllegalArgumentException("Cannot have deferred default value for select");
        }

        try {
          if (defaultValue.getType().isListType()) {
            defaultList = true;

            // A list default is cast to the whole list type, and a scalar default to the element
            // type. This decides whether it fills one slot or is consumed element by element.
            defaultValueObject = type.castStorage(defaultValue, session);
            castedDefault = type.valueOf(defaultValueObject);
          }
          else {
            defaultValueObject = typeof.castStorage(defaultValue, session);
            castedDefault = typeof.valueOf(defaultValueObject);
          }
          useDefault = true;
        }
        catch (Exception e) {
          // If the default cannot be cast and the lenient flag is set, the uncast default is still
          // used as the fill value.
          if (Data.selectNullFromInvalidList) {
            useDefault = true;
          }
          defaultList = false;
        }
      }

      int length = Array.getLength(valueObject);
      // The pre-decrement turns the 1-based index into a 0-based one. Example: index 1 on {a,b,c}
      // reads "a", and 0 becomes -1, which is out of range. A null index (MIN_VALUE) wraps to
      // Integer.MAX_VALUE and fails the upper bound.
      if (--scalarIndex >= 0 && scalarIndex < length) {
        Object item = Array.get(valueObject, scalarIndex);
        return selectDefault(typeof.valueOf(item), idx, defaultValue, session);
      }
      else {
        // Only a scalar default replaces an out-of-range scalar selection. A list default does not
        // apply here and falls through to the error.
        if (useDefault && !defaultList) {
          return selectDefault(castedDefault, idx, defaultValue, session);
        }

        String range = (length > 0) ? "1.." + length : "empty";
        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        throw new ArrayIndexOutOfBoundsException("Invalid index (" +
            (scalarIndex + 1) + ") for list: " +
            "valid range is " + range);
      }
    }

    if (idx.length > 0) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }


      throw new IllegalArgumentException("Invalid index: " +
          "Cannot use more indexes than levels of " +
          "value (" + idx.length + " index level(s) too many)");
    }

    Type base = type.getFoundation();
    if (!Type.STRING.equals(base) && !Type.CHARSTRING.equals(base)) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index: " +
          "Cannot index type " + Type.INTEGER + " " +
          "into type " + type);
    }

    String string = (String) value.getValue();
    char[] result = new char[1];
    try {
      // scalarIndex was not decremented on this path, so the -1 makes string indexing 1-based. A
      // null index (MIN_VALUE) overflows to MAX_VALUE and lands in the catch.
      result[0] = string.charAt(scalarIndex-1);
    }
    catch (StringIndexOutOfBoundsException e) {
      // Index 1 into "" returns a single space instead of failing. Any other index into "" fails.
      if (string.isEmpty() && scalarIndex == 1) {
        // The empty string implicitly has a single space on the right that you can select
        // into
        return type.valueOf(" ");
      }
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new ArrayIndexOutOfBoundsException("Invalid index (" +
          scalarIndex + ") for list: " +
          "valid range is 1..." + string.length());
    }
    return type.valueOf(new String(result));
  }

  /**
   * Select the given integer list index from the given Value.
   *
   * @param value value to select on
   * @param source index numbers
   * @param idx next index or null
   * @param defaultValue to return if select fails
   * @param session the session within which to cast values
   * @return selected value
   */
  private static Value selectIntegerListIndex(Value value, Integer[] source, Value[] idx, Value defaultValue, Session session) {
    Type type = value.getType();
    int sourceLength = source.length;
    int[] listIndex = new int[sourceLength];
    for (int i=0; i < sourceLength; i++) {
      try {
        // Unboxing a null element throws, so a null index becomes Integer.MIN_VALUE and is later
        // treated as out of range.
        listIndex[i] = source[i];
      } catch (NullPointerException e) {
        listIndex[i] = Integer.MIN_VALUE;
      }
    }
    Object valueObject = value.getValue();
    if (valueObject == null) {
      if (Data.selectNullFromInvalidList && type.isListType()) {
        // The null result has one slot per requested index.
        return Type.LIST_OF_NULL.valueOf(new Object[listIndex.length]);
      }

      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index (" +
          Type.LIST_OF_INTEGER.valueOf(source) + ") " +
          "for null value of type " +
          type);
    }

    if (type.isListType()) {
      Type typeof = type.typeOf();
      Object defaultValueObject = typeof.nullOf();
      boolean defaultList = false;
      boolean useDefault = false;
      Value castedDefault = defaultValue;
      if (defaultValue != null) {
        if (Type.DEFERRED.equals(defaultValue.getType())) {
          if (defaultValue != null) {
            IgnoredRuntimeException.signal();
          }

          throw new IllegalArgumentException("Cannot have deferred default value for select");
        }

        try {
          if (defaultValue.getType().isListType()) {
            defaultList = true;

            defaultValueObject = type.castStorage(defaultValue, session);
            castedDefault = type.valueOf(defaultValueObject);
          }
          else {
            defaultValueObject = typeof.castStorage(defaultValue, session);
            castedDefault = typeof.valueOf(defaultValueObject);
          }
          useDefault = true;
        }
        catch (Exception e) {
          if (Data.selectNullFromInvalidList) {
            useDefault = true;
          }

          defaultList = false;
        }
      }

      int length = Array.getLength(valueObject);

      // check if any invalid indexes present first
      boolean anyInvalid = false;
      boolean[] indexValid = new boolean[listIndex.length];
      for (int i=0; i < listIndex.length; i++) {
        // Indexes are converted from 1-based to 0-based in place, so later code must not subtract
        // again. A null index (MIN_VALUE) overflows here to Integer.MAX_VALUE and is therefore
        // invalid for any length.
        listIndex[i]--;
        boolean valid = (listIndex[i] >= 0 && listIndex[i] < length);
        indexValid[i] = valid;
        anyInvalid |= !valid;
      }
      Object result = typeof.newArray(listIndex.length);
      int defaultValueCounter = -1;
      int defaultValueLength = -1;
      if (defaultList) {
        defaultValueLength = Array.getLength(defaultValueObject);
      }
      for (int i=0; i < listIndex.length; i++) {
        int scalarIndex = listIndex[i];
        // A valid position is read from the source unless all of these hold: it is the first
        // element (0-based 0), the default is a list, that list is empty, and some other index is
        // invalid. Only in that case does a valid index 1 go through the default branch below.
        if ((indexValid[i] && (
                scalarIndex != 0 ||
                !defaultList ||
                defaultValueLength != 0 ||
                !anyInvalid
             )
            )) {
          Object item = Array.get(valueObject, scalarIndex);
          Array.set(result, i, item);
        }
        else {
          if (!useDefault) {
            if (defaultValue != null) {
              IgnoredRuntimeException.signal();
            }

            throw new ArrayIndexOutOfBoundsException("Invalid index (" +
                (scalarIndex + 1) + ") for list: " +
                "valid range is 1..." + length);
          }

          if (defaultList) {
            // List defaults are used in order, one per position that takes the default branch.
            // Once the default list runs out, the counter minus the default's length indexes into
            // the source list. Example: default {x,y} and three such positions give x, y, then
            // source element 0.
            defaultValueCounter++;
            try {
              Array.set(result, i, Array.get(defaultValueObject,
                      defaultValueCounter));
            } catch (ArrayIndexOutOfBoundsException e) {
              Array.set(result, i, Array.get(valueObject, 
                      defaultValueCounter-defaultValueLength));
            }
          }
          else {
            Array.set(result, i, castedDefault.getValue());
          }
        }
      }
      return selectDefault(type.valueOf(result), idx, defaultValue, session);
    }

    if (idx.length > 0) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index: " +
          "Cannot use more indexes than levels of " +
          "value (" + idx.length + " index level(s) too many)");
    }

    Type base = type.getFoundation();
    if (!Type.STRING.equals(base) && !Type.CHARSTRING.equals(base)) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index: " +
          "Cannot index type " + Type.LIST_OF_INTEGER + " " +
          "into type " + type);
    }

    // Select based on list-of-integer input with String value
    String string = (String) value.getValue();
    char[] result = new char[listIndex.length];
    for (int i=0; i < listIndex.length;) {
      try {
        // listIndex is still 1-based on this path, because the in-place decrement only runs for
        // list values. i advances only after a successful read.
        result[i] = string.charAt(listIndex[i]-1);
        i++;
      }
      catch (StringIndexOutOfBoundsException e) {
        // When a default exists, the original exception is rethrown so the caller's selectDefault
        // can catch it and return the default.
        if (defaultValue != null) {
          throw e;
        }

        throw new ArrayIndexOutOfBoundsException("Invalid index (" +
            listIndex[i] + ") for list: " +
            "valid range is 1..." + string.length());
      }
    }
    return type.valueOf(new String(result));
  }

  /**
   * Select a scalar value of index integer or a list of index integer.
   *
   * @param value value to be selected
   * @param current selection value
   * @param idx index of resolved value
   * @param defaultValue the default value to return if selection is unsuccessful
   * @param session the session within which to cast values
   */
  private static Value selectIntegerIndex(Value value, Value current, Value[] idx, Value defaultValue, Session session) {
    // Select a scalar value of index integer or a list of index integer
    if (!current.getType().isListType()) {
      Integer source;
      try {
        source = Type.INTEGER.castStorage(current, session);
      }
      catch (Exception e) {
        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        throw new IllegalArgumentException("Invalid index: " +
          "Cannot index type " + current.getType() + " " +
          "into type " + value.getType());
      }
      return selectIntegerScalarIndex(value, source, idx, defaultValue, session);
    }
    else {
      Integer[] source;
      try {
        source = Type.LIST_OF_INTEGER.castStorage(current, session);
      }
      catch (Exception e) {
        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        throw new IllegalArgumentException("Invalid index: " +
          "Cannot index type " + current.getType() + " " +
          "into type " + value.getType());
      }
      return selectIntegerListIndex(value, source, idx, defaultValue, session);
    }
  }

  /**
   * Select the given indexes from the given Value.
   *
   * @param value the Value
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  public static Value selectnb(Value value, Value[] idx, Value defaultValue,
      Session session) throws InvalidTypeException {
    if (idx == null) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new NullPointerException("Cannot select from null index");
    }

    // An empty index list ends the recursion and returns the value unchanged.
    if (idx.length == 0) {
      return value;
    }

    Value current = idx[0];
    Type currentType = current.getType();

    // A variant index is unwrapped before the null-value check. A scalar variant index on a null
    // value still reaches the "Cannot select without a Value" error after re-entry.
    if (currentType.isVariantOrListOfVariant()) {
      return select_from_non_bulk_variant_index(value, idx, defaultValue, session);
    } else if (value == null) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Cannot select without a Value");
    }

    Type type = value.getType();
    if (type == null) {
      return Type.NULL.valueOf(null);
    }

    Type base = type.getFoundation();
    if (Type.DEFERRED.equals(base)) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Invalid index: " +
          "Cannot index into Deferred");
    }
    else if (Type.NULL.equals(base)) {
      return Type.NULL.valueOf(null);
    }
    else if (Type.UNION.equals(base) || Type.VARIANT.equals(base)) {
    // Take off top level variant
      if (idx.length > 0) {
        Variant v = (Variant) value.getValue();

        // Null selection should still return a null variant,
        //  this insures variant typing is preserved.
        if (1 == idx.length && idx[0].isNull()) {
          if (v==null) {
            return Type.NULL.valueOf(null);
          }
          else return v;
        }
        else {
          return selectDefault(v, idx, defaultValue, session);
        }
      }
    }
    else if (Type.ENUM.equals(base)) {
      if (defaultValue != null) {
        IgnoredRuntimeException.signal();
      }

      throw new IllegalArgumentException("Cannot index into enum");
    }

    // Remove first item from idx
    idx = (Value[]) ArrayUtils.remove(idx, 0);

    if (Type.DICTIONARY.equals(base)) {
      return selectDictionary((Dictionary) value.getValue(), current,
          idx, defaultValue, session);
    }
    else if (value.getValue() instanceof Referable) {
      return selectReferable((Referable) value.getValue(), current,
          idx, defaultValue, session);
    }

    // Index an object by string
    Object objectIndex = current.getValue();
    if (objectIndex instanceof String) {
      return selectStringIndex(value, (String) objectIndex, idx, defaultValue, session);
    }
    else {
      // Select a scalar value of index integer or a list of index integer
      return selectIntegerIndex(value, current, idx, defaultValue, session);
    }
  }

  /**
   * Search the given NamedTypedValue array for the first property with the
   * given name.
   *
   * @param props the NamedTypedValue array to search
   * @param targetName the name for which to find a matching property
   * @return index of the first prop with targetName, or -1 on failure
   */
  private static int findPropertyIndex(NamedTypedValue[] props, String targetName) {
    // Matching tries three passes, each returning the first hit. Example: for "NAME" with props
    // {"Name","name"}, pass two returns "name". With only {"Name"}, pass three returns it.
    int length = props.length;
    // Prefer exact match
    for (int i=0; i<length; i++) {
      if (props[i].getName().equals(targetName)) {
        return i;
      }
    }
    // Second chance: one lowercase match rather than case insensitive
    String targetNameLowercase = targetName.toLowerCase();
    for (int i=0; i<length; i++) {
      if (props[i].getName().equals(targetNameLowercase)) {
        return i;
      }
    }
    // Last chance: case insensitive match
    for (int i=0; i<length; i++) {
      if (props[i].getName().equalsIgnoreCase(targetNameLowercase)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * UnionLocator locates the first occurrence of a union property in a given
   * record whose keys, types tuplet set includes the (indexable) supplied
   * stringIndex.  If found it supplies the index of the suitable union
   * property as well as the expected union type associated with the stringIndex
   * key.
   * 
   */
  public static class UnionLocator 
  {
    private int ipropIndex;
    private Type expectedUnionType;
    public UnionLocator(int ipropIndex, Type expectedUnionType) {
      this.ipropIndex = ipropIndex;
      this.expectedUnionType = expectedUnionType;
    }
    public int getIndex() {
      return ipropIndex;
    }
    public Type getExpectedUnionType() {
      return expectedUnionType;
    }
  }

  /**
   * Scans the supplied record instance properties for the first union type
   * property whose keys property has an entry equal (first case sensitive,
   * then case insensitive) to the given stringIndex value.  If found, the
   * integer index of the associated union property is returned in the
   * UnionLocator.index field along with the expected union type in the
   * UnionLocator.expectedUnionType field.  UnionLocator will be returned
   * null if no suitable union property is located that matches the given
   * stringIndex value.
   * 
   * @param props the record instance properties to scan
   * @param stringIndex the union key to look for
   * 
   * @return the UnionLocator of the first union property that contains
   *         stringIndex as one of its keys if found; null if not found.
   */
  public static UnionLocator findUnionLocator(NamedTypedValue[] props, String stringIndex) {
    for (int ipropIndex = 0; ipropIndex < props.length; ++ipropIndex) {
      NamedTypedValue iprop = props[ipropIndex];
      Type propType = Type.getType(iprop.getInstanceType());
      if (propType.isType(Type.UNION)) {
        NamedTypedValue[] tprops = propType.getDatatype().getTypeProperties();
        if (tprops != null) {
          String[] keys = null; 
          Number[] types = null;
          // Find keys, types properties
          for (int k = 0; k < tprops.length; ++k) {
            String typePropertyName = tprops[k].getName();
            if ("keys".equals(typePropertyName)) {
              keys = (String[]) tprops[k].getValue();
              // The scan stops as soon as both keys and types are found. If either is missing, the
              // property is not used.
              if (types != null) {
                break;
              }
            } else if ("types".equals(typePropertyName)) {
              types = (Number[]) tprops[k].getValue();
              if (keys != null) {
                break;
              }
            }
          }
          
          // keys and types are paired by position, so a union whose lists differ in length is
          // skipped.
          if (keys != null && types != null && keys.length == types.length) {            
            // Find a keys entry that equals stringIndex, get expected union type
            for (int k = 0; k < keys.length; ++k) {
              String expectUnionKeyword = keys[k];
              // Within one union property, an exact key match is tried before a case-insensitive
              // one. A case-insensitive match on an earlier union property still wins over an
              // exact match on a later one.
              if (expectUnionKeyword.equals(stringIndex)) {
                Number expectedType = types[k];
                Type expectedUnionType = Type.getType(expectedType);
                return new UnionLocator(ipropIndex, expectedUnionType);
              }
            }
            // Again, this time ignoring case
            for (int k = 0; k < keys.length; ++k) {
              String expectUnionKeyword = keys[k];
              if (expectUnionKeyword.equalsIgnoreCase(stringIndex)) {
                Number expectedType = types[k];
                Type expectedUnionType = Type.getType(expectedType);
                return new UnionLocator(ipropIndex, expectedUnionType);
              }
            }
          }
        }
      }      
    }
    return null;
  }
  
  private static Value select_from_non_bulk_variant_index(Value value,
      Value[] idx, Value defaultValue, Session session)
      throws InvalidTypeException {
    // break for variant or variant list
    Value current = idx[0];
    idx = (Value[]) ArrayUtils.remove(idx, 0);

    if (current.getType().isListType()) {
      Object currentValue = current.getValue();

      if (value.isNull()) {
        return Type.NULL.valueOf(null);
      }

      // A list index that the list type reports as null is rejected with the value's range. The
      // value must be an array here.
      if (current.getType().isNull(currentValue)) {
        int arrayLength = Array.getLength(value.getValue());
        String range = (arrayLength > 0) ? "1..." + arrayLength : "empty";

        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        throw new ArrayIndexOutOfBoundsException("Invalid index null for list: "
            + "valid range is " + range);
      }

      // An empty variant list index consumes its level and leaves the value as is for the
      // remaining indexes.
      if (currentValue == null || Array.getLength(currentValue) == 0) {
        return selectDefault(value, idx, defaultValue, session);
      }

      // Find the type from the variant list

      Variant[] array = (Variant[]) currentValue;
      int length = array.length;
      Type[] types = new Type[length];
      for (int i = 0; i < length; i++) {
        Variant item = array[i];
        if (item != null) {
          types[i] = item.getType();
        }
      }
      Type currentType = Type.condenseType(types);
      if (currentType.isVariantOrListOfVariant()) {
        if (defaultValue != null) {
          IgnoredRuntimeException.signal();
        }

        // All non-null index elements must condense to one type. For example, mixing text and
        // integer indexes at one level is rejected.
        throw new IllegalArgumentException("Cannot index by a " +
          "variety of types in the same level");
      }

      if (!currentType.isListType()) {
        currentType = currentType.listOf();
        if (currentType == null) {
          if (defaultValue != null) {
            IgnoredRuntimeException.signal();
          }

          throw new IllegalArgumentException("Cannot condense type, no list type");
        }
      }

      // Cast now to homogeneous list type.
      current = currentType.cast(current, session);
    } else {
      // A scalar variant index is replaced by the value it wraps.
      current = (Variant) current.getValue();
    }
    // The unwrapped index is put back as the first level and the whole selection is retried.
    idx = (Value[]) ArrayUtils.add(idx, 0, current);
    return selectDefault(value, idx, defaultValue, session);
  }

  /**
   * Select the given indexes from the given Value.
   *
   * @param value the Value
   * @param idx available indexes
   * @param defaultValue fallback value on failure
   * @param session the session within which to cast values
   * @return the value corresponding to the selection
   * @throws InvalidTypeException on failure
   */
  private static Value selectDefault(Value value, Value[] idx, Value defaultValue, Session session)
  throws InvalidTypeException {
    if (defaultValue == null) {
      // select and selectDefault call each other once per index level. With a non-null default,
      // any exception at any deeper level yields the default. With a null default, exceptions
      // propagate.
      return select(value, idx, defaultValue, session);
    }
    else {
      try {
        return select(value, idx, defaultValue, session);
      }
      catch (Exception e) {
        // suppress
      }

      return defaultValue;
    }
  }

  /**
   * Select a reserved system property from the given Value.
   *
   * @param name index name (starts with '_')
   * @param value value to select on
   * @param idx next index or null
   * @param defaultValue fallback value
   * @param session the session within which to cast values
   * @return selected value
   */
  private static Value selectSystemProperty(String name, Value value, Value[] idx,
      Value defaultValue, Session session)
  throws InvalidTypeException {

    // System property names are matched case-insensitively, e.g. "_TYPE" equals "_type".
    name = name.toLowerCase();
    Type type = value.getType();

    if ("_type".equals(name)) {
      return selectDefault(Type.INTEGER.valueOf(Integer.valueOf(type.getTypeId().intValue())), idx, defaultValue, session);
    }
    else if ("_tprops".equals(name)) {
      NamedTypedValue[] tprops = type.getDatatype().getTypeProperties();
      if (tprops == null) {
        tprops = new NamedTypedValue[0];
      }
      String[] tpropsNames = new String[tprops.length];
      for (int i=0; i<tprops.length; i++) {
        tpropsNames[i] = tprops[i].getName();
      }
      return selectDefault(Type.LIST_OF_STRING.valueOf(tpropsNames), idx, defaultValue, session);
    }
    else if ("_tpropstype".equals(name)) {
      NamedTypedValue[] tprops = type.getDatatype().getTypeProperties();
      if (tprops == null) {
        tprops = new NamedTypedValue[0];
      }
      Integer[] tpropsTypes = new Integer[tprops.length];
      for (int i=0; i<tprops.length; i++) {
        tpropsTypes[i] = tprops[i].getInstanceType().intValue();
      }
      return selectDefault(Type.LIST_OF_INTEGER.valueOf(tpropsTypes), idx, defaultValue, session);
    }
    else if ("_iprops".equals(name)) {
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();
      String[] ipropsNames = null;
      if (iprops != null) {
        ipropsNames = new String[iprops.length];
        for (int i=0; i<iprops.length; i++) {
          ipropsNames[i] = iprops[i].getName();
        }
      }
      else {
        ipropsNames = new String[0];
      }
      return selectDefault(Type.LIST_OF_STRING.valueOf(ipropsNames), idx, defaultValue, session);
    }
    else if ("_ipropstype".equals(name)) {
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();
      Integer[] ipropsTypes = null;
      if (iprops != null) {
        ipropsTypes = new Integer[iprops.length];
        for (int i=0; i<iprops.length; i++) {
          ipropsTypes[i] = iprops[i].getInstanceType().intValue();
        }
      }
      else {
        ipropsTypes = new Integer[0];
      }
      return selectDefault(Type.LIST_OF_INTEGER.valueOf(ipropsTypes), idx, defaultValue, session);
    }
    else if ("_props".equals(name)) {
      // The names list holds type properties first, then instance properties. _propstype uses the
      // same order, so the two lists align by position.
      NamedTypedValue[] tprops = type.getDatatype().getTypeProperties();
      if (tprops == null) {
        tprops = new NamedTypedValue[0];
      }
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();
      if (iprops == null) {
        iprops = new NamedTypedValue[0];
      }
      NamedTypedValue[] temp = new NamedTypedValue[tprops.length + iprops.length];
      System.arraycopy(tprops, 0, temp, 0, tprops.length);
      System.arraycopy(iprops, 0, temp, tprops.length, iprops.length);
      iprops = temp;
      String[] ipropsNames = new String[iprops.length];
      for (int i=0; i<iprops.length; i++) {
        ipropsNames[i] = iprops[i].getName();
      }
      return selectDefault(Type.LIST_OF_STRING.valueOf(ipropsNames), idx, defaultValue, session);
    }
    else if ("_propstype".equals(name)) {
      NamedTypedValue[] tprops = type.getDatatype().getTypeProperties();
      if (tprops == null) {
        tprops = new NamedTypedValue[0];
      }
      NamedTypedValue[] iprops = type.getDatatype().getInstanceProperties();
      if (iprops == null) {
        iprops = new NamedTypedValue[0];
      }
      NamedTypedValue[] temp = new NamedTypedValue[tprops.length + iprops.length];
      System.arraycopy(tprops, 0, temp, 0, tprops.length);
      System.arraycopy(iprops, 0, temp, tprops.length, iprops.length);
      iprops = temp;

      Integer[] ipropsTypes = new Integer[iprops.length];
      for (int i=0; i<iprops.length; i++) {
        ipropsTypes[i] = iprops[i].getInstanceType().intValue();
      }
      return selectDefault(Type.LIST_OF_INTEGER.valueOf(ipropsTypes), idx, defaultValue, session);
    }
    else if ("_typename".equals(name)) {
      return selectDefault(Type.STRING.valueOf(type.getTypeName()), idx, defaultValue, session);
    }
    else if ("_typedescription".equals(name)) {
      return selectDefault(Type.STRING.valueOf(type.getDescription()), idx, defaultValue, session);
    }
    else if ("_mask".equals(name)) {
      return selectDefault(Type.STRING.valueOf(type.getDatatype().getMask()), idx, defaultValue, session);
    }
    else if ("_foundation".equals(name)) {
      return selectDefault(Type.INTEGER.valueOf(Integer.valueOf(type.getFoundation().getTypeId().intValue())), idx, defaultValue, session);
    }
    else if ("_base".equals(name)) {
      return selectDefault(Type.INTEGER.valueOf(Integer.valueOf(type.getBase().getTypeId().intValue())), idx, defaultValue, session);
    }
    else if ("_default".equals(name)) {
      return selectDefault(type.getDefault(), idx, defaultValue, session);
    }
    else if ("_null".equals(name)) {
      return selectDefault(type.valueOf(null), idx, defaultValue, session);
    }
    else if ("_length".equals(name)) {
      // This is the length of the list or string. Null lists and all other values give 0.
      int length = 0;
      if (type.isListType()) {
        Object array = value.getValue();
        if (array != null) {
          length = Array.getLength(array);
        }
      }
      else {
        Object v = value.getValue();
        if (v instanceof String) {
          length = ((String) v).length();
        }
      }
      return selectDefault(Type.INTEGER.valueOf(Integer.valueOf(length)), idx, defaultValue, session);
    }
    else if ("_ktype".equals(name)) {
      // Codes: 1 for Integer, 2 for Double, 3 for String, the negative for an array of that class,
      // and 0 for anything else, including null.
      int ktype = 0;
      Object v = value.getValue();
      if (v instanceof Integer) {
        ktype = 1;
      }
      else if (v instanceof Integer[]) {
        ktype = -1;
      }
      else if (v instanceof Double) {
        ktype = 2;
      }
      else if (v instanceof Double[]) {
        ktype = -2;
      }
      else if (v instanceof String) {
        ktype = 3;
      }
      else if (v instanceof String[]) {
        ktype = -3;
      }
      return selectDefault(Type.INTEGER.valueOf(Integer.valueOf(ktype)), idx, defaultValue, session);
    }
    else if ("_kstring".equals(name)) {
      return selectDefault(Type.STRING.valueOf(value.toString(session)), idx, defaultValue, session);
    }

    if (Data.selectNullFromInvalidField) {
      return Type.NULL.valueOf(null);
    }

    if (defaultValue != null) {
      IgnoredRuntimeException.signal();
    }

    throw new IllegalArgumentException("Invalid index: " +
        "Cannot index reserved system property '" + name + "'.");
  }

  // Support for bean indexing; handles both a single bean and an array of beans
  private static Value getBean(Value bean, String key) {
    Object acp = bean.getValue();

    if (acp instanceof TypedVariable) {
      try {
        return getBeanACP((TypedVariable) acp, key);
      }
      catch (InvalidTypeException e) {
        throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'", e);
      }
    }
    else {
      // Any non-TypedVariable value is treated as a TypedVariable array. Another class causes a
      // ClassCastException rather than the IllegalArgumentException below.
      try {
        return getListOfBeanACP((TypedVariable[]) acp, key);
      }
      catch (InvalidTypeException e) {
        throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'", e);
      }
    }
  }

  // Handles both a single bean and an array of beans
  private static Value getListOfBean(Value bean, String key) {
    Object acp = bean.getValue();

    // For a single bean, this resolves the same way as getBean: it reads from its children.
    if (acp instanceof TypedVariable) {
      try {
        return getListOfBeanACP((TypedVariable) acp, key);
      }
      catch (InvalidTypeException e) {
        throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'", e);
      }
    }
    else {
      try {
        return getListOfBeanACP((TypedVariable[]) acp, key);
      }
      catch (InvalidTypeException e) {
        throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'", e);
      }
    }
  }

  private static Value getBeanACP(TypedVariable acp, String key)
  throws InvalidTypeException {
    // Use children as opposed to context so bean does not need to be
    // linked-to a process instance
    TypedVariable[] ntv = acp.children();
    int length = ntv.length;
    for (int i=0; i<length; i++) {
      // Bean children are matched case-insensitively, and the first match wins.
      if (key.equalsIgnoreCase(ntv[i].getName())) {
        TypedVariable tv = ntv[i];
        return API.typedValueToValue(tv);
      }
    }

    throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'");
  }

  private static Value getListOfBeanACP(TypedVariable acp, String key)
  throws InvalidTypeException {
    TypedVariable[] ntv = acp.children();

    return getListOfBeanACP(ntv, key);
  }

  private static Value getListOfBeanACP(TypedVariable[] ntv, String key)
  throws InvalidTypeException {
    int length = ntv.length;
    for (int i=0; i<length; i++) {
      if (key.equalsIgnoreCase(ntv[i].getName())) {
        TypedVariable tv = ntv[i];
        return API.typedValueToValue(tv);
      }
    }

    throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'");
  }

  private final static String[] ANY_ATTRIBUTE_PATH_STRINGS = { "@attributes", "@anyAttribute" };

  public static final Dictionary selectAnyAttributeDictionary(Value possibleComponent) {
    Object possibleComponentRecord = possibleComponent.getValue();
    // Any step that is not the expected record or dictionary returns null instead of throwing.
    if (!(possibleComponentRecord instanceof Record)) { return null; }
    Record componentRecord = (Record)possibleComponentRecord;
    Type componentRecordType = componentRecord.getType();

    int index0 = componentRecordType.getInstancePropertyIndex(ANY_ATTRIBUTE_PATH_STRINGS[0]);

    if (index0 < 0) { return null; }

    Value possibleAttributes = componentRecord.getValueAtIndex(index0);
    Object possibleAttributesRecord = possibleAttributes.getValue();
    if (!(possibleAttributesRecord instanceof Record)) { return null; }
    Record attributesRecord = (Record)possibleAttributesRecord;
    Type attributesRecordType = attributesRecord.getType();

    int index1 = attributesRecordType.getInstancePropertyIndex(ANY_ATTRIBUTE_PATH_STRINGS[1]);

    if (index1 < 0) { return null; }

    Value anyAttribute = attributesRecord.getValueAtIndex(index1);
    Object possibleDictionary = anyAttribute.getValue();
    if (!(possibleDictionary instanceof Dictionary)) { return null; }

    return (Dictionary)possibleDictionary;
  }
}
