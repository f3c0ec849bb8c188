package com.torneno.core.expr.portable;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds one list value out of several values, choosing the narrowest type that holds them all.
 * <p>
 * Values of one type make a list of that type, and lists of one type are joined into one list.
 * Values of different types are cast to a common type where one exists (DATE with TIMESTAMP gives
 * TIMESTAMP, INTEGER with DOUBLE gives DOUBLE, ...), else they become a list of Variant.
 */
public final class Condense {

  /**
   * How condenseList treats elements that are lists themselves.
   */
  public enum CondenseMode {
    /**
     * Lists among the elements are joined into one flat list.
     */
    JOIN_LISTS,
    /**
     * The result keeps one entry per element: a list among the elements becomes one Variant entry
     * instead of being joined with the others.
     */
    RETAIN_STRUCTURE
  }

  /**
   * A group of types condenses to a set's result type only when every type present belongs to
   * that set.
   */
  private static final Set<Type> CONDENSE_TYPE_DATE = new HashSet<>(Arrays.asList(Type.DATE, Type.DATE_WITH_TZ));
  private static final Set<Type> CONDENSE_TYPE_TIMESTAMP = new HashSet<>(
      Arrays.asList(Type.DATE, Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ));
  private static final Set<Type> CONDENSE_TYPE_USER_OR_GROUP = new HashSet<>(
      Arrays.asList(Type.GROUP, Type.USERNAME, Type.USER_OR_GROUP));
  private static final Set<Type> CONDENSE_TYPE_DOCUMENT_OR_FOLDER = new HashSet<>(
      Arrays.asList(Type.DOCUMENT, Type.FOLDER, Type.DOCUMENT_OR_FOLDER));
  private static final Set<Type> CONDENSE_TYPE_STRING = new HashSet<>(Arrays.asList(Type.STRING, Type.CHARSTRING));
  private static final Set<Type> CONDENSE_TYPE_DOUBLE = new HashSet<>(
      Arrays.asList(Type.DOUBLE, Type.BIG_RATIONAL, Type.INTEGER));
  private static final Set<Type> CONDENSE_TYPE_BIG_RATIONAL = new HashSet<>(Arrays.asList(Type.BIG_RATIONAL, Type.INTEGER));

  private Condense() {
  }

  public static Value condenseList(Value[] body, Session session) {
    return condenseOrFlattenList(body, session, false, CondenseMode.JOIN_LISTS);
  }

  public static Value condenseList(Value[] body, Session session, CondenseMode mode) {
    return condenseOrFlattenList(body, session, false, mode);
  }

  /**
   * Joins the values like condenseList but takes a common type only for values of one type, dates
   * with dates, or strings with strings; anything else becomes a list of Variant.
   */
  public static Value flattenList(Value[] body, Session session) {
    return condenseOrFlattenList(body, session, true, CondenseMode.JOIN_LISTS);
  }

  public static Type condenseType(Value... values) {
    Type[] types = new Type[values.length];
    for (int i = 0; i < values.length; i++) {
      // A null Value counts as NULL, so it drops out with the other NULLs.
      types[i] = values[i] == null ? Type.NULL : values[i].getType();
    }
    return condenseType(types);
  }

  public static Type condenseValueType(Iterable<? extends Value> values) {
    List<Type> types = new ArrayList<>();
    for (Value value : values) {
      types.add(value == null ? Type.NULL : value.getType());
    }
    return condenseType(types);
  }

  public static Type condenseType(Type... types) {
    return condenseType(Arrays.asList(types));
  }

  public static Type condenseType(Iterable<? extends Type> types) {
    return condenseOrFlattenType(types, false);
  }

  public static Type flattenType(Iterable<? extends Type> types) {
    return condenseOrFlattenType(types, true);
  }

  /**
   * With flattenOnly set, only the single-type, NULL-dropping, date and string merges apply.
   * {DATE, TIMESTAMP} condenses to TIMESTAMP but flattens to VARIANT, and an empty input gives
   * VARIANT either way. A null entry counts as NULL.
   */
  private static Type condenseOrFlattenType(Iterable<? extends Type> types, boolean flattenOnly) {
    final Set<Type> utypes = new HashSet<>();
    for (Type type : types) {
      utypes.add(type == null ? Type.NULL : type);
    }
    // A single distinct type, which may be NULL itself, is returned as is.
    if (utypes.size() == 1) {
      return utypes.iterator().next();
    }
    // NULL is dropped before the set checks, so {NULL, DATE, TIMESTAMP} condenses to TIMESTAMP.
    if (utypes.remove(Type.NULL) && utypes.size() == 1) {
      return utypes.iterator().next();
    }
    // Sets are tried from narrow to wide; {DATE, DATE_WITH_TZ} gives DATE before the TIMESTAMP
    // set, which also holds both, is reached.
    if (isAll(utypes, CONDENSE_TYPE_DATE)) {
      return Type.DATE;
    }
    if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_TIMESTAMP)) {
      return Type.TIMESTAMP;
    }
    if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_USER_OR_GROUP)) {
      return Type.USER_OR_GROUP;
    }
    if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_DOCUMENT_OR_FOLDER)) {
      return Type.DOCUMENT_OR_FOLDER;
    }
    if (isAll(utypes, CONDENSE_TYPE_STRING)) {
      return Type.STRING;
    }
    // BIG_RATIONAL's set lies inside DOUBLE's, so it is tried first: {INTEGER, BIG_RATIONAL} gives
    // BIG_RATIONAL, while {INTEGER, DOUBLE} falls through to DOUBLE.
    if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_BIG_RATIONAL)) {
      return Type.BIG_RATIONAL;
    }
    if (!flattenOnly && isAll(utypes, CONDENSE_TYPE_DOUBLE)) {
      return Type.DOUBLE;
    }
    return Type.VARIANT;
  }

  private static boolean isAll(Set<Type> utypes, Set<Type> against) {
    // An empty set is "all of" nothing, so an input with no types falls through to VARIANT.
    if (utypes.isEmpty()) {
      return false;
    }
    return against.containsAll(utypes);
  }

  private static Value condenseOrFlattenList(Value[] inputBody, Session session, boolean flattenOnly, CondenseMode mode) {
    int length = inputBody.length;

    if (length == 0) {
      return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
    }

    // A missing element counts as a null value.
    Value[] body = inputBody;
    for (int i = 0; i < length; i++) {
      if (body[i] == null) {
        if (body == inputBody) {
          body = inputBody.clone();
        }
        body[i] = Type.NULL.valueOf(null);
      }
    }

    // Lists among the elements are kept whole, one Variant entry each, when the structure is to be
    // retained.
    if (mode == CondenseMode.RETAIN_STRUCTURE && hasList(body)) {
      Variant[] result = new Variant[length];
      for (int i = 0; i < length; i++) {
        result[i] = toVariant(body[i]);
      }
      return Type.LIST_OF_VARIANT.valueOf(result);
    }

    // We can only condense lists when all of the values are of the same type.
    Set<Type> utype = new HashSet<>();
    Type rep = null; // representative type
    for (Value check : body) {
      Type type = check.getType();
      if (!Type.NULL.equals(type)) {
        rep = type;
      }
      utype.add(type);
    }

    if (utype.size() == 2 && rep != null && utype.contains(Type.NULL)) {
      // NULL elements take the null of the other type, so {1, null} stays a list of integers
      // when the other elements share one type.
      Value nullOfRep = rep.valueOf(rep.nullOf());
      body = body.clone();
      for (int i = 0; i < length; i++) {
        if (Type.NULL.equals(body[i].getType())) {
          body[i] = nullOfRep;
        }
      }
      utype.remove(Type.NULL);
    }

    if (utype.size() == 1) {
      // The common case: all entries of the body are of the same type.
      Type componentType = utype.iterator().next();
      if (componentType.isListType()) {
        if (length == 1) {
          return body[0];
        }
        Type listType = componentType;
        componentType = componentType.typeOf();

        // join the elements of all sublists
        List<Object> list = new ArrayList<>();
        for (Value sublist : body) {
          addElements(list, sublist.getValue());
        }
        return listType.valueOf(list.toArray(componentType.newArray(list.size())));
      }

      Type listType;
      try {
        listType = componentType.listOf();
        if (listType == null) {
          throw new NullPointerException("Invalid type(s) in condensed list.  Cannot take list of " + componentType + ".");
        }
      } catch (InvalidTypeException e) {
        // The component type has no list type (usually DEFERRED).
        listType = Type.DEFERRED;
      }

      if (Type.DEFERRED.equals(listType)) {
        Variant[] result = new Variant[length];
        for (int i = 0; i < length; i++) {
          result[i] = toVariant(body[i]);
        }
        return Type.LIST_OF_VARIANT.valueOf(result);
      }
      // build a typed list from the scalar values
      Object result = componentType.newArray(length);
      for (int i = 0; i < length; i++) {
        Array.set(result, i, body[i].getValue());
      }
      return listType.valueOf(result);
    }

    // The values are not all of the same type; they may still share one element type, when all
    // elements or all list element types are one type.
    Type ctype = null;
    Set<Type> utypeof = new HashSet<>(); // the unique types of the elements
    Set<Type> alltypeof = new HashSet<>(); // the unique element types of the list types
    Type utypeofElement = null;
    Type alltypeofElement = null;

    // Empty Variant sublists add nothing to a condensed or unnested result.
    boolean eliminatedEmptyVariant = false;

    if (!flattenOnly) {
      for (Value check : body) {
        Type checkType = check.getType();
        Type checkTypeOf = Type.DICTIONARY.equals(checkType) ? Type.DICTIONARY : checkType.typeOf();
        alltypeofElement = checkTypeOf;
        if (checkType.isListType()) {
          if (Type.VARIANT.equals(checkTypeOf)) {
            Object listOfVariant = check.getValue();
            if (listOfVariant != null && Array.getLength(listOfVariant) == 0) {
              eliminatedEmptyVariant = true;
              continue;
            }
          }
          utypeofElement = checkTypeOf;
        } else {
          utypeofElement = checkType;
        }
        utypeof.add(utypeofElement);
        alltypeof.add(alltypeofElement);
      }
    }
    // If the data held only empty Variant lists, Variant is the element type.
    if (eliminatedEmptyVariant && utypeof.isEmpty()) {
      utypeofElement = Type.VARIANT;
      utypeof.add(Type.VARIANT);
      alltypeof.add(Type.LIST_OF_VARIANT);
    }

    if (utypeof.size() == 1) {
      ctype = utypeofElement;
    } else if (alltypeof.size() == 1) {
      // all of the list types make up a single type of list
      ctype = alltypeofElement;
    }

    // Convert the unique types to their scalar types.
    Set<Type> scalarUTypes = new HashSet<>();
    for (Type type : utype) {
      scalarUTypes.add(type.isListType() ? type.typeOf() : type);
    }

    Type ct = flattenOnly ? flattenType(scalarUTypes) : condenseType(scalarUTypes);

    // With a common type, join the values into a list of that type.
    try {
      if (ctype != null && (Type.VARIANT.equals(ct) || ct.equals(ctype))) {
        Type type = ctype.listOf();
        List<Object> list = new ArrayList<>();
        for (Value sublist : body) {
          addElements(list, sublist.getValue());
        }
        return type.valueOf(list.toArray(ctype.newArray(list.size())));
      }
    } catch (RuntimeException re) {
      // fall through to the general case
    }

    // There is no common type, or it cannot be taken: fall back to Variants, unless the values
    // are all numbers.
    ctype = Type.VARIANT;

    if (Type.VARIANT.equals(ct) && !flattenOnly) {
      if (areNumericValues(body)) {
        boolean number = true;
        boolean integer = false;
        boolean doublefp = false;
        boolean hasarray = false;

        for (int i = 0; i < length; i++) {
          Object v = body[i].getValue();
          if (v instanceof Integer) {
            integer = true;
          } else if (v instanceof Integer[]) {
            integer = true;
            hasarray = true;
          } else if (v instanceof Double) {
            doublefp = true;
          } else if (v instanceof Double[]) {
            doublefp = true;
            hasarray = true;
          } else {
            number = false;
          }
        }
        if (number) {
          if (doublefp) {
            ctype = Type.DOUBLE;
          } else if (integer) {
            ctype = Type.INTEGER;
          }
        }
        if (hasarray) {
          try {
            Type type = ctype.listOf();
            List<Object> list = new ArrayList<>();
            for (Value sublist : body) {
              Type sublistType = sublist.getType();
              Object array = sublist.getValue();
              if (array == null) {
                // a top-level null is kept as a null entry
                list.add(null);
              } else if (array.getClass().isArray()) {
                Type sublistTypeof = sublistType.typeOf();
                int sublength = Array.getLength(array);
                for (int i = 0; i < sublength; i++) {
                  Value itemValue = sublistTypeof.valueOf(Array.get(array, i));
                  list.add(ctype.cast(itemValue, session).getValue());
                }
              } else {
                list.add(ctype.cast(sublistType.valueOf(array), session).getValue());
              }
            }
            return type.valueOf(list.toArray(ctype.newArray(list.size())));
          } catch (InvalidTypeException e) { // cast to common type failed
            return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
          }
        }
      }
    } else {
      ctype = ct;
    }

    // Cast all values to the common list type and join them.
    try {
      Type type = ctype.listOf();
      Type[] from = new Type[length];
      Object[] value = new Object[length];
      for (int i = 0; i < length; i++) {
        from[i] = body[i].getType();
        value[i] = body[i].getValue();
      }

      Object[] allLists = Data.cast(type, from, value, session);

      List<Object> list = new ArrayList<>();
      for (Object array : allLists) {
        addElements(list, array);
      }
      return type.valueOf(list.toArray(ctype.newArray(list.size())));
    } catch (InvalidTypeException e) { // cast to common type failed
      Variant[] result = new Variant[length];
      for (int i = 0; i < length; i++) {
        result[i] = toVariant(body[i]);
      }
      return Type.LIST_OF_VARIANT.valueOf(result);
    }
  }

  /**
   * Adds the elements of an array, or the object itself when it is no array; a top-level null is
   * kept as a null entry.
   */
  private static void addElements(List<Object> list, Object array) {
    if (array == null) {
      list.add(null);
    } else if (array.getClass().isArray()) {
      int sublength = Array.getLength(array);
      for (int i = 0; i < sublength; i++) {
        list.add(Array.get(array, i));
      }
    } else {
      list.add(array);
    }
  }

  private static Variant toVariant(Value value) {
    return value.getValue() instanceof Variant ? (Variant) value.getValue() : new Variant(value);
  }

  private static boolean hasList(Value[] body) {
    for (Value value : body) {
      if (value.getType().isListType()) {
        return true;
      }
    }
    return false;
  }

  private static boolean areNumericValues(Value[] body) {
    for (Value value : body) {
      if (value != null && value.getType().isListType()) {
        return false;
      }
    }
    return true;
  }
}
