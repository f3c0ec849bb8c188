package com.torneno.core.type;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.string.CastRecordMap;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.util.BundleUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordMapCastUtil {

  private static final String DELETED_PROPERTY_KEY = "deleted";
  private static final String PP_ID = new IdChain(new Id("pp"), "id").getVariableName();
  private static final Logger LOG = LoggerFactory.getLogger(RecordMapCastUtil.class);

  private RecordMapCastUtil() {}

  /**
   * Casts a RecordMap to a given CDT
   * @param <T> The type of user created datatype to cast the RecordMap
   * @param to The user defined type to cast to
   * @param recordMap The RecordMap to cast
   * @param recordMapDataSupplier The supplier used to get record relationship key data
   * @param session The session data
   * @return The user defined datatype value. ¡¡This object needs to be extracted out before returning to the user!!
   */
  public static <T> T castRecordMapToCdt(Type<T> to, RecordMap recordMap, RecordMapDataSupplier recordMapDataSupplier, Session session) {
    if (recordMap == null) {
      return null;
    }
    // An empty dictionary means that no target field matches, so every field keeps its type's
    // null.
    ImmutableDictionary fromFieldKeyToValue = ImmutableDictionary.empty();
    String[] fieldKeys = getFieldKeys(recordMap, recordMapDataSupplier);
    if (fieldKeys.length > 0) {
      // Keys and stored values are paired by position, so both arrays must be in the same order.
      fromFieldKeyToValue = new ImmutableDictionary(
          fieldKeys,
          withoutDropped(recordMap.getFieldStorageValuesAsArray(), getDroppedIndex(recordMap, fieldKeys))
      );
    }

    PropertyDescriptor[] toInstanceProperties = to.getInstanceProperties();
    int length = toInstanceProperties.length;

    Object[] fields = new Object[length];
    // Fields follow the target type's property order. A field whose name is not a record map key
    // stays null.
    for (int i = 0; i < length; i++) {
      String toFieldName = toInstanceProperties[i].getName();
      Type toFieldType = toInstanceProperties[i].getType();
      Object source = toFieldType.nullOf();

      if (fromFieldKeyToValue.containsKey(toFieldName)) {
        Type fromFieldType = Type.VARIANT;
        Object fromValue = new Variant(fromFieldKeyToValue.get(toFieldName));
        try {
          source = Data.cast(toFieldType, fromFieldType, fromValue, session);
        } catch (Exception e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to cast from " + fromFieldType.toString() + " to " + toFieldType.toString());
          }
        }
      }
      fields[i] = source;
    }
    Value<T> recordValue = to.valueOf((T) new com.torneno.core.data.Record(to, fields));
    return validate(recordValue);
  }

  public static <T> T castRecordMapToDictionaryOrMap(Type<T> to, RecordMap recordMap, RecordMapDataSupplier recordMapDataSupplier) {
    if (recordMap == null) {
      return null;
    }
    String[] fieldKeys = getFieldKeys(recordMap, recordMapDataSupplier);
    Value[] fieldValues = withoutDropped(recordMap.getFieldStorageValuesAsArray(), getDroppedIndex(recordMap, fieldKeys));

    // A Map target gets an immutable dictionary. Every other target gets a mutable Dictionary.
    return Type.isType(to, Type.MAP) ?
        (T) new ImmutableDictionary(fieldKeys, fieldValues) :
        (T) new Dictionary(fieldKeys, fieldValues);
  }

  public static String castRecordMapToString(RecordMap recordMap, RecordMapDataSupplier recordMapDataSupplier, Session session) {
    if (recordMap == null) {
      return null;
    }

    String recordTypeName = recordMapDataSupplier.getRecordTypeName(recordMap.getRecordTypeUuid());

    // A missing or empty record type name falls back to the localized "deleted" text.
    if (recordTypeName == null || recordTypeName.isEmpty()) {
      ResourceBundle resourceBundle = BundleUtils.getBundle(
          CastRecordMap.class.getName(),
          session.getLocale()
      );

      recordTypeName = BundleUtils.getText(
          resourceBundle, DELETED_PROPERTY_KEY);
    }

    // Output looks like "[Customer name=Ann, id=3]". With no keys it is just "[Customer]".
    String[] keys = getFieldKeys(recordMap, recordMapDataSupplier);
    int dropped = getDroppedIndex(recordMap, keys);
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append(recordTypeName);
    sb.append(keys.length > 0 ? " " : "");

    for (int i = 0; i < keys.length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(keys[i]);
      sb.append("=");
      // The value for keys[i] is found past any key dropped from the keys array.
      Value<?> value = (Value<?>) recordMap.getAtIndex(dropped >= 0 && i >= dropped ? i + 1 : i);

      // A nested record map is printed with the same bracket format rather than as a plain value.
      String valueString = RecordProxyDatatypeUtils.isRecordProxyDatatype(value.getType()) && value.getValue() instanceof RecordMap ?
          castRecordMapToString((RecordMap) value.getValue(), recordMapDataSupplier, session) :
          Data.toString(value.getType(), value.getValue(), session);
      sb.append(valueString);
    }

    sb.append("]");
    return sb.toString();
  }

  /**
   * Returns whether the type is a list of record map type.
   *
   * @param type - the type of a parameter
   * @return true if it's a list of RecordMap
   */
  public static boolean isRecordMapList(Type type) {
    return isRecordMapList(type, null);
  }

  /**
   * Returns whether the type is a list of RecordMap type.
   * System record types will only be found if listValue is provided.
   *
   * @param type - the type of a parameter
   * @param listValue - this is the list value that was being passed in. It needs to be provided
   *                  to check whether it's a Variant list (e.g. {@code a!listVariable(a!map())} is a
   *                  System record list, while {@code a!map()} is a Variant list but not a System record list.
   * @return whether the type is a list of RecordMap type.
   */
  public static boolean isRecordMapList(Type type, Object listValue) {
    if (type == null) {
      return false;
    }
    // Without a list value, only a list declared over a record proxy type is found.
    if (type.isListType() && RecordProxyDatatypeUtils.isRecordProxyDatatype(type.typeOf().getQName())) {
      return true;
    }
    return wrapsListInVariant(type, listValue, RecordProxyDatatypeUtils::isRecordProxyDatatype);
  }

  public static List<RecordMap> toRecordMapList(Type from, Object listValue) {
    // A null type or value gives an immutable empty list.
    List<RecordMap> recordMapList = Collections.emptyList();
    if (from != null && listValue != null) {
      if (Type.LIST_OF_VARIANT.getTypeId().equals(from.getTypeId())) {
        recordMapList = Arrays.stream((Variant[]) listValue)
            .map(variant -> variant == null ? null : (RecordMap) variant.getValue())
            .collect(Collectors.toList());
      } else {
        // This list is a view backed by the given array, not a copy.
        recordMapList = Arrays.asList((RecordMap[]) listValue);
      }
    }
    return recordMapList;
  }

  /**
   * Returns whether the type is a list of Map or Dictionary.
   *
   * @param type - the type of a parameter
   * @return true if it's a list of Map or Dictionary.
   */
  public static boolean isMapOrDictionaryList(Type type) {
    if (type == null) {
      return false;
    }

    // typeOf() is called before the list check, so it must not fail for non-list types.
    Type baseType = type.typeOf().getBase();
    return type.isListType() && (Type.DICTIONARY.equals(baseType) || Type.MAP.equals(baseType));
  }

  /**
   * Returns whether the type is a list of CDT.
   *
   * @param type - the type of a parameter
   * @return true if it's a list of CDT
   */
  public static boolean isCdtList(Type type) {
    return isCdtList(type, null);
  }

  /**
   * Returns whether the type is a list of CDT.
   * System record types will only be found if listValue is provided.
   *
   * @param type - the type of a parameter
   * @param listValue - this is the list value that was being passed in. It needs to be provided
   *                  to check whether it's a Variant list (e.g. {@code a!listVariable(a!map())} is a
   *                  System record list, while {@code a!map()} is a Variant list but not a System record list.
   * @return true if it's a list of CDT
   */
  public static boolean isCdtList(Type type, Object listValue) {
    if (type == null) {
      return false;
    }

    Type baseType = type.typeOf().getBase();
    // A list of variants holding records counts only when the list value is given.
    return type.isListType() &&
        (Type.RECORD.equals(baseType) ||
            wrapsListInVariant(type, listValue, variantType -> Type.RECORD.equals(variantType.getBase())));
  }

  /**
   * Retrieve field keys to be used for a record map
   * @param recordMap The record map to get its keys
   * @param recordMapDataSupplier The supplier to get the display key for each string
   * @return Array of display keys for the record map or record's field keys if there are no aliases
   */
  public static String[] getFieldKeys(RecordMap recordMap, RecordMapDataSupplier recordMapDataSupplier) {
    if (recordMap == null) {
      return new String[0];
    }

    ImmutableMap keysToRecordMapKeyDataAsAdmin;
    try {
      // A record type that cannot be found falls back to the raw field keys.
      keysToRecordMapKeyDataAsAdmin = recordMapDataSupplier.getKeysToRecordMapKeyDataAsAdmin(recordMap.getRecordTypeUuid());
    } catch (ObjectNotFoundException e) {
      return recordMap.keys().toArray(new String[0]);
    }

    // With no key data, the raw keys are returned unchanged.
    return ((Map) keysToRecordMapKeyDataAsAdmin).isEmpty() ?
        recordMap.keys().toArray(new String[0]) :
        recordMap.keys()
            .stream()
            .map(key -> {
              try {
                // A key with no key data fails here. The exception is rethrown for every key
                // except PP_ID.
                return ((RecordMapKeyData) keysToRecordMapKeyDataAsAdmin.get(key)).getDisplayKey();
              } catch (Exception e) {
                if (key.equals(PP_ID)) {
                  // PP_ID is dropped from the result, so the result can be shorter than the record
                  // map's key list.
                  return null;
                } else {
                  throw e;
                }
              }
            })
            .filter(Objects::nonNull)
            .toArray(String[]::new);
  }

  public static List<RecordMap> getRecordMapListFromValue(Value value) {
    Object valueAsObject = value.getValue();

    if (Type.LIST_OF_VARIANT.getTypeId().equals(value.getType().getTypeId())) {
      // Null entries stay in the list as null rather than being skipped.
      return Arrays.stream((Variant[]) valueAsObject)
          .map((variant) -> variant == null ? null : (RecordMap) variant.getValue()) // A Variant can be null-like/is not a nullable type
          .collect(Collectors.toList());
    } else {
      return Arrays.stream((RecordMap[]) valueAsObject).collect(Collectors.toList());
    }
  }

  /**
   * This function will help detect the nuance between a Variant list vs a System Record list. For example,
   * a function called with a list of variant will be turned into a Variant[] at runtime.
   *
   * @param type Type of object
   * @param listValue The list value
   * @param isValidType String predicate to check whether a string is one of a valid list of type (Record or proxy)
   * @return whether listValue is an instance of the type given.
   */
  private static boolean wrapsListInVariant(Type type, Object listValue, Predicate<Type> isValidType) {
    // Only a list of variants qualifies. For example, [record A, null, record A] is true, while
    // [record A, record B] is false.
    if (Type.LIST_OF_VARIANT.getTypeId().equals(type.getTypeId())) {
      Variant[] variants = (Variant[]) listValue; // The values passed in were Variants
      if (variants == null || variants.length == 0) {
        return false;
      }

      // Ensure list is not all nulls
      Optional<Variant> optionalFirstNonNullVariant = Arrays.stream(variants).filter(Objects::nonNull).findFirst();
      if (!optionalFirstNonNullVariant.isPresent()) {
        return false;
      }

      // Check first variant is one of the types
      Type variantType = optionalFirstNonNullVariant.get().getType();
      // The first non-null entry must pass the predicate and must not itself be a list.
      if (!isValidType.test(variantType) || variantType.isListType()) {
        return false;
      }

      // Check all types are the first variant's list's type
      for (Variant variant : variants) {
        // Null entries are skipped. Every other entry must have exactly the first entry's type.
        if (variant != null && !variant.getType().equals(variantType)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Wrapper that wraps validation service {@link com.torneno.core.expr.portable.Validation}
   * @param recordValue Value of a Record object
   * @return The value in validated form
   * @param <T> The type of record being validated and returned
   */
  private static <T> T validate(Value recordValue) {
    // Only the record value is passed. The other three arguments are null.
    return (T) EvaluationEnvironment.getValidation().validate(recordValue, null, null, null).getValue();
  }

  private static int getDroppedIndex(RecordMap recordMap, String[] fieldKeys) {
    String[] rawKeys = recordMap.keys().toArray(new String[0]);
    return fieldKeys.length < rawKeys.length ? Arrays.asList(rawKeys).indexOf(PP_ID) : -1;
  }

  private static Value[] withoutDropped(Value[] values, int dropped) {
    if (dropped < 0 || dropped >= values.length) {
      return values;
    }
    Value[] kept = new Value[values.length - 1];
    System.arraycopy(values, 0, kept, 0, dropped);
    System.arraycopy(values, dropped + 1, kept, dropped, kept.length - dropped);
    return kept;
  }
}
