package com.torneno.core.data.converter;

import com.torneno.kougar.mapper.parameters.TypeParameterConversion;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.common.TypeConverterResolver;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance maps type ids to converters. Type ids with no direct entry are resolved
 * through their base types.
 */
public class Resolver {
  private final ImmutableMap<Long, TypeConverter> typeConverterMappings;
  /**
   * Cache of type ids resolved through their base types. It is only cleared
   * when explicitly told to do so.
   */
  private final Map<Long, TypeConverter> typeConverterMappingsCustom =
      Collections.synchronizedMap(new HashMap<Long, TypeConverter>());
  /**
   * Set on first use by getTypeService.
   */
  private TypeService typeService;

  private final static Resolver resolver = new Resolver();

  Resolver() {
    HashMap<Long, TypeConverter> typeConverterMappings = new HashMap<Long, TypeConverter>();
    // The library defaults go in first, so the puts below replace any default for the same id.
    TypeConverterResolver.createTypeConverterMappings(typeConverterMappings);

    // Add in the converters with dependencies on the package
    TypeConverter variantConverter = new VariantConverter();
    typeConverterMappings.put(AppianTypeLong.UNION, variantConverter);
    typeConverterMappings.put(AppianTypeLong.VARIANT, variantConverter);

    TypeConverter localObjectConverter = new LocalObjectConverter();
    typeConverterMappings.put(AppianTypeLong.USER_OR_GROUP, localObjectConverter);
    typeConverterMappings.put(AppianTypeLong.DOCUMENT_OR_FOLDER, localObjectConverter);
    typeConverterMappings.put(AppianTypeLong.EMAIL_RECIPIENT, localObjectConverter);

    typeConverterMappings.put(AppianTypeLong.RECORD, new RecordConverter());
    typeConverterMappings.put(AppianTypeLong.DICTIONARY, new DictionaryConverter());
    typeConverterMappings.put(AppianTypeLong.LIST, new ListConverter());

    typeConverterMappings.put(AppianTypeLong.ID_REFERENCE, new IdentityConverter());

    // Make the mappings immutable
    this.typeConverterMappings = ImmutableMap.copyOf(typeConverterMappings);
  }

  static Resolver getResolver() {
    return resolver;
  }

  /**
   * Resets the custom mappings cache.
   */
  public static void clearCache() {
    // Entries found through base types stay until this is called, so a changed base type is not
    // seen before then. The built-in mappings are never cleared.
    resolver.clear();
  }

  private void clear() {
    typeConverterMappingsCustom.clear();
  }

  /**
   * Gets the parameter type converter (frontend to backend) for a given type. Searches the type hierarchy if needed.
   * 
   * @param typeId
   * @return TypeConverter if one exists for the given type id.
   */
  TypeParameterConversion getParameterTypeConverter(Long typeId) throws Exception {
    // A null id is rejected up front, before the map lookups.
    if (typeId == null) {
      throw new NullPointerException("Null argument received: type id");
    }
    // Built-in mappings are checked before the cache, so a cached entry never shadows a built-in.
    TypeConverter mapping = typeConverterMappings.get(typeId);
    if (mapping == null) {
      mapping = typeConverterMappingsCustom.get(typeId);
    }
    if (mapping != null) {
      return mapping;
    }

    // Each step asks the type service for the base type. The walk stops when a type is its own
    // base or a converter is found. Intermediate ids are not cached.
    Long currentDtId = typeId;
    do {
      Long baseDtId = getTypeService().getDatatypeProperties(currentDtId).getBase();
      if (currentDtId.equals(baseDtId)) {
        break;
      }
      currentDtId = baseDtId;
      mapping = typeConverterMappings.get(currentDtId);
      if (mapping == null) {
        mapping = typeConverterMappingsCustom.get(currentDtId);
      }
    } while (mapping == null);

    // When the root is reached with no converter, null is returned and nothing is cached, so the
    // same id walks the hierarchy again on every call.
    if (mapping != null) {
      // Found a base type with a type converter. Cache result so we don't need to walk up the type hierarchy again
      typeConverterMappingsCustom.put(typeId, mapping);
    }
    return mapping;
  }

  /**
   * Gets the return type converter (backend to frontend) for a given type. Searches the type hierarchy if needed.
   * 
   * @param typeId
   * @return TypeConverter if one exists for the given type id.
   */
  TypeReturnConversion getReturnTypeConverter(Long typeId) throws Exception {
    if (typeId == null) {
      throw new NullPointerException("Null argument received: type id");
    }
    // Same lookup as getParameterTypeConverter. Both directions share one cache, because each
    // TypeConverter serves as both conversions.
    TypeConverter mapping = typeConverterMappings.get(typeId);
    if (mapping == null) {
      mapping = typeConverterMappingsCustom.get(typeId);
    }
    if (mapping != null) {
      return mapping;
    }

    Long currentDtId = typeId;
    do {
      Long baseDtId = getTypeService().getDatatypeProperties(currentDtId).getBase();
      if (currentDtId.equals(baseDtId)) {
        break;
      }
      currentDtId = baseDtId;
      mapping = typeConverterMappings.get(currentDtId);
      if (mapping == null) {
        mapping = typeConverterMappingsCustom.get(currentDtId);
      }
    } while (mapping == null);

    if (mapping != null) {
      // Found a base type with a type converter. Cache result so we don't need to walk up the type hierarchy again
      typeConverterMappingsCustom.put(typeId, mapping);
    }
    return mapping;
  }

  /**
   * Synchronized so that concurrent first calls do not both look up the service.
   */
  private synchronized TypeService getTypeService() {
    if (typeService == null) {
      typeService = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
    }
    return typeService;
  }

}
