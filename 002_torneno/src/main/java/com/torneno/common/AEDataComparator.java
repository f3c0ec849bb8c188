package com.torneno.common;

import com.torneno.core.API;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.mapper.Converter;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.type.AppianTypeLong;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Orders Appian data values of mixed runtime types. Each typed comparison replaces a null with a
 * per-type sentinel, except the array and map comparisons, where a null array or map always sorts
 * last.
 */
public abstract class AEDataComparator<T> implements Comparator<T> {

  private static final LocalObject NULL_LOCAL_OBJECT;
  private static final Date NULL_DATE;
  private static final String NULL_STRING;
  private static final Long NULL_INTEGER_LONG;
  private static final Integer NULL_INTEGER;
  private static final Double NULL_DOUBLE;
  private static final Map<Integer, Long> localObjectMap;
  private static final Map<Integer, Long> localObjectInArrayMap;
  private static final DefaultAEDataComparator INSTANCE;
  static {
    NULL_STRING = "";
    // Negative infinity makes a null Double sort before every finite number and tie with an
    // explicit negative infinity.
    NULL_DOUBLE = Double.NEGATIVE_INFINITY;
    NULL_INTEGER_LONG = Converter.NULL_INTEGER_LONG;
    NULL_INTEGER = Converter.NULL_INTEGER;
    NULL_LOCAL_OBJECT = new LocalObject();
    NULL_LOCAL_OBJECT.setType(NULL_INTEGER_LONG.intValue());
    NULL_LOCAL_OBJECT.setId(NULL_INTEGER_LONG);
    NULL_LOCAL_OBJECT.setStringId(NULL_STRING);
    // A time of Long.MIN_VALUE milliseconds makes a null Date the earliest possible date, equal to
    // any Date holding that same instant.
    NULL_DATE = new Date(Long.MIN_VALUE);
    // Maps LocalObject kinds to Appian type ids. Single LocalObjects are ordered first by these
    // numeric ids, and any kind not listed maps to NULL_INTEGER_LONG.
    localObjectMap = new HashMap<Integer, Long>();
    localObjectMap.put(ObjectTypeMapping.TYPE_USER, AppianTypeLong.USERNAME);
    localObjectMap.put(ObjectTypeMapping.TYPE_GROUP, AppianTypeLong.GROUP);
    localObjectMap.put(ObjectTypeMapping.TYPE_DOCUMENT, AppianTypeLong.DOCUMENT);
    localObjectMap.put(ObjectTypeMapping.TYPE_FOLDER, AppianTypeLong.FOLDER);
    localObjectMap.put(ObjectTypeMapping.TYPE_EMAIL_ADDRESS, AppianTypeLong.EMAIL_ADDRESS);
    // Separate rank used only for LocalObjects inside arrays: groups, folders, documents, then
    // null or unlisted kinds at rank 3, then users and e-mail addresses.
    localObjectInArrayMap = new HashMap<Integer, Long>();
    localObjectInArrayMap.put(ObjectTypeMapping.TYPE_GROUP, 0l);
    localObjectInArrayMap.put(ObjectTypeMapping.TYPE_FOLDER, 1l);
    localObjectInArrayMap.put(ObjectTypeMapping.TYPE_DOCUMENT, 2l);
    localObjectInArrayMap.put(NULL_INTEGER, 3l);
    localObjectInArrayMap.put(ObjectTypeMapping.TYPE_USER, 4l);
    localObjectInArrayMap.put(ObjectTypeMapping.TYPE_EMAIL_ADDRESS, 5l);
    INSTANCE = new DefaultAEDataComparator();
  }

  /**
   * Dispatches on runtime type. Arrays come before scalars, and within each group the order is
   * Long, Double, String, Date, LocalObject, Map, then anything else. The value of the earlier
   * type sorts first, so compare(5L, "a") is -1 and compare("a", 5L) is 1. When the other side is
   * null the typed overload decides, so a null does not always sort last here.
   */
  @SuppressWarnings({
    "unchecked",
    "rawtypes"
  })
  protected int valueCompareTo(Object v1, Object v2) {
    // Also covers both arguments being null.
    if (v1 == v2) return 0;

    if (v1 instanceof Object[]) {
      // Mismatched array types: the typed array on the left sorts first, on the right sorts last.
      if (v1 instanceof Long[])
        return (null != v2 && !(v2 instanceof Long[])) ? -1 : arrayCompareTo((Long[]) v1, (Long[]) v2);
      if (v2 instanceof Long[]) return (null == v1) ? arrayCompareTo((Long[]) v1, (Long[]) v2) : 1;

      if (v1 instanceof Double[])
        return (null != v2 && !(v2 instanceof Double[])) ? -1 : arrayCompareTo((Double[]) v1, (Double[]) v2);
      if (v2 instanceof Double[]) return (null == v1) ? arrayCompareTo((Double[]) v1, (Double[]) v2) : 1;

      if (v1 instanceof String[])
        return (null != v2 && !(v2 instanceof String[])) ? -1 : arrayCompareTo((String[]) v1, (String[]) v2);
      if (v2 instanceof String[]) return (null == v1) ? arrayCompareTo((String[]) v1, (String[]) v2) : 1;

      if (v1 instanceof Date[])
        return (null != v2 && !(v2 instanceof Date[])) ? -1 : arrayCompareTo((Date[]) v1, (Date[]) v2);
      if (v2 instanceof Date[]) return (null == v1) ? arrayCompareTo((Date[]) v1, (Date[]) v2) : 1;

      if (v1 instanceof LocalObject[])
        return (null != v2 && !(v2 instanceof LocalObject[])) ? -1 : arrayCompareTo((LocalObject[]) v1, (LocalObject[]) v2);
      if (v2 instanceof LocalObject[]) return (null == v1) ? arrayCompareTo((LocalObject[]) v1, (LocalObject[]) v2) : 1;

      if (v1 instanceof Map[]) return (null != v2 && !(v2 instanceof Map[])) ? -1 : arrayCompareTo((Map[]) v1, (Map[]) v2);
      if (v2 instanceof Map[]) return (null == v1) ? arrayCompareTo((Map[]) v1, (Map[]) v2) : 1;

      return (null != v2 && !(v2 instanceof Object[])) ? -1 : arrayCompareTo((Object[]) v1, (Object[]) v2);
    }
    // Any array sorts before any non-null value that is not an array.
    if (v2 instanceof Object[]) return (null == v1) ? arrayCompareTo((Object[]) v1, (Object[]) v2) : 1;
    if (v1 instanceof Long)
      return (null != v2 && !(v2 instanceof Long)) ? -1 : valueCompareTo((Long) v1, (Long) v2);
    if (v2 instanceof Long) return (null == v1) ? valueCompareTo((Long) v1, (Long) v2) : 1;

    if (v1 instanceof Double)
      return (null != v2 && !(v2 instanceof Double)) ? -1 : valueCompareTo((Double) v1, (Double) v2);
    if (v2 instanceof Double) return (null == v1) ? valueCompareTo((Double) v1, (Double) v2) : 1;

    if (v1 instanceof String)
      return (null != v2 && !(v2 instanceof String)) ? -1 : valueCompareTo((String) v1, (String) v2);
    if (v2 instanceof String) return (null == v1) ? valueCompareTo((String) v1, (String) v2) : 1;

    if (v1 instanceof Date)
      return (null != v2 && !(v2 instanceof Date)) ? -1 : valueCompareTo((Date) v1, (Date) v2);
    if (v2 instanceof Date) return (null == v1) ? valueCompareTo((Date) v1, (Date) v2) : 1;

    if (v1 instanceof LocalObject)
      return (null != v2 && !(v2 instanceof LocalObject)) ? -1 : valueCompareTo((LocalObject) v1, (LocalObject) v2);
    if (v2 instanceof LocalObject) return (null == v1) ? valueCompareTo((LocalObject) v1, (LocalObject) v2) : 1;

    if (v1 instanceof Map) return (null != v2 && !(v2 instanceof Map)) ? -1 : valueCompareTo((Map) v1, (Map) v2);
    if (v2 instanceof Map) return (null == v1) ? valueCompareTo((Map) v1, (Map) v2) : 1;

    // Null sorts last
    if (null == v1) return 1;
    if (null == v2) return -1;
    // Only reached with two non-null values of unlisted types. CompareToBuilder casts the left one
    // to Comparable, so values that are not Comparable throw ClassCastException.
    return new CompareToBuilder().append(v1, v2).toComparison();
  }

  /*
   * Ordered comparison of two Longs returning int less than, greater than, or
   * equal to zero. Null is treated as Converter.NULL_INTEGER_LONG.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RC_REF_COMPARISON", justification = "the v1==v2 is just an initial ref check, other cases are handled later")
  final protected int valueCompareTo(Long v1, Long v2) {
    if (v1 == v2) return 0;
    if (null == v1) v1 = NULL_INTEGER_LONG;
    if (null == v2) v2 = NULL_INTEGER_LONG;
    return v1.compareTo(v2);
  }

  /*
   * Ordered comparison of two Doubles returning int less than, greater than,
   * or equal to zero. Null is treated as negative infinity.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RC_REF_COMPARISON", justification = "the v1==v2 is just an initial ref check, other cases are handled later")
  final protected int valueCompareTo(Double v1, Double v2) {
    if (v1 == v2) return 0;
    if (null == v1) v1 = NULL_DOUBLE;
    if (null == v2) v2 = NULL_DOUBLE;
    // Double.compareTo puts NaN above positive infinity and -0.0 below 0.0, unlike the primitive
    // operators.
    return v1.compareTo(v2);
  }

  /*
   * Case-insensitive ordered comparison of two strings returning int less than,
   * greater than, or equal to zero. Null is treated as the empty string.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES_COMPARING_PARAMETER_STRING_WITH_EQ", justification = "the v1==v2 is just an initial ref check, other cases are handled later")
  final protected int valueCompareTo(String v1, String v2) {
    if (v1 == v2) return 0;
    if (null == v1) v1 = NULL_STRING;
    if (null == v2) v2 = NULL_STRING;
    // Case-insensitive, so "ABC" and "abc" compare equal and a sort treats them as ties.
    return v1.compareToIgnoreCase(v2);
  }

  /*
   * Ordered comparison of two dates returning int less than, greater than, or
   * equal to zero. Null is treated as the earliest date.
   */
  final protected int valueCompareTo(Date v1, Date v2) {
    if (v1 == v2) return 0;
    if (null == v1) v1 = NULL_DATE;
    if (null == v2) v2 = NULL_DATE;
    long t1 = v1.getTime();
    long t2 = v2.getTime();
    // Compares instead of subtracting. With the Long.MIN_VALUE sentinel, t1 - t2 could overflow
    // and flip the sign.
    return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
  }

  /*
   * Ordered comparison of two Appian Values by the contents of their typed
   * values. Null is treated as the null-typed value.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RC_REF_COMPARISON", justification = "the v1==v2 is just an initial ref check, other cases are handled later")
  final protected int valueCompareTo(Value v1, Value v2) {
    if (v1 == v2) return 0;
    if (null == v1) v1 = Type.NULL.valueOf(null);
    if (null == v2) v2 = Type.NULL.valueOf(null);
    // Both sides are unwrapped to plain Java values and ordered by the Object dispatch.
    PortableTypedValue tv1 = API.valueToTypedValue(v1);
    PortableTypedValue tv2 = API.valueToTypedValue(v2);
    return valueCompareTo(tv1.getValue(), tv2.getValue());
  }

  /**
   * Any type missing from localObjectMap, including a null type, maps to NULL_INTEGER_LONG, so all
   * such kinds tie at the type step.
   */
  final protected Long getAppianTypeFromLocalObjectType(Integer type) {
    Long atype;
    if (null == (atype = localObjectMap.get(type))) return NULL_INTEGER_LONG;
    return atype;
  }

  /**
   * Orders single LocalObjects by Appian type id, then by id. A null object is replaced by
   * NULL_LOCAL_OBJECT before either step.
   */
  final protected int valueCompareTo(LocalObject lo1, LocalObject lo2) {
    if (lo1 == lo2) return 0;
    if (null == lo1) lo1 = NULL_LOCAL_OBJECT;
    if (null == lo2) lo2 = NULL_LOCAL_OBJECT;

    Long loType1 = getAppianTypeFromLocalObjectType(lo1.getType());
    Long loType2 = getAppianTypeFromLocalObjectType(lo2.getType());
    // Kinds are therefore ordered by their numeric AppianTypeLong values, not by the array rank
    // table.
    int c = loType1.compareTo(loType2);
    if (0 != c) return c;

    // Users and e-mail addresses are compared by string id, other objects by numeric id
    if (AppianTypeLong.USERNAME.equals(loType1) || AppianTypeLong.EMAIL_ADDRESS.equals(loType1)) {
      String stringId1 = lo1.getStringId();
      String stringId2 = lo2.getStringId();
      return valueCompareTo(stringId1, stringId2);
    }
    Long id1 = lo1.getId();
    Long id2 = lo2.getId();
    return valueCompareTo(id1, id2);
  }

  /*
   * Recursively order two maps. Null is last.
   */
  @SuppressWarnings({
    "unchecked",
    "rawtypes"
  })
  final protected int valueCompareTo(Map m1, Map m2) {
    if (m1 == m2) return 0;

    if (null == m1) return 1;
    if (null == m2) return -1;

    // Comparison by content
    Set keySet = m1.keySet();

    // Only m1's keys are visited, and a key absent from m2 reads as null there. Keys found only in
    // m2 count only through the size check below. Which differing key decides depends on m1's
    // iteration order.
    for (Object key : keySet) {
      Object v1 = m1.get(key);
      Object v2 = m2.get(key);
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    // Comparison by size
    int a1s = m1.size();
    int a2s = m2.size();

    // Content ties are broken by size: {a=1} against {a=1, b=2} gives -1.
    return (a1s == a2s ? 0 : (a1s < a2s ? -1 : 1));
  }

  /*
   * Recursively order two arrays of values. Null is last and zero-length is
   * first.
   */
  @SuppressWarnings("null")
  final protected int arrayCompareTo(Long[] a1, Long[] a2) {
    if (a1 == a2) return 0;

    if (null == a1) return 1;
    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;
    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;

      if (0 == a2l) return 1;

      // A shared prefix is decided by length: [1, 2] against [1, 2, 3] gives -1.
      length = Math.min(a1l, a2l);
    }
    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Long v1 = a1[i];
      Long v2 = a2[i];
      // Elements follow the Long rules, so a null element acts as NULL_INTEGER_LONG rather than
      // sorting last as a null array does.
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    // Comparison of arraylengths (important since the first shorterlength items can match)
    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /*
   * Recursively order two arrays of values. Null is last and zero-length is
   * first.
   */
  final protected int arrayCompareTo(Double[] a1, Double[] a2) {
    if (a1 == a2) return 0;
    if (null == a1) return 1;
    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;
    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }
    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Double v1 = a1[i];
      Double v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    // Comparison of arraylengths (important since the first shorterlength items can match)
    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /*
   * Recursively order two arrays of values. Null is last and zero-length is
   * first.
   */
  final protected int arrayCompareTo(Date[] a1, Date[] a2) {
    if (a1 == a2) return 0;
    if (null == a1) return 1;
    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;
    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }

    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Date v1 = a1[i];
      Date v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /*
   * Recursively order two arrays of values. Null is last and zero-length is
   * first.
   */
  final protected int arrayCompareTo(Value[] a1, Value[] a2) {
    if (a1 == a2) return 0;
    // Null is bigger than any array.
    if (null == a1) return 1;
    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;
    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }

    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Value v1 = a1[i];
      Value v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /**
   * Kinds missing from the rank table fall back to the null rank 3, which places them between
   * documents and users.
   */
  private final Long getAppianTypeFromLocalObjectTypeInArray(Integer type) {
    Long atype;
    if (null == (atype = localObjectInArrayMap.get(type))) return localObjectInArrayMap.get(NULL_INTEGER);
    return atype;
  }

  private final int valueCompareToLocalObjectInArray(LocalObject lo1, LocalObject lo2) {
    if (lo1 == lo2) return 0;
    if (null == lo1) lo1 = NULL_LOCAL_OBJECT;
    if (null == lo2) lo2 = NULL_LOCAL_OBJECT;

    // Ranks come from the array table, so inside arrays groups sort before users whatever their
    // Appian type ids.
    Long loType1 = getAppianTypeFromLocalObjectTypeInArray(lo1.getType());
    Long loType2 = getAppianTypeFromLocalObjectTypeInArray(lo2.getType());
    int c = loType1.compareTo(loType2);
    if (0 != c) return c;

    // Users and e-mail addresses are compared by string id, other objects by numeric id
    if (ObjectTypeMapping.TYPE_USER == lo1.getType() || ObjectTypeMapping.TYPE_EMAIL_ADDRESS == lo1.getType()) {
      String stringId1 = lo1.getStringId();
      String stringId2 = lo2.getStringId();
      return valueCompareTo(stringId1, stringId2);
    }
    Long id1 = lo1.getId();
    Long id2 = lo2.getId();
    return valueCompareTo(id1, id2);
  }

  /**
   * Elements use the array rank order, so the same two LocalObjects can order differently alone
   * than as array elements.
   */
  final protected int arrayCompareTo(LocalObject[] a1, LocalObject[] a2) {
    if (a1 == a2) return 0;
    // Null is bigger than any array.
    if (null == a1) return 1;
    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;
    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }

    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      LocalObject v1 = a1[i];
      LocalObject v2 = a2[i];
      int cv = valueCompareToLocalObjectInArray(v1, v2);
      if (0 != cv) return cv;
    }

    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  @SuppressWarnings("rawtypes")
  final protected int arrayCompareTo(Map[] a1, Map[] a2) {
    if (a1 == a2) return 0;
    if (null == a1) return 1;
    if (null == a2) return -1;

    // Result of shorter-array
    int c = 0;
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;

    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }

    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Map v1 = a1[i];
      Map v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    // Comparison of arraylengths (important since the shorterlength itmes can match)
    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /**
   * Elements go through the Object dispatch, so mixed element types follow its type order.
   */
  final protected int arrayCompareTo(Object[] a1, Object[] a2) {
    if (a1 == a2) return 0;
    if (null == a1) return 1;
    if (null == a2) return -1;

    // Result of shorter-array
    int c = 0;
    int a1l = a1.length;
    int length = a1l;
    int a2l = a2.length;

    // Arrays are different sizes
    if (a1l != a2l) {
      // Zero length array is the minimum
      if (0 == a1l) return -1;
      if (0 == a2l) return 1;
      length = Math.min(a1l, a2l);
    }

    // Comparison of array contents
    for (int i = 0; i < length; i++) {
      Object v1 = a1[i];
      Object v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }

    // Comparison of arraylengths (important since the shorterlength itmes can match)
    return (a1l == a2l) ? c : (a1l < a2l ? -1 : 1);
  }

  /*
   * Recursively order two arrays of values. Null is last and zero-length
   * comes after any non-empty array.
   */
  @SuppressWarnings("null")
  final protected int arrayCompareTo(String[] a1, String[] a2) {
    if (a1 == a2) return 0;

    if (null == a1) return 1;

    if (null == a2) return -1;

    int c = 0; // Result of shorter-array
    int length = a1.length;
    // Arrays are different sizes
    if (a1.length != a2.length) {
      // Zero length array is the maximum
      if (0 == a1.length) return 1;

      if (0 == a2.length) return -1;

      // When one array is a prefix of the other, the shorter sorts first: ["a"] against ["a", "b"]
      // gives -1, while [] against ["a"] gives 1.
      if (a1.length > a2.length) {
        c = 1;
        length = a2.length;
      } else {
        c = -1;
        length = a1.length;
      }
    }

    for (int i = 0; i < length; i++) {
      String v1 = a1[i];
      String v2 = a2[i];
      int cv = valueCompareTo(v1, v2);
      if (0 != cv) return cv;
    }
    return c;
  }

  /**
   * Raw subclass whose overloads are picked by static argument types at compile time. Calls
   * through the Comparator interface, as from a sort, always reach compare(Object, Object) and its
   * runtime dispatch. Maps have no overload of their own and take that path.
   */
  public static class DefaultAEDataComparator extends AEDataComparator {
    @Override
    public int compare(Object v1, Object v2) {
      return valueCompareTo(v1, v2);
    }

    /**
     * Reached only with arguments statically typed as Value. A Value passed as Object takes the
     * Object dispatch instead.
     */
    public int compare(Value v1, Value v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(Long v1, Long v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(Date v1, Date v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(String v1, String v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(Double v1, Double v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(LocalObject v1, LocalObject v2) {
      return valueCompareTo(v1, v2);
    }

    public int compare(Object[] v1, Object[] v2) {
      return arrayCompareTo(v1, v2);
    }

    public int compare(Long[] v1, Long[] v2) {
      return arrayCompareTo(v1, v2);
    }

    public int compare(Date[] v1, Date[] v2) {
      return arrayCompareTo(v1, v2);
    }

    public int compare(String[] v1, String[] v2) {
      return arrayCompareTo(v1, v2);
    }

    public int compare(Double[] v1, Double[] v2) {
      return arrayCompareTo(v1, v2);
    }

    public int compare(LocalObject[] v1, LocalObject[] v2) {
      return arrayCompareTo(v1, v2);
    }

  }

  /**
   * One shared instance, created in the static initializer, with no fields of its own.
   */
  public static DefaultAEDataComparator getDefaultAEDataComparator() {
    return INSTANCE;
  }
}
