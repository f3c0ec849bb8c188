package com.torneno.core.util;

import com.torneno.core.API;
import com.torneno.core.expr.portable.PortableLocalObject;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.StorageVariantLocalObject;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Compares two data values of the Appian Expression Engine.
 * <p>
 * Values of different kinds are ordered by kind: arrays first, then Long, Double, String, Date,
 * PortableLocalObject and Map values, then any other Comparable value.
 * <p>
 * Two values are equivalent if compare between these two values relative to each other returns a zero magnitude value.
 */
public abstract class AEDataComparator<T> implements Comparator<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private static PortableLocalObject NULL_LOCAL_OBJECT;

    /**
     * Created on the first comparison that meets a null local object, so that comparison needs an
     * evaluation environment thunk. Later calls reuse the same instance.
     */
    private static PortableLocalObject getNullLocalObject() {
        if (NULL_LOCAL_OBJECT != null) {
            return NULL_LOCAL_OBJECT;
        }
        NULL_LOCAL_OBJECT = EvaluationEnvironment.getThunk().newNullLocalObject();
        return NULL_LOCAL_OBJECT;
    }

    private static final Date NULL_DATE = new Date(Long.MIN_VALUE);
    /**
     * Integer.MIN_VALUE widened to long. A null Long therefore ties with -2147483648L and sorts
     * after smaller longs such as Long.MIN_VALUE.
     */
    private static final Long NULL_INTEGER_LONG = (long) Integer.MIN_VALUE;
    /**
     * Also the key in localObjectInArrayMap for the rank given to unlisted local object types.
     */
    private static final Integer NULL_INTEGER = Integer.MIN_VALUE;
    /**
     * A null Double ties with negative infinity and sorts before every finite value.
     */
    private static final Double NULL_DOUBLE = Double.NEGATIVE_INFINITY;
    private static final String NULL_STRING = "";

    private static final Map<Integer, Long> localObjectMap;
    // sort order of local object types when compared within arrays
    private static final Map<Integer, Long> localObjectInArrayMap;
    static {
        // Maps a local object type to an Appian type id. Single local objects are ordered by these
        // ids, and unlisted types fall back to NULL_INTEGER_LONG.
        localObjectMap = new HashMap<Integer, Long>();
        localObjectMap.put(StorageVariantLocalObject.TYPE_USER, AppianTypeLong.USERNAME);
        localObjectMap.put(StorageVariantLocalObject.TYPE_GROUP, AppianTypeLong.GROUP);
        localObjectMap.put(StorageVariantLocalObject.TYPE_DOCUMENT, AppianTypeLong.DOCUMENT);
        localObjectMap.put(StorageVariantLocalObject.TYPE_FOLDER, AppianTypeLong.FOLDER);
        localObjectMap.put(StorageVariantLocalObject.TYPE_EMAIL_ADDRESS, AppianTypeLong.EMAIL_ADDRESS);

        // Ranks for elements of local object arrays: group, folder, document, unlisted types,
        // user, email address. This order differs from the order of single values.
        localObjectInArrayMap = new HashMap<Integer, Long>();
        localObjectInArrayMap.put(StorageVariantLocalObject.TYPE_GROUP, 0L);
        localObjectInArrayMap.put(StorageVariantLocalObject.TYPE_FOLDER, 1L);
        localObjectInArrayMap.put(StorageVariantLocalObject.TYPE_DOCUMENT, 2L);
        localObjectInArrayMap.put(NULL_INTEGER, 3L);
        localObjectInArrayMap.put(StorageVariantLocalObject.TYPE_USER, 4L);
        localObjectInArrayMap.put(StorageVariantLocalObject.TYPE_EMAIL_ADDRESS, 5L);
    }

    /** compares based upon data-value logical equivalent */
    protected int valueCompareTo(Object v1, Object v2) {
        // Also returns 0 when both are null.
        if (v1 == v2) {
            return 0;
        }

        // arrays: compared as arrays
        if (v1 instanceof Object[]) {
            // Array kinds rank Long[], Double[], String[], Date[], PortableLocalObject[], Map[],
            // then any other Object[]. Each specific check must come before the final generic
            // Object[] branch, because each of these arrays is also an Object[]. A null v2 goes to
            // the array compare, where a null list sorts after any array. An atomic v2 sorts after
            // the array.
            if (v1 instanceof Long[]) {
                return (null == v2 || v2 instanceof Long[]) ? arrayCompareTo((Long[]) v1, (Long[]) v2) : -1;
            }
            if (v2 instanceof Long[]) {
                return 1;
            }
            if (v1 instanceof Double[]) {
                return (null == v2 || v2 instanceof Double[]) ? arrayCompareTo((Double[]) v1, (Double[]) v2) : -1;
            }
            if (v2 instanceof Double[]) {
                return 1;
            }
            if (v1 instanceof String[]) {
                return (null == v2 || v2 instanceof String[]) ? arrayCompareTo((String[]) v1, (String[]) v2) : -1;
            }
            if (v2 instanceof String[]) {
                return 1;
            }
            if (v1 instanceof Date[]) {
                return (null == v2 || v2 instanceof Date[]) ? arrayCompareTo((Date[]) v1, (Date[]) v2) : -1;
            }
            if (v2 instanceof Date[]) {
                return 1;
            }
            if (v1 instanceof PortableLocalObject[]) {
                return (null == v2 || v2 instanceof PortableLocalObject[]) ? arrayCompareTo((PortableLocalObject[]) v1, (PortableLocalObject[]) v2) : -1;
            }
            if (v2 instanceof PortableLocalObject[]) {
                return 1;
            }
            if (v1 instanceof Map[]) {
                return (null == v2 || v2 instanceof Map[]) ? arrayCompareTo((Map[]) v1, (Map[]) v2) : -1;
            }
            if (v2 instanceof Map[]) {
                return 1;
            }
            return (null == v2 || v2 instanceof Object[]) ? arrayCompareTo((Object[]) v1, (Object[]) v2) : -1;
        }
        // v1 is not an array here. A null v1 is treated as a null list, which sorts after the
        // array; any other atomic v1 sorts after it as well.
        if (v2 instanceof Object[]) {
            // arrays always sort before atomics
            return (null == v1) ? // determine array order between null list and an atomic value
            arrayCompareTo((Object[]) null, (Object[]) v2) : 1;
        }

        // use separate comparison method to those atomic types that have a specialized comparison method
        if (v1 instanceof Long) {
            return (null == v2 || v2 instanceof Long) ? valueCompareTo((Long) v1, (Long) v2) : -1;
        }
        // Reached with v1 null or of a kind ranked after Long. In the second case v1 sorts after
        // the Long.
        if (v2 instanceof Long) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((Long) null, (Long) v2) : 1;
        }
        if (v1 instanceof Double) {
            return (null == v2 || v2 instanceof Double) ? valueCompareTo((Double) v1, (Double) v2) : -1;
        }
        if (v2 instanceof Double) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((Double) null, (Double) v2) : 1;
        }
        if (v1 instanceof String) {
            return (null == v2 || v2 instanceof String) ? valueCompareTo((String) v1, (String) v2) : -1;
        }
        if (v2 instanceof String) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((String) null, (String) v2) : 1;
        }
        if (v1 instanceof Date) {
            return (null == v2 || v2 instanceof Date) ? valueCompareTo((Date) v1, (Date) v2) : -1;
        }
        if (v2 instanceof Date) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((Date) null, (Date) v2) : 1;
        }
        if (v1 instanceof PortableLocalObject) {
            return (null == v2 || v2 instanceof PortableLocalObject) ? valueCompareTo((PortableLocalObject) v1, (PortableLocalObject) v2) : -1;
        }
        if (v2 instanceof PortableLocalObject) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((PortableLocalObject) null, (PortableLocalObject) v2) : 1;
        }
        // Maps treat null differently: the Map overload sorts a null after any map.
        if (v1 instanceof Map) {
            return (null == v2 || v2 instanceof Map) ? valueCompareTo((Map) v1, (Map) v2) : -1;
        }
        if (v2 instanceof Map) {
            return (null == v1) ? // determine array order relative to null value
            valueCompareTo((Map) null, (Map) v2) : 1;
        }

        // null alternatively valid parameter
        // null always sorts greater than a non-null value
        if (null == v1) {
            return 1;
        }
        if (null == v2) {
            return -1;
        }

        // comparable natural value comparison
        @SuppressWarnings("unchecked")
        Comparable compareV1 = (Comparable) v1;
        // Throws ClassCastException if v1 is not Comparable or cannot compare against v2's class,
        // for example an Integer against a Boolean.
        return compareV1.compareTo(v2);
    }

    /**
     * The identity test on boxed values only catches the same object or two nulls. Equal values in
     * different boxes go through compareTo.
     */
    protected final int valueCompareTo(Long v1, Long v2) {
        if (v1 == v2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == v1) {
            // TODO: this needs avoided, design should maintain types
            v1 = NULL_INTEGER_LONG;
        }
        if (null == v2) {
            // TODO: this needs avoided, design should maintain types
            v2 = NULL_INTEGER_LONG;
        }

        return v1.compareTo(v2);
    }

    protected final int valueCompareTo(Double v1, Double v2) {
        if (v1 == v2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == v1) {
            // TODO: this needs avoided, design should maintain types
            v1 = NULL_DOUBLE;
        }
        if (null == v2) {
            // TODO: this needs avoided, design should maintain types
            v2 = NULL_DOUBLE;
        }

        return v1.compareTo(v2);
    }

    protected final int valueCompareTo(String v1, String v2) {
        if (v1 == v2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == v1) {
            // TODO: this needs avoided, design should maintain types
            v1 = NULL_STRING;
        }
        if (null == v2) {
            // TODO: this needs avoided, design should maintain types
            v2 = NULL_STRING;
        }

        // Case is ignored, so "abc" and "ABC" are equivalent.
        return v1.compareToIgnoreCase(v2);
    }

    protected final int valueCompareTo(Date v1, Date v2) {
        if (v1 == v2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == v1) {
            // TODO: this needs avoided, design should maintain types
            v1 = NULL_DATE;
        }
        if (null == v2) {
            // TODO: this needs avoided, design should maintain types
            v2 = NULL_DATE;
        }

        long t1 = v1.getTime();
        long t2 = v2.getTime();
        return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
    }

    /**
     * Both sides are unwrapped to their contained values and compared through the Object dispatch,
     * so a Value holding a Long orders like the bare Long. A null side is first replaced by the
     * null-typed value.
     */
    protected final int valueCompareTo(Value v1, Value v2) {
        if (v1 == v2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == v1) {
            // TODO: this needs avoided, design should maintain types
            v1 = Type.NULL.valueOf(null);
        }
        if (null == v2) {
            // TODO: this needs avoided, design should maintain types
            v2 = Type.NULL.valueOf(null);
        }

        // get primitive value from Value-typed instance
        PortableTypedValue tv1 = API.valueToTypedValue(v1);
        PortableTypedValue tv2 = API.valueToTypedValue(v2);
        return (valueCompareTo(tv1.getValue(), tv2.getValue()));
    }

    // converts to sortable/comparable ID for each type since sorting does not occur at the data level
    protected final Long getAppianTypeFromLocalObjectType(Integer type) {
        Long atype;
        if (null == (atype = localObjectMap.get(type))) {
            return AEDataComparator.NULL_INTEGER_LONG;
        }
        return atype;
    }

    protected final int valueCompareTo(PortableLocalObject lo1, PortableLocalObject lo2) {
        if (lo1 == lo2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == lo1) {
            // TODO: this needs avoided, design should maintain types
            lo1 = AEDataComparator.getNullLocalObject();
        }
        if (null == lo2) {
            // TODO: this needs avoided, design should maintain types
            lo2 = getNullLocalObject();
        }

        // map the local object types to Appian types and compare those first
        Long loType1 = getAppianTypeFromLocalObjectType(lo1.getType());
        Long loType2 = getAppianTypeFromLocalObjectType(lo2.getType());
        int c = loType1.compareTo(loType2);
        // When the Appian types match, users and email addresses compare by string id, ignoring
        // case. All other types, including unlisted ones, compare by numeric id.
        if (0 == c) {
            if (AppianTypeLong.USERNAME.equals(loType1) || AppianTypeLong.EMAIL_ADDRESS.equals(loType1)) {
                String stringId1 = lo1.getStringId();
                String stringId2 = lo2.getStringId();
                return valueCompareTo(stringId1, stringId2);
            }
            Long id1 = lo1.getId();
            Long id2 = lo2.getId();
            return valueCompareTo(id1, id2);
        }

        return c;
    }

    /**
     * A null map sorts after any map.
     */
    protected final int valueCompareTo(Map m1, Map m2) {
        if (m1 == m2) {
            return 0;
        }
        // null handling
        if (null == m1) {
            // null always sorts greater than any non-null value
            return 1;
        }
        if (null == m2) {
            return -1;
        }

        // shallow containment matching
        Set<Map.Entry> entries = m1.entrySet();
        // Only m1's keys are visited; a key absent from m2 compares m1's value against null. Keys
        // found only in m2 matter only through the size check, e.g. {a=1} against {a=1, b=2} gives
        // -1. The first differing key decides, so the result can depend on m1's iteration order.
        for (Map.Entry entry : entries) {
            Object key = entry.getKey();
            int cv = valueCompareTo(entry.getValue(), m2.get(key));
            if (0 != cv) {
                return cv;
            }
        }

        // here: keys following m1 entry values within m2
        // TODO: controlled comparison with containment of keys
        int size1 = m1.size();
        int size2 = m2.size();
        return (size1 == size2) ? 0 : ((size1 < size2) ? -1 : 1);
    }

    /**
     * Order for typed arrays: a null list sorts after any array, and an empty array sorts before
     * any non-empty one. Otherwise the first unequal element decides, and a shorter array that is
     * a prefix of the longer sorts first. Example: [1, 2] comes before [1, 2, 3], and [1, 3] comes
     * after [1, 2, 3]. The other typed overloads follow the same rule, except String[].
     */
    protected final int arrayCompareTo(Long[] a1, Long[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    protected final int arrayCompareTo(Double[] a1, Double[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    protected final int arrayCompareTo(Date[] a1, Date[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    /**
     * Each pair of elements goes through the Value overload, so both are unwrapped before
     * comparison.
     */
    protected final int arrayCompareTo(Value[] a1, Value[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    // converts to sortable/comparable ID for each type since sorting does not occur at the data level
    private final Long getAppianTypeFromLocalObjectTypeInArray(Integer type) {
        Long atype;
        if (null == (atype = localObjectInArrayMap.get(type))) {
            return AEDataComparator.localObjectInArrayMap.get(NULL_INTEGER);
        }
        return atype;
    }

    private final int valueCompareToLocalObjectInArray(PortableLocalObject lo1, PortableLocalObject lo2) {
        if (lo1 == lo2) {
            return 0;
        }
        // null alternatively valid parameter
        if (null == lo1) {
            // TODO: this needs avoided, design should maintain types
            lo1 = AEDataComparator.getNullLocalObject();
        }
        if (null == lo2) {
            // TODO: this needs avoided, design should maintain types
            lo2 = AEDataComparator.getNullLocalObject();
        }

        Long loType1 = getAppianTypeFromLocalObjectTypeInArray(lo1.getType());
        Long loType2 = getAppianTypeFromLocalObjectTypeInArray(lo2.getType());
        int c = loType1.compareTo(loType2);
        // Only the unlisted-type rank can hold two different types. Those types are neither user
        // nor email address, so they compare by numeric id.
        if (0 == c) {
            int lo1Type = lo1.getType();
            if (StorageVariantLocalObject.TYPE_USER.intValue() == lo1Type || StorageVariantLocalObject.TYPE_EMAIL_ADDRESS.intValue() == lo1Type) {
                String stringId1 = lo1.getStringId();
                String stringId2 = lo2.getStringId();
                return valueCompareTo(stringId1, stringId2);
            }
            Long id1 = lo1.getId();
            Long id2 = lo2.getId();
            return valueCompareTo(id1, id2);
        }
        return c;
    }

    /**
     * Elements use the in-array ranks, not localObjectMap. Two local objects can therefore order
     * differently as single values than as array elements.
     */
    protected final int arrayCompareTo(PortableLocalObject[] a1, PortableLocalObject[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareToLocalObjectInArray(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    protected final int arrayCompareTo(Map[] a1, Map[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    protected final int arrayCompareTo(Object[] a1, Object[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return -1;
            }
            if (0 == a2.length) {
                return 1;
            }
            length = Math.min(a1.length, a2.length);
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        // Compare two arrays by the length. Values at i where i >= min(a1.length, a2.length) are ignored.
        c = (a1.length == a2.length) ? 0 : ((a1.length < a2.length) ? -1 : 1);

        return c;
    }

    /**
     * Unlike the other array overloads, an empty String[] sorts after a non-empty one: [] against
     * ["a"] gives 1. The shorter-first rule for a common prefix still holds.
     */
    protected final int arrayCompareTo(String[] a1, String[] a2) {
        if (a1 == a2) {
            return 0;
        }

        // array order relative to null list
        if (null == a1) {
            return 1; // may optionally return -1 : implies null has hash code 0 and all values have positive hash
            // codes
        }
        if (null == a2) {
            return -1;
        }

        int c = 0;
        int length = a1.length;
        if (a1.length != a2.length) {
            if (0 == a1.length) {
                return 1;
            }
            if (0 == a2.length) {
                return -1;
            }
            if (a1.length > a2.length) {
                c = 1;
                length = a2.length;
            } else {
                c = -1;
                length = a1.length;
            }
        }

        for (int i = 0; i < length; i++) {
            int cv = valueCompareTo(a1[i], a2[i]);
            if (0 != cv) {
                return cv;
            }
        }

        return c;
    }

    /**
     * Raw subclass. A Comparator passed to a sort calls compare(Object, Object), which goes
     * through the full dispatch. The typed overloads below are chosen only when the caller's
     * static types match them.
     */
    public static class DefaultAEDataComparator extends AEDataComparator {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Object v1, Object v2) {
            return valueCompareTo(v1, v2);
        }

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

        public int compare(PortableLocalObject v1, PortableLocalObject v2) {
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

        public int compare(PortableLocalObject[] v1, PortableLocalObject[] v2) {
            return arrayCompareTo(v1, v2);
        }
    };

    /**
     * One shared instance; comparisons keep no per-call state in it.
     */
    private static final DefaultAEDataComparator INSTANCE = new DefaultAEDataComparator();

    public static DefaultAEDataComparator getDefaultAEDataComparator() {
        return INSTANCE;
    }

}
