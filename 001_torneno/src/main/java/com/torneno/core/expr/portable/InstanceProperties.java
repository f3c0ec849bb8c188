/*
 * Pairs a type id with that type's instance properties and serves as a value in a coupled cache.
 * addToCache registers the entry under a shared key built from the type id, and isKeyedBy lets the
 * cache match the entry back to a key of that kind. Equality and hashing cover both the id and the
 * array, element by element and in order.
 */
package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;
import com.torneno.cache.CoupledKeyShared;
import com.torneno.cache.CoupledValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Holds all instance properties of a type, cached by type id.
 */
public final class InstanceProperties implements CoupledValue, Serializable{
    static final long serialVersionUID = 1L;
    private final Long typeId;
    private final PortableNamedTypedValue[] instanceProperties;

    /**
     * The array is stored and returned as given, not copied, so a change made through either
     * reference alters this object's hash and equality.
     */
    public InstanceProperties(Long typeId, PortableNamedTypedValue[] instanceProperties) {
        this.typeId = typeId;
        this.instanceProperties = instanceProperties;
    }

    public Long getTypeId() {
        return typeId;
    }

    public PortableNamedTypedValue[] getInstanceProperties() {
        return instanceProperties;
    }

    @Override
    public CoupledElements newCoupledKeys() {
        return new CoupledKeysForType();
    }

    @Override
    public CoupledElements newCoupledValues() {
        return new CoupledValuesForType();
    }

    @Override
    public int getCoupledValueType() {
        return 3;
    }

    @Override
    public boolean isKeyedBy(CoupledKey coupledKey) {
        // Only keys of key type 0, the kind addToCache creates, are compared with the type id;
        // every other key type returns false.
        if (coupledKey.getKeyType() == 0){
            return coupledKey.getKey().equals(getTypeId());
        }
        return false;
    }

    public final void addToCache(Map<CoupledKey, CoupledValuesForType> cache){
        Long typeId = getTypeId();
        // Without a type id there is nothing to key the entry by, so the cache is left unchanged.
        if (typeId == null){
            return;
        }
        CoupledKeysForType coupledKeysForType = (CoupledKeysForType) newCoupledKeys();
        coupledKeysForType.addCoupledElementOrError(
                0,
                typeId,
                "Could not add InstanceProperties to new CoupledKeysForType at KEY_ID");
        CoupledValuesForType coupledValuesForType = (CoupledValuesForType) newCoupledValues();
        // A new instance that shares the same property array goes into value slot 3, the number
        // getCoupledValueType reports. put replaces any entry already held under an equal key.
        InstanceProperties instanceProperties = new InstanceProperties(typeId, getInstanceProperties());
        coupledValuesForType.addCoupledElementOrError(
                3,
                instanceProperties,
                "Could not add InstanceProperties to new CoupledValuesForType at VALUE_INSTANCE_PROPERTIES");
        cache.put(new CoupledKeyShared(0, coupledKeysForType), coupledValuesForType);
    }

    @Override
    public int hashCode() {
        // Each element multiplies the running hash by 17 and then adds its own hash, with a null
        // element adding 0. For example, a typeId hash of 5 and element hashes of 2 and 3 give (5
        // * 17 + 2) * 17 + 3 = 1482.
        int hash = 0;
        if (typeId != null){
            hash = typeId.hashCode();
        }
        if (instanceProperties != null) {
            int length = instanceProperties.length;
            for (int i = 0; i < length; i++) {
                hash = hash * 17;
                PortableNamedTypedValue instanceProperty = instanceProperties[i];
                if (instanceProperty != null){
                    hash += instanceProperty.hashCode();
                }
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof InstanceProperties)) return false;
        InstanceProperties other = (InstanceProperties) o;
        if (!Objects.equals(typeId, other.typeId)) return false;
        // Arrays.equals compares element by element with equals, which matches the order-sensitive
        // hash.
        return Arrays.equals(instanceProperties, other.instanceProperties);

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(typeId).append("->");
        if (instanceProperties != null) {
            int length = instanceProperties.length;
            for (int i = 0; i < length; i++) {
                PortableNamedTypedValue instanceProperty = instanceProperties[i];
                if (instanceProperty != null){
                    if (i != 0){
                        sb.append(',');
                    }
                    sb.append(instanceProperty.toString());
                }
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
