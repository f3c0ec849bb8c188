/*
 * A Metric of the SYNTHETIC kind whose key is a caller-supplied label and which also carries a key
 * path node, breadcrumb path nodes, a sort order and a subsume-child flag. asMap first builds the
 * base dictionary, then appends these four entries under kn, bc, so and sc. Durations can be set
 * in milliseconds. After children are summed, a duration can also be replaced by an entry from an
 * overrides map, looked up by the key node's resource bundle key.
 */
package com.torneno.sail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.CaseSensitivity;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.OrderSensitivity;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.RecordsMetricPathNode;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class SyntheticMetric extends Metric {
    public static final String KEY_NODE_KEY = "kn";
    public static final String BREADCRUMBS_KEY = "bc";
    public static final String SORT_ORDER_KEY  = "so";
    public static final String SUBSUME_CHILD_KEY = "sc";

    private static final String[] SYNTHETIC_KEYS = new String[]{
            KEY_NODE_KEY,
            BREADCRUMBS_KEY,
            SORT_ORDER_KEY,
            SUBSUME_CHILD_KEY
    };
    /**
     * The base key arrays extended by the four synthetic keys, filled once in the static block.
     */
    private static final String[] KEYS_STRING_SYNTHETIC = new String[ReevaluationMetrics.KEYS_STRING.length + 4];

    private static final String[] KEYS_STRING_SYNTHETIC_DEBUG = new String[ReevaluationMetrics.KEYS_DEBUG_STRING.length + 4];

    private static final KeysOptimized SYNTHETIC_KEYS_OPTIMIZED;
    private static final KeysOptimized SYNTHETIC_KEYS_OPTIMIZED_DEBUG;

    static {
        // size comes from the debug array and is reused for the non-debug copy, so both base key
        // arrays are expected to have the same length.
        int size = ReevaluationMetrics.KEYS_DEBUG_STRING.length;
        System.arraycopy(ReevaluationMetrics.KEYS_DEBUG_STRING, 0, KEYS_STRING_SYNTHETIC_DEBUG, 0, size);
        System.arraycopy(SYNTHETIC_KEYS, 0, KEYS_STRING_SYNTHETIC_DEBUG, size, SYNTHETIC_KEYS.length);
        SYNTHETIC_KEYS_OPTIMIZED_DEBUG = KeysOptimized.of(KEYS_STRING_SYNTHETIC_DEBUG, ImmutableDictionary.DEFAULT_KEY_CONFIG);

        System.arraycopy(ReevaluationMetrics.KEYS_STRING, 0, KEYS_STRING_SYNTHETIC, 0, size);
        System.arraycopy(SYNTHETIC_KEYS, 0, KEYS_STRING_SYNTHETIC, size, SYNTHETIC_KEYS.length);
        SYNTHETIC_KEYS_OPTIMIZED = KeysOptimized.of(KEYS_STRING_SYNTHETIC, ImmutableDictionary.DEFAULT_KEY_CONFIG);
    }

    private final RecordsMetricPathNode           keyNode;
    private final List<RecordsMetricPathNode>     breadcrumbs;
    private final boolean subsumeChild;
    private Integer sortOrder;


    /**
     * No sort order is given, so it stays null until setSortOrder is called.
     */
    public SyntheticMetric(String label, RecordsMetricPathNode keyNode, List<RecordsMetricPathNode> breadcrumbs,
            boolean subsumeChild) {
        this(label, keyNode, breadcrumbs, subsumeChild, null);
    }

    public SyntheticMetric(String label, RecordsMetricPathNode keyNode, List<RecordsMetricPathNode> breadcrumbs,
            boolean subsumeChild, Integer sortOrder) {
        super(ReevaluationMetrics.Kind.SYNTHETIC, label);
        this.keyNode = keyNode;
        this.breadcrumbs = breadcrumbs;
        this.subsumeChild = subsumeChild;
        this.sortOrder = sortOrder;
    }

    /**
     * Only synthetic metrics expose a setter for the key, which asMap reports unless a
     * transformation replaces it.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public RecordsMetricPathNode getKeyNode() {
        return keyNode;
    }

    public List<RecordsMetricPathNode> getBreadcrumbs() {
        return breadcrumbs;
    }

    public boolean shouldSubsumeChild() {
        return subsumeChild;
    }

    @Override
    protected ImmutableDictionary asMap(Function<Metric, String> keyTransformation, boolean useDuration) {
        ImmutableDictionary map = super.asMap(keyTransformation, useDuration);
        return addSyntheticMetricProperties(map);
    }

    public void setDurationFromMs(long durationInMs) {
        // Example: 3 ms is stored as 3000 µs, the unit the base class uses.
        this.duration = TimeUnit.MILLISECONDS.toMicros(durationInMs);
    }

    /**
     * Appends the four synthetic values after the base entries. Example: a base dictionary of 5
     * entries gives a 9-slot array, with kn, bc, so and sc at indexes 5 to 8, matching the
     * SYNTHETIC_KEYS order.
     */
    private ImmutableDictionary addSyntheticMetricProperties(ImmutableDictionary map) {
        final ImmutableDictionary[] pathNodeDictionaries;
        if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
            pathNodeDictionaries = breadcrumbs.stream()
                    .map(RecordsMetricPathNode::asImmutableDictionary)
                    .toArray(ImmutableDictionary[]::new);
        } else {
            pathNodeDictionaries = new ImmutableDictionary[0];
        }

        //So that we do not always instantiate the key set
        boolean areKeysOrderedDebug = KEYS_DEBUG_KO.equalsKeys(map.keys(), CaseSensitivity.CASE_SENSITIVE,
                OrderSensitivity.ORDER_SENSITIVE);
        // The debug check runs first, and a debug match skips the second comparison.
        boolean areKeysOrdered = areKeysOrderedDebug ?
                false :
                KEYS_KO.equalsKeys(map.keys(), CaseSensitivity.CASE_SENSITIVE, OrderSensitivity.ORDER_SENSITIVE);

        int size = map.size();
        Value[] values = new Value[size + 4];
        final KeysOptimized newKeys;
        // Fast path: when the base keys match a known layout exactly and in order, the values
        // array is copied and the prebuilt key set is reused. Otherwise every key and value is
        // copied in the dictionary's own order and a new key set is built.
        if (areKeysOrdered || areKeysOrderedDebug) {
            newKeys = areKeysOrderedDebug ? SYNTHETIC_KEYS_OPTIMIZED_DEBUG : SYNTHETIC_KEYS_OPTIMIZED;
            System.arraycopy(map.getFieldStorageValuesAsArray(), 0, values, 0, size);
        } else {
            String[] keysString = new String[size + 4];
            int index = 0;
            for (String key : map.getFieldKeys()) {
                keysString[index] = key;
                values[index++] = map.get(key);
            }
            System.arraycopy(SYNTHETIC_KEYS, 0, keysString, index, SYNTHETIC_KEYS.length);
            newKeys = KeysOptimized.of(keysString, ImmutableDictionary.DEFAULT_KEY_CONFIG);
        }

        // A null key node becomes an empty map, and null or empty breadcrumbs become an empty
        // list.
        ImmutableDictionary keyNodeMap = keyNode == null ? ImmutableDictionary.empty() : keyNode.asImmutableDictionary();
        values[size++] = Type.MAP.valueOf(keyNodeMap);
        values[size++] = Type.LIST_OF_MAP.valueOf(pathNodeDictionaries);
        values[size++] = Type.INTEGER.valueOf(sortOrder);
        values[size]   = Type.getBooleanValue(subsumeChild);

        return ImmutableDictionary.of(newKeys, values);
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public void calculateDurationFromChildren(Map<String, Long> durationOverrides) {
        // Children are summed first, then a matching override replaces the duration outright. This
        // happens even when the base method returned early because the duration was already
        // positive. Synthetic children apply their own overrides through the same recursive call.
        // With a null key node, the lookup key is null, which the default HashMap accepts.
        super.calculateDurationFromChildren(durationOverrides);
        String resourceBundleKey = keyNode == null ? null : keyNode.getResourceBundleKey();
        if (durationOverrides.containsKey(resourceBundleKey))
            duration = durationOverrides.get(resourceBundleKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base check has already compared the kind, key, timing and children. This method adds
        // only the synthetic fields.
        if (!super.equals(o)) {
            return false;
        }
        SyntheticMetric that = (SyntheticMetric) o;
        return subsumeChild == that.subsumeChild
                && Objects.equals(keyNode, that.keyNode)
                && Objects.equals(breadcrumbs, that.breadcrumbs)
                && Objects.equals(sortOrder, that.sortOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), keyNode, breadcrumbs, subsumeChild, sortOrder);
    }
}
