/*
 * Extends Keys with a lookup map built once at construction, holding each key string and its
 * KeyWrapper, both mapped to the key's index, so lookups are hash probes rather than scans.
 * Construction rejects empty keys unless the config allows them, and always rejects exact
 * duplicates. It rejects clashing wrappers unless the config is case sensitive, in which case it
 * remembers the clash. The static of factories either build an unshared instance or hand a plain
 * Keys and the config to a weak intern set. internValue re-checks a shared instance against each
 * caller's config, and two instances compare equal ignoring order and case.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.KeyWrapper;
import com.torneno.core.expr.monitoring.KeyInternMetricsObserver;
import com.torneno.core.expr.monitoring.KeyInternMetricsObserverProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys with a lookup map from each key, and from its case-insensitive KeyWrapper, to its index.
 * Instances are interned and shared unless the config disables sharing.
 */
public final class KeysOptimized extends Keys implements Serializable, Internable<KeysOptimized, KeysConfig> {

    static final long serialVersionUID = 1L;

    // Guard allowing key sharing to be turned on/off.
    protected static final boolean KEY_SHARING_ENABLED = true;

    private static final KeyInternMetricsObserver keyInternMetricsObserver = KeyInternMetricsObserverProvider.get();

    /**
     * Shared set of interned keys.
     */
    private static final WeakInternSet<
        KeysOptimized,
        KeysConfig> internSet = new WeakInternSet<>("FieldAddressable Keys", keyInternMetricsObserver);

    /**
     * Holds two entries per key, the String itself and its KeyWrapper, both mapped to the key's
     * index; when two wrappers are equal, the later index overwrites the earlier one.
     */
    private final Map<Object, Integer> keyMap;
    private final boolean hasEmptyKey;
    /**
     * The last key whose wrapper clashed with an earlier one, set only under a case-sensitive
     * config; null when there is no clash.
     */
    private final String duplicateKey;

    /**
     * XOR of the wrapper hashes seeded with the length; XOR commutes, so reordering the keys
     * leaves it unchanged.
     */
    private final int caseOrderIndependentHashCode;

    private final boolean allowKeySharing;

    <T> KeysOptimized(T keysOrigin, KeysConfig keysConfig) {
        super(keysOrigin);
        int length = keys.length;
        KeyWrapper[] keyWrappers = new KeyWrapper[length];
        Map<Object, Integer> keyMap = new HashMap<>();
        boolean hasEmptyKey = false;
        String duplicateKey = null;
        for (int i = 0; i < length; i++) {
            String key = keys[i];
            // Keys has already rejected nulls, so length() is safe here; an empty key passes only
            // when the config allows it, and is then recorded.
            if (key.length() == 0) {
                if (!keysConfig.isAllowingEmpty()) {
                    throw new IllegalArgumentException("Map does not accept an empty string key");
                }
                hasEmptyKey = true;
            }
            // HashMap.put returns the previous value, so a non-null result means the same exact
            // string appeared earlier.
            if (keyMap.put(key, i) != null) {
                throw new IllegalArgumentException("Keys must be unique (case sensitive match) [" + key + "]");
            }
            keyWrappers[i] = KeyWrapper.of(key);
            // A non-null result means an equal KeyWrapper was already stored for an earlier key;
            // only a case-sensitive config tolerates this, and it records the key.
            if (keyMap.put(keyWrappers[i], i) != null) {
                if (!keysConfig.isCaseSensitive()) {
                    throw new IllegalArgumentException("Keys must be unique (case insensitive match) [" + key + "]");
                }
                duplicateKey = key;
            }
        }
        this.keyMap = Collections.unmodifiableMap(keyMap);
        this.hasEmptyKey = hasEmptyKey;
        this.duplicateKey = duplicateKey;
        this.caseOrderIndependentHashCode = hc(keyWrappers);

        this.allowKeySharing = keysConfig.isShared();
    }

    /**
     * Example: two keys whose wrappers hash to 5 and 3 give 2 ^ 5 ^ 3 = 4, in either order.
     */
    private static int hc(KeyWrapper[] keys) {
        if (keys == null) {
            return 0;
        }
        int hc = keys.length;
        for (KeyWrapper key : keys) {
            hc = hc ^ key.hashCode();
        }
        return hc;
    }


    @Override
    public int hashCode() {
        return caseOrderIndependentHashCode;
    }

    @Override
    public final boolean equals(Object o) { return super.equals(o); }

    @Override
    protected boolean equalsKeys(Keys compareAgainst) {
        // Two KeysOptimized compare by the order-independent hash and then ignoring case and
        // order. Against a plain Keys, the strict rules of Keys apply, respecting both case and
        // order.
        if (compareAgainst instanceof KeysOptimized) {
            return equalsKeys((KeysOptimized) compareAgainst);
        }
        return super.equalsKeys(compareAgainst);
    }

    protected boolean equalsKeys(KeysOptimized compareAgainst) {
        if (caseOrderIndependentHashCode != compareAgainst.caseOrderIndependentHashCode) {
            return false;
        }
        return equalsKeys(compareAgainst, CaseSensitivity.CASE_INSENSITIVE, OrderSensitivity.ORDER_INSENSITIVE);
    }

    // Get the index for a key in the keyMap lookup.
    @Override
    public Integer getKeyIndexCaseSensitive(String key) {
        // A missing key, null included, gives null, because HashMap.get accepts null and no null
        // key is ever stored.
        return keyMap.get(key);
    }

    // Get the index for a key in the keyMap lookup.
    @Override
    public int getKeyIndexCaseSensitiveOr(String key, int indexNotFound) {
        // This override replaces the linear scan in Keys, so contains, indexOf and the
        // order-insensitive comparison become map probes.
        Integer index = keyMap.get(key);
        return index != null ? index : indexNotFound;
    }

    // Get the index for keys in the keyMap lookup.
    public int[] getKeyIndicesCaseSensitiveOr(String[] keys, int indexNotFound) {
        // A null array yields null rather than an empty array; each missing key gets the sentinel.
        if (keys == null) {
            return null;
        }
        int length = keys.length;
        int[] indices = new int[length];
        for (int i = 0; i < length; ++i) {
            indices[i] = getKeyIndexCaseSensitiveOr(keys[i], indexNotFound);
        }
        return indices;
    }

    // Get the index for a key in the keyMap lookup.
    @Override
    public Integer getKeyIndexCaseInsensitive(String key) {
        if (key == null) {
            return null;
        }
        // Tries the exact string first, then the wrapper entry, which resolves to the later index
        // when two wrappers clashed.
        Integer index = keyMap.get(key);
        if (index != null) {
            return index;
        }
        return keyMap.get(KeyWrapper.of(key));
    }

    // Get the index for a key in the keyMap lookup.
    @Override
    public int getKeyIndexCaseInsensitiveOr(String key, int indexNotFound) {
        Integer index = getKeyIndexCaseInsensitive(key);
        return index != null ? index : indexNotFound;
    }

    // Get the index for keys in the keyMap lookup.
    public int[] getKeyIndicesCaseInsensitiveOr(String[] keys, int indexNotFound) {
        if (keys == null) {
            return null;
        }
        int length = keys.length;
        int[] indices = new int[length];
        for (int i = 0; i < length; ++i) {
            indices[i] = getKeyIndexCaseInsensitiveOr(keys[i], indexNotFound);
        }
        return indices;
    }

    public static KeysOptimized of(Type type) {
        return of(type, DEFAULT_KEYS_CONFIG);
    }

    public static KeysOptimized of(String[] keys) { return of(keys, DEFAULT_KEYS_CONFIG); }

    public static KeysOptimized of(List<String> keys) { return of(keys, DEFAULT_KEYS_CONFIG); }

    public static KeysOptimized of(Type type, KeysConfig keysConfig) {
        // An empty property list returns the shared empty instance whatever the config. A null
        // descriptor leaves its slot null, which the Keys constructor rejects with
        // NullPointerException.
        PropertyDescriptor[] existingProperties = type.getInstanceProperties();
        if (existingProperties.length == 0) {
            return EMPTY_KEYS;
        }
        int length = existingProperties.length;
        String[] keys = new String[length];
        for (int i = 0; i < length; i++) {
            PropertyDescriptor existingProperty = existingProperties[i];
            if (existingProperty != null) {
                keys[i] = existingProperties[i].getName();
            }
        }
        return of(keys, keysConfig);
    }

    public static KeysOptimized of(List<String> keys, KeysConfig keysConfig) {
        // Copied into an array so that every list-based factory ends in of(String[], KeysConfig).
        int length = keys.size();
        String[] buildKeys = new String[length];
        for (int i = 0; i < length; i++) {
            buildKeys[i] = keys.get(i);
        }
        return of(buildKeys, keysConfig);
    }

    public static KeysOptimized of(String[] keys, KeysConfig keysConfig) {
        // Unshared instances are built directly, so the config validates the keys at once.
        // Otherwise a plain Keys, already copied and null-checked, goes to the weak intern set
        // together with the config.
        if (!KEY_SHARING_ENABLED || !keysConfig.isShared()) {
            return new KeysOptimized(keys, keysConfig);
        }
        return internSet.intern(new Keys(keys), keysConfig);
    }

    @Override
    public KeysOptimized internValue(KeysConfig keysConfig) {
        // A shared instance may have been built under another config, so its remembered clash and
        // empty key are checked against this caller's config; if both checks pass, the same
        // instance is returned.
        if (duplicateKey != null && !keysConfig.isCaseSensitive()) {
            throw new IllegalArgumentException("Keys must be unique (case insensitive match) [" + duplicateKey + "]");
        }
        if (hasEmptyKey && !keysConfig.isAllowingEmpty()) {
            throw new IllegalArgumentException("Map does not accept an empty string key");
        }
        return this;
    }

    public static KeysOptimized of() {
        return EMPTY_KEYS;
    }

    /**
     * Built directly with a permissive config rather than interned; of() returns it, and so does
     * of(Type, KeysConfig) when there are no properties.
     */
    static final KeysOptimized EMPTY_KEYS = new KeysOptimized(new String[0],
        new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE, KeysConfig.KeysConfigAttr.ALLOW_EMPTY));

    /**
     * Allows empty keys but, lacking CASE_SENSITIVE, rejects keys whose wrappers clash, and leaves
     * sharing on.
     */
    private static final KeysConfig DEFAULT_KEYS_CONFIG = new KeysConfig(KeysConfig.KeysConfigAttr.ALLOW_EMPTY);

    /**
     * Mirrors the config's sharing flag as it was at construction.
     */
    public boolean isKeySharingAllowed() {
        return allowKeySharing;
    }
}
