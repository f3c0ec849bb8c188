/*
 * Identifies one search result of a record field by its option, field uuid, base record type uuid
 * and relationship path, and turns those four values into record map keys, stored forms, names and
 * property values. Equality, hashing, keys and stored forms use only those identity values, while
 * field names, query info and validity come from a RecordSearchResultData that is loaded from the
 * supplier on first need and then cached on the instance. Both property methods go through one
 * shared static table of property functions, so only the properties that need that data cause it
 * to be loaded.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordSearchResultDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This class represents a search result as a key in a property map, identified by its search result option,
 * record field, base record type and relationship path.
 */
public final class RecordSearchResult implements Comparable<RecordSearchResult>, IndexOfRecordMap, HasIndexableProperties {
  static final long serialVersionUID = 1L;

  private final String searchResultOption;
  private final String recordFieldUuid; // the field the search result is based on
  private final String baseRecordTypeUuid; // the base record type uuid
  private final List<String> relationshipPath; // the relationship path from the base record type to the field
  /**
   * Cache for the supplier's result; volatile so that the double-checked load in
   * getRecordSearchResultData hands a fully built object to other threads, and transient so it is
   * left out of the serialized form.
   */
  private transient volatile RecordSearchResultData recordSearchResultData;
  private final transient PortableRecordSearchResultDataSupplier recordSearchResultDataSupplier;
  /**
   * May be null when the five-argument constructor is used; it is passed on to the supplier and
   * read for feature toggles and the record type facade.
   */
  private final AppianScriptContext context;

  /**
   * Built once when the class loads and shared by every instance; each call supplies its own
   * instance values through a parameter bundle.
   */
  private static final IndexableProperties<RecordSearchResultSuppliedParameters> indexableProperties = buildIndexableProperties();

  public RecordSearchResult(String searchResultOption, String recordFieldUuid, String baseRecordTypeUuid, List<String> relationshipPath,
    PortableRecordSearchResultDataSupplier recordSearchResultDataSupplier) {
    // A null context makes getSearchResultRecordMapKey skip the toggle check and use the
    // stored-form key for any field other than allSearchFields.
    this(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath, recordSearchResultDataSupplier, null);
  }

  public RecordSearchResult(String searchResultOption, String recordFieldUuid, String baseRecordTypeUuid, List<String> relationshipPath,
    PortableRecordSearchResultDataSupplier recordSearchResultDataSupplier, AppianScriptContext context) {
    this.searchResultOption = searchResultOption;
    this.recordFieldUuid = recordFieldUuid;
    this.baseRecordTypeUuid = baseRecordTypeUuid;
    this.relationshipPath = relationshipPath;
    this.recordSearchResultDataSupplier = recordSearchResultDataSupplier;
    this.context = context;
  }

  @Override
  public Value getProperty(String index) {
    // A fresh parameter bundle is built on each call, and the method reference defers loading:
    // reading "uuid" never calls the supplier, while "fieldName" loads and caches the data.
    return indexableProperties.getProperty(index, new RecordSearchResultSuppliedParameters(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath, this::getRecordSearchResultData));
  }

  @Override
  public Map<String, Value> getAllProperties() {
    return indexableProperties.getAllProperties(new RecordSearchResultSuppliedParameters(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath, this::getRecordSearchResultData));
  }

  @Override
  public String getUuid() {
    return recordFieldUuid;
  }

  public String getSearchResultRecordMapKey() {
    String searchResultRecordMapString = "";
    // The 'ALL' option is represented with no suffix
    if (!Objects.equals(getSearchResultOption(), RecordSearchResultOption.ALL.getName())) {
      searchResultRecordMapString = "@" + getSearchResultOption();
    }

    boolean isAllSearchFields = "allSearchFields".equals(getUuid());
    // the plain uuid key is used when strongly typed search results are disabled, and always for all search fields
    if (context != null && !context.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles().isStronglyTypedSearchResultEnabled() || isAllSearchFields) {
      return "searchResults@" + getUuid() + searchResultRecordMapString;
    } else {
      return getStoredFormRecordMapKey(searchResultRecordMapString);
    }
  }

  /**
   * Builds the record map key from the stored form of the record field.
   */
  private String getStoredFormRecordMapKey(String searchResultRecordMapString) {
    // An empty relationship path is passed here, so results that differ only in their relationship
    // path get the same key.
    String recordFieldStoredForm = RecordField.getStoredForm(getRecordTypeUuid(), getUuid(), new ArrayList<>());
    return "searchResults@" + recordFieldStoredForm + searchResultRecordMapString;
  }

  public PortableRecordSearchResultDataSupplier getRecordSearchResultDataSupplier() {
    return recordSearchResultDataSupplier;
  }

  @Override
  public String getRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  @Override
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  @Override
  public String getStorageKey() {
    // Unlike the record map key, this key includes all four identity values, relationship path
    // included.
    RecordSearchResultReference recordSearchResultReference = new RecordSearchResultReference(baseRecordTypeUuid, relationshipPath, recordFieldUuid, searchResultOption);
    return recordSearchResultReference.toString();
  }

  @Override
  public Type<?> getTopType() {
    return null;
  }

  @Override
  public String getName() {
    // An option name that matches no enum value, or whose option is not designer exposed, gives
    // the bare field name. Both branches load the data through getFieldName and fall back to ""
    // when it is null.
    Optional<RecordSearchResultOption> option = RecordSearchResultOption.getEnum(searchResultOption);
    if (option.isPresent() && option.get().isDesignerExposed()) {
      return getFieldName() + "." + searchResultOption;
    }
    return getFieldName();
  }

  @Override
  public Value<?> getAsValue() {
    return Type.RECORD_SEARCH_RESULT.valueOf(this);
  }

  /**
   * @throws com.torneno.exceptions.InsufficientPrivilegesException if the relationship proxy types cannot be resolved
   */
  @Override
  public List<Value> getKIndices() throws InsufficientPrivilegesException {
    // Indices run from the relationship proxy types, in path order, to the field uuid string last;
    // with a null path the list is only that uuid.
    ArrayList<Value> indices = new ArrayList<>();
    if (relationshipPath != null) {
      // Needs a non-null context whenever a relationship path is set.
      RecordProxyDatatypeUtils.addRelationshipProxyTypes(indices, getRecordTypeUuid(), getRelationshipPath(), context.getExpressionEnvironment().getRecordTypeFacade());
    }
    indices.add(Type.STRING.valueOf(getUuid()));
    return indices;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof RecordSearchResult))
      return false;
    RecordSearchResult that = (RecordSearchResult) o;
    // The option and both uuids are compared with equals, so they must be non-null on this
    // instance; the path may be null on either side. The cached data and the context do not take
    // part.
    return searchResultOption.equals(that.searchResultOption) &&
      recordFieldUuid.equals(that.recordFieldUuid) &&
      baseRecordTypeUuid.equals(that.baseRecordTypeUuid) &&
      Objects.equals(relationshipPath, that.relationshipPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath);
  }

  @Override
  public int compareTo(RecordSearchResult o) {
    // Orders by option name, then by field uuid, ignoring base record type and path, so results
    // that equals tells apart can still compare as 0.
    int searchResultOptionComparison = this.searchResultOption.compareTo(o.searchResultOption);
    if (searchResultOptionComparison != 0) {
      return searchResultOptionComparison;
    }
    return this.recordFieldUuid.compareTo(o.recordFieldUuid);
  }

  @Override
  public String toString() {
    return "Search result option: " + searchResultOption + "\nRecord field uuid: " + recordFieldUuid + "\nRecord type uuid: " +
      baseRecordTypeUuid + "\nRelationship path: " + relationshipPath;
  }

  public static String getStoredForm(String baseRecordTypeUuid, String fieldUuid, List<String> relationshipPath, String searchResultOption) {
    // Same encoding as asParameter, with the literal reference prefix in front; the "storedForm"
    // property wraps this value in #"...".
    return LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX +
      LiteralObjectReferencePropertyEncoder.encodeUuid(baseRecordTypeUuid, fieldUuid, relationshipPath, searchResultOption);
  }

  public String asParameter() {
    return LiteralObjectReferencePropertyEncoder.encodeUuid(baseRecordTypeUuid, recordFieldUuid, relationshipPath, searchResultOption);
  }

  public String getSearchResultOption() {
    return searchResultOption;
  }

/*------------------------PORTABLE RECORD METHODS--------------------------*/

  /**
   * @return a {@link RecordSearchResultData} object representing the search result data, loaded once from the supplier
   */
  public RecordSearchResultData getRecordSearchResultData() {
    // The second check inside the lock stops two threads from both calling the supplier. A null
    // result is not remembered, so the supplier is called again on the next access.
    if (recordSearchResultData == null) {
      synchronized (this) {
        if (recordSearchResultData == null) {
          recordSearchResultData = recordSearchResultDataSupplier.getRecordSearchResultData(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath,
            context);
        }
      }
    }
    return recordSearchResultData;
  }

  /**
   * @return the field name of the search result's field
   */
  public String getFieldName() {
    // Falls back to "" when no data is available, which getName then uses as the whole name.
    RecordSearchResultData searchResultData = getRecordSearchResultData();
    if (searchResultData == null) {
      return "";
    }
    return searchResultData.getRecordFieldName();
  }

  /**
   * @return the name of the base record type of the search result
   */
  public String getBaseRecordTypeName() {
    // Falls back to null, unlike getFieldName.
    RecordSearchResultData searchResultData = getRecordSearchResultData();
    if (searchResultData == null) {
      return null;
    }
    return searchResultData.getBaseRecordTypeName();
  }

  /**
   * @return a map of the search result relationships' uuids to names
   */
  public Map<String, String> getRelationshipUuidsToNames() {
    // Falls back to a new empty mutable map on each call.
    RecordSearchResultData searchResultData = getRecordSearchResultData();
    if (searchResultData == null) {
      return new HashMap<>();
    }
    return searchResultData.getRelationshipUuidsToNames();
  }

  private static IndexableProperties<RecordSearchResultSuppliedParameters> buildIndexableProperties() {
    // Lambdas take the parameter bundle instead of the instance, so this static table can read any
    // instance's values. storedForm, searchResultOption, uuid, baseRecordTypeUuid and
    // relationshipPath read only identity values, and hasOneToManyRelationship is a constant;
    // every other entry calls the data supplier.
    Map<String, Function<RecordSearchResultSuppliedParameters, Value>> properties = new HashMap<>();

    properties.put(
      "storedForm",
      (params) -> {
        // For a stored form S the value is the string #"S", with the quotes included.
        String storedForm =
          String.format("#\"%s\"", getStoredForm(params.baseRecordTypeUuid, params.recordFieldUuid, params.relationshipPath, params.searchResultOption));
        return Type.STRING.valueOf(storedForm);
      });

    properties.put("searchResultOption", (params) -> Type.STRING.valueOf(params.searchResultOption));

    properties.put("uuid", (params) -> Type.STRING.valueOf(params.recordFieldUuid));

    properties.put("baseRecordTypeUuid", (params) -> Type.STRING.valueOf(params.baseRecordTypeUuid));

    properties.put("fieldName", (params) -> Type.STRING.valueOf(params.supplyRecordSearchResultData().getRecordFieldName()));

    properties.put("baseRecordTypeName", (params) -> Type.STRING.valueOf(params.supplyRecordSearchResultData().getBaseRecordTypeName()));

    // A null path gives a list value built from null, not an empty list.
    properties.put("relationshipPath", (params) -> Type.LIST_OF_STRING.valueOf(params.relationshipPath == null ? null : params.relationshipPath.toArray(new String[0])));

    properties.put("queryInfo", (params) -> Type.STRING.valueOf(params.supplyRecordSearchResultData().getQueryInfo()));

    // The boolean value is built from the Integer 1 for valid and 0 for invalid.
    properties.put("isValid", (params) -> Type.BOOLEAN.valueOf(Integer.valueOf(params.supplyRecordSearchResultData().isValid() ? 1 : 0)));

    properties.put("errorDisplayText", (params) -> Type.STRING.valueOf(params.supplyRecordSearchResultData().getErrorDisplayText()));

    // Constant false for every search result, whatever its path.
    properties.put("hasOneToManyRelationship", (params) -> Type.getBooleanValue(false));

    properties.put("invalidReferenceMetadata", (params -> {
      RecordSearchResultData searchResultData = params.supplyRecordSearchResultData();
      InvalidRecordReferenceMetadata invalidRecordReferenceMetadata = searchResultData.getInvalidRecordReferenceMetadata();
      // The metadata dictionary is returned only when the result is invalid and has metadata; a
      // valid result yields a null map even if metadata was set.
      return !searchResultData.isValid() && invalidRecordReferenceMetadata != null
        ? Type.MAP.valueOf(invalidRecordReferenceMetadata.toImmutableDictionary())
        : Type.MAP.valueOf(null);
    }));
    return new IndexableProperties<>(properties);
  }

  /**
   * Carries one call's identity values and a deferred data source into the static property
   * lambdas.
   */
  private static final class RecordSearchResultSuppliedParameters {
    private final String searchResultOption;
    private final String recordFieldUuid;
    private final String baseRecordTypeUuid;
    private final List<String> relationshipPath;
    private final Supplier<RecordSearchResultData> recordSearchResultDataSupplier;

    private RecordSearchResultSuppliedParameters(String searchResultOption, String recordFieldUuid, String baseRecordTypeUuid, List<String> relationshipPath,
      Supplier<RecordSearchResultData> recordSearchResultDataSupplier) {
      this.searchResultOption = searchResultOption;
      this.recordFieldUuid = recordFieldUuid;
      this.baseRecordTypeUuid = baseRecordTypeUuid;
      this.relationshipPath = relationshipPath;
      this.recordSearchResultDataSupplier = recordSearchResultDataSupplier;
    }

    private RecordSearchResultData supplyRecordSearchResultData() {
      return recordSearchResultDataSupplier.get();
    }
  }
}
