/*
 * Immutable pair of non-null ids, a type id and its latest type id, that can be stored in a
 * coupled-element cache keyed by the type id. addToCache builds a key holder with the type id in
 * slot 0 and a value holder with this object in slot 4. It then stores them in the given map under
 * a CoupledKeyShared of key type 0. isKeyedBy recognises only key type 0 and matches it against
 * the type id, while equals, hashCode and toString use both ids.
 */
package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;
import com.torneno.cache.CoupledKeyShared;
import com.torneno.cache.CoupledValue;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * A cacheable entity representing a mapping between a type id and its latest type id.
 */
@Getter
public final class LatestType implements CoupledValue, Serializable {

    static final long serialVersionUID = 1L;

    private final Long typeId;
    private final Long latestTypeId;

    public LatestType(Long typeId, Long latestTypeId) {
        if (typeId == null) {
            throw new NullPointerException("typeId");
        }
        if (latestTypeId == null) {
            throw new NullPointerException("latestTypeId");
        }
        this.typeId = typeId;
        this.latestTypeId = latestTypeId;
    }

    public CoupledElements newCoupledKeys() { return new CoupledKeysForType(); }

    public CoupledElements newCoupledValues() { return new CoupledValuesForType(); }

    // latest type value type
    public int getCoupledValueType() { return 4; }

    public boolean isKeyedBy(CoupledKey coupledKey) {
        // Only key type 0 is recognised, compared by equals against the type id, so a key holding
        // an equal Long matches; every other key type returns false.
        switch (coupledKey.getKeyType()) {
        case 0: // keyed by type id
            return coupledKey.getKey().equals(getTypeId());
        default:
            return false;
        }
    }

    public void addToCache(Map<CoupledKey, CoupledValuesForType> cache) {
        Long typeId = getTypeId();
        // The casts hold because the factory methods above create exactly these classes; slot 0
        // lines up with isKeyedBy and slot 4 with getCoupledValueType.
        CoupledKeysForType coupledKeysForType = (CoupledKeysForType) newCoupledKeys();
        coupledKeysForType.addCoupledElementOrError(
            0,
            typeId,
            "Could not add LatestType to new CoupledKeysForType at KEY_ID");
        CoupledValuesForType coupledValuesForType = (CoupledValuesForType) newCoupledValues();
        coupledValuesForType.addCoupledElementOrError(
            4,
            this,
            "Could not add LatestType to new CoupledValuesForType at VALUE_LATEST_TYPE_ID");
        cache.put(new CoupledKeyShared(0, coupledKeysForType), coupledValuesForType);
    }

    @Override
    public int hashCode() {
        // Example: typeId 1 and latestTypeId 2 give 1 * 17 + 2 = 19, since Long hashes a small
        // non-negative value to itself.
        int hash = 0;
        if (typeId != null) {
            hash += typeId.hashCode();
        }
        if (latestTypeId != null) {
            hash *= 17;
            hash += latestTypeId.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LatestType)) {
            return false;
        }
        LatestType other = (LatestType) o;
        if (!Objects.equals(typeId, other.typeId)) {
            return false;
        }
        return Objects.equals(latestTypeId, other.latestTypeId);
    }

    public String toString() {
        // Prints as [typeId->latestTypeId], e.g. [1->2].
        return "[" + typeId + "->" + latestTypeId + "]";

    }
}
