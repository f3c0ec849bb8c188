package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.ObjectCacheKey;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies and caches metadata about record types.
 */
public class RecordMapDataSupplier {

  /**
   * A key to be used to cache a RecordMapDataSupplier in an AppianScriptContext.
   */
  public static final ObjectCacheKey<RecordMapDataSupplier> RECORD_MAP_DATA_SUPPLIER_CACHE_KEY =
      ObjectCacheKey.of("RecordMapDataSupplier");

  private static final Logger LOG = LoggerFactory.getLogger(RecordMapDataSupplier.class);

  private final PortableRecordTypeFacade recordTypeFacade;
  // Maps from record type UUID to record type name
  private final ConcurrentHashMap<String, String> recordTypeNameCache;
  // Maps from record type UUID to map of field key to key data
  private final ConcurrentHashMap<String, ImmutableMap<String, RecordMapKeyData>> recordMapKeyDataCache;
  // Maps from record type UUID to map of field key to key data, fetched as admin
  private final ConcurrentHashMap<String, ImmutableMap<String, RecordMapKeyData>> recordMapKeyDataAsAdminCache;

  /**
   * Reads the facade from EvaluationEnvironment when the supplier is built. Only
   * getSupplierFromSession uses this constructor.
   */
  private RecordMapDataSupplier() {
    this(EvaluationEnvironment.getRecordTypeFacade());
  }

  public RecordMapDataSupplier(PortableRecordTypeFacade recordTypeFacade) {
    this.recordTypeFacade = recordTypeFacade;
    this.recordTypeNameCache = new ConcurrentHashMap<>();
    this.recordMapKeyDataCache = new ConcurrentHashMap<>();
    this.recordMapKeyDataAsAdminCache = new ConcurrentHashMap<>();
  }

  /**
   * Retrieves RecordMapDataSupplier from AppianScriptContext cache. If the cached supplier does not exist yet,
   * create one. For other sessions a new supplier is returned.
   *
   * @param session Session to retrieve RecordMapDataSupplier from.
   * @return RecordMapDataSupplier in session.
   */
  public static RecordMapDataSupplier getSupplierFromSession(Session session) {
    // Within an AppianScriptContext, one supplier is cached under the key, so its caches are
    // shared across calls. Any other session gets a fresh supplier with empty caches on every
    // call.
    return session instanceof AppianScriptContext
        ? ((AppianScriptContext) session).cacheObjectComputeIfAbsent(RECORD_MAP_DATA_SUPPLIER_CACHE_KEY,
            k -> new RecordMapDataSupplier())
        : new RecordMapDataSupplier();
  }

  /**
   * Retrieve the name of the record type from a record uuid.
   *
   * @param recordTypeUuid The uuid of the record type.
   * @return The name of a record type from a record type uuid.
   */
  public String getRecordTypeName(String recordTypeUuid) {
    // A null uuid returns an empty string and never reaches the facade.
    if (recordTypeUuid == null) {
      return "";
    }

    // ConcurrentHashMap stores nothing when the facade returns null. In that case this returns
    // null and the next call asks the facade again.
    recordTypeNameCache.computeIfAbsent(recordTypeUuid, recordTypeFacade::getRecordNameByUuid);
    return recordTypeNameCache.get(recordTypeUuid);
  }

  /**
   * Retrieve all the keys from a record map from the record type UUID, as admin. This is a map of storage keys to
   * key data.
   *
   * @param recordTypeUuid The uuid of the record type.
   * @return A map of keys to key data.
   */
  public ImmutableMap<String, RecordMapKeyData> getKeysToRecordMapKeyDataAsAdmin(String recordTypeUuid)
      throws ObjectNotFoundException {
    // A null uuid yields an empty map here, so the facade is not called and nothing is cached.
    ImmutableMap<String, RecordMapKeyData> recordMapKeyData =
        recordTypeUuid == null ? ImmutableMap.of() : recordMapKeyDataAsAdminCache.get(recordTypeUuid);
    // The check and the put are separate steps. Concurrent misses for the same uuid can each call
    // the facade, and the later put replaces the earlier map.
    if (recordMapKeyData == null) { // Value does not exist in cache, hit the API and cache it.
      try {
        // The admin lookup keeps its own cache, separate from the non-admin recordMapKeyDataCache.
        recordMapKeyData = buildRecordMapKeyDataMap(recordTypeFacade.getRecordMapKeyDataAsAdmin(recordTypeUuid));
        recordMapKeyDataAsAdminCache.put(recordTypeUuid, recordMapKeyData);
      } catch (ObjectNotFoundException e) {
        logRecordTypeException(recordTypeUuid, e);
        // Nothing is cached on failure, so the next call retries the facade.
        throw e;
      }
    }

    return recordMapKeyData;
  }

  /**
   * Retrieve all the keys from a record map from the record type UUID. This is a map of storage keys to key data.
   *
   * @param recordTypeUuid The uuid of the record type.
   * @return A map of keys to key data.
   */
  public ImmutableMap<String, RecordMapKeyData> getKeysToRecordMapKeyData(String recordTypeUuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    ImmutableMap<String, RecordMapKeyData> recordMapKeyData = getRecordMapKeyDataFromCache(recordTypeUuid);
    if (recordMapKeyData == null) { // Value does not exist in cache, hit the API and cache it.
      try {
        recordMapKeyData = buildRecordMapKeyDataMap(recordTypeFacade.getRecordMapKeyData(recordTypeUuid));
        recordMapKeyDataCache.put(recordTypeUuid, recordMapKeyData);
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        logRecordTypeException(recordTypeUuid, e);
        throw e;
      }
    }

    return recordMapKeyData;
  }

  /**
   * Converts an array of key data into a map of keys to key data.
   *
   * @param recordMapKeyData The array of key data.
   * @return A map of keys to key data.
   */
  private static ImmutableMap<String, RecordMapKeyData> buildRecordMapKeyDataMap(
      RecordMapKeyData[] recordMapKeyData) {
    ImmutableMap.Builder<String, RecordMapKeyData> keysToRecordMapKeyData = ImmutableMap.builder();

    // The map keeps the order of the array. If two entries share a storage key, build throws an
    // IllegalArgumentException.
    for (RecordMapKeyData keyData : recordMapKeyData) {
      String fieldKey = keyData.getStorageKey();
      keysToRecordMapKeyData.put(fieldKey, keyData);
    }

    return keysToRecordMapKeyData.build();
  }

  /**
   * Retrieves a map of field key to key data from the cache if a record type UUID exists in the cache.
   *
   * @param recordTypeUuid The uuid of the record type.
   * @return A map of field key to key data, an empty map for a null uuid, or null if not cached.
   */
  private ImmutableMap<String, RecordMapKeyData> getRecordMapKeyDataFromCache(String recordTypeUuid) {
    if (recordTypeUuid == null) {
      return ImmutableMap.of();
    }

    return recordMapKeyDataCache.get(recordTypeUuid);
  }

  private static void logRecordTypeException(String recordTypeUuid, Exception e) {
    if (LOG.isDebugEnabled()) {
      // The guard skips the String.format work when debug logging is off.
      LOG.debug(String.format("Failed to get KeysToRecordMapKeyData for record type %s.", recordTypeUuid), e);
    }
  }
}
