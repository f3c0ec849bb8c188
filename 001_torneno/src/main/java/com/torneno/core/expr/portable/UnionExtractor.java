package com.torneno.core.expr.portable;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Union Extractor reads an {@link Value} or {@link Object} and extracts
 * all values and list element values, grouped by their type.
 */
public final class UnionExtractor {
      /**
       * Keyed by type, with values in extraction order. HashMap allows a null key, which collects
       * values extracted with a null type.
       */
      final Map<Type, List> extractedValues = new HashMap<Type, List>();

    /**
     * Initializes an empty UnionExtractor instance.
     */
    public UnionExtractor() {
    }

    /**
     * Initializes the UnionExtractor instance, and extracts the value immediately.
     *
     * @param v
     *            Value to visit.
     */
    public UnionExtractor(Value v) {
        extract(v);
    }

    /**
     * Given a type, return all extracted values of that type. The values will not be de-duplicated.
     *
     * @param type
     *            Type to look up.
     * @return Values of the specified type, or {@code null} if none were extracted.
     */
    public <T> T[] getStorageValuesOfType(Type<T> type) {
        List<T> list = extractedValues.get(type);
        if (list != null) {
            // toArray on a zero-length array from type.newArray returns a new array of that same
            // runtime class.
            return list.toArray(type.newArray(0));
        }
        return null;
    }

    /**
     * Extracts the Typed Value.
     *
     * @param v
     *            Value to visit.
     */
    public <T> void extract(Value<T> v) {
        if (v == null) {
            return;
        }
        extract(v.getType(), v.getValue());
    }

    private <T> void append(Type<T> type, T objectValue) {
        List<T> list = extractedValues.get(type);
        if (list == null) {
            list = new ArrayList<T>();
            extractedValues.put(type, list);
        }
        list.add(objectValue);
    }

    /**
     * Extracts the provided type-ObjectValue pair.
     */
    public <T> void extract(Type<T> type, T objectValue) {
        // The value itself is always recorded, so a list appears under its list type and also
        // element by element under its component type.
        append(type, objectValue);
        if (type != null && type.isListType()) {
      final Storage storage = type.getStorage();
            final int length = storage.getLength(objectValue);
        final Type componentType = type.typeOf();
            for (int i = 0; i < length; ++i) {
        final Object element = storage.getElementAt(objectValue, i);
        // A Variant element is recorded under the component type and then unwrapped. Other
        // elements are recorded without recursion, so lists nested inside them are not expanded.
        if (element instanceof Variant) {
          extract(componentType, element);
        } else {
          append(componentType, element);
        }
            }
        } else if (objectValue instanceof Variant) {
            // A non-list Variant is unwrapped, so its inner value is also recorded under its own
            // type.
            Variant v = (Variant) objectValue;
            extract(v.getType(), v.getValue());
        }
    }
}
