/*
 * Identifies a user filter by its uuid plus record type uuid, and fetches its descriptive data
 * from a supplier only when something first needs it, then caches it in a volatile field guarded
 * by double-checked locking. The name, record type name and indexed properties all read through
 * that cached data. When the supplier yields null they return null, a null Value, or all-null
 * properties, and the supplier is asked again on the next access. Equality, hashing and ordering
 * use only the two uuids, never the loaded data. A static table maps each property name to a
 * function that reads one UserFilterData field and wraps it as a typed Value.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordUserFilterDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class UserFilter implements Comparable<UserFilter>, HasIndexableProperties {

  static final long serialVersionUID = 1L;
  private final String uuid;
  private final String recordTypeUuid;

  /**
   * Transient, so default Java serialization of an instance keeps only the two uuids and this
   * supplier comes back null.
   */
  private final transient PortableRecordUserFilterDataSupplier recordUserFilterDataSupplier;
  /**
   * Volatile so that the unsynchronized first check in getUserFilterData sees a reference another
   * thread has fully published; null means not loaded yet, or that the supplier returned null.
   */
  private transient volatile UserFilterData userFilterData;

  /**
   * Built once when the class loads and shared by every instance; only the functions differ per
   * call, through the parameters passed in.
   */
  private static final IndexableProperties<UserFilterSuppliedParameters> indexableProperties = buildIndexableProperties();

  public UserFilter(
      String uuid, String recordTypeUuid, PortableRecordUserFilterDataSupplier recordUserFilterDataSupplier) {
    // Both uuids are required because equals, hashCode and compareTo dereference them without null
    // checks.
    this.uuid = Objects.requireNonNull(uuid, "UserFilterReference's uuid must not be null.");
    this.recordTypeUuid = Objects.requireNonNull(recordTypeUuid, "UserFilterReference's record type must not be null.");
    this.recordUserFilterDataSupplier = recordUserFilterDataSupplier;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * The second null check inside the lock stops two threads that both saw null from each calling
   * the supplier; a null result is not cached, so a later call tries the supplier again.
   */
  private UserFilterData getUserFilterData() {
    if (userFilterData == null) {
      synchronized (this) {
        if (userFilterData == null) {
          userFilterData = recordUserFilterDataSupplier.getRecordUserFilterData(uuid, recordTypeUuid);
        }
      }
    }
    return userFilterData;
  }

  public String getName() {
    UserFilterData userFilterData = getUserFilterData();
    if (userFilterData == null) {
      return null;
    }
    return userFilterData.getName();
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public String getRecordTypeName() {
    UserFilterData userFilterData = getUserFilterData();
    if (userFilterData == null) {
      return null;
    }
    return userFilterData.getRecordTypeName();
  }

  @Override
  public String toString() {
    return "User filter uuid: " + uuid + "\nRecord type uuid: " + recordTypeUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserFilter)) {
      return false;
    }
    UserFilter that = (UserFilter) o;
    return this.uuid.equals(that.uuid) &&
        this.recordTypeUuid.equals(that.recordTypeUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.uuid, this.recordTypeUuid);
  }

  @Override
  public int compareTo(UserFilter o) {
    // Orders by uuid, then by record type uuid, consistent with equals.
    int result = this.uuid.compareTo(o.uuid);
    return result != 0 ? result : this.recordTypeUuid.compareTo(o.recordTypeUuid);
  }

  /**
   * The encoder takes the record type uuid first and the filter uuid second; getStoredForm uses
   * the same order.
   */
  public String asParameter() {
    return LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid, uuid);
  }

  @Override
  public Value getProperty(String index) {
    // A missing data object short-circuits every index to a null Value before the table is
    // consulted.
    if (getUserFilterData() == null) {
      return Type.NULL.nullValue();
    }
    // A method reference is passed instead of the data itself, so each property function reads
    // through the same cached field.
    return indexableProperties.getProperty(index, new UserFilterSuppliedParameters(this::getUserFilterData));
  }

  @Override
  public Map<String, Value> getAllProperties() {
    // With no data, every name in the table still appears in the map, each with a null value, so
    // callers see a stable key set.
    if (getUserFilterData() == null) {
      return indexableProperties.getAllPropertiesWithNullValues();
    }
    return indexableProperties.getAllProperties(new UserFilterSuppliedParameters(this::getUserFilterData));
  }

  /**
   * Produces the same encoding as asParameter, with the user filter prefix in front; the parameter
   * named fieldUuid fills the filter uuid position.
   */
  public static String getStoredForm(String recordTypeUuid, String fieldUuid) {
    return LiteralObjectReference.USER_FILTER_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(recordTypeUuid,
        fieldUuid);
  }

  /**
   * Wraps a supplier so that a property function fetches the data only when it runs, not when the
   * parameter object is built.
   */
  private static final class UserFilterSuppliedParameters {
    private final Supplier<UserFilterData> userFilterDataSupplier;

    private UserFilterSuppliedParameters(Supplier<UserFilterData> userFilterDataSupplier) {
      this.userFilterDataSupplier = userFilterDataSupplier;
    }

    private UserFilterData supplyUserFilterData() {
      return userFilterDataSupplier.get();
    }
  }

  /**
   * recordTypeName is not in this table and is reachable only through getRecordTypeName.
   */
  private static IndexableProperties<UserFilterSuppliedParameters> buildIndexableProperties() {
    Map<String, Function<UserFilterSuppliedParameters, Value>> properties = new HashMap<>();

    properties.put("description",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getDescription()));
    properties.put("sourceRef",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getSourceRef()));
    properties.put("isSortable",
        (UserFilterSuppliedParameters eParams) -> Type.getBooleanValue(eParams.supplyUserFilterData().isSortable()));
    properties.put("isSearchable",
        (UserFilterSuppliedParameters eParams) -> Type.getBooleanValue(eParams.supplyUserFilterData().isSearchable()));
    properties.put("isFacet",
        (UserFilterSuppliedParameters eParams) -> Type.getBooleanValue(eParams.supplyUserFilterData().isFacet()));
    // The byte facet type is widened to Integer before wrapping, so values range from -128 to 127.
    properties.put("facetType",
        (UserFilterSuppliedParameters eParams) -> Type.INTEGER.valueOf(
            Integer.valueOf(eParams.supplyUserFilterData().getFacetType())));
    properties.put("isExclusiveFacet",
        (UserFilterSuppliedParameters eParams) -> Type.getBooleanValue(
            eParams.supplyUserFilterData().isExclusiveFacet()));
    properties.put("facetLabelExpr",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(
            eParams.supplyUserFilterData().getFacetLabelExpr()));
    properties.put("facetExpr",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getFacetExpr()));
    properties.put("sortOrderIndex",
        (UserFilterSuppliedParameters eParams) -> Type.INTEGER.valueOf(
            eParams.supplyUserFilterData().getSortOrderIndex()));
    properties.put("facetOrderIndex",
        (UserFilterSuppliedParameters eParams) -> Type.INTEGER.valueOf(
            eParams.supplyUserFilterData().getFacetOrderIndex()));
    properties.put("visibilityExpr",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(
            eParams.supplyUserFilterData().getVisibilityExpr()));
    properties.put("defaultOptionExpr",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(
            eParams.supplyUserFilterData().getDefaultOptionExpr()));
    // The long id is cast to int before wrapping, which keeps only its low 32 bits; for example
    // 4294967297 (2^32 + 1) becomes 1.
    properties.put("id",
        (UserFilterSuppliedParameters eParams) -> Type.INTEGER.valueOf(
            Integer.valueOf((int) eParams.supplyUserFilterData().getId())));
    properties.put("name",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getName()));
    properties.put("allowMultipleSelections",
        (UserFilterSuppliedParameters eParams) -> Type.getBooleanValue(
            eParams.supplyUserFilterData().isAllowMultipleSelections()));
    properties.put("facetData",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getFacetData()));
    // This reads the uuid stored in the loaded data, not the uuid field this object was
    // constructed with.
    properties.put("uuid",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(eParams.supplyUserFilterData().getUuid()));
    properties.put("recordTypeUrlStub",
        (UserFilterSuppliedParameters eParams) -> Type.STRING.valueOf(
            eParams.supplyUserFilterData().getRecordTypeUrlStub()));

    return new IndexableProperties<>(properties);
  }
}
