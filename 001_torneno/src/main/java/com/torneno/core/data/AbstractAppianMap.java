package com.torneno.core.data;

import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.AssertEquals;
import com.torneno.core.expr.portable.AssertionException;
import com.torneno.core.expr.portable.CaseSensitivity;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.OrderSensitivity;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable map of String keys to values, stored as a key list and a parallel value array where
 * value i belongs to keys.get(i). Changes go through setAll and delete, which build a new instance
 * via create. The Map mutators always throw.
 */
public abstract class AbstractAppianMap<T extends Value> implements Map<String, T>, Nullable, Cloneable, Serializable, AssertEquals, Comparable<AbstractAppianMap<T>> {
    static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractAppianMap.class);
    protected final KeysOptimized keys;
    protected final T[] values;

    /**
     * The hash codes are cached lazily, and the flags tell a computed 0 apart from one not yet
     * computed. Caching holds only because keys and values are never reassigned after
     * construction.
     */
    private int hashCode;
    private boolean hashCodeComputed;
    /**
     * Built on the first entrySet call and reused after that.
     */
    private Set<Entry<String, T>> entrySet;

    /**
     * Constructor whose hash code is computed lazily.
     *
     * @param keys the keys, or null for no keys
     * @param values the values
     */
    protected AbstractAppianMap(KeysOptimized keys, T[] values) {
        // A null key list becomes the empty list, so keys is never null. Values may still be null;
        // see isValuesNull.
        this.keys = keys != null ? keys : KeysOptimized.of();
        this.values = values;
    }

    /**
     * Constructor with a precomputed hash code.
     *
     * @param keys the keys, or null for no keys
     * @param values the values
     * @param hashCode the precomputed hash code
     */
    protected AbstractAppianMap(KeysOptimized keys, T[] values, int hashCode) {
        this.keys = keys != null ? keys : KeysOptimized.of();
        this.values = values;
        // Stored as is and never recomputed. checkEquality compares hashCode first, so a value
        // that differs from computeHashCode makes equal maps compare unequal.
        this.hashCode = hashCode;
        hashCodeComputed = true;
    }

    protected abstract AbstractAppianMap<T> create(T[] newValues, String[] newKeys);

    protected static int lengthOfKeys(String[] indices) {
        return indices != null ? indices.length : 0;
    }

    public abstract int getIndex(String key);

    protected T cloneValue(T value) {
        return value != null ? (T) value.clone() : null;
    }

    /**
     * Returns a new array holding each element run through cloneValue, so writing into the array
     * does not reach this map's storage. Returns null when the values are null.
     */
    public T[] getFieldStorageValuesAsArray() {
        if (isValuesNull()) {
            return null;
        }

        int length = size();
        T[] target = newValuesArray(length);
        for (int i = 0; i < length; i++) {
            target[i] = cloneValue(getValue(i));
        }
        return target;
    }

    public List<Value> getFieldsAsList() {
        if (isValuesNull()) {
            return null;
        }

        return EvaluationEnvironment.getThunk().newImmutableList(getFieldStorageValuesAsArray());
    }

    public String[] getKeys() {
        return keys.getKeys();
    }

    public String getFieldKey(int index) {
        return keys.get(index);
    }

    public List<String> getFieldKeys() {
        return keys;
    }

    public KeysOptimized keys() {
        return keys;
    }

    public List<T> getFieldStorageValues() {
        return EvaluationEnvironment.getThunk().newImmutableList(getFieldStorageValuesAsArray());
    }

    @Override
    public boolean isNull() {
        return isValuesNull();
    }

    public abstract Type getType(int index);

    /**
     * Gets the value at the given index without its Type info.
     * @param index index of item to get
     * @return Value stored at location
     */
    public abstract T getValueAtIndex(int index);

    /**
     * Gets the value stored under the given key.
     * @param key the key of a value stored in map
     * @return the value associated with this key or null
     * @param <T> type of the cast value
     */
    public abstract <T> T getAtKey(String key);

    /**
     * Convert a value to a runtime value with the expectation that it was validated somewhere along the chain.
     */
    protected abstract T runtimeValueOf(Value value);

    /**
     * Returns a new map and leaves this one unchanged. An index of 0 or more overwrites that slot.
     * A negative index appends setValues[i] under setKeys[i], in order of appearance. Example: 3
     * keys and indices {1,-1,-1} give size 5, with the appends in slots 3 and 4.
     */
    protected AbstractAppianMap<T> setAll(int[] indices, Value[] setValues, String[] setKeys) {
        if (indices == null) {
            throw new NullPointerException("indices");
        }
        if (setValues == null) {
            throw new NullPointerException("setValues");
        }
        if (indices.length != setValues.length) {
            throw new IllegalArgumentException(
                    "setKeys [" + indices.length + "] and setValues [" + setValues.length + "] must be same length");
        }

        int setLength = setValues.length;
        // The appends are counted first so both copies are allocated once at their final size.
        int missing = 0;
        for (int i = 0; i < setLength; i++) {
            if (indices[i] < 0) {
                missing++;
            }
        }

        int length = keys.size();
        String[] copyKeys = new String[length + missing];
        keys.copyInto(copyKeys, 0);
        T[] copyValues = newValuesArray(length + missing);
        System.arraycopy(getValues(), 0, copyValues, 0, length);

        int setMissing = length;
        for (int i = 0; i < setLength; i++) {
            int existingIndex = indices[i];
            if (existingIndex >= 0) {
                copyValues[existingIndex] = runtimeValueOf(setValues[i]);
            } else {
                // setKeys is needed only for appends. Throwing here discards the local copies, so
                // this map is untouched.
                if (setKeys == null) {
                    throw new IllegalArgumentException("Cannot set value at unspecified index without specifying key");
                }
                int index = setMissing++;
                copyValues[index] = runtimeValueOf(setValues[i]);
                copyKeys[index] = setKeys[i];
            }
        }
        return create(copyValues, copyKeys);
    }

    /**
     * Each key is resolved through getIndex. Absent keys come back negative and are appended.
     * Assignments run in array order, so when an existing key repeats, its last value wins.
     */
    public AbstractAppianMap<T> setAll(String[] keys, Value[] values) {
        if (keys == null) {
            throw new NullPointerException("keys");
        }
        if (values == null) {
            throw new NullPointerException("values");
        }
        if (keys.length != values.length) {
            throw new IllegalArgumentException("keys [" + keys.length + "] and values [" + values.length + "] must be same length");
        }

        int length = keys.length;
        int[] indices = new int[length];
        for (int i = 0; i < length; i++) {
            indices[i] = getIndex(keys[i]);
        }

        return setAll(indices, values, keys);
    }

    /**
     * Returns a copy of sourceDictionary without the given positions, keeping the remaining order.
     * Only -1 is skipped as absent.
     */
    protected AbstractAppianMap<T> delete(AbstractAppianMap<T> sourceDictionary, int[] indicesForRemoval) {
        KeysOptimized keys = sourceDictionary.keys;

        int length = keys.size();
        boolean[] exclude = new boolean[length];

        for (int i = 0, indicesForRemovalCount = indicesForRemoval.length; i < indicesForRemovalCount; i++) {
            int index = indicesForRemoval[i];
            if (index != -1) {
                exclude[index] = true; // Defends against duplicate entries.
            }
        }

        int includeCount = 0;
        int excludeCount = 0;
        for (int i = 0; i < length; i++) {
            if (!exclude[i]) {
                includeCount++;
            } else {
                excludeCount++;
            }
        }
        // Nothing was removed, so the same instance is returned without allocating.
        if (excludeCount == 0) {
            return sourceDictionary;
        }

        T[] targetValues = newValuesArray(includeCount);
        String[] targetKeys = new String[includeCount];

        int source = 0;
        int target = 0;
        for (int i = 0; i < length; i++) {
            if (exclude[i]) {
                source++;
            } else {
                targetValues[target] = sourceDictionary.getValue(source);
                targetKeys[target] = keys.get(source);
                source++;
                target++;
            }
        }

        return create(targetValues, targetKeys);
    }

    protected abstract T[] newValuesArray(int length);

    protected abstract boolean isValuesNull();

    protected abstract T[] getValues();
    protected abstract int getValuesLength();
    protected abstract T getValue(int index);

    /**
     * Accepts only a list of String or a list of CharString. Any other type throws
     * IllegalArgumentException.
     */
    protected static String[] keysOf(Value indices) {
        Type type = indices.getType();
        if (Type.LIST_OF_STRING.isType(type) || Type.LIST_OF_CHARSTRING.isType(type)) {
            return (String[]) indices.getValue();
        } else {
            throw new IllegalArgumentException("Cannot create ImmutableDictionary using " + type + " for keys");
        }
    }

    @Override
    public abstract T get(Object key);

    @Override
    public Collection<T> values() {
        return EvaluationEnvironment.getThunk().newImmutableList(getFieldStorageValuesAsArray());
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public KeysOptimized keySet() {
        return keys;
    }

    /**
     * Lookup is case-insensitive. A key that is not a String is never contained.
     */
    @Override
    public boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return keys.getKeyIndexCaseInsensitiveOr((String) key, -1) != -1;
    }

    /**
     * Linear scan using value.equals. Only Value arguments can match.
     */
    @Override
    public boolean containsValue(Object value) {
        if (!(value instanceof Value)) {
            return false;
        }
        for (int i = 0, length = size(); i < length; i++) {
            if (value.equals(getValue(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are index views into this map, held in an unmodifiable set whose iteration follows
     * key order.
     */
    @Override
    public final Set<Entry<String, T>> entrySet() {
        if (entrySet == null) {
            LinkedHashSet<Entry<String, T>> linkedHashSet = new LinkedHashSet<>();
            for (int i = 0, length = size(); i < length; i++) {
                linkedHashSet.add(new ImmutableEntry(this, i));
            }
            entrySet = Collections.unmodifiableSet(linkedHashSet);
            return entrySet;
        }
        return entrySet;
    }

    /**
     * AbstractAppianMap doesn't support put method. Use set instead
     */
    @Override
    public final T put(String key, T value) {
        throw new UnsupportedOperationException("AbstractAppianMap doesn't support put method. Use set instead");
    }

    /**
     * AbstractAppianMap doesn't support putAll method. Use set instead
     */
    @Override
    public final void putAll(Map<? extends String, ? extends T> m) {
        throw new UnsupportedOperationException("AbstractAppianMap doesn't support putAll method. Use set instead");
    }

    /**
     * AbstractAppianMap doesn't support remove method. Use delete instead
     */
    @Override
    public final T remove(Object key) {
        throw new UnsupportedOperationException("AbstractAppianMap doesn't support Map's remove method. Use delete instead");
    }

    /**
     * AbstractAppianMap doesn't support clear method. Use delete instead
     */
    @Override
    public final void clear() {
        throw new UnsupportedOperationException("AbstractAppianMap doesn't support Map's clear method. Use delete instead");
    }

    /**
     * View of one slot that reads through to the map on each call, so setValue always throws. Two
     * entries are equal only for the same parent instance and the same index, and the index is
     * also the hash.
     */
    private class ImmutableEntry implements Map.Entry<String, T> {
        private final int index;
        private final AbstractAppianMap<T> parent;

        public ImmutableEntry(AbstractAppianMap<T> parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        @Override
        public String getKey() {
            return keys.get(index);
        }

        @Override
        public T getValue() {
            return AbstractAppianMap.this.getValueAtIndex(index);
        }

        /**
         * Can't set a value for ImmutableDictionary.
         * @param value the new replaced value
         */
        @Override
        public T setValue(T value) {
            throw new UnsupportedOperationException("Cannot mutate a value of ImmutableDictionary");
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            try {
                ImmutableEntry other = (ImmutableEntry) o;
                if (index != other.index) {
                    return false;
                }
                if (this.parent != other.parent) {
                    return false;
                }
                return true;
            } catch (ClassCastException e) {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return toString(DefaultSession.getDefaultSession());
    }

    public abstract String toString(Session session);

    /**
     * With cloning disabled this returns this. Otherwise the copy is shallow: it shares the keys
     * and values array and carries over the cached hash codes and entry set.
     */
    @Override
    public AbstractAppianMap<T> clone() {
        if (!Value.isCloningEnabled()) {
            return this;
        }
        try {
            @SuppressWarnings("unchecked")AbstractAppianMap<T> clone = (AbstractAppianMap<T>) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("AbstractAppianMap must be cloneable");
        }
    }

    /**
     * Cached separately from hashCode, using the same lazy flag pattern.
     */
    private boolean structuralHashCodeComputed;
    private int structuralHashCode;

    /**
     * Test-only.
     * @param hashCode value used for both the hash code and the structural hash code
     */
    void setHashCodesForTesting(int hashCode) {
        this.structuralHashCode = hashCode;
        this.structuralHashCodeComputed = true;
        this.hashCode = hashCode;
        this.hashCodeComputed = true;
    }

    @Override
    public final int hashCode() {
        if (!hashCodeComputed) {
            this.hashCode = computeHashCode();
            this.hashCodeComputed = true;
        }
        return this.hashCode;
    }

    public ImmutableDictionary getHiddenAttributes() {
        return ImmutableDictionary.empty();
    }

    /**
     * Subclasses can impose a behavior on hashCode by overriding this method.
     *
     * The default implementation combines the keys' hash code with the hash
     * codes of the non-null values.
     *
     * @return hashCode (0 if the values are null)
     */
    protected int computeHashCode() {
        // XOR makes the result independent of value order, and null values add nothing. Two values
        // with equal hashes cancel, for example 7 ^ 7 = 0. Failures are reported to the monitor
        // and not rethrown, so the partial hc is returned.
        int hc = 0;
        try {
            if (values == null || isNull()) {
                return hc;
            }

            hc = keys.hashCode();

            for (int i = 0, length = getValuesLength(); i < length; i++) {
                T value = getValue(i);
                if (value != null) {
                    hc^= value.hashCode();
                }
            }
        } catch (Exception e) {
            EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e,
                    "Unexpected error in AbstractAppianMap.computeHashCode");
        }
        return hc;
    }

    /**
     * This hash code can be consumed by classes that support structural
     * equality. It is case sensitive AND order dependent. If structural
     * equality and !=, this value will also be != (subject to hash collision).
     */
    public final int structuralHashCode() {
        if (!structuralHashCodeComputed) {
            this.structuralHashCode = computeStructuralHashCode();
            this.structuralHashCodeComputed = true;
        }
        return this.structuralHashCode;
    }

    /**
     * Subclasses can impose a behavior on structural hashCode by
     * overriding this method.
     *
     * @return structural hashCode (the keys' case and order dependent hash code if the values are null)
     */
    protected int computeStructuralHashCode() {
        // Order dependent: for value hashes a then b with key hash k, the result is 31 * (31 * k +
        // a) + b. A null value contributes 0. When the values are null, only the key hash remains.
        int hc = keys.caseOrderDependentHashCode();

        if (values == null || isNull()) {
            return hc;
        }
        try {
            for (int i = 0, length = getValuesLength(); i < length; i++) {
                T value = getValue(i);
                hc = 31 * hc + (value == null ? 0 : value.structuralHashCode());
            }
        } catch (Exception e) {
            EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e,
                    "Unexpected error in AbstractAppianMap.computeStructuralHashCode");
        }

        return hc;
    }

    /**
     * Sums the weights of non-null values only. The keys are not counted, and null values give 0.
     */
    public long getMemoryWeight() {
        long weight = 0L;
        if (!isValuesNull()) {
            for (Value value : getValues()) {
                if (value != null) {
                    weight += value.getMemoryWeight();
                }
            }
        }
        return weight;
    }

    /**
     * Needs the exact runtime class, so instances of different subclasses are never equal.
     */
    private boolean isNotExactClassMatch(Object o) {
        return o == null || !getClass().equals(o.getClass());
    }

    /**
     * Equality is strict with respect to type, so this function checks for
     * exact class matches.
     *
     * Equality between AppianMaps is by content, not reference pointer. Special
     * care is taken because the underlying value arrays may be null; a null
     * argument is equal to this map if this map is null.
     *
     * @param o
     *            object to check against
     * @return true if container class matches, keys values match, and values are
     *         equal
     */

    @Override
    public final boolean equals(Object o) {
        // A null argument equals a null map. Errors are reported to the monitor and give false.
        try {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return isNull();
            }
            if (isNotExactClassMatch(o)) {
                return false;
            }
            @SuppressWarnings("unchecked")AbstractAppianMap<T> otherDictionary = (AbstractAppianMap<T>) o;
            return checkEquality(otherDictionary);
        } catch (Exception e) {
            EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e,
                    "Unexpected error in AbstractAppianMap.equals");
            return false;
        }
    }

    /**
     * Cheapest checks come first: hash, then null state, then keys. Values are matched by key
     * through other.getIndex, not by position.
     */
    protected boolean checkEquality(AbstractAppianMap<T> other) {
        if (hashCode() != other.hashCode()) {
            return false;
        }
        if (isNull()) {
            return other.isNull();
        }
        if (!keys.equals(other.keys)) {
            return false;
        }

        for (int i = 0, length = size(); i < length; i++) {
            int otherIndex = other.getIndex(keys.get(i));

            if (otherIndex < 0) {
                return false;
            }
            if (!equalsElement(getValue(i), other.getValue(otherIndex))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict structural equality.
     * @param o
     *            object to check against
     * @return true if dictionaries are of the same class, have the same
     *         non-null key set, in the same order, and the values of the
     *         corresponding keys are structurally equal.
     */
    public final boolean equalsStructurally(Object o) {
        try {
            if (o == this) {
                return true;
            }
            if (isNotExactClassMatch(o)) {
                return false;
            }
            @SuppressWarnings("unchecked")AbstractAppianMap<T> otherDictionary = (AbstractAppianMap<T>) o;
            return checkStructuralEquality(otherDictionary);
        } catch (Exception e) {
            EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e,
                    "Unexpected error in AbstractAppianMap.equalsStructurally");
            return false;
        }
    }

    /**
     * Keys must match in case, order and key sharing before any value is read. Values are compared
     * by position. The same reference, including both null, counts as equal.
     */
    protected boolean checkStructuralEquality(AbstractAppianMap<T> other) {
        if (structuralHashCode() != other.structuralHashCode()) {
            return false;
        }
        if (keys.caseOrderDependentHashCode() != other.keys.caseOrderDependentHashCode()) {
            return false;
        }
        if (keys.isKeySharingAllowed() != other.keys.isKeySharingAllowed()) {
            return false;
        }
        if (!keys.equalsKeys(other.keys, CaseSensitivity.CASE_SENSITIVE, OrderSensitivity.ORDER_SENSITIVE)) {
            return false;
        }
        // Runs after the key checks, so null maps with different keys are still unequal.
        if (isNull()) {
            return other.isNull();
        }
        for (int i = 0, length = size(); i < length; i++) {
            T thisValue = getValue(i);
            T otherValue = other.getValue(i);
            if (thisValue != otherValue) {
                if (thisValue == null || otherValue == null) {
                    return false;
                }
                if (!thisValue.equalsStructurally(otherValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This method encapsulates the equality check for elements.
     *
     * The implementation here uses Objects.equals.
     *
     * Subclasses can override this for custom equality behavior.
     *
     * @param left
     *            element to check
     * @param right
     *            element to check against
     * @return true if the elements can be considered equal
     */
	protected boolean equalsElement(Value left, Value right) {
        return Objects.equals(left, right);
    }

    /**
     * Subclasses can override this method to provide their own more specific assertEquals behavior
     *
     * @param o
     *            object to check against
     * @param path
     *            path to attach to assertion exception
     */
    @Override
    public void assertEquals(Object o, String path) {
        // Throws an AssertionException describing the first mismatch. Each value's path is
        // extended as path + "." + key.
        if (o == null) {
            if (isNull()) {
                return;
            }
            throw new AssertionException(this, null, path, this.toString(), "null", "Expected AbstractAppianMap, but received null");
        }
        if (isNotExactClassMatch(o)) {
            throw new AssertionException(this, o, path, this.toString(), "null",
                    "Expected AbstractAppianMap, but received non-AbstractAppianMap (" + o.getClass() + ")");
        }
        @SuppressWarnings("rawtypes")
        AbstractAppianMap other = (AbstractAppianMap) o;
        if (isNull()) {
            if (other.isNull()) {
                return;
            }
            throw new AssertionException(this, o, path, this.toString(), other.toString(),
                    "Expected null AbstractAppianMap, but received non-null AbstractAppianMap");
        }
        if (values == null && other.values == null) {
            return;
        }
        if (values == null) {
            throw new AssertionException(this, o, path, this.toString(), other.toString(),
                    "Expected null values, received non-null values");
        }
        if (other.values == null) {
            throw new AssertionException(this, o, path, this.toString(), other.toString(),
                    "Expected non-null values, received null values");
        }

        int length = keys.size();
        // Both value arrays must have exactly one slot per key. Otherwise this reports a length
        // mismatch.
        if (values.length == length && other.values.length == length) {
            for (int i = 0; i < length; ++i) {
                String key = keys.get(i);
                int otherIndex = other.getIndex(key);
                if (otherIndex < 0) {
                    throw new AssertionException(this, o, path, this.toString(), other.toString(), "Expected key " + key + ", received no such key");
                }

                Object storageValue = getValue(i).getValue();
                Object otherStorageValue = other.getValue(otherIndex).getValue();

                Value.assertEqualsStorageValues(path + "." + key, storageValue, getType(i), otherStorageValue, other.getType(otherIndex));
            }
        } else {
            throw new AssertionException(this, o, path, this.toString(), other.toString(), "Expected fields length " + values.length + ", received fields length " + other.values.length);
        }
    }

    /**
     * Compares by number of keys first, then key by key and value by value in order.
     * @param o - the dictionary we're comparing to
     * @return The integral value of the first different value between two dictionaries or 0 if they are equal
     */
    @Override
    public int compareTo(AbstractAppianMap<T> o) {
        // Equal maps give 0. Otherwise key count decides first, then keys and values by position.
        // Example: keys {a,b} against {a,c} return "b".compareTo("c"), which is negative.
        if (equals(o)) {
            return 0;
        }
        String[] keys = getKeys();
        String[] otherKeys = o.getKeys();
        int keyLengthComparison = Integer.compare(keys.length, otherKeys.length);
        if (keyLengthComparison != 0) {
            return keyLengthComparison;
        }
        for (int i = 0; i < keys.length; i++) {
            int keyComparison = keys[i].compareTo(otherKeys[i]);
            if (keyComparison != 0) {
                return keyComparison;
            }
            int valueComparison = values[i].compareTo(o.values[i]);
            if (valueComparison != 0) {
                return valueComparison;
            }
        }
        return 0;
    }
}
