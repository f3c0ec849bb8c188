/*
 * Holds two immutable facts about a record reference, created only through its nested builder and
 * exported as a two-entry dictionary under fixed key names. Equality and hashing cover both
 * fields.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class InvalidRecordReferenceMetadata {

    private static final String HAS_INSUFFICIENT_PRIVILEGES_KEY = "hasInsufficientPrivileges";
    private static final String INVALID_RECORD_TYPE_UUID_KEY = "invalidRecordTypeUuid";
    private final boolean hasInsufficientPrivileges;
    private final String invalidRecordTypeUuid;

    private InvalidRecordReferenceMetadata(boolean hasInsufficientPrivileges, String invalidRecordTypeUuid) {
        this.hasInsufficientPrivileges = hasInsufficientPrivileges;
        this.invalidRecordTypeUuid = invalidRecordTypeUuid;
    }

    /**
     * The keys come from a HashMap, so their order in the dictionary follows that map's iteration
     * order rather than the order of the put calls.
     */
    public ImmutableDictionary toImmutableDictionary() {
        Map<String, Value> map = new HashMap<>();
        map.put(HAS_INSUFFICIENT_PRIVILEGES_KEY, Type.getBooleanValue(this.hasInsufficientPrivileges));
        map.put(INVALID_RECORD_TYPE_UUID_KEY, Type.STRING.valueOf(this.invalidRecordTypeUuid));
        return ImmutableDictionary.of(map);
    }

    public String getInvalidRecordTypeUuid() {
        return invalidRecordTypeUuid;
    }

    public boolean hasInsufficientPrivileges() {
        return hasInsufficientPrivileges;
    }

    /**
     * Compares both fields, and two null uuids count as equal through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InvalidRecordReferenceMetadata that = (InvalidRecordReferenceMetadata) o;
        return hasInsufficientPrivileges == that.hasInsufficientPrivileges &&
                Objects.equals(invalidRecordTypeUuid, that.invalidRecordTypeUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hasInsufficientPrivileges, invalidRecordTypeUuid);
    }

    /**
     * A new builder starts with hasInsufficientPrivileges false and a null uuid, and build keeps
     * those values if the setters are not called.
     */
    public static InvalidRecordFieldMetadataBuilder builder() {
        return new InvalidRecordFieldMetadataBuilder();
    }

    /**
     * Setters return the builder for chaining. Each build creates a new instance from the current
     * fields, so one builder can produce several instances.
     */
    public static final class InvalidRecordFieldMetadataBuilder {

        private boolean hasInsufficientPrivileges;
        private String invalidRecordTypeUuid;

        private InvalidRecordFieldMetadataBuilder() {}

        public InvalidRecordFieldMetadataBuilder hasInsufficientPrivileges(boolean hasInsufficientPrivileges) {
            this.hasInsufficientPrivileges = hasInsufficientPrivileges;
            return this;
        }

        public InvalidRecordFieldMetadataBuilder invalidRecordTypeUuid(String invalidRecordTypeUuid) {
            this.invalidRecordTypeUuid = invalidRecordTypeUuid;
            return this;
        }

        public InvalidRecordReferenceMetadata build() {
            return new InvalidRecordReferenceMetadata(hasInsufficientPrivileges, invalidRecordTypeUuid);
        }
    }
}
