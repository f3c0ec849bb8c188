/*
 * Identifies one record action by its action uuid and record type uuid, and loads the action's
 * descriptive data through the supplier the first time a data-backed accessor runs. equals,
 * hashCode, compareTo and toString use only the two uuids, so comparing, hashing or printing never
 * triggers a load. A static table maps property names to functions over that data; getProperty and
 * getAllProperties first check that the data and its reference key exist and otherwise answer with
 * null values. Loading is guarded by double-checked locking on the instance, so concurrent callers
 * share one loaded result.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordActionDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RecordAction implements Comparable<RecordAction>, HasIndexableProperties{
    
    static final long serialVersionUID = 1L;
    
    /**
     * Both uuids are non-null after construction and together form the whole identity of the
     * object.
     */
    private final String uuid;
    private final String recordTypeUuid;

    /**
     * Consulted only from getRecordActionData, and called with this action's uuid and record type
     * uuid.
     */
    private final transient PortableRecordActionDataSupplier recordActionDataSupplier;
    /**
     * Volatile so a thread that reads a non-null reference here also sees the fully built data
     * object. A null from the supplier is not cached, so later calls ask the supplier again.
     */
    private transient volatile RecordActionData recordActionData;

    /**
     * Built once when the class initialises and shared by every instance; the functions read data
     * only through the parameters passed to them.
     */
    private static final IndexableProperties<RecordActionSuppliedParameters> indexableProperties = buildIndexableProperties();

    /**
     * Only the two uuids are checked for null; the supplier is stored as given and no data is
     * loaded until first needed.
     */
    public RecordAction(String uuid, String recordTypeUuid, PortableRecordActionDataSupplier recordActionDataSupplier){
        this.uuid = Objects.requireNonNull(uuid, "RecordActionReference's uuid must not be null.");
        this.recordTypeUuid = Objects.requireNonNull(recordTypeUuid, "RecordActionReference's name must not be null.");
        this.recordActionDataSupplier = recordActionDataSupplier;
    }

    public String getUuid(){
        return uuid;
    }

    /**
     * The first null check avoids locking once data is loaded; the second, inside the lock, stops
     * two threads that both saw null from both calling the supplier.
     */
    private RecordActionData getRecordActionData(){
        if (recordActionData == null) {
            synchronized(this) {
                if (recordActionData == null) {
                    recordActionData = recordActionDataSupplier.getRecordActionData(uuid, recordTypeUuid);
                }
            }
        }
        return recordActionData;
    }

    /**
     * Triggers a load if needed; null means either the supplier gave no data or the data has no
     * reference key.
     */
    public String getReferenceKey() {
        RecordActionData recordActionData = getRecordActionData();
        if (recordActionData == null) {
            return null;
        }
        return recordActionData.getReferenceKey();
    }

    public String getRecordTypeUuid(){
        return recordTypeUuid;
    }

    /**
     * Read from the loaded data rather than stored here, so it also loads on first call and is
     * null when no data was supplied.
     */
    public String getRecordTypeName(){
        RecordActionData recordActionData = getRecordActionData();
        if (recordActionData == null) {
            return null;
        }
        return recordActionData.getRecordTypeName();
    }

    /**
     * Deliberately uses only the uuids, so printing an action does not load its data.
     */
    @Override
    public String toString() {
        return "Record action uuid: " + uuid + "\n" +
        "Record type uuid: " + recordTypeUuid;
    }

    /**
     * Two actions are equal when both uuids match, whatever their suppliers or loaded data.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordAction)) return false;
        RecordAction that = (RecordAction) o;
        return this.uuid.equals(that.uuid) && this.recordTypeUuid.equals(that.recordTypeUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, recordTypeUuid);
    }

    @Override
    public int compareTo(RecordAction o){
        // Orders by action uuid, then by record type uuid, consistent with equals.
        int result = this.uuid.compareTo(o.uuid);
        return result != 0 ? result : this.recordTypeUuid.compareTo(o.recordTypeUuid);
    }

    /**
     * Record type uuid goes first and action uuid second, the same order getStoredForm uses.
     */
    public String asParameter() {
        return LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, uuid);
    }

    /**
     * Both checks must pass before any property function runs, because those functions dereference
     * the loaded data without null checks. The parameters hold method references, so each function
     * reads the data cached by getRecordActionData.
     */
    @Override
    public Value getProperty(String index) {
        if (getRecordActionData() == null || getReferenceKey() == null) {
            return Type.NULL.nullValue();
        }
        return indexableProperties.getProperty(index, new RecordActionSuppliedParameters(this::getRecordActionData, this::getReferenceKey));
    }

    /**
     * With no data or no reference key, every known property name is still returned, each mapped
     * to a null value.
     */
    @Override
    public Map<String, Value> getAllProperties() {
        if (getRecordActionData() == null || getReferenceKey() == null) {
            return indexableProperties.getAllPropertiesWithNullValues();
        }
        return indexableProperties.getAllProperties(new RecordActionSuppliedParameters(this::getRecordActionData, this::getReferenceKey));
    }

    /**
     * Each entry reads one field of the loaded data and wraps it in a typed value; recordTypeName
     * is not in this table and is reached only through getRecordTypeName.
     */
    private static IndexableProperties<RecordActionSuppliedParameters> buildIndexableProperties(){
        Map<String, Function<RecordActionSuppliedParameters, Value>> properties = new HashMap<>();

        properties.put("referenceKey",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyReferenceKey())
        );

        properties.put("visibilityExpr",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getVisibilityExpr())
        );

        // RecordActionData reports a missing process model id as -1, which this maps to a null
        // value. For example, an unset id gives -1 and then null, while 42 gives INTEGER 42.
        properties.put("processModelId",
            (Function<RecordActionSuppliedParameters, Value>) params -> {
                RecordActionData recordActionData = params.supplyRecordActionData();
                return recordActionData.getProcessModelId() == -1 ? Type.NULL.nullValue() : Type.INTEGER.valueOf((int) recordActionData.getProcessModelId());
            }
        );

        properties.put("processModelUuid",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getProcessModelUuid())
        );

        properties.put("processModelName",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getProcessModelName())
        );

        properties.put("processModelDescription",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getProcessModelDescription())
        );

        properties.put("titleSource",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getTitleSource())
        );

        properties.put("title",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getTitle())
        );

        properties.put("iconId",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getIconId())
        );

        properties.put("description",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getDescription())
        );

        properties.put("descriptionSource",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getDescriptionSource())
        );

        properties.put("recordTypeUrlStub",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getRecordTypeUrlStub())
        );

        properties.put("opaqueRelatedActionId",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getOpaqueRelatedActionId())
        );

        // Unlike processModelId and recordTypeId, id is converted with no -1 check.
        properties.put("id",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.INTEGER.valueOf((int) params.supplyRecordActionData().getId())
        );

        properties.put("isRelatedAction",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.getBooleanValue(params.supplyRecordActionData().isRelatedAction())
        );

        properties.put("isProcessModelVisible",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.getBooleanValue(params.supplyRecordActionData().isProcessModelVisible())
        );

        // Same -1 to null mapping as processModelId: an unset record type id becomes a null value.
        properties.put("recordTypeId",
            (Function<RecordActionSuppliedParameters, Value>) params -> {
                RecordActionData recordActionData = params.supplyRecordActionData();
                return recordActionData.getRecordTypeId() == -1 ? Type.NULL.nullValue() : Type.INTEGER.valueOf((int) recordActionData.getRecordTypeId());
            }
        );

        // Reads the uuid stored in the loaded data, not this object's own recordTypeUuid field.
        properties.put("recordTypeUuid",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getRecordTypeUuid())
        );

        properties.put("dialogSize",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getDialogSize())
        );
        
        properties.put("securityType",
            (Function<RecordActionSuppliedParameters, Value>) params -> Type.STRING.valueOf(params.supplyRecordActionData().getSecurityType())
        );
        
        return new IndexableProperties<>(properties);
    }

    /**
     * Carries suppliers rather than values, so the shared static functions work for any instance
     * and load data only when a property actually needs it.
     */
    private static final class RecordActionSuppliedParameters {
        private final Supplier<RecordActionData> recordActionDataSupplier;
        private final Supplier<String> referenceKeySupplier;

        private RecordActionSuppliedParameters(Supplier<RecordActionData> recordActionDataSupplier,
                                              Supplier<String> referenceKeySupplier) {
            this.recordActionDataSupplier = recordActionDataSupplier;
            this.referenceKeySupplier = referenceKeySupplier;
        }

        private RecordActionData supplyRecordActionData() {
            return recordActionDataSupplier.get();
        }

        private String supplyReferenceKey() {
            return referenceKeySupplier.get();
        }
    }

    /**
     * getStoredForm(a.getRecordTypeUuid(), a.getUuid()) equals RECORD_ACTION_PREFIX followed by
     * a.asParameter(), because both encode the record type uuid first.
     */
    public static String getStoredForm(String recordTypeUuid, String fieldUuid) {
        return LiteralObjectReference.RECORD_ACTION_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, fieldUuid);
    }
}
