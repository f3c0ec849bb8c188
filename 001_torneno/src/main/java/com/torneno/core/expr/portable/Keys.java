/*
 * Holds an immutable, null-free array of key names and serves it as a read-only List and Set of
 * strings. The constructor either copies a String[] or shares another instance's array, and
 * precomputes a hash that depends on key order and case. equals uses that hash as a quick reject
 * before comparing the arrays. Index lookups scan linearly, and contains, indexOf and the
 * order-insensitive comparison all go through those lookup methods, so a subclass that overrides
 * them speeds up all of these. Every mutating List or Set method throws
 * UnsupportedOperationException, and internValue turns an instance into a KeysOptimized for a
 * given KeysConfig.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.util.PortableArrayUtils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.UnaryOperator;

/**
 * An immutable list of keys. Null keys are rejected on construction.
 *
 * For key names, we use case sensitive matching by default.
 */
public class Keys implements Serializable, Set<String>, List<String>, Internable<KeysOptimized, KeysConfig> {

    static final long serialVersionUID = 1L;

    public static final int NOT_FOUND_INDEX = -1;

    /**
     * Backing array; no method here writes to it after construction, so an instance built from
     * another Keys can share it.
     */
    protected final String[] keys;

    /**
     * Order- and case-dependent hash computed once by hc; equalsKeys(Keys) checks it first as a
     * cheap reject.
     */
    protected final int caseOrderDependentHashCode;

    /**
     * Common constructor for Keys and KeysOptimized.
     *
     * @param keysOrigin A String[] or Keys object, depending on the concrete class being
     * constructed.
     */
    protected <T> Keys(T keysOrigin) {
        // Copying from another Keys reuses its array and hash without re-validating, since that
        // instance already passed the null check below.
        if (keysOrigin instanceof Keys) {
            Keys copy = (Keys) keysOrigin;
            keys = copy.keys;
            caseOrderDependentHashCode = copy.caseOrderDependentHashCode;
        } else {
            // Any origin other than a Keys must be a String[], or this cast throws
            // ClassCastException. Elements are copied one by one, so later changes to the caller's
            // array do not show here, and the first null aborts construction.
            String[] originKeys = (String[]) keysOrigin;
            int length = originKeys.length;
            String[] buildKeys = new String[length];
            for (int i = 0; i < length; ++i) {
                if (originKeys[i] == null) {
                    throw new NullPointerException("Key cannot be null");
                }
                buildKeys[i] = originKeys[i];
            }
            keys = buildKeys;
            caseOrderDependentHashCode = hc(keys);
        }
    }

    /**
     * Seeds with the length and folds in each key as 23 * hash + key.hashCode(), so order matters:
     * [a,b] gives 2, then 143, then 3387, while [b,a] gives 2, then 144, then 3409. Keys are never
     * null here because the constructor rejected nulls.
     */
    private static int hc(String[] keys) {
        if (keys == null) {
            return 0;
        }
        int hc = keys.length;
        for (String key : keys) {
            hc = 23 * hc + key.hashCode();
        }
        return hc;
    }

    /**
     * Returns a copy so callers cannot alter this instance's array.
     */
    public final String[] getKeys() {
        return keys.clone();
    }

    /**
     * Writes every key into targetArray starting at index; System.arraycopy throws
     * IndexOutOfBoundsException if fewer than size() slots remain.
     */
    public final void copyInto(String[] targetArray, int index) {
        System.arraycopy(keys, 0, targetArray, index, keys.length);
    }

    /**
     * Linear scan for an exact match, returning the first index, or null when the key is absent or
     * is itself null.
     */
    public Integer getKeyIndexCaseSensitive(String key) {
        int length = size();
        if (key == null) {
            return null;
        }
        for (int i = 0; i < length; ++i) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        return null;
    }

    /**
     * Same scan as getKeyIndexCaseSensitive but returns the caller's sentinel instead of a boxed
     * null; contains, indexOf and equalsKeys call this one, so an override changes them too.
     */
    public int getKeyIndexCaseSensitiveOr(String key, int indexNotFound) {
        int length = size();
        if (key == null) {
            return indexNotFound;
        }
        for (int i = 0; i < length; ++i) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        return indexNotFound;
    }

    /**
     * Uses equalsIgnoreCase and returns the first hit, so with keys [Id,id] a lookup of ID returns
     * 0.
     */
    public Integer getKeyIndexCaseInsensitive(String key) {
        int length = size();
        if (key == null) {
            return null;
        }
        for (int i = 0; i < length; ++i) {
            if (key.equalsIgnoreCase(keys[i])) {
                return i;
            }
        }
        return null;
    }

    /**
     * Sentinel-returning form of the case-insensitive scan; equalsKeys uses it for comparisons
     * that ignore both order and case.
     */
    public int getKeyIndexCaseInsensitiveOr(String key, int indexNotFound) {
        int length = size();
        if (key == null) {
            return indexNotFound;
        }
        for (int i = 0; i < length; ++i) {
            if (key.equalsIgnoreCase(keys[i])) {
                return i;
            }
        }
        return indexNotFound;
    }

    /**
     * Delete indexth key from keys and return list of resulting keys.
     *
     * @param index Index of key to delete.
     * @return Array of keys with only indexth element missing.
     */
    public String[] deleteKey(int index) {
        // The result goes into a fresh array of length size()-1; on an empty instance that length
        // is -1, and array creation throws NegativeArraySizeException.
        return PortableArrayUtils.removeAtIndexInto(keys, index, new String[keys.length - 1]);
    }

    /**
     * Add key to end of keys and return list of resulting keys.
     *
     * @param key New key to append.
     * @return Array of keys with new key as last element.
     */
    public String[] addKey(String key) {
        // The target array has exactly one extra slot for key; nothing here checks key for null.
        return PortableArrayUtils.appendElementInto(keys, key, new String[keys.length + 1]);
    }

    /**
     * Append newKeys to keys and return list of resulting keys.
     *
     * @param newKeys Keys array to attach to end of keys.
     * @return Array of keys with newKeys attached.
     */
    public String[] addAllKeys(String[] newKeys) {
        // newKeys must be non-null, because its length is read to size the target array.
        return PortableArrayUtils.appendAllInto(keys, newKeys, new String[keys.length + newKeys.length]);
    }

    @Override
    public int hashCode() {
        return caseOrderDependentHashCode;
    }

    /**
     * Final accessor that returns the order-dependent hash even for a KeysOptimized, whose
     * hashCode returns a different value.
     */
    public final int caseOrderDependentHashCode() {
        return caseOrderDependentHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Any Keys subtype qualifies. The comparison dispatches through the overridable
        // equalsKeys(Keys), so a KeysOptimized receiver applies its own rules.
        if (!(o instanceof Keys)) {
            return false;
        }
        return equalsKeys((Keys) o);
    }

    protected boolean equalsKeys(Keys compareAgainst) {
        // Unequal precomputed hashes rule out equality before the strict comparison that respects
        // both case and order.
        if (caseOrderDependentHashCode != compareAgainst.caseOrderDependentHashCode) {
            return false;
        }
        return equalsKeys(compareAgainst, CaseSensitivity.CASE_SENSITIVE, OrderSensitivity.ORDER_SENSITIVE);
    }


    /**
     * Compare these keys against another set of keys.
     * @param compareAgainst keys to compare against.
     * @param caseSensitive case sensitive match.
     * @param orderSensitive order sensitive match.
     * @return true if the keys match under the given sensitivities.
     */
    public final boolean equalsKeys(
        Keys compareAgainst,
        CaseSensitivity caseSensitive,
        OrderSensitivity orderSensitive)
    {
        // Different sizes never match, under any sensitivity.
        int length = size();
        if (length != compareAgainst.size()) {
            return false;
        }
        String[] compareAgainstKeys = compareAgainst.keys;
        // The order-sensitive path compares position by position; with case sensitivity as well,
        // it reduces to Arrays.equals.
        if (orderSensitive.isOrderSensitive()) {
            if (caseSensitive.isCaseSensitive()) {
                return Arrays.equals(keys, compareAgainstKeys);
            }
            for (int i = 0; i < length; i++) {
                String compareKey = keys[i];
                String compareAgainstKey = compareAgainstKeys[i];
                if (compareKey == null ? compareAgainstKey != null : !compareKey.equalsIgnoreCase(compareAgainstKey)) {
                    return false;
                }
            }
            return true;
        }

        // check the same position first, then fall back to a lookup of the key
        if (caseSensitive.isCaseSensitive()) {
            for (int i = 0; i < length; i++) {
                String compareKey = keys[i];
                if (Objects.equals(compareKey, compareAgainstKeys[i])) {
                    continue;
                }
                // Example: [a,b] against [b,a]. Position 0 holds a versus b, so the lookup finds a
                // at index 1 and the loop continues; b is handled the same way, giving true. Only
                // this instance's keys are looked up in the other, after the sizes were required
                // to be equal.
                if (compareAgainst.getKeyIndexCaseSensitiveOr(compareKey, -1) != -1) {
                    continue;
                }
                return false;
            }
            return true;
        }
        // Case-insensitive form of the same positional check with lookup fallback: [Id,name]
        // against [NAME,id] finds Id at index 1 and name at index 0, giving true.
        for (int i = 0; i < length; i++) {
            String compareKey = keys[i];
            String compareAgainstKey = compareAgainstKeys[i];
            if (compareKey == null ? compareAgainstKey != null : !compareKey.equalsIgnoreCase(compareAgainstKey)) {
                if (compareAgainst.getKeyIndexCaseInsensitiveOr(compareKey, -1) != -1) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }


    @Override
    public String toString() {
        // Renders the keys comma-separated without spaces inside brackets, e.g. [a,b]; an empty
        // instance gives [].
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        int length = keys.length;
        if (length > 0) {
            sb.append(keys[0]);
            for (int i = 1; i < length; ++i) {
                sb.append(',');
                sb.append(keys[i]);
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Construct Keys instance with copy of keys.
     *
     * @param keys Keys to use.
     */
    public static Keys of(String[] keys) {
        // The constructor copies the array and rejects null elements.
        return new Keys(keys);
    }

    /**
     * Optimized empty Keys instance,
     * @return empty Keys instance.
     */
    public static Keys of() {
        // Returns one shared empty instance instead of allocating a new one.
        return EMPTY_KEYS;
    }

    @Override
    public final int size() { return keys.length; }

    @Override
    public final boolean isEmpty() { return size() == 0; }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof String))
            return false;
        // Only String arguments can match. The lookup is case-sensitive and goes through the
        // possibly overridden index method.
        return getKeyIndexCaseSensitiveOr((String) o, -1) != -1;
    }

    @Override
    public ListIterator<String> iterator() {
        // Returns a ListIterator positioned at 0 that reads through get and rejects every
        // modification.
        return new KeysIterator(this);
    }

    @Override
    public ListIterator<String> listIterator() {
        return new KeysIterator(this);
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return new KeysIterator(this, index);
    }

    @Override
    public KeysOptimized internValue(KeysConfig keysConfig) {
        return new KeysOptimized(this, keysConfig);
    }

    /**
     * Cursor-based read-only iterator: index is the position of the next element and moves between
     * 0 and size().
     */
    private static class KeysIterator implements ListIterator<String> {
        private final Keys keys;
        private int index;

        public KeysIterator(Keys keys) {
            this.keys = keys;
            this.index = 0;
        }

        public KeysIterator(Keys keys, int index) {
            // Start positions from 0 through size() inclusive are accepted; size() places the
            // cursor after the last key, ready for previous().
            if (index >= 0 && index <= keys.size()) {
                this.keys = keys;
                this.index = index;
            } else {
                throw new IndexOutOfBoundsException("Cannot set initial index to [" + index + "], size is " + keys.size());
            }
        }

        @Override
        public boolean hasNext() {
            return index < keys.size();
        }

        @Override
        public String next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            String next = keys.get(index);
            index += 1;
            return next;
        }

        @Override
        public boolean hasPrevious() {
            return index > 0;
        }

        @Override
        public String previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            // Moves the cursor back before reading, so next() followed by previous() returns the
            // same key twice.
            index -= 1;
            return keys.get(index);
        }

        @Override
        public int nextIndex() {
            return index;
        }

        @Override
        public int previousIndex() {
            return index - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove from immutable List");
        }

        @Override
        public void set(String s) {
            throw new UnsupportedOperationException("Cannot set immutable List");
        }

        @Override
        public void add(String s) {
            throw new UnsupportedOperationException("Cannot add to immutable List");
        }
    }

    @Override
    public Object[] toArray() {
        // The array is sized exactly, so the copy branch below runs and no null terminator is
        // written.
        return toArray(new Object[size()]);
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // Follows the Collection contract. An array that is too small is replaced by a new one of
        // the same runtime type. Otherwise the keys are copied in, and if room remains the slot
        // after the last key is set to null: size 3 into length 5 sets a[3] to null and leaves
        // a[4] untouched.
        int size = size();
        if (a.length < size) {
            // Make a new array of a's runtime type, but my contents:
            return Arrays.copyOf(keys, size, (Class<? extends T[]>) a.getClass());
        } else {
            System.arraycopy(keys, 0, a, 0, size);
            if (a.length > size) {
                a[size] = null;
            }
            return a;
        }
    }

    @Override
    public boolean add(String o) {
        throw new UnsupportedOperationException("Cannot add to immutable keys");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Cannot remove from immutable keys");
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("Cannot addAll to immutable keys");
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        throw new UnsupportedOperationException("Cannot addAll to immutable keys");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot clear immutable keys");
    }

    @Override
    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException("Cannot removeAll immutable keys");
    }

    @Override
    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException("Cannot retainAll immutable keys");
    }

    @Override
    public void replaceAll(UnaryOperator<String> operator) {
        throw new UnsupportedOperationException("Cannot replaceAll immutable keys");
    }

    @Override
    public void sort(Comparator<? super String> c) {
        throw new UnsupportedOperationException("Cannot sort immutable keys");
    }

    @Override
    public String get(int index) {
        // No bounds check beyond the array's own, so a bad index throws
        // ArrayIndexOutOfBoundsException.
        return keys[index];
    }

    @Override
    public String set(int index, String element) {
        throw new UnsupportedOperationException("Cannot set immutable keys");
    }

    @Override
    public void add(int index, String element) {
        throw new UnsupportedOperationException("Cannot add immutable keys");
    }

    @Override
    public String remove(int index) {
        throw new UnsupportedOperationException("Cannot remove immutable keys");
    }

    @Override
    public int indexOf(Object object) {
        if (object instanceof String) {
            return getKeyIndexCaseSensitiveOr((String) object, -1);
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object object) {
        // Gives the same result as indexOf, which is the first match from the front.
        return indexOf(object);
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        // Accepts 0 <= fromIndex <= toIndex <= size(); the result is a view over this instance,
        // not a copy.
        if ( (fromIndex <= toIndex) && (fromIndex >= 0) && (toIndex <= size()) ) {
            return new KeysSublist(this, fromIndex, toIndex);
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public Spliterator<String> spliterator() {
        // Built from this collection's iterator with the fixed characteristics below.
        return Spliterators.spliterator(this, SPLITERATOR_CHARACTERISTICS);
    }

    private static final int SPLITERATOR_CHARACTERISTICS =
        Spliterator.NONNULL |
        Spliterator.IMMUTABLE |
        Spliterator.ORDERED |
        Spliterator.SIZED;

    /**
     * Read-only window over the parent, where element i maps to parent index offset + i;
     * AbstractList supplies the remaining methods and rejects changes.
     */
    private static class KeysSublist extends AbstractList<String> {
        private final Keys keys;
        private final int size;
        private final int offset;

        public KeysSublist(Keys keys, int fromIndex, int toIndex) {
            this.keys = keys;
            this.size = toIndex - fromIndex;
            this.offset = fromIndex;
        }

        @Override
        public String get(int index) {
            return keys.get(offset + index);
        }

        @Override
        public int size() {
            return size;
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Checks each element with contains, so non-strings fail; an empty collection yields true.
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared instance returned by of(); its empty array has nothing to validate.
     */
    private static final Keys EMPTY_KEYS = new Keys(new String[0]);
}
