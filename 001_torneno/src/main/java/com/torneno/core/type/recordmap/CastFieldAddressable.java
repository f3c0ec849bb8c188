/*
 * Converts field-addressable values, including record maps of another record type, into record
 * maps of a record-proxy type. actualCast validates the target and returns the value unchanged
 * when both types are equal. It then takes one of two paths: a source whose base is a record map
 * goes through validateIsCastable and castToOtherRecordMap, and any other source goes through
 * castToRecordMap. Field metadata comes from the record type facade. Each copied field is cast to
 * its declared field type before being added to a builder from the environment's record map
 * factory.
 */
package com.torneno.core.type.recordmap;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.recordmap.RecordMapBuilderForValue;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.HashMap;

public class CastFieldAddressable extends Cast {

  public CastFieldAddressable() {
  }

  public <T> T actualCast(final Type<T> to, final Type from, final Object value, Session session, RecordMapKeyData[] recordMapKeyData)
      throws InvalidTypeException {
    boolean isRecordProxyDatatype = RecordProxyDatatypeUtils.isRecordProxyDatatype(to);
    if (!isRecordProxyDatatype) {
      throw new TypeCastException(to, from, "Can not cast to generic record map type");
    }
    // This check runs before the null check, so an equal-typed null is returned through this
    // branch.
    if (to.equals(from)) {
      return (T) value;
    }
    PortableRecordTypeFacade portableRecordTypeFacade = EvaluationEnvironment.getRecordTypeFacade();
    String recordUuid = to.getQName().getLocalPart();
    if (value == null) {
      return null;
    }
    // A non-null translator means the source is a record map whose fields all have a matching
    // target field. In that branch a caller-supplied recordMapKeyData is ignored.
    HashMap<String, String> keyTranslator = validateIsCastable(to, from, portableRecordTypeFacade, recordUuid);
    if (keyTranslator != null) {
      return castToOtherRecordMap(to, from, value, session, portableRecordTypeFacade, recordUuid, keyTranslator);
    }
    // Callers may pass key data they already hold, which skips the facade lookup.
    if (recordMapKeyData == null) {
      recordMapKeyData = getRecordMapKeyData(to, from, portableRecordTypeFacade, recordUuid);
    }
    return castToRecordMap(to, from, value, session, recordMapKeyData, portableRecordTypeFacade, recordUuid);
  }

  public <T> T cast(final Type<T> to, final Type from, final Object value, Session session, RecordMapKeyData[] recordMapKeyData) throws InvalidTypeException {
    return actualCast(to, from, value, session, recordMapKeyData);
  }

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, Session session) throws InvalidTypeException {
    return actualCast(to, from, value, session, null);
  }

  public static <T> T castToOtherRecordMap(final Type<T> to, final Type from, final Object value, Session session,
      PortableRecordTypeFacade portableRecordTypeFacade, String toUuid, HashMap<String, String> keyTranslator) throws InvalidTypeException {
    String fromUuid = from.getQName().getLocalPart();
    // The loop walks the source type's fields, so the translator built from those same fields has
    // an entry for every storage key looked up below.
    RecordMapKeyData[] fromKeys = getRecordMapKeyData(to, from, portableRecordTypeFacade, fromUuid);
    RecordMap fromRecordMap = (RecordMap) value;
    KeysOptimized valueKeys = fromRecordMap.keys();
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
    Thunk thunk = EvaluationEnvironment.getThunk();
    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    RecordMapBuilderForValue recordMapBuilder = recordMapFactory.createValueBuilder(toUuid);
    // In a version 1 map every copied field is marked changed. From version 2 on, only fields
    // flagged as changed in the source keep that mark.
    Integer fromRecordMapVersion = HiddenAttributes.getVersion(fromRecordMap);
    for (RecordMapKeyData fromKey : fromKeys) {
      String storageKey = fromKey.getStorageKey();
      // Fields missing from the value are skipped, not added as null. A field present with a null
      // value gets its type's null value.
      if (valueKeys.contains(storageKey)) {
        Value<?> v = fromRecordMap.getValue(storageKey);
        Value castValue;
        if (v == null) {
          castValue = fromKey.getType().nullValue();
        } else {
          castValue = fromKey.getType().cast(v, session);
        }
        if ((fromRecordMapVersion >= 2 && HiddenAttributes.isKeyChanged(fromRecordMap, storageKey)) || fromRecordMapVersion == 1) {
          recordMapBuilder.addChangedFieldOrRelation(keyTranslator.get(storageKey), castValue);
        } else {
          recordMapBuilder.addFieldOrRelation(keyTranslator.get(storageKey), castValue);
        }

      }
    }
    return (T) recordMapBuilder.build().getValue();
  }

  public static <T> T castToRecordMap(final Type<T> to, final Type from, final Object value, final Session session,
      RecordMapKeyData[] recordMapKeyData, PortableRecordTypeFacade portableRecordTypeFacade, String recordUuid) {
    FieldAddressable<?> fieldAddressable = (FieldAddressable<?>) value;
    KeysOptimized keys = fieldAddressable.keys();
    PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
    Thunk thunk = EvaluationEnvironment.getThunk();
    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    RecordMapBuilderForValue recordMapBuilder = recordMapFactory.createValueBuilder(recordUuid);
    for (RecordMapKeyData recordKeyData : recordMapKeyData) {
      // The value's key is found case-insensitively by display key. For example, target field
      // "name" matches a value key "Name". Target fields with no matching key are left out of the
      // result.
      int index = keys.getKeyIndexCaseInsensitiveOr(recordKeyData.getDisplayKey(), -1);
      if (index != -1) {
        // Keys differing only in case are rejected: with value keys "Name" and "NAME", target
        // field "name" finds one and this loop finds the other, so the cast fails.
        for (int i = 0; i < keys.size(); i++) {
          String key = keys.get(i);
          if (index != i && key.equalsIgnoreCase(recordKeyData.getDisplayKey())) {
            String toRecordName = portableRecordTypeFacade.getRecordNameByUuid(recordUuid);
            throw new TypeCastException(to, from, "Duplicate Keys not allowed in " + toRecordName + ". Duplicate key found: "
                + recordKeyData.getDisplayKey());
          }
        }
        Value<?> v = fieldAddressable.getValue(recordKeyData.getDisplayKey());
        Value castValue;
        if (v == null) {
          castValue = recordKeyData.getType().nullValue();
        } else {
          castValue = recordKeyData.getType().cast(v, session);
        }
        // Every field copied on this path is added as changed.
        recordMapBuilder.addChangedFieldOrRelation(recordKeyData.getStorageKey(), castValue);
      }
    }
    return (T) recordMapBuilder.build().getValue();
  }

  /**
   * A record type unknown to the facade is reported as a TypeCastException, not an
   * ObjectNotFoundException.
   */
  public static <T> RecordMapKeyData[] getRecordMapKeyData(final Type<T> to, final Type from, PortableRecordTypeFacade portableRecordTypeFacade,
      String recordUuid) {
    try {
      return portableRecordTypeFacade.getRecordMapKeyDataAsAdmin(recordUuid);
    } catch (ObjectNotFoundException e) {
      throw new TypeCastException(to, from, "Invalid record type for cast");
    }
  }

  /**
   * Each source field needs a target field with an identical, case-sensitive display key and an
   * equal type. The first such match maps the source storage key to the target storage key. For
   * example, source {name: Text} and target {name: Text, age: Number} give a translator. Source
   * {name: Text, id: Number} against a target without id returns null.
   */
  private static HashMap<String, String> generateKeyTranslator(RecordMapKeyData[] toKeys, RecordMapKeyData[] fromKeys) {
    if (fromKeys == null) {
      return null;
    }
    HashMap<String, String> keyTranslator = new HashMap<String, String>();
    for (RecordMapKeyData fromKey : fromKeys) {
      String fromKeyName = fromKey.getDisplayKey();
      Type fromType = fromKey.getType();
      boolean notMatched = true;
      for (RecordMapKeyData toKey : toKeys) {
        if (fromKeyName.equals(toKey.getDisplayKey()) && fromType.equals(toKey.getType())) {
          keyTranslator.put(fromKey.getStorageKey(), toKey.getStorageKey());
          notMatched = false;
          break;
        }
      }
      if (notMatched) {
        return null;
      }
    }
    return keyTranslator;
  }

  /**
   * Returns null only for sources whose base is not a record map, which sends them to the
   * field-addressable path. For record map sources it returns a complete translator or throws.
   */
  private static <T> HashMap<String, String> validateIsCastable(final Type<T> to, final Type from, PortableRecordTypeFacade portableRecordTypeFacade,
      String toUuid) {
    if (Type.RECORD_MAP.equals(from.getBase())) {
      String fromUuid = from.getQName().getLocalPart();
      RecordMapKeyData[] toKeys = getRecordMapKeyData(to, from, portableRecordTypeFacade, toUuid);
      RecordMapKeyData[] fromKeys = getRecordMapKeyData(to, from, portableRecordTypeFacade, fromUuid);
      HashMap<String, String> keyTranslator = generateKeyTranslator(toKeys, fromKeys);
      if (keyTranslator == null) {
        String toRecordName = portableRecordTypeFacade.getRecordNameByUuid(toUuid);
        String fromRecordName = portableRecordTypeFacade.getRecordNameByUuid(fromUuid);
        throw new TypeCastException(to, from, fromRecordName + " cannot be cast to " + toRecordName);
      }
      return keyTranslator;
    }
    return null;
  }
}
