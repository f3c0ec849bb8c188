/*
 * Implements the storage behaviour of record maps: it builds RecordMap objects from engine
 * parameters, typed-value maps, serialized streams, JSON and piecemeal key/value arrays, and turns
 * them back into those forms. It also runs select, update, insert and delete over them. A record
 * map pairs visible field storage with a dictionary of hidden attributes. A sentinel string index
 * sends an operation to that hidden dictionary through StorageImmutableDictionary. Record field,
 * relationship and search-result indices are resolved to storage keys, and relationship indices
 * descend into nested record maps one path step at a time. Updates and deletes also record changed
 * fields and relationships through HiddenAttributes and StorageRecordMapChangeTrackingHelper. A
 * proxy type is matched to a record type by comparing the record type uuid with the local part of
 * the type's QName.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Data;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.IndexOfRecordMap;
import com.torneno.core.data.LinkedHashMapWithAttributes;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.data.RecordMapJsonFriend;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.Variant;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.NullExpansion;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.reference.PortableRecordSearchResultDataSupplier;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.BundleUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stateless singleton storage for record proxy datatypes; every operation returns a new RecordMap
 * instead of changing the one it was given.
 */
public final class StorageRecordMap extends StorageCommonMap<RecordMap> implements ToJsonFields<RecordMap> {
  private static final long serialVersionUID = 1L;

  /**
   * Single shared instance; the constructor is private, so callers reach it through getInstance().
   */
  private static final StorageRecordMap INSTANCE = new StorageRecordMap();

  static final RecordMap[] EMPTY_ARRAY = new RecordMap[0];

  /**
   * Shared zero-length result, so newArrayTypedValueStorage does not allocate a new empty array
   * for each size-0 request.
   */
  private static final Map[] EMPTY_TV_ARRAY = new Map[0];

  private static final String CLASS_NAME = StorageRecordMap.class.getName();
  /**
   * Resource-bundle key looked up by getProxyDatatypeName when a record type has no name to show.
   */
  private static final String NOT_VISIBLE_PROPERTY_KEY = "notVisible";

  /**
   * Hidden-attribute key whose value is cast to RecordTypeReference when selecting and when
   * building error messages, so every record map reached by those paths must carry it.
   */
  public static final String RECORD_TYPE_KEY = "recordType";

  /**
   * Prefixes that asKeysValues adds and fromKeysValuesInto strips to tell hidden keys from visible
   * keys in piecemeal form; for example, visible key "a" becomes "v_a" and hidden key "a" becomes
   * "h_a".
   */
  public static final String PIECEMEAL_HIDDEN_MARKER = "h_";
  public static final String PIECEMEAL_VISIBLE_MARKER = "v_";
  /**
   * The hidden marker followed by "C"; upsertPiecemealValueMapFromStringOrStringArray creates an
   * empty map under this field before the first write to it.
   */
  public static final String PIECEMEAL_HIDDEN_CHANGE_FIELD = "h_C";

  private StorageRecordMap() {
    super("RecordMap");
  }

  public static StorageRecordMap getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageRecordMapArray getArrayStorage() {
    return StorageRecordMapArray.getInstance();
  }

  @Override
  public Class<RecordMap> getStorageClass() {
    return RecordMap.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof RecordMap;
  }

  @Override
  public RecordMap[] newArray(int size) {
    return new RecordMap[size];
  }

  @Override
  public Map[] newArrayTypedValueStorage(Type expectedType, int size) {
    // A request of size 0 returns the shared empty array; any other size allocates a new Map
    // array.
    return (size != 0) ? new Map[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Optional<Type> getNonExternalizableType(RecordMap value, Type<RecordMap> type) {
    // A record map is always reported with the type it was given, wrapped in an Optional that is
    // never empty.
    return Optional.of(type);
  }

  @Override
  public RecordMap storageValueOf(Type expectedType, Object object) {
    // A null input maps to a null record map before any type checks run.
    if (object == null) {
      return null;
    }
    // An existing RecordMap is returned as it is, after its record type uuid has been checked
    // against the expected proxy type.
    if (isInstance(object)) {
      RecordMap recordMap = (RecordMap) object;
      validateRecordProxyDatatype(expectedType, recordMap);
      return recordMap;
    }
    // For any other input, the object is read as an engine parameter array: the superclass helper
    // extracts keys and values, and element 3 is either null or a wrapper whose first entry holds
    // hidden attributes.
    KeysAndValues keysAndValues = extractKeysAndValuesFromEngineParameters(expectedType, object);
    Object[] recordMapAsParameter = (Object[]) object;
    Object[] hiddenAtrsImmutableDictAsParameter = (Object[]) recordMapAsParameter[3];
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
    Thunk thunk = EvaluationEnvironment.getThunk();
    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    // The expected type's QName local part is the record type uuid; the factory supplies that
    // type's default hidden attributes, such as its record type reference.
    ImmutableDictionary defaultHiddenAttributes = recordMapFactory.getRecordMetadata(expectedType.getQName().getLocalPart());
    ImmutableDictionary hiddenAttributes;
    if (hiddenAtrsImmutableDictAsParameter == null) {
      hiddenAttributes = defaultHiddenAttributes;
    } else {
      // Defaults are copied first and the passed attributes are put over them, so a key present in
      // both takes the passed value, and default keys keep their original order.
      Map<String, Value> combinedHiddenAttributes = new LinkedHashMap<>(defaultHiddenAttributes);
      ImmutableDictionary existingHiddenAttributes = StorageImmutableDictionary.getInstance().storageValueOf(Type.MAP, hiddenAtrsImmutableDictAsParameter[0]);
      combinedHiddenAttributes.putAll(existingHiddenAttributes);
      hiddenAttributes = ImmutableDictionary.of(combinedHiddenAttributes);
    }
    RecordMap recordMap = new RecordMap(keysAndValues.keys, keysAndValues.values, hiddenAttributes);
    // Validation runs after construction because the record type uuid is read from the hidden
    // attributes of the newly built map.
    validateRecordProxyDatatype(expectedType, recordMap);
    return recordMap;
  }

  private void validateRecordProxyDatatype(Type expectedType, RecordMap recordMap) {
    // The generic RECORD_MAP type is compared by reference and rejected outright, because only a
    // record proxy datatype carries the record type uuid needed for the check below.
    if (expectedType == Type.RECORD_MAP) {
      throw new IllegalArgumentException("Invalid type. Expected a Record Proxy Datatype, but received the generic Record Map type.");
    }
    String recordTypeUuid = recordMap.getRecordTypeUuid();
    String expectedRecordTypeUuid = expectedType.getQName().getLocalPart();
    // A uuid mismatch is reported as a missing record type, naming the uuid found on the map
    // rather than the expected one.
    if (!recordTypeUuid.equals(expectedRecordTypeUuid)) {
      throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_NOT_FOUND, new Object[]{recordTypeUuid});
    }
  }

  @Override
  public Object fromTypedValueStorage(Type<RecordMap> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    Map<PortableTypedValue, PortableTypedValue> map = (LinkedHashMap) typedValueStorage;
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
    Thunk thunk = EvaluationEnvironment.getThunk();
    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    ImmutableDictionary defaultHiddenAttributes = recordMapFactory.getRecordMetadata(expectedType.getQName().getLocalPart());
    Map<String, Value> hiddenAttributes = new LinkedHashMap<>(defaultHiddenAttributes);
    if (typedValueStorage instanceof LinkedHashMapWithAttributes) {
      ImmutableDictionary existingHiddenAttributes = ((LinkedHashMapWithAttributes) typedValueStorage).getHiddenAttributes();
      hiddenAttributes.putAll(existingHiddenAttributes);
    }
    // Visible keys and values come from the typed-value map itself; only the hidden part is merged
    // from defaults.
    KeysAndValues keysAndValues = extractKeysAndValuesFromTypedValueMap(map);
    return new RecordMap(keysAndValues.keys, keysAndValues.values, ImmutableDictionary.of(hiddenAttributes));
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Value doInsertAt(Value<RecordMap> value, String currentIndexString, Value[] remainingIndices, Value assignValue, Session session) {
    // The sentinel index steers the insertion into the hidden-attributes dictionary, with the
    // remaining indices applied there; visible fields are carried over unchanged into the rebuilt
    // map.
    if (isSentinelIndex(currentIndexString)) {
      RecordMap immutableDict = value.getValue();
      ImmutableDictionary hiddenAttributes = immutableDict.getHiddenAttributes();
      Value replacementHiddenAttributes = StorageImmutableDictionary.getInstance()
          .insert(Type.MAP.valueOf(hiddenAttributes), remainingIndices, assignValue, session, NullExpansion.EMPTY_LIST);
      RecordMap r = new RecordMap(immutableDict, (ImmutableDictionary) replacementHiddenAttributes.getValue());

      // The result keeps the incoming value's type, whereas the sentinel branches of delete_single
      // and update_single look the proxy type up again from the uuid.
      return value.getType().valueOf(r);
    }
    return super.doInsertAt(value, currentIndexString, remainingIndices, assignValue, session);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Value doDelete_StringIndex(Value<RecordMap> value, String stringIndex, Value[] remainingIndices, Session session) {
    // The sentinel branch deletes inside the hidden attributes only; any other string index goes
    // through the ordinary map deletion in the superclass.
    if (isSentinelIndex(stringIndex)) {
      RecordMap recordMap = value.getValue();
      ImmutableDictionary hiddenAttributes = recordMap.getHiddenAttributes();
      Value replacementHiddenAttributes = StorageImmutableDictionary.getInstance()
          .delete(Type.MAP.valueOf(hiddenAttributes), remainingIndices, session);

      return value.getType().valueOf(new RecordMap(recordMap, (ImmutableDictionary) replacementHiddenAttributes.getValue()));
    }
    return super.doDelete_StringIndex(value, stringIndex, remainingIndices, session);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Value delete_single(Value<RecordMap> value, Object index, boolean isSentinelIndex, Value[] remainingIndices, Session session) {
    // Sentinel deletes edit the hidden dictionary and wrap the result in the proxy type resolved
    // from the map's own record type uuid.
    if (isSentinelIndex(index)) {
      RecordMap recordMap = value.getValue();
      ImmutableDictionary hiddenAttributes = recordMap.getHiddenAttributes();
      Value replacementHiddenAttributes = StorageImmutableDictionary.getInstance()
          .delete(Type.MAP.valueOf(hiddenAttributes), remainingIndices, session);
      RecordMap newRecordMapWithNewHiddenAttributes = new RecordMap(recordMap, (ImmutableDictionary) replacementHiddenAttributes.getValue());
      return RecordProxyDatatypeUtils.getProxyType(newRecordMapWithNewHiddenAttributes.getRecordTypeUuid()).valueOf(newRecordMapWithNewHiddenAttributes);
    } else {
      // Non-sentinel deletes run the superclass deletion first, then adjust change tracking on the
      // result by comparing it with the original value.
      Value<RecordMap> updatedRecordMapValue = super.delete_single(value, index, isSentinelIndex, remainingIndices, session);
      Optional<String> recordMapKey = HiddenAttributes.getRecordMapKeyFromIndex(index);
      // When the index resolves to a record map key, that key is removed from the changed-field
      // record and no relationship marking is attempted.
      if (recordMapKey.isPresent()) {
        RecordMap updatedRecordMap = updatedRecordMapValue.getValue();
        RecordMap recordMapWithChangesMarked = HiddenAttributes.removeChangedFields(updatedRecordMap, new String[]{recordMapKey.get()});
        return value.getType().valueOf(recordMapWithChangesMarked);
      }
      // Otherwise, if the index is the identifier field of a related record, the relationship
      // holding it is marked as changed in the updated map.
      RecordMap recordMapWithRelationshipMarkedAsChanged = StorageRecordMapChangeTrackingHelper
          .markRelationshipChangedIfIndexIsRelatedRecordIdField(index, value.getValue(), updatedRecordMapValue.getValue());
      return value.getType().valueOf(recordMapWithRelationshipMarkedAsChanged);
    }
  }

  @Override
  protected RecordMap deleteValueAtKey(RecordMap immutableMap, String key) {
    // After the superclass removes the key, the same key is dropped from the changed fields, but
    // only when change tracking is enabled; otherwise the post-delete map is returned unchanged.
    RecordMap postDeleteRecordMap = super.deleteValueAtKey(immutableMap, key);
    if (HiddenAttributes.isRecordMapChangeTrackingEnabled()) {
      return HiddenAttributes.removeChangedFields(postDeleteRecordMap, new String[]{key});
    }
    return postDeleteRecordMap;
  }

  @Override
  protected Value delete_list(Value<RecordMap> value, Object[] indexArray, boolean isSentinelIndex, Value[] remainingIndices, Session session) {
    // The whole list is deleted by the superclass first. Each index is then checked against the
    // original map, while the marks build up on the post-delete map across iterations.
    Value<RecordMap> postDeleteValue = super.delete_list(value, indexArray, isSentinelIndex, remainingIndices, session);
    RecordMap postDeleteRecordMap = postDeleteValue.getValue();
    for (Object index : indexArray) {
      postDeleteRecordMap = StorageRecordMapChangeTrackingHelper
          .markRelationshipChangedIfIndexIsRelatedRecordIdField(index, value.getValue(), postDeleteRecordMap);
    }
    return value.getType().valueOf(postDeleteRecordMap);
  }

  @Override
  protected RecordMap deleteFromNestedValue(RecordMap immutableMap, String key, Value[] remainingIndices, Session session) {
    Value oldNestedValue = immutableMap.get(key);
    // A missing key and a key holding a null value are both treated as a broken index chain,
    // because there is nothing to descend into.
    if (oldNestedValue == null || oldNestedValue.isNull()) {
      throw new OperationNullException(ErrorCode.INVALID_MAP_OPERATION_BROKEN_INDEX_CHAIN, errorMsgTypeName, key);
    }
    // The nested value performs the rest of the deletion, and its result replaces the old value
    // under the same key.
    Value updatedNestedValue = oldNestedValue.delete(remainingIndices, session);
    return (RecordMap) immutableMap.set(key, updatedNestedValue);
  }

  @SuppressFBWarnings("ES_COMPARING_STRINGS_WITH_EQ")
  private boolean isSentinelIndex(Object index) {
    // Identity comparison with ==: only the exact String instance returned by the sentinel's
    // path() matches, so an equal string built elsewhere is not treated as the sentinel.
    return index == Sentinels.DRILL_INTO_HIDDEN_ATTRIBUTES.path();
  }

  @Override
  protected Value doSelect(Value<RecordMap> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {
    // Consumes the first index and hands the rest to whatever value it selects. Special "_"
    // properties, sentinel string indices, list indices and scalar indices each take their own
    // route.
    RecordMap recordMap = value.getValue();
    Select.SelectIndex currentIndex = indices[0];
    Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    Value indexValue = currentIndex.getIndexValue();
    String indexValueString = indexValue.toString();
    // An index counts as a special property when its string form starts with "_" and its type is
    // not a record index type; a RecordField whose string form starts with "_" still takes the
    // normal path.
    boolean isSpecialProp = indexValueString != null && indexValueString.startsWith("_") && !getIndexTypes().contains(indexValue.getType());

    if (isSpecialProp) {
      return doSelect_fromSpecialProperties(value, indexValue.toString(), remainingIndices, defaultValue, session, isInsideSysRule);
    }

    // A sentinel-typed string index goes through doSelect_stringIndex, which handles both the
    // hidden-attribute sentinel and plain visible key names.
    if (Type.SENTINEL.equals(indexValue.getType()) && indexValue.getValue() instanceof String) {
      return doSelect_stringIndex(value, (String) indexValue.getValue(), remainingIndices, defaultValue, session, isInsideSysRule);
    }

    // List indices select each element separately and condense the results; scalar indices select
    // one value. Either way, the remaining indices are applied to that result.
    Value selected = indexValue.getType().isListType() ?
        doSelect_listIndex(recordMap, currentIndex.getIndexType(), indexValue, defaultValue, session) :
        doSelect_scalarIndex(recordMap, currentIndex.getIndexType(), indexValue.getValue(), defaultValue, session);
    return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
  }

  private Value doSelect_listIndex(RecordMap recordMap, Select.SelectIndex.IndexType indexType, Value indexValue, Value defaultValue, Session session) {
    Object currentIndexArray = indexValue.getValue();
    // A list of nulls cannot address record fields. FallbackToDefault receives the default first;
    // if that call returns, the error names the proxy datatype.
    if (Type.LIST_OF_NULL.equals(indexValue.getType())) {
      FallbackToDefault.signalIfNotNull(defaultValue);
      RecordTypeReference recordTypeReference = (RecordTypeReference) recordMap.getHiddenAttribute(RECORD_TYPE_KEY).getValue();
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_TYPE, getProxyDatatypeName(recordTypeReference.getName(), session));
    }
    int currentIndexArrayLength = PortableArray.getLength(currentIndexArray);
    Value[] results = new Value[currentIndexArrayLength];
    // For example, an index list of two RecordFields yields two selected values, which Condense
    // merges into one list value.
    for (int i = 0; i < currentIndexArrayLength; i++) {
      results[i] = doSelect_scalarIndex(recordMap, indexType, PortableArray.get(currentIndexArray, i), defaultValue, session);
    }
    return Condense.condenseList(results, session);
  }

  Value doSelect_scalarIndex(RecordMap recordMap, Select.SelectIndex.IndexType indexType, Object indexValue, Value defaultValue, Session session) {
    // A null or null-valued map yields the default when one is given, and a typed null otherwise,
    // before the index is inspected at all.
    if (recordMap == null || recordMap.isNull()) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }
    RecordTypeReference recordTypeReference = (RecordTypeReference) recordMap.getHiddenAttribute(RECORD_TYPE_KEY).getValue();
    // The supplier defers the name lookup, which may load a resource bundle, until an error
    // actually needs the name.
    Supplier<String> proxyDtNameSupplier = () -> getProxyDatatypeName(recordTypeReference.getName(), session);
    // record maps only support square bracket, index function and synthetic index types for scalars
    if (indexType != Select.SelectIndex.IndexType.SQUARE_BRACKETS && indexType != Select.SelectIndex.IndexType.FN_INDEX &&
        indexType != Select.SelectIndex.IndexType.SYNTHETIC) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_TYPE, proxyDtNameSupplier.get());
    }

    // The literal key "searchResults" is read directly from the map, bypassing the record index
    // and uuid checks below.
    if ("searchResults".equals(indexValue)) {
      return recordMap.get(indexValue);
    }
    if (!(indexValue instanceof IndexOfRecordMap)) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, proxyDtNameSupplier.get());
    }
    IndexOfRecordMap indexOfRecordMap = (IndexOfRecordMap) indexValue;
    // The index must belong to the same record type as the map; an index for another record type
    // is rejected even if the uuid exists here.
    if (!indexOfRecordMap.getRecordTypeUuid().equals(recordTypeReference.getUuid())) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, proxyDtNameSupplier.get());
    }
    // Indices with a non-empty relationship path are resolved through the related record map; all
    // others are looked up on this map.
    if (isRelatedIndex(indexOfRecordMap)) {
      List<String> relationshipPath = indexOfRecordMap.getRelationshipPath();
      return doSelect_relatedIndex(recordMap, defaultValue, session, proxyDtNameSupplier, indexOfRecordMap, relationshipPath);
    } else {
      return doSelect_indexOfRecordMap(recordMap, indexOfRecordMap, defaultValue, session);
    }
  }


  private Value doSelect_relatedIndex(RecordMap recordMap, Value defaultValue, Session session, Supplier<String> proxyDtNameSupplier,
      IndexOfRecordMap indexOfRecordMap, List<String> relationshipPath) {
    // map the first element of list of relationships to the storage key and select using that
    Value nestedMap = recordMap.get(relationshipPath.get(0));
    if (Value.isNull(nestedMap)) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }
    if (Value.isEmptyList(nestedMap)) {
      return Type.LIST_OF_NULL.getDefault();
    }
    // Each call consumes one relationship step. For a path [r1, r2] on map A, A[r1] gives B, a new
    // index with path [r2] is applied to B, and so on until the path is empty and a plain lookup
    // runs.
    List<String> remainingRelationships = relationshipPath.subList(1, relationshipPath.size());
    Type typeOfNewIndex = getTypeOfNewIndex(indexOfRecordMap);
    IndexOfRecordMap indexFromMapEntry = createIndexFromMapEntry(indexOfRecordMap, remainingRelationships, nestedMap, proxyDtNameSupplier, typeOfNewIndex, session);
    return Data.select(nestedMap, new Value[]{typeOfNewIndex.valueOf(indexFromMapEntry)}, defaultValue, session);
  }

  private Type getTypeOfNewIndex(IndexOfRecordMap indexOfRecordMap) {
    // Any index that is neither a RecordField nor a RecordSearchResult is treated as a
    // relationship.
    if (indexOfRecordMap instanceof RecordField) {
      return Type.RECORD_FIELD;
    } else if (indexOfRecordMap instanceof RecordSearchResult) {
      return Type.RECORD_SEARCH_RESULT;
    } else {// is instanceof RecordRelationship
      return Type.RECORD_RELATIONSHIP;
    }
  }

  private IndexOfRecordMap createIndexFromMapEntry(IndexOfRecordMap indexOfRecordMap,
      List<String> relationshipPath, Value mapEntry, Supplier<String> proxyDtNameSupplier, Type typeOfIndex, Session session) {
    // Rebuilds the index for the nested value, keeping its uuid and the shortened path but
    // switching the record type uuid to the nested value's type. A nested value that is not a
    // record map or a list of them raises an invalid index error.
    String indexUuid = indexOfRecordMap.getUuid();
    String currentRecordTypeUuid = getRecordTypeUuidFromRecordMapValue(mapEntry)
        .orElseThrow(() -> new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, proxyDtNameSupplier.get()));
    if (Type.RECORD_FIELD.equals(typeOfIndex)) {
      // Field and relationship sub-indices get a null data supplier, while search results carry
      // over their option, their supplier and the session as an AppianScriptContext.
      return new RecordField(indexUuid, currentRecordTypeUuid, null, relationshipPath);
    } else if (Type.RECORD_SEARCH_RESULT.equals(typeOfIndex)) {
      RecordSearchResult searchResultIndexOfRecordMap = (RecordSearchResult) indexOfRecordMap;
      String searchResultOption = searchResultIndexOfRecordMap.getSearchResultOption();
      PortableRecordSearchResultDataSupplier recordSearchResultDataSupplier = searchResultIndexOfRecordMap.getRecordSearchResultDataSupplier();
      return new RecordSearchResult(searchResultOption, indexUuid, currentRecordTypeUuid, relationshipPath, recordSearchResultDataSupplier, (AppianScriptContext) session);
    } else { // Record Relationship
      return new RecordRelationshipReference(indexUuid, currentRecordTypeUuid, null, relationshipPath);
    }
  }

  private Value doSelect_indexOfRecordMap(RecordMap recordMap, IndexOfRecordMap indexOfRecordMap, Value defaultValue, Session session) {
    // Search results are stored under their own record map key; fields and relationships under their uuid
    String indexKey;
    if (indexOfRecordMap instanceof RecordSearchResult) {
      indexKey = ((RecordSearchResult) indexOfRecordMap).getSearchResultRecordMapKey();
    } else {
      indexKey = indexOfRecordMap.getUuid();
    }
    // The key is split into path segments. The first segment names the top-level entry, and any
    // further segments are applied to that entry as STRING indices.
    String[] keyPath = RecordFieldData.getRecordFieldPath(indexKey);
    String recordMapKey = keyPath[0];
    Value selected = recordMap.get(recordMapKey);
    // For example, a key that splits into [k, a] reads map[k] and then selects "a" from it; when
    // map[k] is absent, the default or a null value is returned instead.
    if (keyPath.length > 1 && selected != null) {
      Value[] remainingIndices = Arrays.stream(keyPath).skip(1).map(Type.STRING::valueOf).toArray(Value[]::new);
      return Data.select(selected, remainingIndices, defaultValue, session);
    } else if (selected != null) {
      return selected;
    } else if (defaultValue != null) {
      return defaultValue;
    } else {
      return Type.NULL.nullValue();
    }
  }

  @Override
  protected RuntimeException getInvalidIndexException(Value<RecordMap> value, Value currentIndex, Session session,
      StorageCommonMap.MapOperationType mapOperationType) {
    // The operation type is ignored; every invalid index on a record map gets the same error code
    // and the record type's display name.
    String typeName = getTypeDisplayName(value.getValue(), session);
    return new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INVALID_INDEX_VALUE, typeName);
  }

  @Override
  protected String getTypeDisplayName(RecordMap recordMap, Session session) {
    // Without a map there is no record type reference, so the localized "not visible" text is
    // used. A reference whose name is null produces the same text through getProxyDatatypeName.
    if (recordMap == null) {
      return getProxyDatatypeName(null, session);
    }
    Value rtRef = recordMap.getHiddenAttribute(RECORD_TYPE_KEY);
    return getProxyDatatypeName(((RecordTypeReference) rtRef.getValue()).getName(), session);
  }

  @Override
  protected Set<Type> getIndexTypes() {
    // A new set is built on each call; doSelect and isValidIndexListType use it to recognise
    // record field, relationship and search-result index types.
    return Stream.of(Type.RECORD_FIELD, Type.RECORD_RELATIONSHIP, Type.RECORD_SEARCH_RESULT).collect(Collectors.toSet());
  }

  @Override
  protected String getIndexToString(Object index, boolean isSentinelIndex) {
    // Sentinel indices are already strings; record indices contribute their name.
    return isSentinelIndex ? (String) index : ((IndexOfRecordMap) index).getName();
  }

  @Override
  protected AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndices(RecordMap map, Object index, boolean isSentinelIndex,
      Value[] remainingIndices, Session session) {
    // Indices wrapped in a Variant are unwrapped before the sentinel-string or record-index
    // resolution below casts them.
    Object unwrappedIndex = index instanceof Variant ? ((Variant) index).getValue() : index;
    return isSentinelIndex ? getKeyAndRemainingIndicesForStringIndex((String) unwrappedIndex, remainingIndices) :
        getKeyAndRemainingIndicesForRecordMapIndex((IndexOfRecordMap) unwrappedIndex, remainingIndices, map.getRecordTypeUuid(), map, session);
  }

  /*
    Get the storage key that the index points to (e.g. the storage key for a record
    field or record relationship data or searchResults for a search result data) and
    maps any remaining record indexes into a Value array for further selection later
   */
  AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndicesForRecordMapIndex(IndexOfRecordMap index, Value[] remainingIndices,
      String expectedRecordTypeUuid, RecordMap recordMap, Session session) {
    String actualRecordTypeUuid = index.getRecordTypeUuid();
    // If record type uuid doesn't match, don't attempt the selection, return error
    if (!expectedRecordTypeUuid.equals(actualRecordTypeUuid)) {
      throwInvalidRecordMapIndexError(index);
    }
    // A related index skips the record-type key check here, because its uuid belongs to the nested
    // record type; constructSubRecordMapIndexValue reuses that uuid with the nested type, where it
    // is checked in turn.
    if (isRelatedIndex(index)) {
      return getKeyAndRemainingIndicesForRelatedRecordMapIndex(index, recordMap, remainingIndices);
    }
    // Otherwise make sure the index uuid of that record type could be accessed through that record type, if not, return error
    if (!isIndexInRecordType(recordMap, index.getUuid(), session)) {
      throwInvalidRecordMapIndexError(index);
    }
    // Split the field key path into the top-level key and the nested string indices
    String recordFieldKey = index.getUuid();
    return getKeyAndRemainingIndicesForStringIndex(recordFieldKey, remainingIndices);
  }

  private void throwInvalidRecordMapIndexError(IndexOfRecordMap index) {
    // The error code follows the index kind. Search results report their record map key; fields
    // and relationships report their uuid.
    if (index instanceof RecordField) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INDEX_INVALID_FIELD, index.getUuid());
    } else if (index instanceof RecordSearchResult) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INDEX_INVALID_SEARCH_RESULT, ((RecordSearchResult) index).getSearchResultRecordMapKey());
    } else {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INDEX_INVALID_RELATIONSHIP, index.getUuid());
    }
  }

  /*
    Uses the first relationship of the index as the key and prepends the index into the related record map
    to the remaining indices
   */
  private AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndicesForRelatedRecordMapIndex(IndexOfRecordMap index,
      RecordMap recordMap, Value[] remainingIndices) {
    // The sub-index goes first so it is applied to the related map before any caller indices. For
    // example, path [r1, r2] with remaining [x] gives key r1 and indices [sub-index with path
    // [r2], x].
    Value[] subRecordMapIndex = {constructSubRecordMapIndexValue(index, recordMap)};
    Value[] allRemainingIndices = PortableArrayUtils.appendAllInto(subRecordMapIndex, remainingIndices, new Value[subRecordMapIndex.length + remainingIndices.length]);
    return new AbstractMap.SimpleEntry<>(index.getRelationshipPath().get(0), allRemainingIndices);
  }

  private AbstractMap.SimpleEntry<String, Value[]> getKeyAndRemainingIndicesForStringIndex(String indexKey, Value[] remainingIndices) {
    // For example, a key that splits into [k, a] with remaining [x] returns key "k" and indices
    // ["a", x], with "a" wrapped as a STRING value ahead of the caller's indices.
    String[] keyPath = RecordFieldData.getRecordFieldPath(indexKey);
    String key = keyPath[0];
    String[] remainingStringIndices = PortableArrayUtils.removeAtIndexInto(keyPath, 0, new String[keyPath.length - 1]);
    Value[] stringIndicesAsValue = Arrays.stream(remainingStringIndices).map(Type.STRING::valueOf).toArray(Value[]::new);
    Value[] allRemainingIndices = PortableArrayUtils.appendAllInto(stringIndicesAsValue, remainingIndices,
        new Value[remainingStringIndices.length + remainingIndices.length]);
    return new AbstractMap.SimpleEntry<>(key, allRemainingIndices);
  }


  @Override
  protected Value doSelect_stringIndex(Value<RecordMap> value, String stringIndex, Select.SelectIndex[] remainingIndices, Value defaultValue,
      Session session, boolean isInsideSysRule) {
    // The sentinel string selects within the hidden attributes, applying the remaining indices to
    // that dictionary.
    if (isSentinelIndex(stringIndex)) {
      RecordMap immutableDict = value.getValue();
      ImmutableDictionary hiddenAttributes = immutableDict.getHiddenAttributes();
      return StorageImmutableDictionary.getInstance()
          .select(Type.MAP.valueOf(hiddenAttributes), remainingIndices, defaultValue, session, isInsideSysRule);
    }

    // Visible keys are scanned in order for an exact match, and the first match takes the
    // remaining indices. With no match, the superclass decides the result.
    String[] keys = value.getValue().getKeys();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(stringIndex)) {
        Value selected = value.getValue().getValue(keys[i]);
        return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
      }
    }
    return super.doSelect_stringIndex(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  static String getProxyDatatypeName(String recordTypeName, Session session) {
    // Both a missing map name and a missing record type name fall back to the "not visible" text,
    // loaded from the bundle named after this class in the session's locale.
    if (recordTypeName == null) {
      Locale locale = session.getLocale();
      ResourceBundle resourceBundle = BundleUtils.getBundle(CLASS_NAME, locale);
      return BundleUtils.getText(resourceBundle, NOT_VISIBLE_PROPERTY_KEY);
    }
    return recordTypeName;
  }

  @Override
  protected Value<RecordMap> createEmptyImmutableMap(Type<RecordMap> targetType) {
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
    Thunk thunk = EvaluationEnvironment.getThunk();
    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    String recordTypeUuid = targetType.getQName().getLocalPart();
    return targetType.valueOf(recordMapFactory.empty(recordTypeUuid));
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Value update_single(Value<RecordMap> value, Object index, boolean isSentinelIndex, Value[] remainingIndices, Value assignValue, UpdateMode updateMode, Session session) {
    RecordMap recordMap = value.getValue();
    // Sentinel updates rewrite the hidden attributes only and wrap the result in the proxy type
    // looked up from the map's uuid, so no change tracking is applied.
    if (isSentinelIndex(index)) {
      ImmutableDictionary hiddenAttributes = recordMap.getHiddenAttributes();
      Value replacementHiddenAttributes = StorageImmutableDictionary.getInstance()
          .update(Type.MAP.valueOf(hiddenAttributes), remainingIndices, assignValue, updateMode, session);
      RecordMap r = new RecordMap(recordMap, (ImmutableDictionary) replacementHiddenAttributes.getValue());
      return RecordProxyDatatypeUtils.getProxyType(r.getRecordTypeUuid()).valueOf(r);
    }
    // Change tracking below compares this result with the original map held in recordMap, so the
    // original must not be replaced before these checks.
    Value<RecordMap> updatedRecordMapValue = super.update_single(value, index, isSentinelIndex, remainingIndices, assignValue, updateMode, session);
    RecordMap updatedRecordMap = updatedRecordMapValue.getValue();

    // If the super call results in a null map, there is nothing to mark
    // as changed, thus we return immediately
    if (updatedRecordMap == null) {
      return updatedRecordMapValue;
    }

    // If the index refers to a field, we need to make sure we mark it as changed
    RecordFieldData changeTrackedRecordFieldData = HiddenAttributes.getRecordFieldDataIfShouldTrackThisChange(index);
    if (changeTrackedRecordFieldData != null) {
      String fieldKey = changeTrackedRecordFieldData.getStorageKey();

      // Default to using the sentinel placeholder value as the old value
      Value oldValue = HiddenAttributes.CHANGE_SENTINEL_VALUE;

      // When setting the identifier key, the original record's value is kept as the old value if present
      if (fieldKey.equals(recordMap.getIdentifierKey())) {
        // For the identifier field, the pre-update value from the original map is recorded as the
        // old value. If the original lacks the key, the sentinel placeholder stays.
        oldValue = recordMap.containsKey(fieldKey) ? recordMap.getValue(fieldKey) : oldValue;
      }

      RecordMap recordMapWithChangesMarked = HiddenAttributes.addChangedFields(updatedRecordMap, new String[]{fieldKey}, new Value[]{oldValue});
      return value.getType().valueOf(recordMapWithChangesMarked);
    }

    // A present Optional means the helper already marked the relationship, so the
    // implicit-creation and related-identifier checks are skipped.
    Optional<RecordMap> recordMapWithRelationshipMarkedOpt = StorageRecordMapChangeTrackingHelper
        .markRelationshipChangedIfShouldTrack(index, recordMap, updatedRecordMap);
    if (recordMapWithRelationshipMarkedOpt.isPresent()) {
      return value.getType().valueOf(recordMapWithRelationshipMarkedOpt.get());
    }

    // Mark the relationship as changed if the update implicitly created it
    RecordMap recordMapWithRelationshipMarked = StorageRecordMapChangeTrackingHelper
        .markOnlyImplicitlyCreatedRelationshipChanged(
            index, getUpdatedRelationshipUuid(index, isSentinelIndex, remainingIndices, session, recordMap),
            recordMap, updatedRecordMap);

    // Finally check if the index is the record identifier field of the related
    // recordMap, if it is, then mark the relationship that the index is for
    // as a changed field
    recordMapWithRelationshipMarked = StorageRecordMapChangeTrackingHelper
        .markRelationshipChangedIfIndexIsRelatedRecordIdField(index, recordMap, recordMapWithRelationshipMarked);
    return value.getType().valueOf(recordMapWithRelationshipMarked);
  }

  /*
    Returns the storage key that the given index resolves to in the given record map
  */
  String getUpdatedRelationshipUuid(Object index, boolean isSentinelIndex, Value[] remainingIndices, Session session, RecordMap updatedRecordMap) {
    // Only the storage key is returned; the remaining indices computed alongside it are discarded.
    // update_single passes the map as it was before the update.
    AbstractMap.SimpleEntry<String, Value[]> keyAndRemainingIndices = getKeyAndRemainingIndices(updatedRecordMap, index, isSentinelIndex, remainingIndices, session);
    return keyAndRemainingIndices.getKey();
  }

  @Override
  protected RecordMap updateMapWithIndexArray(RecordMap immutableMap, Object[] indexArray, boolean isSentinelIndex, Value[] remainingIndices, Value[] assignValueArray, UpdateMode updateMode, Session session) {
    List<String> keysToTrack = new ArrayList<>(indexArray.length);
    List<Value> valuesForKeys = new ArrayList<>(indexArray.length);
    // The loop runs over assignValueArray, so indexArray must have at least as many entries; the
    // two arrays are paired by position.
    for (int i = 0; i < assignValueArray.length; i++) {
      Object index = indexArray[i];
      Object unwrappedIndex = index instanceof Variant ? ((Variant) index).getValue() : index;
      AbstractMap.SimpleEntry<String, Value> singleUpdatedKeyValue = getSingleUpdatedKeyValue(immutableMap, unwrappedIndex, isSentinelIndex, remainingIndices, assignValueArray[i], updateMode, session);
      String newKey = singleUpdatedKeyValue.getKey();
      // The computed value is cast to the index's top type, or to the existing value's type for
      // related indices, before it is stored.
      Value newValueAtNewKey = getValidValueForUpdate(immutableMap, unwrappedIndex, isSentinelIndex, singleUpdatedKeyValue, session);
      RecordFieldData recordFieldData = HiddenAttributes.getRecordFieldDataIfShouldTrackThisChange(unwrappedIndex);
      if (recordFieldData != null) {
        String identifierKey = immutableMap.getIdentifierKey();
        keysToTrack.add(recordFieldData.getStorageKey());

        // When setting the identifier field, the original value is kept as the old value;
        // otherwise a sentinel value is used as a placeholder
        if (newKey.equals(identifierKey)) {
          // The identifier's old value is read from the map as it stands at this point in the
          // loop, so it includes earlier updates from the same batch.
          valuesForKeys.add(immutableMap.getValue(newKey));
        } else {
          valuesForKeys.add(HiddenAttributes.CHANGE_SENTINEL_VALUE);
        }

        immutableMap = (RecordMap) immutableMap.set(newKey, newValueAtNewKey);
      } else {
        RecordRelationshipData recordRelationshipData = HiddenAttributes.getRecordRelationshipDataIfShouldTrackThisChange(unwrappedIndex);
        if (recordRelationshipData != null) {
          // Only track the relationship if it is not already marked as changed
          String relationshipKey = recordRelationshipData.getStorageKey();
          // Only changes already recorded on the map are checked. Relationship keys gathered
          // earlier in this loop are not checked, because they are added after the loop.
          Set<String> existingChangedUuids = immutableMap.getChangedKeyToValue().keySet();
          if (!existingChangedUuids.contains(relationshipKey)) {
            keysToTrack.add(relationshipKey);
            // The recorded old value is the related record's identifier values, read before this
            // update is applied.
            valuesForKeys.add(HiddenAttributes.getRelatedRecordIdentifierValues(relationshipKey, immutableMap));
          }
          immutableMap = (RecordMap) immutableMap.set(newKey, newValueAtNewKey);
        } else {
          // The map before this index's update is kept so the helpers can compare it with the
          // updated map.
          RecordMap previousMap = immutableMap;
          immutableMap = (RecordMap) immutableMap.set(newKey, newValueAtNewKey);
          immutableMap = StorageRecordMapChangeTrackingHelper.markOnlyImplicitlyCreatedRelationshipChanged(index, newKey, previousMap, immutableMap);
          immutableMap = StorageRecordMapChangeTrackingHelper.markRelationshipChangedIfIndexIsRelatedRecordIdField(index, previousMap, immutableMap);
        }
      }
    }
    // addChangedFields is skipped when nothing was tracked, leaving the hidden attributes
    // untouched.
    if (!keysToTrack.isEmpty()) {
      immutableMap = HiddenAttributes.addChangedFields(immutableMap, keysToTrack.toArray(new String[0]), valuesForKeys.toArray(new Value[0]));
    }
    return immutableMap;
  }

  @Override
  protected Value updateNested(RecordMap immutableMap, Object index, boolean isSentinelIndex, Value assignValue, UpdateMode updateMode, Session session, String key,
      Value[] allRemainingIndices) {
    // Sentinel indices carry no record index to inspect, so they use the superclass's nested
    // update.
    if (isSentinelIndex) {
      return super.updateNested(immutableMap, index, isSentinelIndex, assignValue, updateMode, session, key, allRemainingIndices);
    }
    Value oldValueAtKey = immutableMap.getValue(key);
    // A missing value needs a starting point. For a related index it is an empty record map of the
    // target proxy type, enlisted for N-to-many relationships. Otherwise it is a null of the
    // index's top type, so the nested update has a typed value to build on.
    if (Value.isNull(oldValueAtKey)) {
      Object unwrappedIndex = index instanceof Variant ? ((Variant) index).getValue() : index;
      IndexOfRecordMap recordMapIndex = (IndexOfRecordMap) unwrappedIndex;
      if (isRelatedIndex(recordMapIndex)) {
        // Relationship metadata supplies the target type; a key with no matching relationship
        // raises an invalid relationship error.
        RecordRelationshipData relationshipDataAtKey = getNestedRelationshipData(immutableMap, key);
        String nestedRecordTypeUuid = relationshipDataAtKey.getTargetRecordTypeUuid();
        Type recordProxyType = RecordProxyDatatypeUtils.getProxyType(nestedRecordTypeUuid);
        if (relationshipDataAtKey.isNToMany()) {
          oldValueAtKey = createEmptyImmutableMap(recordProxyType).enlist();
        } else {
          oldValueAtKey = createEmptyImmutableMap(recordProxyType);
        }

      } else {
        oldValueAtKey = recordMapIndex.getTopType().nullValue();
      }
    }
    return oldValueAtKey.update(allRemainingIndices, assignValue, updateMode, session);
  }

  /*
    Casts the new value to the type of the existing value for related indices,
    or to the top type of the index otherwise.
   */
  @Override
  Value getValidValueForUpdate(RecordMap map, Object index, boolean isSentinelIndex, AbstractMap.SimpleEntry<String, Value> keyAndNewValue,
      Session session) {
    String keyValueToUpdate = keyAndNewValue.getKey();
    Value newValue = keyAndNewValue.getValue();
    Type newValueType = newValue.getType();

    // Sentinel updates write into hidden attributes and are stored without any cast.
    if (isSentinelIndex) {
      return newValue;
    }

    Object unwrappedIndex = index instanceof Variant ? ((Variant) index).getValue() : index;
    IndexOfRecordMap recordMapIndex = (IndexOfRecordMap) unwrappedIndex;

    if (isRelatedIndex(recordMapIndex)) {
      Value oldNestedValue = map.getValue(keyValueToUpdate);
      // without an existing value there is no type to cast to
      if (Value.isNull(oldNestedValue)) {
        return newValue;
      }
      // If the old value holds a record index, its top type is the cast target; otherwise the old
      // value's own type is. For example, a list of related records forces the new value into that
      // list type.
      Type oldValueType = oldNestedValue.getValue() instanceof IndexOfRecordMap ? ((IndexOfRecordMap) oldNestedValue.getValue()).getTopType() : oldNestedValue.getType();
      return oldValueType.valueOf(Data.cast(oldValueType, newValueType, newValue.getValue(), session));
    } else {
      // Non-related indices cast the new value to the index's top type, which for a field is the
      // field's declared type.
      Type indexType = recordMapIndex.getTopType();
      return indexType.valueOf(Data.cast(indexType, newValueType, newValue.getValue(), session));
    }
  }

  @Override
  protected boolean isValidIndexListType(Value index) {
    // An index held as a Variant array is valid only when every element has a record field,
    // relationship or search-result index type; other index lists are judged by the superclass.
    if (index.getValue() instanceof Variant[]) {
      //If we have an index containing an array of RecordField or RecordRelationships
      return Arrays.stream((Value[]) index.getValue()).allMatch(idx -> getIndexTypes().contains(idx.getType()));
    }
    return super.isValidIndexListType(index);
  }


  @Override
  public void serializeContents(ValueSerializer valueSerializer, Value value) throws ValueSerializer.SerializationException {

    // The superclass writes the visible contents; the hidden attributes follow as one MAP value,
    // which deserializeContents reads last.
    super.serializeContents(valueSerializer, value);

    RecordMap recordMap = (RecordMap) value.getValue();
    ImmutableDictionary hiddenAttributes = recordMap.getHiddenAttributes();
    valueSerializer.writeValue(Type.MAP.valueOf(hiddenAttributes));
  }

  @SuppressWarnings("unchecked")
  @Override
  public RecordMap deserializeContents(ValueDeserializer valueDeserializer, Type<RecordMap> targetType) throws ValueDeserializer.DeserializationException {
    // Reads in the same order that is written: visible keys, then the visible values, then the
    // hidden dictionary.
    Value<String[]> keys = valueDeserializer.deserializeValue();
    Value[] values = valueDeserializer.deserializeMultipleValues();
    Value<RecordMap> hiddenProperties = valueDeserializer.deserializeValue();

    return new RecordMap(keys.getValue(), values, hiddenProperties.getValue());
  }

  @Override
  public RecordMap fromJson(Type type, JsonReader reader) throws IOException {

    // Only null or an object is accepted. The object must hold the visible key and then the hidden
    // key, in that order, each followed by a dictionary; anything else raises a
    // JsonRuntimeException from the reader.
    Object jsonToken = reader.next();
    if (JsonReader.NULL.equals(jsonToken)) {
      return null;
    } else if (!JsonReader.OPEN_BRACE.equals(jsonToken)) {
      throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.OPEN_BRACE, JsonReader.NULL);
    }

    // visible value fields
    JsonConstants jsonConstants = reader.getJsonConstants();
    reader.expectString(jsonConstants.getVisibleKey());
    reader.expectKeyword(JsonReader.COLON);

    // Field values are read as VARIANT, so each value carries its own type in the JSON.
    Object visibleMap = StorageFieldAddressable.fromJsonToImmutableDictionary(
        reader, new KeyToTypeSupplier(Type.VARIANT), ImmutableDictionary.DEFAULT_KEY_CONFIG);
    // Only the visible part is type-checked here; the hidden part is cast directly when the record
    // map is assembled.
    if (!(visibleMap instanceof ImmutableDictionary)) {
      throw JsonRuntimeException.receivedButExpected(visibleMap, ImmutableDictionary.class.getSimpleName());
    }

    // hidden value fields
    reader.expectKeyword(JsonReader.COMMA);
    reader.expectString(jsonConstants.getHiddenKey());
    reader.expectKeyword(JsonReader.COLON);

    Object hiddenMap = StorageFieldAddressable.fromJsonToImmutableDictionary(
        reader, new KeyToTypeSupplier(Type.VARIANT), ImmutableDictionary.DEFAULT_KEY_CONFIG);
    reader.expectKeyword(JsonReader.CLOSE_BRACE);

    return RecordMapJsonFriend.ofRecordMapFromJson((ImmutableDictionary) visibleMap, (ImmutableDictionary) hiddenMap);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordMap value, Type type) throws IOException {
    // A null map is written as the JSON literal null; otherwise the two fields are written inside
    // braces, using the lower-level context.
    if (value == null) {
      writer.write("null");
    } else {
      writer.write('{');
      toJsonFieldsDirect(false, jsonContext.getLowerLevelContext(), writer, value);
      writer.write('}');
    }
  }

  @Override
  public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, RecordMap recordMap, Type type) throws IOException {
    toJsonFieldsDirect(alreadyHasOutputItems, jsonContext, writer, recordMap);
  }

  private static void toJsonFieldsDirect(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, RecordMap recordMap) throws IOException {
    JsonConstants jsonConstants = jsonContext.getJsonConstants();
    // The hidden pair is always comma-prefixed because the visible pair has just been written,
    // giving output such as {"<visible>":{...},"<hidden>":{...}}.
    writeKeyValuePair(writer, jsonConstants.getVisibleKey(), recordMap, jsonContext, alreadyHasOutputItems);
    writeKeyValuePair(writer, jsonConstants.getHiddenKey(), recordMap.getHiddenAttributes(), jsonContext, true);
  }

  private static void writeKeyValuePair(Writer writer, String key, ImmutableDictionary value, JsonContext jsonContext, boolean shouldPrefixComma) throws IOException {
    if (shouldPrefixComma) {
      writer.append(',');
    }
    // The key is written between quotes as given, followed by a colon and the dictionary's JSON
    // form.
    writer.append("\"").append(key).append("\":");
    toJsonMap(jsonContext, writer, value);
  }

  private boolean isRelatedIndex(IndexOfRecordMap indexOfRecordMap) {
    // A null or empty relationship path both mean the index addresses this map directly.
    List<String> relationshipPath = indexOfRecordMap.getRelationshipPath();
    return relationshipPath != null && !relationshipPath.isEmpty();
  }

  /*
    Creates a field or relationship index into the related record map, using the record type uuid of the
    nested related record map and the remaining relationship path.
   */
  private Value constructSubRecordMapIndexValue(IndexOfRecordMap index, RecordMap recordMap) {
    // For example, a RecordField with path [r1, r2] becomes a RecordField on the type stored under
    // r1 with path [r2]. Index kinds other than field and relationship yield a typed null.
    List<String> relationshipPath = index.getRelationshipPath();
    String key = relationshipPath.get(0);
    String nestedRecordTypeUuid = getNestedRecordTypeUuid(recordMap, key);
    List<String> remainingRelationships = relationshipPath.subList(1, relationshipPath.size());
    Value subIndexValue = Type.NULL.nullValue();
    if (index instanceof RecordField) {
      subIndexValue = Type.RECORD_FIELD.valueOf(new RecordField(index.getUuid(), nestedRecordTypeUuid, ((RecordField) index).getRecordFieldDataSupplier(), remainingRelationships));
    } else if (index instanceof RecordRelationshipReference) {
      subIndexValue = Type.RECORD_RELATIONSHIP.valueOf(new RecordRelationshipReference(index.getUuid(), nestedRecordTypeUuid, ((RecordRelationshipReference) index).getRecordRelationshipDataSupplier(), remainingRelationships));
    }
    return subIndexValue;
  }


  /*
    Helper function to check if index uuid exists on any of the record map keys of the record type
  */
  private boolean isIndexInRecordType(RecordMap recordMap, String indexUuid, Session session) {
    Stream<RecordMapKeyData> availableKeysStream;
    // With an AppianScriptContext session, all keys of the record type are looked up as admin; an
    // ObjectNotFoundException counts as not found. Other sessions use only the keys known to the
    // map itself.
    if (session instanceof AppianScriptContext) {
      // Look up all the keys of the record type as admin through the supplier from the session
      RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);
      try {
        availableKeysStream = recordMapDataSupplier.getKeysToRecordMapKeyDataAsAdmin(recordMap.getRecordTypeUuid()).values().stream();
      } catch (ObjectNotFoundException e) {
        return false;
      }
    } else {
      // Otherwise use the record keys on the record map
      availableKeysStream = Arrays.stream(recordMap.getAllKeysAsRecordMapKeyData());
    }
    return availableKeysStream
        .anyMatch(key -> key.getStorageKey().equals(indexUuid));
  }

  private RecordRelationshipData getNestedRelationshipData(RecordMap recordMap, String key) {
    // Finds the relationship metadata whose storage key equals the given key, or raises an invalid
    // relationship error naming that key.
    RecordRelationshipData[] relationshipData = recordMap.getAllRecordRelationshipDataKeys();
    Optional<RecordRelationshipData> relationshipDataAtKey = Arrays.stream(relationshipData).filter(relationship -> relationship.getStorageKey().equals(key))
        .findAny();

    return relationshipDataAtKey.orElseThrow(() -> new ExpressionRuntimeException(ErrorCode.RECORD_MAP_INDEX_INVALID_RELATIONSHIP, key));
  }

  private String getNestedRecordTypeUuid(RecordMap recordMap, String key) {
    // A present, non-empty nested value supplies the record type from its own type. A null value
    // or an empty list falls back to the relationship's declared target type.
    Value nestedRecordMapValue = recordMap.get(key);

    if (!Value.isNull(nestedRecordMapValue) && nestedRecordMapValue.getLength() != 0) {
      return getNestedRecordTypeUuidFromNestedValue(recordMap, nestedRecordMapValue, key);
    } else {
      return getNestedRecordTypeUuidFromRecordMapKeyData(recordMap, key);
    }
  }

  private String getNestedRecordTypeUuidFromRecordMapKeyData(RecordMap recordMap, String key) {
    return getNestedRelationshipData(recordMap, key).getTargetRecordTypeUuid();
  }

  private String getNestedRecordTypeUuidFromNestedValue(RecordMap recordMap, Value nestedMapValue, String key) {
    // A nested value that is neither a record map nor a list of record maps raises an
    // IllegalStateException naming the record type and key.
    Optional<String> recordTypeUuidOptional = getRecordTypeUuidFromRecordMapValue(nestedMapValue);
    return recordTypeUuidOptional.orElseThrow(() -> new IllegalStateException("Invalid value inside record map, " + recordMap.getRecordTypeUuid() + ", for relationship index, " +  key + ". Expected a Record Map, List of Record Maps, or Null."));
  }

  private Optional<String> getRecordTypeUuidFromRecordMapValue(Value recordMapValue) {
    // A list of record maps contributes its element type through typeOf(), while a single record
    // map contributes its own type. The uuid is the local part of that type's QName, and anything
    // else yields an empty Optional.
    Object recordMapObject = recordMapValue.getValue();
    Type scalarRecordProxyType;
    if (StorageRecordMapArray.getInstance().isInstance(recordMapObject)) {
      scalarRecordProxyType = recordMapValue.getType().typeOf();
    } else if (StorageRecordMap.getInstance().isInstance(recordMapObject)) {
      scalarRecordProxyType = recordMapValue.getType();
    } else {
      return Optional.empty();
    }
    return Optional.of(scalarRecordProxyType.getQName().getLocalPart());
  }

  @Override
  protected Value doInsert(Value<RecordMap> value, Value[] indices, Value assignValue, Session session) {
    // Insert needs at least one index; with none, it fails with the type's name.
    if (indices.length == 0) {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_OPERATION_INSERT, value.getType().getTypeName());
    }

    // The first index is validated as for an update. Non-sentinel indices go straight to the
    // superclass insert.
    Value currentIndex = validatedCurrentIndexFrom(value, indices, session, MapOperationType.UPDATE);
    Value[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Value[indices.length - 1]);

    if (!currentIndex.getType().equals(Type.SENTINEL)) {
      return super.doInsert(value, indices, assignValue, session);
    }

    // For a sentinel index, the value it selects is inspected. If it is a list of record proxy
    // values, the insertion is done on that list and the list is written back through update;
    // otherwise the superclass handles it.
    Value nestedValue = value.select(new Value[]{currentIndex}, session);
    Type nestedType = nestedValue.getType();
    if (RecordProxyDatatypeUtils.isRecordProxyDatatype(nestedType) && nestedType.isListType()) {
      return value.update(session, nestedValue.insert(remainingIndices, assignValue, session), new Value[]{currentIndex});
    } else {
      return super.doInsert(value, indices, assignValue, session);
    }
  }

  @Override
  public KeysValues asKeysValues(RecordMap value, boolean visibleOnly) {
    // Null maps give null. With visibleOnly, the raw visible keys and values are returned.
    // Otherwise visible keys get the visible marker and hidden keys the hidden marker, and both
    // groups are concatenated visible first, with values in the same order.
    if (value == null) {
      return null;
    }
    String[] keysVisibleBeforeMarker = value.keys().getKeys();
    Value[] visibleValues = value.getFieldStorageValuesAsArray();
    if (visibleOnly) {
      return new KeysValues(keysVisibleBeforeMarker, visibleValues);
    } else {
      int keysVisibleLength = keysVisibleBeforeMarker.length;
      String[] keysVisible = new String[keysVisibleLength];
      for (int i = 0; i < keysVisibleLength; i++) {
        keysVisible[i] = PIECEMEAL_VISIBLE_MARKER + keysVisibleBeforeMarker[i];
      }
      // Hidden attribute keys get the hidden marker prefix
      String[] keysHiddenBeforeMarker = value.getHiddenAttributes().getKeys();
      int keysHiddenLength = keysHiddenBeforeMarker.length;
      String[] keysHidden = new String[keysHiddenLength];
      for (int i = 0; i < keysHiddenLength; i++) {
        keysHidden[i] = PIECEMEAL_HIDDEN_MARKER + keysHiddenBeforeMarker[i];
      }
      // For example, visible [a] and hidden [recordType] give keys ["v_a", "h_recordType"], with
      // values aligned by position.
      String[] keys = PortableArrayUtils.appendAllInto(keysVisible, keysHidden, new String[PortableArrayUtils.allLength(keysVisible, keysHidden)]);

      Value[] hiddenValues = value.getHiddenAttributes().getFieldStorageValuesAsArray();
      Value[] values = PortableArrayUtils.appendAllInto(visibleValues, hiddenValues, new Value[PortableArrayUtils.allLength(visibleValues, hiddenValues)]);

      return new KeysValues(keys, values);
    }
  }

  @Override
  public Value<RecordMap> fromKeysValuesInto(String[] keys, Value[] values, Type type, Session session) {
    // Inverse of asKeysValues: a null key or value array yields a null value of the type.
    // Otherwise every key must carry a marker, keys are split into hidden and visible groups, and
    // the order within each group is kept.
    if (keys == null || values == null) {
      return type.valueOf(null);
    } else {
      List<String> visibleKeyList = new ArrayList<>();
      List<Value> visibleValueList = new ArrayList<>();
      List<String> hiddenKeyList = new ArrayList<>();
      List<Value>  hiddenValueList = new ArrayList<>();
      int length = keys.length;
      for (int i = 0; i < length; i++) {
        String key = keys[i];
        if (key == null) {
          throw new IllegalStateException("Unexpected null RecordMap key");
        } else if (key.startsWith(PIECEMEAL_HIDDEN_MARKER)) {
          hiddenKeyList.add(key.substring(PIECEMEAL_HIDDEN_MARKER.length()));
          hiddenValueList.add(values[i]);
        } else if (key.startsWith(PIECEMEAL_VISIBLE_MARKER)) {
          visibleKeyList.add(key.substring(PIECEMEAL_VISIBLE_MARKER.length()));
          visibleValueList.add(values[i]);
        } else {
          throw new IllegalStateException("Unexpected RecordMap key [" + key + "]");
        }
      }
      // Hidden keys are wrapped in KeysOptimized before the dictionary is built, paired by
      // position with the collected values.
      ImmutableDictionary hiddenAttributes = ImmutableDictionary.of(KeysOptimized.of(hiddenKeyList), hiddenValueList.toArray(new Value[0]));

      return type.valueOf(new RecordMap(visibleKeyList.toArray(new String[0]), visibleValueList.toArray(new Value[0]), hiddenAttributes));
    }
  }

  @Override
  protected Type getCastToType(WriteDataProtocol writeDataProtocol, DataProtocolKey key, String mapKey, Type fieldValueType) {
    // A type stored under the field's synthetic "t" entry takes precedence; when it is absent or
    // empty, the field's value type is used.
    Box<Type> variantTypeBox = writeDataProtocol.select(key.appendField(mapKey).appendSynthetic("t"), Type.TYPE);
    return variantTypeBox.isNullOrEmpty() ? fieldValueType : variantTypeBox.open();
  }

  @Override
  protected <PT> void upsertPiecemealValueMapFromStringOrStringArray(WriteDataProtocol writeDataProtocol, KeyPrefs keyPrefs, DataProtocolKey key,
      Type<PT> type, Type castTo, PT storageValue, AnnotationList annotationList, boolean isInsert, Lex.Token operator, Session session) {
    // Before the normal piecemeal write, a write to the h_C field on a parent without h_C prepares
    // that field and registers it on the parent; every other index goes straight to the
    // superclass.
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    Value requestedIndexValue = requestedIndex.getIndexValue();
    Object requestedIndexObject = requestedIndexValue.getValue();

    DataProtocolKey parentKey;
    // The parent key is the requested key with its requested index removed; the h_C bookkeeping
    // entries hang under it.
    parentKey = key.removeAllRequestedIndex();

    if (requestedIndexObject instanceof String) {
      String indexKey = (String) requestedIndexObject;
      if (indexKey.equals(PIECEMEAL_HIDDEN_CHANGE_FIELD)) {
        DataProtocolKey nullKey = parentKey.appendField(PIECEMEAL_HIDDEN_CHANGE_FIELD).appendSynthetic("n");
        Box<Integer> nullMarker = writeDataProtocol.select(nullKey, Type.BOOLEAN);
        // An empty marker means h_C has not been set up yet, so an empty MAP variant is inserted
        // there first.
        if (nullMarker.isNullOrEmpty()) {
          // Create an empty change field map and register its key on the parent
          DataProtocolKey changeFieldKey = parentKey.appendField(PIECEMEAL_HIDDEN_CHANGE_FIELD);
          Type.VARIANT.getStorage()
              .insertPiecemeal(writeDataProtocol, keyPrefs, changeFieldKey, Type.VARIANT, Type.MAP, new Variant(Type.MAP.valueOf(ImmutableDictionary.empty())),
                  annotationList);

          DataProtocolKey listRequiredFieldKeysKey = parentKey.appendSynthetic("k");
          Box<String[]> keysAvailable = writeDataProtocol.select(listRequiredFieldKeysKey, Type.LIST_OF_STRING);
          // With no "k" entry yet, the key list starts empty, so h_C becomes its only entry.
          String[] keys = keysAvailable.isNullOrEmpty() ? StorageFieldAddressable.EMPTY_STRING_ARRAY : keysAvailable.openNonNullable();
          List<String> myList = Arrays.stream(keys).collect(Collectors.toList());
          myList.add(PIECEMEAL_HIDDEN_CHANGE_FIELD);
          DataProtocolKey changeFieldNullKey = parentKey.appendSynthetic("n");
          // The parent's "n" marker is set to 0, its "k" list gains h_C, and "L" is set to the
          // list length; for example, two existing keys become three with L = 3.
          writeDataProtocol.upsert(changeFieldNullKey, Type.BOOLEAN, 0, annotationList);
          writeDataProtocol.upsert(parentKey.appendSynthetic("k"), Type.LIST_OF_STRING, myList.toArray(new String[0]), annotationList);
          writeDataProtocol.upsert(parentKey.appendSynthetic("L"), Type.INTEGER, myList.size(), annotationList);
        }

      }
    }
    // The superclass write always runs, with isInsert passed as false whatever the caller gave.
    super.upsertPiecemealValueMapFromStringOrStringArray(writeDataProtocol, keyPrefs, key, type, castTo, storageValue, annotationList, false, operator, session);
  }


  @Override
  protected boolean supportsRequestedIndex(Type containerType, Type requestedIndexType) {
    // String, record reference and record relationship indices, scalar or list, are accepted; any
    // other requested index type is refused.
    if (Type.STRING.equals(requestedIndexType) || Type.LIST_OF_STRING.equals(requestedIndexType)) {
      return true;
    } else if (Type.RECORD_REFERENCE.equals(requestedIndexType) || Type.LIST_OF_RECORD_REFERENCE.equals(requestedIndexType)) {
      return true;
    } else if (Type.RECORD_RELATIONSHIP.equals(requestedIndexType) || Type.LIST_OF_RECORD_RELATIONSHIP.equals(requestedIndexType)) {
      return true;
    }
    return false;
  }


  @Override
  protected Object withVisibleMarker(Object keyValue) {
    // Strings get the visible marker. Arrays are processed element by element and returned as a
    // String[] when every result is a string, so ["a","b"] becomes {"v_a","v_b"}; a mixed result
    // stays an Object[]. Any other class raises a DataProtocolRuntimeException.
    if (keyValue instanceof String) {
      return PIECEMEAL_VISIBLE_MARKER + keyValue;
    }
    if (keyValue instanceof Object[]) {
      Object[] sourceArray = (Object[]) keyValue;
      int length = sourceArray.length;
      Object[] targetArray = new Object[length];
      boolean allStrings = true;

      for (int i = 0; i < length; i++) {
        targetArray[i] = withVisibleMarker(sourceArray[i]);
        allStrings &= targetArray[i] instanceof String;
      }

      return allStrings ? Arrays.copyOf(targetArray, length, String[].class) : targetArray;
    }
    throw new DataProtocolRuntimeException("Unexpected class of key value for RecordMap [" + keyValue.getClass().getSimpleName() + "]");
  }


  @Override
  protected Object asPiecemealKeyValue(Object keyValue) {
    // Strings and String arrays pass through unchanged, while record fields and relationship
    // references are reduced to their uuid. Object arrays are converted element by element into a
    // new Object[]; any other class raises a DataProtocolRuntimeException.
    if (keyValue instanceof String) {
      return keyValue;
    } else if (keyValue instanceof RecordField) {
      return ((RecordField) keyValue).getUuid();
    } else if (keyValue instanceof RecordRelationshipReference) {
      return ((RecordRelationshipReference) keyValue).getUuid();
    } else if (keyValue instanceof String[]) {
      return keyValue;
    } else if (keyValue instanceof Object[]) {
      Object[] array = (Object[]) keyValue;
      int length = array.length;
      Object[] result = new Object[length];
      for (int i = 0; i < length; i++) {
        result[i] = asPiecemealKeyValue(array[i]);
      }
      return result;
    }
    throw new DataProtocolRuntimeException("Cannot lens into record map with [" + keyValue.getClass().getSimpleName() + "]");
  }
}
