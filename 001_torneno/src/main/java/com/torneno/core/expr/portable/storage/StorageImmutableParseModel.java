/*
 * Storage for immutable parse models, which converts them to and from a three-part string of
 * identifier, node ids and expression. Each conversion to a string also puts the model into a
 * shared cache under its identifier, and parsing a string first looks up that identifier, so a
 * round trip within the cache's lifetime returns the same object. On a cache miss, a new model is
 * built from the expression and node ids alone. Selecting a field by name reads a property of the
 * legacy parse model type. Updating by string keys builds a new model through setAll.
 * Numeric-index updates, building from keys and values, and JSON conversion all throw.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.cache.Cache;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class StorageImmutableParseModel extends StorageFieldAddressable<ImmutableParseModel> {
  /**
   * Caches immutable parse models by identifier, so that the full model can be recovered
   * from its string form instead of being rebuilt from the expression.
   */
  private static final String IMMUTABLE_PARSE_MODEL_CACHE_CONFIG_KEY = "appian/cache/jcs-immutableParseModel.ccf";
  /**
   * Obtained once when the class loads and shared by every conversion in this class.
   */
  private static final Cache UUID_TO_PARSE_MODEL =
      EvaluationEnvironment.getAppianCacheFactory().getCache(IMMUTABLE_PARSE_MODEL_CACHE_CONFIG_KEY);

  private static final StorageImmutableParseModel INSTANCE = new StorageImmutableParseModel();
  /**
   * Every non-null model reports this same weight, whatever its size.
   */
  private static final int MEMORY_WEIGHT = 1;
  //Used to delimit between the different components in the string returned by immutableParseModelToString; must not be a character that can show up in a uuid
  private static final String DELIMITER = ":";
  /**
   * Separates the node ids inside the middle part of the string form.
   */
  private static final String ID_DELIMITER = ",";



  @SuppressFBWarnings("MS_EXPOSE_REP")
  public static StorageImmutableParseModel getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageImmutableParseModelArray getArrayStorage() {
    return StorageImmutableParseModelArray.getInstance();
  }

  @Override
  public Class<ImmutableParseModel> getStorageClass() {
    return ImmutableParseModel.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ImmutableParseModel;
  }

  @Override
  public ImmutableParseModel[] newArray(int size) {
    return new ImmutableParseModel[size];
  }

  @Override
  public String toTypedValueStorage(Type<ImmutableParseModel> expectedType, Object storageValue) {
    // Produces the same string as asParameter; both share the conversion below.
    return immutableParseModelToString(storageValue);
  }

  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
  private String immutableParseModelToString(Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    ImmutableParseModel parseModel = (ImmutableParseModel) storageValue;
    UUID_TO_PARSE_MODEL.fastPut(parseModel.getIdentifier(), parseModel);
    return new ImmutableParseModelData(parseModel.getIdentifier(),
        parseModel.toExpression(), getParseModelNodeIds(parseModel)).toString();
  }

  @Override
  public ImmutableParseModel fromTypedValueStorage(Type<ImmutableParseModel> expectedType, Object typedValueStorage) {
    return stringToImmutableParseModel(typedValueStorage);
  }

  private ImmutableParseModel stringToImmutableParseModel(Object value) {
    // The value is cast to String, and parsing it throws IllegalStateException unless it splits
    // into three parts.
    ImmutableParseModelData immutableParseModelData = new ImmutableParseModelData((String) value);
    // Check for a cached copy of the ParseModel. If found, use that as the return value.
    ImmutableParseModel immutableParseModel = (ImmutableParseModel)UUID_TO_PARSE_MODEL.get(immutableParseModelData.identifier);
    if (immutableParseModel == null) {
      // The identifier parsed from the string is not passed on; the rebuilt model receives only
      // the expression and the node ids.
      return new ImmutableParseModel(immutableParseModelData.expression, immutableParseModelData.parseModelNodeIds);
    }
    return immutableParseModel;
  }

  @Override
  public String asParameter(Type expectedType, Object storageValue) {
    return immutableParseModelToString(storageValue);
  }

  @Override
  public ImmutableParseModel storageValueOf(Type expectedType, Object value) {
    // Null stays null, an existing model is returned as is, and a String is parsed through the
    // cache; anything else raises the storage error.
    if (value == null) {
      return null;
    }
    if (isInstance(value)) {
      return (ImmutableParseModel) value;
    }
    if (value instanceof String) {
      return stringToImmutableParseModel(value);
    }
    throw storageValueOfError(expectedType, value);
  }

  @Override //ImmutableParseModel currently cannot be mutated, so it is safe to just return the object
  public ImmutableParseModel deepCopyOf(ImmutableParseModel object) {
    return object;
  }

  @Override
  public long getMemoryWeight(ImmutableParseModel storageValue) {
    // Null weighs 0; any model weighs MEMORY_WEIGHT.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  /**
   * The value must be non-null, because getIdentifier is called on it directly.
   */
  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<ImmutableParseModel> type, ImmutableParseModel value) {
    // Only the identifier is written.
    outputStream.writeString(value.getIdentifier());
  }

  @Override
  public KeysValues asKeysValues(ImmutableParseModel value, boolean visibleOnly) {
    if (value == null) {
      return null;
    }
    // Keys and field values are paired by position, so both accessors must return them in the same
    // order.
    return new KeysValues(value.keys().getKeys(), value.getFieldsAsList().toArray(new Value[0]));
  }

  @Override
  public Value<ImmutableParseModel> fromKeysValuesInto(String[] keys, Value[] values, Type type, Session session) {
    // ImmutableParseModels cannot be mutated, so this operation is not supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<Type> getNonSerializableType(ImmutableParseModel storageValue,
                                               Type<ImmutableParseModel> expectedType) {
    return SERIALIZABLE;
  }

  @Override
  public boolean isComposablySerialized() {
    return false;
  }

  @Override
  public boolean containsOnlyLambdas(ImmutableParseModel storageValue) {
    return false;
  }

  @Override
  public boolean isFieldAddressable() {
    return true;
  }

  @Override
  protected Value doSelect_stringIndex(Value<ImmutableParseModel> value, String stringIndex,
      Select.SelectIndex[] remainingIndices, Value defaultValue, Session session, boolean isInsideSysRule) {

    // The type is looked up by its qualified name on every call. A field name matching one of its
    // instance properties is read by position from the model.
    final Type<?> type = Type.getType(ImmutableParseModel.LEGACY_PARSE_MODEL_QNAME);
    PropertyDescriptor[] iprops = type.getDatatype().getInstanceProperties();
    if (iprops != null && iprops.length > 0) {
      final ImmutableParseModel immutableParseModel = value.getValue();
      int index = StorageRecord.findPropertyIndexSelect(stringIndex, iprops);
      if (index >= 0) {
        Type fieldType = iprops[index].getType();
        // A null model yields a null item of the field's type, so the remaining indices still run
        // against a typed null.
        Object item = (immutableParseModel != null) ? immutableParseModel.getAtIndex(index) : null;
        return fieldType.valueOf(item)
          .select(remainingIndices, defaultValue, session, isInsideSysRule);
      }
    }

    // Reached when the type has no instance properties or the name matches none of them.
    return doSelect_fromSpecialProperties(value, stringIndex, remainingIndices, defaultValue, session, isInsideSysRule);
  }

  @Override
  protected Value doUpdate_StringListIndex(Value<ImmutableParseModel> value,
                                       String[] listIndex,
                                       Value[] remainingIndices,
                                       Value assignValue,
                                       UpdateMode updateMode,
                                       Session session) {

    // Produces the assign values consumed by position, one per key, in update_StringIndices.
    Value[] assignValues = getUpdateListAsValueArray(value, listIndex, assignValue);

    return update_StringIndices(value, listIndex, remainingIndices, assignValues, updateMode, session);
  }

  @Override
  protected Value doUpdate_StringIndex(final Value value,
      final String stringIndex,
      final Value[] idx,
      final Value assignValue,
      final UpdateMode updateMode,
      final Session session) throws InvalidTypeException {
    // A single key is wrapped in one-element arrays, so both update paths share
    // update_StringIndices.
    return update_StringIndices(value, new String[]{stringIndex}, idx, new Value[]{assignValue}, updateMode, session);
  }

  /**
   * Reads each field's current value, applies the remaining indices and its paired assign value,
   * then writes all changed fields at once with setAll. A null model starts from a blank one. With
   * a duplicate key, as in [a, a], the later update replaces the earlier one in the map, and both
   * start from the original field value.
   */
  private Value update_StringIndices(final Value value,
                                     final String[] indices,
                                     final Value[] remainingIndices,
                                     final Value[] assignValue,
                                     final UpdateMode updateMode,
                                     final Session session) {
    ImmutableParseModel parseModelToUpdate = (ImmutableParseModel) value.getValue();
    if (parseModelToUpdate == null) {
      parseModelToUpdate = new ImmutableParseModel();
    }


    Map<String, Value> updatedFields = new HashMap<>(indices.length);
    for (int i = 0; i < indices.length; i++) {
      String stringIndex = indices[i];
      Value fieldValue = parseModelToUpdate.getValue(stringIndex);
      Value updatedValue = fieldValue.update(remainingIndices, assignValue[i], updateMode, session);

      updatedFields.put(stringIndex, updatedValue);
    }

    // Keys and values are both read from updatedFields, so they stay aligned; their order follows
    // the HashMap, not the input order.
    String[] resultIndices = updatedFields.keySet().toArray(new String[0]);
    Value[] resultValues = Arrays.stream(resultIndices).map(updatedFields::get).toArray(Value[]::new);

    // Pass through values that have been updated so we can be confident keys and values are correctly matched.
    return Type.getType(ImmutableParseModel.IMMUTABLE_PARSE_MODEL_QNAME)
        .valueOf(parseModelToUpdate.setAll(session, resultIndices, resultValues));
  }

  @Override
  protected Value doUpdate_integerListIndex(Value value, Integer[] listIndex, Value[] idx, Value assignValue,
      UpdateMode updateMode, Session session) {
    // Numeric indices cannot address fields here, so list updates by position are rejected.
    throw new IllegalArgumentException(
        "Invalid index: Cannot use multiple numeric indices into an ImmutableParseModel for update");
  }

  @Override
  protected Value doUpdate_integerScalarIndex(Value value, ExtractedIndex scalarIndex, Value[] idx, Value assignValue,
      UpdateMode updateMode, Session session) {
    throw new IllegalArgumentException(
        "Invalid index: Cannot use numeric indices into an ImmutableParseModel for update");
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer w, ImmutableParseModel immutableParseModel, Type type) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ImmutableParseModel fromJson(Type type, JsonReader r) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ImmutableParseModel getBlank(Type expectedType) {
    /* Provides a non-null blank value. */
    return new ImmutableParseModel();
  }

  /**
   * Gathers node ids depth-first, with children before their parent. For a root with id 1 and
   * children with ids 2 and 3, the list is [2, 3, 1].
   */
  private List<Integer> getParseModelNodeIds(ImmutableParseModel parseModel) {
    List<Integer> parseModelNodeIds = new ArrayList<>();
    getParseModelNodeIds(parseModel, parseModelNodeIds);
    return parseModelNodeIds;
  }

  private void getParseModelNodeIds(ImmutableParseModel parseModel, List<Integer> parseModelNodeIds) {
    // Children are visited before the details check, so a node without details still contributes
    // its descendants' ids.
    parseModel.getChildren().forEach(child -> getParseModelNodeIds(child, parseModelNodeIds));
    Value<?> detailsValue = parseModel.getDetails();
    if (detailsValue == null || detailsValue.isNull()) {
      return;
    }
    // Details are cast to a Dictionary; a node whose details lack an id key adds nothing.
    Dictionary detailsDict = (Dictionary)detailsValue.getRuntimeValue().getValue();
    Variant variantId = detailsDict.get("id");
    if (variantId != null) {
      parseModelNodeIds.add(variantId.intValue());
    }
  }

  /**
   * Holds the three parts of the string form and converts between them and the string.
   */
  private static class ImmutableParseModelData {
    String identifier;
    String expression;
    List<Integer> parseModelNodeIds;

    ImmutableParseModelData(String identifier, String expression, List<Integer> parseModelNodeIds) {
      this.identifier = identifier;
      this.expression = expression;
      this.parseModelNodeIds = parseModelNodeIds;
    }

    ImmutableParseModelData(String value) {
      // The limit of 3 keeps the expression whole even if it contains colons: abc:1,2:a:b splits
      // into abc, 1,2 and a:b.
      String[] immutableParseModelData = value.split(DELIMITER, 3);
      if (immutableParseModelData.length != 3) {
        throw new IllegalStateException(String.format("Expected immutableParseModelData to have 3 strings but instead got %d", immutableParseModelData.length));
      }
      this.identifier = immutableParseModelData[0];
      // An empty middle part gives an empty list; otherwise each comma-separated part must parse
      // as an int or NumberFormatException is thrown.
      this.parseModelNodeIds = immutableParseModelData[1].isEmpty() ?
          Collections.emptyList() :
          Arrays.stream(immutableParseModelData[1].split(ID_DELIMITER)).map(Integer::parseInt).collect(Collectors.toCollection(ArrayList::new));
      this.expression = immutableParseModelData[2];
    }

    @Override
    public String toString() {
      // An empty id list gives identifier::expression, which parses back to an empty list.
      return identifier + DELIMITER + parseModelNodeIds.stream().map(String::valueOf).collect(Collectors.joining(ID_DELIMITER)) +
          DELIMITER + expression;
    }
  }
}
