/*
 * Holds the concrete value of a record as an immutable dictionary of visible field values plus a
 * separate dictionary of hidden attributes. The hidden attributes must contain a "recordType"
 * record type reference, whose uuid is pulled out once at construction. Identifier lookup branches
 * on that reference's "sourceType" property. Key listing asks the record type facade from
 * EvaluationEnvironment for key data, keeps only keys present in this map, and turns each into a
 * field, relationship or string value. Equality and hashing count only the "recordType" hidden
 * attribute, while structural equality and the structural hash count all hidden attributes.
 */
package com.torneno.core.data;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.assertions.Preconditions;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A type to represent the concrete value of an Appian record
 */
public final class RecordMap extends ImmutableDictionary
    implements Map<String, Value>, FieldAddressable, Nullable, CoreData, Cloneable, Serializable
{
  private static final Logger LOG = LoggerFactory.getLogger(RecordMap.class);

  static final long serialVersionUID = 2L;

  /**
   * Kept apart from the visible keys; it is never a RecordMap and always holds a valid
   * "recordType" reference, which the constructor checks.
   */
  private final ImmutableDictionary hiddenAttributes;

  /**
   * The uuid of this record map's record type
   */
  private final String recordTypeUuid;

  /**
   * Runs the main constructor first, so recordTypeUuid comes from the new hidden attributes; the
   * check then rejects hidden attributes that reference a different record type than the source
   * map.
   */
  public RecordMap(RecordMap recordMap, ImmutableDictionary hiddenAttributes) {
    this(recordMap.getKeys(), recordMap.getValues(), hiddenAttributes);

    // Ensure that the uuid of the record map in the hidden attribute is the same as the current object
    String originalRecordTypeUuid = recordMap.getRecordTypeUuid();
    if (!originalRecordTypeUuid.equals(recordTypeUuid)) {
      throw new IllegalArgumentException(
          "The record type uuid of the RecordMap must match the uuid in the record type reference hidden attribute");
    }
  }

  /**
   * Package-private; outside this package it is reached only through RecordMapJsonFriend.
   */
  @Deprecated
  RecordMap(ImmutableDictionary visibleAttributes, ImmutableDictionary hiddenAttributes) {
    this(visibleAttributes.getKeys(), visibleAttributes.getValues(), hiddenAttributes);
  }

  public RecordMap(String[] keys, Value[] body, ImmutableDictionary hiddenAttributes) {
    super(keys, body);
    // Order matters: hiddenAttributes must be assigned before validateRecordType runs, because
    // that method reads it through getHiddenAttribute.
    this.hiddenAttributes = validateHiddenAttributes(hiddenAttributes);
    this.recordTypeUuid = validateRecordType();
  }

  private ImmutableDictionary validateHiddenAttributes(ImmutableDictionary hiddenAttributes) {
    Preconditions.checkNotNull(hiddenAttributes, "Cannot create a record map with null hiddenAttributes");

    // A RecordMap given as hidden attributes is rejected with IllegalArgumentException, even
    // though its type would pass the ImmutableDictionary parameter.
    if (hiddenAttributes instanceof RecordMap) {
      throw new IllegalArgumentException("Cannot set a RecordMap as hidden attributes of RecordMap");
    }

    return hiddenAttributes;
  }

  private String validateRecordType() {
    Value<?> recordTypeValue = getHiddenAttribute("recordType");
    // A missing, null or non-reference "recordType" value all reach the exception, so construction
    // fails instead of leaving recordTypeUuid unset.
    if (!Value.isNull(recordTypeValue) && Type.RECORD_TYPE_REFERENCE.equals(recordTypeValue.getType())) {
      RecordTypeReference recordType = (RecordTypeReference) recordTypeValue.getValue();
      return recordType.getUuid();
    }
    throw new IllegalArgumentException(
        "A valid record type reference must be passed as a hidden attribute to construct a RecordMap");
  }

  @Override
  public ImmutableDictionary getHiddenAttributes() {
    return this.hiddenAttributes;
  }

  public Value<?> getHiddenAttribute(String key) {
    return this.hiddenAttributes.getValue(key);
  }

  /**
   * Keeps the visible keys and values but re-runs validation, so the new hidden attributes need
   * their own valid "recordType"; unlike the copy constructor, a different record type is allowed
   * here.
   */
  public RecordMap withHiddenAttributes(ImmutableDictionary hiddenAttributes) {
    return new RecordMap(getKeys(), this.values, hiddenAttributes);
  }

  public String getRecordTypeUuid() {
    return this.recordTypeUuid;
  }

  /**
   * Gets the value of the field that is the "record id" for the RecordType.
   *
   * For process model record types this is the "id" process property; otherwise it is the value of the field
   * marked as the record id.
   */
  public Value<?> getIdentifierValue() {
    Value<?> recordTypeValue = getHiddenAttribute("recordType");
    // The cast relies on the constructor's check that "recordType" holds a RECORD_TYPE_REFERENCE.
    RecordTypeReference recordTypeReference = (RecordTypeReference) recordTypeValue.getValue();

    Value sourceType = recordTypeReference.getProperty("sourceType");
    // Compares by identity against Type.PROCESS_MODEL; for such records the id lives inside a
    // nested dictionary stored under the process property domain name, not as a top-level field.
    if (sourceType.getValue() == Type.PROCESS_MODEL) {
      try {
        ImmutableDictionary processProperties =
            (ImmutableDictionary) getValue(Domain.PP.getDomainName()).getValue();
        return processProperties.getValue("id");
      } catch (ClassCastException e) {
        debugLog("Unable to get record id value for record map of record type " + this.recordTypeUuid, e);
        // A non-dictionary value under that domain gives a typed null value, not an exception.
        return Type.NULL.nullValue();
      }
    } else {
      // For every other source type the key comes from the facade lookup in getIdentifierKey, and
      // a null key also yields a typed null value.
      String identifierKey = getIdentifierKey();
      if (identifierKey != null) {
        return getValue(identifierKey);
      } else {
        debugLog("Unable to get record id value for record map of record type " + this.recordTypeUuid);
        return Type.NULL.nullValue();
      }
    }
  }

  public String getIdentifierKey() {
    Value<?> recordTypeValue = getHiddenAttribute("recordType");
    RecordTypeReference recordTypeReference = (RecordTypeReference) recordTypeValue.getValue();

    Value sourceType = recordTypeReference.getProperty("sourceType");
    // Same branch as getIdentifierValue, so process model records report "id" even though the
    // value is nested under the process property domain.
    if (sourceType.getValue() == Type.PROCESS_MODEL) {
      return "id";
    } else {
      try {
        // Queries the facade on every call; the first field flagged isRecordId wins and its query
        // info is used as the key.
        RecordFieldData[] recordFieldsData =
            EvaluationEnvironment.getRecordTypeFacade().getRecordFieldsData(recordTypeUuid);
        Optional<RecordFieldData> identifierFieldData =
            Arrays.stream(recordFieldsData).filter(RecordFieldData::isRecordId).findFirst();
        if (identifierFieldData.isPresent()) {
          return identifierFieldData.get().getQueryInfo();
        }
      } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
        // Missing or forbidden record types are only logged at debug level and fall through to
        // return null.
        debugLog("Unable to get record fields data on the record type " + this.recordTypeUuid, e);
      }
      debugLog("Unable to get record id key for record map of record type " + this.recordTypeUuid);
      return null;
    }
  }

  /**
   * Get the specific portable-types RecordType for this RecordMap and return the valueOf this RecordMap
   */
  public Value<RecordMap> toValue() {
    // The proxy type is looked up by this map's record type uuid, so two maps of the same record
    // type get the same type.
    Type recordProxyType = RecordProxyDatatypeUtils.getProxyType(this.recordTypeUuid);
    return recordProxyType.valueOf(this);
  }

  /**
   * @return A Value of a list of the record fields, relationships and search result keys present in this map
   */
  @Override
  public Value getKeysAsValue() {
    try {
      PortableLiteralStorageTypeFactory literalStorageTypeFactory =
          EvaluationEnvironment.getLiteralStorageTypeFactory();
      List<String> fieldKeys = getFieldKeys();
      // Fetched as admin, then narrowed to storage keys present in this map; for example, if the
      // type defines a, b and c but the map holds a and b, only two entries stay.
      RecordMapKeyData[] allAvailableKeys =
          EvaluationEnvironment.getRecordTypeFacade().getRecordMapKeyDataAsAdmin(this.recordTypeUuid);
      // Get rid of the keys that aren't in "fields"
      RecordMapKeyData[] recordMapKeyData =
          allAvailableKeys == null
              ? null
              : Arrays.stream(allAvailableKeys)
              .filter(keyData -> fieldKeys.contains(keyData.getStorageKey()))
              .toArray(RecordMapKeyData[]::new);
      if (recordMapKeyData == null || recordMapKeyData.length == 0) {
        // A null facade result or no overlapping keys gives an empty record field list rather than
        // an empty variant list.
        return Type.LIST_OF_RECORD_FIELD.valueOf(new RecordField[0]);
      }

      // i advances only when a key data entry matches one of the three handled kinds.
      int i = 0;
      Variant[] keys = new Variant[recordMapKeyData.length];
      for (RecordMapKeyData keyData : recordMapKeyData) {
        if (keyData instanceof RecordFieldData) {
          RecordFieldData fieldData = (RecordFieldData) keyData;
          RecordField recordField =
              literalStorageTypeFactory.createRecordField(fieldData.getStorageKey(), this.recordTypeUuid,
                  fieldData.getRelationshipPath());
          keys[i++] = new Variant(Type.RECORD_FIELD.valueOf(recordField));
        } else if (keyData instanceof RecordRelationshipData) {
          RecordRelationshipData recordRelationshipData = (RecordRelationshipData) keyData;
          RecordRelationshipReference recordRelationship =
              literalStorageTypeFactory.createRecordRelationship(recordRelationshipData.getStorageKey(),
                  this.recordTypeUuid, recordRelationshipData.getRelationshipPath());
          keys[i++] = new Variant(Type.RECORD_RELATIONSHIP.valueOf(recordRelationship));
        } else if (keyData instanceof RecordSearchResultsMap) {
          // Search result keys are kept as their display text
          keys[i++] = new Variant(Type.STRING.valueOf(keyData.getDisplayKey()));
        }
      }
      return Devariant.devariant(Type.LIST_OF_VARIANT.valueOf(keys), true);
    } catch (ObjectNotFoundException e) {
      // A missing record type surfaces as an AppianRuntimeException carrying the uuid as its error
      // parameter; the two admin getters below map it the same way.
      throw new AppianRuntimeException(e, ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND,
          new Object[] { this.recordTypeUuid });
    }
  }

  public RecordMapKeyData[] getAllKeysAsRecordMapKeyData() {
    try {
      return EvaluationEnvironment.getRecordTypeFacade().getRecordMapKeyDataAsAdmin(this.recordTypeUuid);
    } catch (ObjectNotFoundException e) {
      throw new AppianRuntimeException(e, ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND,
          new Object[] { this.recordTypeUuid });
    }
  }

  public RecordRelationshipData[] getAllRecordRelationshipDataKeys() {
    try {
      return
          EvaluationEnvironment.getRecordTypeFacade().getRecordRelationshipsDataAsAdmin(this.recordTypeUuid);
    } catch (ObjectNotFoundException e) {
      throw new AppianRuntimeException(e, ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND,
          new Object[] { this.recordTypeUuid });
    }
  }

  /**
   * Gets the changed fields in this RecordMap as well as their values
   */
  public Map<String, Value> getChangedKeyToValue() {
    // Derived entirely from the hidden attributes, not from the visible values.
    return HiddenAttributes.getChangedKeyToValue(hiddenAttributes);
  }

  @Override
  protected RecordMap create(Value[] body, String[] indices) {
    // Called when the base class builds derived maps; passing hiddenAttributes on keeps the record
    // type on every result, and the constructor checks it again.
    return new RecordMap(indices, body, hiddenAttributes);
  }

  @Override
  public Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage() {
    // Seeding the storage map with the hidden attributes makes them travel with the visible
    // entries.
    return toTypedValueStorage(new LinkedHashMapWithAttributes(this.hiddenAttributes));
  }

  @Override
  public Object asParameter() {
    // The hidden attributes' own parameter form goes first in the extra arguments handed to the
    // base asParameter.
    return asParameter(new Object[] { this.hiddenAttributes.asParameter(), Integer.valueOf(252) });
  }

  @Override
  protected boolean checkEquality(AbstractAppianMap<Value> other) {
    // Only the "recordType" hidden attribute is compared, so maps that differ in other hidden
    // attributes are still equal; computeHashCode uses the same attribute to stay consistent.
    return super.checkEquality(other)
        && this.hiddenAttributes.get("recordType").equals(((RecordMap) other).hiddenAttributes.get("recordType"));
  }

  @Override
  protected int computeHashCode() {
    return super.computeHashCode() + 17 * this.hiddenAttributes.get("recordType").hashCode();
  }

  @Override
  public long getMemoryWeight() {
    // Counts the hidden attributes as well, so a map with heavy hidden data weighs more than its
    // visible values alone.
    return super.getMemoryWeight() + this.hiddenAttributes.getMemoryWeight();
  }

  @Override
  protected boolean checkStructuralEquality(AbstractAppianMap<Value> other) {
    // Unlike checkEquality, structural equality compares the whole hidden dictionary;
    // computeStructuralHashCode matches this.
    return super.checkStructuralEquality(other)
        && this.hiddenAttributes.equalsStructurally(((RecordMap) other).hiddenAttributes);
  }

  @Override
  public void assertEquals(Object o, String path) {
    super.assertEquals(o, path);
    // Appended to the path so a hidden-attribute mismatch reports as, for example,
    // "root.HiddenAttributes".
    final String pathElem = ".HiddenAttributes";
    this.hiddenAttributes.assertEquals(((RecordMap) o).hiddenAttributes, path + pathElem);
  }

  @Override
  protected int computeStructuralHashCode() {
    return super.computeStructuralHashCode() + 17 * this.hiddenAttributes.structuralHashCode();
  }

  // Logs the message at debug level only when debug logging is enabled.
  private void debugLog(String message, Object... arguments) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message, arguments);
    }
  }
}
