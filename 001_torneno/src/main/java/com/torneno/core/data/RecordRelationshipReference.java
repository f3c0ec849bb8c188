/*
 * Represents a record relationship by its identity alone, namely the relationship uuid, the base
 * record type uuid and the path. It fetches the full RecordRelationshipData from a supplier only
 * when a member first needs it, then caches it. Equality, hashing, ordering and the stored and
 * parameter encodings use only the identity fields, so they never trigger that fetch. Named
 * properties come from one static table of per-name functions that receive the identity fields
 * plus a deferred data getter, so only properties reading data cause the load. getKIndices builds
 * an index list from path-derived entries, the uuid and the relationship's value type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.reference.PortableRecordRelationshipDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.exceptions.InsufficientPrivilegesException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference to a record relationship. See
 * {@link RecordRelationshipData}.
 */
public final class RecordRelationshipReference implements Comparable<RecordRelationshipReference>, IndexOfRecordMap, HasIndexableProperties {
  /**
   * Used only for the debug message in getKIndices.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RecordRelationshipReference.class);

  static final long serialVersionUID = 1L;

  /**
   * Never null: the constructor rejects null, and equals, hashCode and compareTo dereference it
   * directly.
   */
  private final String recordRelationshipUuid;
  private final String baseRecordTypeUuid;

  /**
   * Not serialized.
   */
  private final transient PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier;
  /**
   * Lazily-initialized copy of recordRelationshipDataSupplier's result. See getRecordRelationshipData().
   * Not serialized; RecordRelationshipData is not itself Serializable.
   */
  private transient volatile RecordRelationshipData recordRelationshipData;
  /**
   * May be null; getKIndices then adds no path entries, and the relationshipPath property yields a
   * null list value.
   */
  private final List<String> relationshipPath;
  /**
   * Null when built through the four-argument constructor; getKIndices() then takes the record
   * type facade of the evaluation environment.
   */
  private final AppianScriptContext context;

  /**
   * Built once when the class loads and shared by all instances; per-call state travels in a
   * parameters object instead.
   */
  private final static IndexableProperties<RecordRelationshipReferenceSuppliedParameters> indexableProperties = buildIndexableProperties();

  public RecordRelationshipReference(String recordRelationshipUuid, String baseRecordTypeUuid,
                                     PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier, List<String> relationshipPath) {
    this(recordRelationshipUuid, baseRecordTypeUuid, recordRelationshipDataSupplier, relationshipPath, null);
  }

  public RecordRelationshipReference(String recordRelationshipUuid, String baseRecordTypeUuid,
                                     PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier,
                                     List<String> relationshipPath, AppianScriptContext context) {
    this.recordRelationshipUuid = Objects.requireNonNull(recordRelationshipUuid, "Record relationship's uuid must not be null");
    // Unlike the relationship uuid, the base record type uuid, supplier, path and context are
    // stored without checks.
    this.baseRecordTypeUuid = baseRecordTypeUuid;
    this.recordRelationshipDataSupplier = recordRelationshipDataSupplier;
    this.relationshipPath = relationshipPath;
    this.context = context;
  }

  @Override
  public String getUuid() {
    return recordRelationshipUuid;
  }

  /**
   * getName, getRelationshipName, getStorageKey, getTopType and getRelationshipUuidsToNames all go
   * through getRecordRelationshipData, so whichever runs first triggers the supplier call.
   */
  @Override
  public String getName() {
    return getRelationshipName();
  }

  @Override
  public Value getAsValue() {
    return Type.RECORD_RELATIONSHIP.valueOf(this);
  }

  public String getRelationshipName() {
    return getRecordRelationshipData().getRelationshipName();
  }

  @Override
  public String getStorageKey() {
    return getRecordRelationshipData().getStorageKey();
  }

  public PortableRecordRelationshipDataSupplier getRecordRelationshipDataSupplier() {
    return recordRelationshipDataSupplier;
  }

  @Override
  public Type getTopType() {
    return getRecordRelationshipData().getType();
  }

  public Map<String, String> getRelationshipUuidsToNames() {
    return getRecordRelationshipData().getRelationshipUuidsToNames();
  }

   @Override
   public List<String> getRelationshipPath() {
      return relationshipPath;
   }

  /**
   * Return data about the record relationship, either from a cache or by requesting it from
   * recordRelationshipDataSupplier.
   */
  public RecordRelationshipData getRecordRelationshipData() {
    // Double-checked locking: the volatile field lets threads skip the lock once data is loaded,
    // and the second check inside the lock stops two threads from both calling the supplier. If
    // the supplier returns null the field stays null, so the next call asks again.
    if (recordRelationshipData == null) {
      synchronized (this) {
        if (recordRelationshipData == null) {
          recordRelationshipData = recordRelationshipDataSupplier.getRecordRelationshipData(recordRelationshipUuid, baseRecordTypeUuid, relationshipPath, context);
        }
      }
    }
    return recordRelationshipData;
  }

  @Override
  public String getRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  public String getRecordTypeName() {
    // Unlike the other delegating getters, this one checks for null data and returns null rather
    // than dereferencing it.
    RecordRelationshipData recordRelationshipData = getRecordRelationshipData();
    if (recordRelationshipData == null) { // the supplier may return no data
      return null;
    }
    return recordRelationshipData.getBaseRecordTypeName();
  }

  @Override
  public Value getProperty(String index) {
    // Passes a method reference rather than loaded data, so properties such as uuid or storedForm
    // are answered without the supplier, while relationshipName or isValid load the data on
    // demand.
    return indexableProperties.getProperty(index, new RecordRelationshipReferenceSuppliedParameters(this::getRecordRelationshipData, recordRelationshipUuid, baseRecordTypeUuid, relationshipPath));
  }

  @Override
  public Map<String, Value> getAllProperties() {
    return indexableProperties.getAllProperties(new RecordRelationshipReferenceSuppliedParameters(this::getRecordRelationshipData, recordRelationshipUuid, baseRecordTypeUuid, relationshipPath));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Matches on identity fields only, so references to the same relationship built with different
    // suppliers or contexts are equal.
    if (!(o instanceof RecordRelationshipReference)) return false;

    RecordRelationshipReference that = (RecordRelationshipReference) o;
    return recordRelationshipUuid.equals(that.recordRelationshipUuid) &&
      Objects.equals(baseRecordTypeUuid, that.baseRecordTypeUuid) &&
      Objects.equals(relationshipPath, that.relationshipPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordRelationshipUuid, baseRecordTypeUuid, relationshipPath);
  }

  @Override
  public int compareTo(RecordRelationshipReference o) {
    // Orders by relationship uuid, then base record type uuid, then path, consistent with equals.
    int result = recordRelationshipUuid.compareTo(o.recordRelationshipUuid);
    if (result == 0) {
      // A null base record type uuid sorts before any non-null one.
      result = Objects.compare(baseRecordTypeUuid, o.baseRecordTypeUuid, Comparator.nullsFirst(Comparator.naturalOrder()));
    }
    // The path is compared by its string form, so a null path becomes the text null; against a
    // path [a], null is compared with [a], and since n follows [ the reference with the null path
    // sorts after.
    return result != 0 ? result : String.valueOf(relationshipPath).compareTo(String.valueOf(o.relationshipPath));
  }

  @Override
  public String toString() {
    return "Record relationship uuid: " + recordRelationshipUuid + "\n" +
            "Record type uuid: " + baseRecordTypeUuid + "\n" +
            "Relationship path: " + relationshipPath;
  }

  /**
   * Generates the encoded string representation of this record relationship for use as a parameter.
   */
  public String asParameter() {
    // Same encoding as getStoredForm, but without the relationship prefix.
    return LiteralObjectReferencePropertyEncoder.encodeUuid(baseRecordTypeUuid, recordRelationshipUuid, relationshipPath);
  }

  /**
   * Get the stored form of the RecordRelationshipReference.
   */
  public static String getStoredForm(String recordTypeUuid, String relationshipUuid, List<String> relationshipPath) {
    // Static so a stored form can be built from the three identity values without an instance; the
    // storedForm property calls it with this reference's values.
    return LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX +
      LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, relationshipUuid, relationshipPath);
  }

  @Override
  public List<Value> getKIndices() throws InsufficientPrivilegesException {
    ArrayList<Value> indices = new ArrayList<>();

    // Path-derived entries come first, and only when a path exists. The record type facade comes
    // from the context's expression environment when a context was given, otherwise from the
    // static EvaluationEnvironment.
    if (relationshipPath != null) {
      RecordProxyDatatypeUtils.addRelationshipProxyTypes(indices, getRecordTypeUuid(), getRelationshipPath(),
          context != null ? context.getExpressionEnvironment().getRecordTypeFacade() : EvaluationEnvironment.getRecordTypeFacade());
    }

    indices.add(Type.STRING.valueOf(getUuid()));

    Type targetType;
    // Loads the relationship data here, so every getKIndices call needs the supplier's result.
    RecordRelationshipData currentRecordRelationshipData = getRecordRelationshipData();
    // getType resolves the target proxy type on each call; an IllegalArgumentException from that
    // lookup is treated as a deleted relationship and replaced by the list-of-record-map type, so
    // the list still ends with a datatype entry.
    try {
      targetType = currentRecordRelationshipData.getType();
    } catch (IllegalArgumentException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Relationship {} deleted. Intializing as list of record map.", getUuid());
      }
      targetType = Type.LIST_OF_RECORD_MAP;
    }
    // Final entry is the target type's id as a datatype value; an N-to-many relationship
    // contributes the id of the list form of its target proxy type.
    indices.add(Type.DATATYPE.valueOf(targetType.getTypeId()));

    return indices;
  }

  private static IndexableProperties<RecordRelationshipReferenceSuppliedParameters> buildIndexableProperties() {
    Map<String, Function<RecordRelationshipReferenceSuppliedParameters, Value>> properties = new HashMap<>();

    properties.put("storedForm", params -> {
      // Wraps the prefixed encoding in #"...", giving a literal of the form #"<prefix><encoded>".
      String storedForm = String.format("#\"%s\"", getStoredForm(params.baseRecordTypeUuid, params.recordRelationshipUuid, params.relationshipPath));
      return Type.STRING.valueOf(storedForm);
    });
    properties.put("uuid", params -> Type.STRING.valueOf(params.recordRelationshipUuid));
    properties.put("baseRecordTypeUuid", params -> Type.STRING.valueOf(params.baseRecordTypeUuid));
    // A null path stays a null list value rather than becoming an empty list.
    properties.put("relationshipPath", params -> Type.LIST_OF_STRING.valueOf(params.relationshipPath == null ? null : params.relationshipPath.toArray(new String[0])));
    properties.put("baseRecordTypeName", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getBaseRecordTypeName()));
    properties.put("targetRecordTypeUuid", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getTargetRecordTypeUuid()));
    properties.put("targetJoinFieldUuid", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getTargetJoinFieldUuid()));
    properties.put("sourceJoinFieldUuid", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getSourceJoinFieldUuid()));
    properties.put("queryInfo", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getQueryInfo()));
    properties.put("relationshipName", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getRelationshipName()));
    properties.put("isValid", params -> Type.getBooleanValue(params.supplyRecordRelationshipData().isValid()));
    properties.put("errorDisplayText", params -> Type.STRING.valueOf(params.supplyRecordRelationshipData().getErrorDisplayText()));
    // Yields the metadata as a dictionary only when the relationship is invalid and metadata
    // exists; a valid relationship with metadata, or an invalid one without, yields a null map
    // value.
    properties.put("invalidReferenceMetadata", params -> {
      RecordRelationshipData recordRelationshipData = params.supplyRecordRelationshipData();
      InvalidRecordReferenceMetadata invalidRecordReferenceMetadata = recordRelationshipData.getInvalidRecordReferenceMetadata();
      return !recordRelationshipData.isValid() && invalidRecordReferenceMetadata != null
        ? Type.MAP.valueOf(invalidRecordReferenceMetadata.toImmutableDictionary())
        : Type.MAP.valueOf(null);
    });
    properties.put("isNToMany", params -> Type.getBooleanValue(params.supplyRecordRelationshipData().isNToMany()));
    properties.put("hasOneToManyRelationship", params -> Type.getBooleanValue(params.supplyRecordRelationshipData().hasOneToManyRelationship()));

    return new IndexableProperties<>(properties);
  }

  /**
   * Bundles the identity fields with a deferred data getter so the property functions stay static;
   * a fresh instance is made for each getProperty or getAllProperties call.
   */
  private final static class RecordRelationshipReferenceSuppliedParameters {
    private final Supplier<RecordRelationshipData> recordRelationshipDataSupplier;
    private final String recordRelationshipUuid;
    private final String baseRecordTypeUuid;
    private final List<String> relationshipPath;

    private RecordRelationshipReferenceSuppliedParameters(Supplier<RecordRelationshipData> recordRelationshipDataSupplier,
                                                          String recordRelationshipUuid, String baseRecordTypeUuid, List<String> relationshipPath) {
      this.recordRelationshipDataSupplier = recordRelationshipDataSupplier;
      this.recordRelationshipUuid = recordRelationshipUuid;
      this.baseRecordTypeUuid = baseRecordTypeUuid;
      this.relationshipPath = relationshipPath;
    }

    /**
     * Calls back into the reference's getRecordRelationshipData, so repeated calls reuse its
     * cache.
     */
    private RecordRelationshipData supplyRecordRelationshipData() {
      return recordRelationshipDataSupplier.get();
    }
  }

}
