package com.torneno.type;

import com.torneno.process.design.TypeStats;
import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.suiteapi.type.Datatype;

/**
 * The type service with the operations reserved to the server: versions of types, type statistics,
 * the data type editor switches, migration, and the cache of types.
 */
public interface ExtendedTypeService extends ExtendedDataTypeProvider, ContextSensitiveSingletonService {

  /**
   * For each id, the latest version of the same type (the type itself when it is the latest).
   */
  Datatype[] getLastVersionOfTypes(Long[] ids);

  /**
   * The ids of every deactivated type that is not a system type.
   */
  Long[] getAllDeactivatedNonSystemTypeIds();

  TypeStats getTypeStats();

  /**
   * Changes the type of the named instance property of a type, in place.
   */
  void migrateInstancePropertyType(Long typeId, String instancePropertyName, Long newInstancePropertyTypeId);

  boolean isDTEEnabledForDataTypes();

  boolean isDTEEnabledForDataStores();

  boolean isDTEEnabledForProcessModels();

  /**
   * Forgets every type known to the service, except the built-in ones.
   */
  void clearCache();

  /**
   * Registers types by id with only their base, typeof and flags, so that full definitions that
   * refer to each other can then be recreated with {@link #recreateType(Datatype)}. The arrays are
   * parallel.
   */
  void recreateTypesMinimal(Long[] typeIds, Long[] bases, Long[] typeofs, int[] flags);

  /**
   * Registers the given datatype under its own id, replacing any type of that id.
   */
  void recreateType(Datatype datatype);
}
