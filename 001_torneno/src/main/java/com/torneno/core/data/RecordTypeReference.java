/*
 * Refers to a record type by UUID and loads the type's RecordTypeData from a supplier only when a
 * caller first asks for something beyond the UUID. Identity, hashing, ordering and serialization
 * use the UUID alone, while the loaded data is cached in a volatile field guarded by
 * double-checked locking. Named properties are served through one shared IndexableProperties table
 * whose functions receive a parameter object carrying the UUID and a callback to the cached
 * loader.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordTypeReferenceDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RecordTypeReference
    implements Comparable<RecordTypeReference>, Uuid<String>, DeepCloneable, Serializable, HasIndexableProperties {
    private static final long serialVersionUID = 1L;
    private final String uuid;
    /**
     * Both this field and the cached data are transient, so serialization writes only the uuid.
     */
    private final transient PortableRecordTypeReferenceDataSupplier recordTypeDataSupplier;
    /**
     * Volatile so that a value published inside the synchronized block is seen by threads that
     * read it without taking the lock.
     */
    private transient volatile RecordTypeData recordTypeData;
    /**
     * Matches the key under which the sourceType property is registered in the property table.
     */
    public static final String RECORD_SOURCE_TYPE_KEY = "sourceType";

    /**
     * Built once for the class; per-instance state reaches it through
     * RecordTypeReferenceSuppliedParameters rather than being captured in the functions.
     */
    private static final IndexableProperties<RecordTypeReferenceSuppliedParameters> indexableProperties =
        buildIndexableProperties();

    public RecordTypeReference(String uuid, PortableRecordTypeReferenceDataSupplier recordTypeDataSupplier) {
        this.uuid = Objects.requireNonNull(uuid, "RecordTypeReference's uuid must not be null.");
        this.recordTypeDataSupplier = recordTypeDataSupplier;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public long getId() {
        return getRecordTypeData().getId();
    }

    public String getName() {
        return getRecordTypeData().getName();
    }

    /**
     * Tells whether the referenced record type was not found or the user lacks the privileges to see it,
     * as reported by the supplied {@link RecordTypeData}.
     */
    public boolean recordTypeNotFoundOrInsufficientPrivileges() {
        return getRecordTypeData().recordTypeNotFoundOrInsufficientPrivileges();
    }

    private RecordTypeData getRecordTypeData() {
        // The unlocked check skips synchronization once data is cached, and the second check
        // inside the lock stops two threads from both calling the supplier. A null result is not
        // cached, so a later call asks the supplier again.
        if (recordTypeData == null) {
            synchronized (this) {
                if (recordTypeData == null) {
                    recordTypeData = recordTypeDataSupplier.getRecordTypeData(uuid);
                }
            }
        }
        return recordTypeData;
    }

    /**
     * Always returns the UUID.
     */
    public String asParameter() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecordTypeReference)) {
            return false;
        }
        RecordTypeReference that = (RecordTypeReference) o;
        // Only the UUID is compared, so two references built with different suppliers are equal
        // when their UUIDs match; hashCode and compareTo follow the same rule.
        return uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public int compareTo(RecordTypeReference o) {
        return uuid.compareTo(o.uuid);
    }

    @Override
    public RecordTypeReference clone() {
        // Returns the same instance instead of a copy; besides the final UUID and supplier, the
        // only state is the cached data.
        return this;
    }

    @Override
    public Value getProperty(String index) {
        // When the supplier yields no data, every property reads as the null value, including uuid
        // and storedForm.
        if (getRecordTypeData() == null) {
            return Type.NULL.nullValue();
        }
        return indexableProperties.getProperty(
            index,
            new RecordTypeReferenceSuppliedParameters(this::getRecordTypeData, uuid));
    }

    @Override
    public Map<String, Value> getAllProperties() {
        if (getRecordTypeData() == null) {
            // Falls back to the table's null-valued form when no data was supplied.
            return indexableProperties.getAllPropertiesWithNullValues();
        }
        return indexableProperties.getAllProperties(
            new RecordTypeReferenceSuppliedParameters(this::getRecordTypeData, uuid));
    }

    /**
     * Returns the stored string form of a reference to the given record type.
     */
    public static String getStoredForm(String recordTypeUuid) {
        return LiteralObjectReference.RECORD_REFERENCE_PREFIX + recordTypeUuid;
    }

    /**
     * Carries what the property functions need: the UUID directly, and the record data through a
     * supplier that the reference backs with its cached loader.
     */
    private static final class RecordTypeReferenceSuppliedParameters {
        private final Supplier<RecordTypeData> recordTypeDataSupplier;
        private final String uuid;

        private RecordTypeReferenceSuppliedParameters(Supplier<RecordTypeData> recordTypeDataSupplier, String uuid) {
            this.recordTypeDataSupplier = recordTypeDataSupplier;
            this.uuid = uuid;
        }

        private RecordTypeData supplyRecordTypeData() {
            return recordTypeDataSupplier.get();
        }
    }

    private static IndexableProperties<RecordTypeReferenceSuppliedParameters> buildIndexableProperties() {
        Map<String, Function<RecordTypeReferenceSuppliedParameters, Value>> properties = new HashMap<>();

        properties.put("uuid", params -> Type.STRING.valueOf(params.uuid));

        properties.put("name", params -> Type.STRING.valueOf(params.supplyRecordTypeData().getName()));

        properties.put("pluralName", params -> Type.STRING.valueOf(params.supplyRecordTypeData().getPluralName()));

        properties.put("urlStub", params -> Type.STRING.valueOf(params.supplyRecordTypeData().getUrlStub()));

        properties.put(
            "listActionDisplayData",
            params -> Type.LIST_OF_MAP.valueOf(params.supplyRecordTypeData().getListActionDisplayData()));

        properties.put("sourceType", params -> Type.TYPE.valueOf(params.supplyRecordTypeData().getSourceType()));

        properties.put("isSynced", params -> Type.getBooleanValue(params.supplyRecordTypeData().getIsSynced()));

        properties.put("syncSourceType", params -> Type.STRING.valueOf(params.supplyRecordTypeData().getSyncSourceType()));

        properties.put(
            "canUseFieldReferences",
            params -> Type.getBooleanValue(params.supplyRecordTypeData().canUseFieldReferences()));

        properties.put(
            "recordTypeNotFoundOrInsufficientPrivileges",
            params -> Type.getBooleanValue(params.supplyRecordTypeData().recordTypeNotFoundOrInsufficientPrivileges()));

        // Wraps the stored form in #"..."; for UUID u, the result is #" followed by the record
        // reference prefix, then u, then a closing quote.
        properties.put("storedForm", params -> Type.STRING.valueOf(String.format("#\"%s\"", getStoredForm(params.uuid))));

        return new IndexableProperties<>(properties);
    }
}
