/*
 * Represents a reference to one field of a record type, identified by a field uuid, an optional
 * record type uuid and an optional relationship path. The descriptive field data (type, name,
 * storage key, relationship maps and so on) is not held up front: it is fetched from the supplied
 * PortableRecordFieldDataSupplier on first use and cached on the instance. Named properties are
 * served through one static table of functions. Each call passes the functions a fresh parameter
 * object, so identity properties such as "uuid" never trigger the fetch. Equality, hashing and
 * ordering look only at the three identity values. Static helpers build prefixed stored-form
 * strings from the same values.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordFieldDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.InvalidIndexException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RecordField implements Comparable<RecordField>, IndexOfRecordMap, HasIndexableProperties {

  static final long serialVersionUID = 1L;

  private final String recordFieldUuid;
  private final String recordTypeUuid;
  private final transient PortableRecordFieldDataSupplier recordFieldDataSupplier;
  /**
   * Volatile is required by the double-checked locking in getRecordFieldData, so that a thread
   * reading a non-null value outside the lock sees a fully published object.
   */
  private transient volatile RecordFieldData recordFieldData;
  /**
   * Part of the instance's identity. A null path means no relationship traversal, and getKIndices
   * then adds no relationship proxy types.
   */
  private final List<String> relationshipPath;
  /**
   * Handed to the supplier when the data is loaded, and read by getKIndices to reach the record
   * type facade when a relationship path is present.
   */
  private final AppianScriptContext context;

  /**
   * Built once when the class loads and shared by every instance. The functions read only their
   * parameter object and capture no instance state.
   */
  @SuppressWarnings("method.invocation")
  private static final IndexableProperties<RecordFieldSuppliedParameters> indexableProperties = buildIndexableProperties();

  public RecordField(String recordFieldUuid, String recordTypeUuid, PortableRecordFieldDataSupplier recordFieldDataSupplier, List<String> relationshipPath) {
    // Delegates with a null script context, which is later passed straight to the supplier.
    this(recordFieldUuid, recordTypeUuid, recordFieldDataSupplier, relationshipPath, null);
  }

  public RecordField(
      String recordFieldUuid,
      String recordTypeUuid,
      PortableRecordFieldDataSupplier recordFieldDataSupplier,
      List<String> relationshipPath,
      AppianScriptContext context) {
    // Only the field uuid is mandatory. The record type uuid and relationship path may be null,
    // and equals, hashCode and compareTo all accept null for them.
    this.recordFieldUuid = Objects.requireNonNull(recordFieldUuid, "Record field's uuid must not be null");
    this.recordTypeUuid = recordTypeUuid;
    this.recordFieldDataSupplier = recordFieldDataSupplier;
    this.relationshipPath = relationshipPath;
    this.context = context;
  }

  @Override
  public String getUuid() {
    return recordFieldUuid;
  }

  public Type getType() {
    return getRecordFieldData().getType();
  }

  @Override
  public Type getTopType() {
    return getRecordFieldData().getTopType();
  }

  @Override
  public String getName() {
    return getFieldName();
  }

  @Override
  public Value getAsValue() {
    // Wraps this reference itself as a RECORD_FIELD value. No field data is loaded.
    return Type.RECORD_FIELD.valueOf(this);
  }

  public String getFieldName() {
    RecordFieldData fieldData = getRecordFieldData();
    // A supplier that yields null makes this return an empty name instead of throwing.
    if (fieldData == null) {
      return "";
    }
    return fieldData.getFieldName();
  }

  public PortableRecordFieldDataSupplier getRecordFieldDataSupplier() {
    return recordFieldDataSupplier;
  }

  @Override
  public String getStorageKey() {
    return getRecordFieldData().getStorageKey();
  }

  public Map<String, String> getRelationshipUuidsToNames() {
    RecordFieldData fieldData = getRecordFieldData();
    if (fieldData == null) {
      // With no field data, callers get a new empty HashMap instead of null.
      return new HashMap<>();
    }
    return fieldData.getRelationshipUuidsToNames();
  }

  @Override
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public RecordFieldData getRecordFieldData() {
    // Lazily loaded once, with double-checked locking
    if (recordFieldData == null) {
      // The lock is taken only while the cache is still empty, so once the data is loaded, reads
      // cost one volatile read.
      synchronized (this) {
        if (recordFieldData == null) {
          // A null result leaves the cache empty, so the next call asks the supplier again. A
          // non-null result is fetched at most once per instance.
          recordFieldData = recordFieldDataSupplier.getRecordFieldData(recordFieldUuid, recordTypeUuid, relationshipPath, context);
        }
      }
    }
    return recordFieldData;
  }

  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public String getRecordTypeName() {
    RecordFieldData recordFieldData = getRecordFieldData();
    if (recordFieldData == null) {
      return null;
    }
    return recordFieldData.getBaseRecordTypeName();
  }

  @Override
  public Value getProperty(String index) {
    // Passing this::getRecordFieldData means property functions load the data only when they
    // actually need it, and any load goes through this instance's cache.
    return indexableProperties.getProperty(index, new RecordFieldSuppliedParameters(this::getRecordFieldData, recordTypeUuid, recordFieldUuid, relationshipPath));
  }

  @Override
  public Map<String, Value> getAllProperties() {
    return indexableProperties.getAllProperties(new RecordFieldSuppliedParameters(this::getRecordFieldData, recordTypeUuid, recordFieldUuid, relationshipPath));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RecordField that)) {
      return false;
    }
    // The supplier, the context and the cached data play no part in equality, so two references to
    // the same field with the same path are equal whether or not either has loaded its data.
    return recordFieldUuid.equals(that.recordFieldUuid) && Objects.equals(recordTypeUuid, that.recordTypeUuid) && Objects.equals(relationshipPath, that.relationshipPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordFieldUuid, recordTypeUuid, relationshipPath);
  }

  @Override
  public int compareTo(RecordField o) {
    // Orders by field uuid, then record type uuid, then relationship path, consistent with equals.
    int result = recordFieldUuid.compareTo(o.recordFieldUuid);
    if (result == 0) {
      // With nullsFirst, a null record type uuid sorts before any non-null one.
      result = Objects.compare(recordTypeUuid, o.recordTypeUuid, Comparator.nullsFirst(Comparator.naturalOrder()));
    }
    // Paths are compared by their string form, so a null path becomes "null" and a list becomes,
    // for example, "[a, b]". Because '[' sorts before 'n', any non-null path orders before a null
    // one.
    return result != 0 ? result : String.valueOf(relationshipPath).compareTo(String.valueOf(o.relationshipPath));
  }

  @Override
  public String toString() {
    return "Record field uuid: " + recordFieldUuid + "\nRecord type uuid: "
        + recordTypeUuid + "\nRelationship path: " + relationshipPath;
  }

  public String asParameter() {
    // Returns only the encoded uuids. getStoredForm adds the record field prefix to this same
    // encoding.
    return LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, recordFieldUuid, relationshipPath);
  }

  /**
   * Builds the prefixed reference string for a field without needing an instance.
   */
  public static String getStoredForm(String recordTypeUuid, String fieldUuid, List<String> relationshipPath) {
    return LiteralObjectReference.RECORD_FIELD_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, fieldUuid, relationshipPath);
  }

  public static String getStoredFormForFieldMetadata(String recordTypeUuid, String fieldUuid, List<String> relationShipPath, String fieldMetadataUuid) {
    return LiteralObjectReference.RECORD_FIELD_METADATA_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, fieldUuid, relationShipPath, fieldMetadataUuid);
  }

  public static String getStoredFormForFieldProperties(String recordTypeUuid, String fieldUuid, List<String> relationShipPath, String fieldPropertiesUuid) {
    return LiteralObjectReference.RECORD_FIELD_PROPERTIES_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, fieldUuid, relationShipPath, fieldPropertiesUuid);
  }

  @Override
  public List<Value> getKIndices() throws InsufficientPrivilegesException {
    // The index list starts with the relationship proxy types, when a path exists, and then holds
    // the field's own indices.
    ArrayList<Value> indices = new ArrayList<>();

    if (relationshipPath != null) {
      RecordProxyDatatypeUtils.addRelationshipProxyTypes(indices, getRecordTypeUuid(), getRelationshipPath(), context.getExpressionEnvironment().getRecordTypeFacade());
    }

    // For a nested field, if getRecordFieldPath returns [a, b, c], the indices become "a", the
    // datatype id of the top type, "b" and "c".
    if (getRecordFieldData().isNestedRecordField()) {
      // top field uuid + top datatype + leaf field uuids
      Type cdtType = getTopType();
      if (cdtType == null) {
        // Without a top type, the datatype index between the top field and its leaf fields can't
        // be built, so the field uuid is rejected as an index.
        throw new InvalidIndexException(getUuid(), Type.RECORD_FIELD);
      }

      // Element 0 is the top-level field uuid. Any further elements are the leaf field uuids that
      // follow the datatype index.
      String[] cdtIndices = RecordFieldData.getRecordFieldPath(getUuid());
      String cdtFieldUuid = cdtIndices[0];

      indices.add(Type.STRING.valueOf(cdtFieldUuid));
      indices.add(Type.DATATYPE.valueOf(cdtType.getTypeId()));

      for (int i = 1; i < cdtIndices.length; i++) {
        indices.add(Type.STRING.valueOf(cdtIndices[i]));
      }
    } else { // primitive
      // A non-nested field is indexed by its own uuid alone.
      indices.add(Type.STRING.valueOf(getUuid()));
    }
    return indices;
  }

  private static IndexableProperties<RecordFieldSuppliedParameters> buildIndexableProperties() {
    // Keys are the property names accepted by getProperty, and each function computes its value
    // from the parameter object.
    Map<String, Function<RecordFieldSuppliedParameters, Value>> properties = new HashMap<>();

    properties.put(
        "storedForm",
        params -> {
          // Wraps the prefixed stored form in #"...", giving a literal of the form
          // #"<prefix><encoded uuids>".
          String storedForm = String.format("#\"%s\"", getStoredForm(params.recordTypeUuid, params.recordFieldUuid, params.relationshipPath));
          return Type.STRING.valueOf(storedForm);
        }
    );
    properties.put(
        "uuid",
        params -> Type.STRING.valueOf(params.recordFieldUuid)
    );
    properties.put(
        "baseRecordTypeUuid",
        params -> Type.STRING.valueOf(params.recordTypeUuid)
    );
    properties.put(
        "relationshipPath",
        params -> Type.LIST_OF_STRING.valueOf(params.relationshipPath == null ? null : params.relationshipPath.toArray(new String[0]))
    );
    properties.put(
        "queryInfo",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getQueryInfo())
    );
    properties.put(
        "isRecordId",
        params -> Type.getBooleanValue(params.supplyRecordFieldData().isRecordId())
    );
    properties.put(
        "type",
        params -> {
          RecordFieldData recordFieldData = params.supplyRecordFieldData();
          // A missing type gives a null string value, so getQNameAsString is never called on null.
          return recordFieldData.getType() == null ? Type.STRING.nullValue() : Type.STRING.valueOf(recordFieldData.getType().getQNameAsString());
        }
    );
    properties.put(
        "fieldName",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getFieldName())
    );
    properties.put(
        "errorDisplayText",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getErrorDisplayText())
    );
    properties.put(
        "isValid",
        params -> Type.getBooleanValue(params.supplyRecordFieldData().isValid())
    );
    properties.put(
        "relationshipUuidsToNames",
        params -> Type.MAP.valueOf(params.supplyRecordFieldData().convertRelationshipUuidsToNamesToImmutableDictionary())
    );
    properties.put(
        "invalidReferenceMetadata",
        params -> {
          RecordFieldData recordFieldData = params.supplyRecordFieldData();
          InvalidRecordReferenceMetadata invalidRecordReferenceMetadata = recordFieldData.getInvalidRecordFieldMetadata();
          // Only return the metadata if the field is invalid and metadata exists
          return (!recordFieldData.isValid() && invalidRecordReferenceMetadata != null) ?
              Type.MAP.valueOf(invalidRecordReferenceMetadata.toImmutableDictionary()) : Type.MAP.valueOf(null);
        }
    );
    properties.put(
        "relationshipUuidToRelationshipType",
        params -> Type.MAP.valueOf(params.supplyRecordFieldData().getImmutableRelationshipUuidsToRelationshipTypes())
    );
    properties.put(
        "isRecordTypeSourceSynced",
        params -> Type.getBooleanValue(params.supplyRecordFieldData().isRecordTypeSourceSynced())
    );
    properties.put(
        "targetRecordTypeUuid",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getTargetRecordTypeUuid())
    );
    properties.put(
        "fieldCalculationType",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getFieldCalculationType().value())
    );
    properties.put(
        "recordTypeName",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getBaseRecordTypeName())
    );
    properties.put(
        "hasOneToManyRelationship",
        params -> Type.getBooleanValue(params.supplyRecordFieldData().hasOneToManyRelationship())
    );
    properties.put(
        "displayName",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getDisplayName())
    );
    properties.put(
        "designerDefinedDisplayName",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getDesignerDefinedDisplayName())
    );
    properties.put(
        "description",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getDescription())
    );
    properties.put(
        "fieldLength",
        params -> Type.INTEGER.valueOf(params.supplyRecordFieldData().getFieldLength())
    );
    properties.put(
        "subType",
        params -> Type.STRING.valueOf(params.supplyRecordFieldData().getSubType().value())
    );
    properties.put(
        "isIndexable",
        params -> Type.getBooleanValue(params.supplyRecordFieldData().getIsIndexable())
    );
    // Every property registered above becomes available through both getProperty and
    // getAllProperties.
    return new IndexableProperties<>(properties);
  }

  /**
   * Holds a set of parameters that can be used in indexable properties dynamically.
   */
  private static final class RecordFieldSuppliedParameters {
    /**
     * In practice this is the owning RecordField's getRecordFieldData, so every property function
     * shares that instance's lazy cache.
     */
    private final Supplier<RecordFieldData> recordFieldDataSupplier;
    private final String recordTypeUuid;
    private final String recordFieldUuid;
    private final List<String> relationshipPath;

    private RecordFieldSuppliedParameters(
        Supplier<RecordFieldData> recordFieldDataSupplier,
        String recordTypeUuid,
        String recordFieldUuid,
        List<String> relationshipPath
    ) {
      this.recordFieldDataSupplier = recordFieldDataSupplier;
      this.recordTypeUuid = recordTypeUuid;
      this.recordFieldUuid = recordFieldUuid;
      this.relationshipPath = relationshipPath;
    }

    private RecordFieldData supplyRecordFieldData() {
      // Each call goes through the owner's loader. Evaluating many properties in getAllProperties
      // therefore triggers at most one fetch, as long as the supplier returns non-null data.
      return recordFieldDataSupplier.get();
    }
  }
}
