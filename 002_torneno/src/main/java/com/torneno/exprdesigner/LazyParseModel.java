/*
 * Lets the designer use a stored record or dictionary value as a parse model without converting it
 * first. The constructor unwraps the value to its runtime form and keeps its field storage. Each
 * getter reads one field through field(), which turns a missing field and a null field alike into
 * null, and then converts what is stored (names, type ids, variants, lists) into the model's own
 * types. Children are built on the first call to any children getter, as new LazyParseModel
 * instances over the child values, and are kept after that. A copy with subtypes reads the same
 * value but takes its subtypes from an override, and toValue then builds a new record instead of
 * returning the stored one.
 */
package com.torneno.exprdesigner;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.data.parsemodel.BaseParseModel;
import com.torneno.core.data.parsemodel.ParseModelConverter;
import com.torneno.core.data.parsemodel.ParseModelElementType;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parse model read from its record value (a ParseModel or ImmutableParseModel record, or a
 * dictionary with the same fields). Each field is read from the value when it is first asked for;
 * the children are read once and kept.
 */
public class LazyParseModel extends BaseParseModel<LazyParseModel> {

  /**
   * Name of the text list inside each token record, read by getTokens.
   */
  private static final String TOKENS_FIELD = "tokens";

  /**
   * Already unwrapped to its runtime form; toValue hands it back as it is when no override or
   * immutable record is involved.
   */
  private final Value<?> value;
  private final FieldAddressable fields;
  /**
   * When not null, getSubtypes returns this list and ignores the stored subtype field; only
   * copy(subtypes) sets it.
   */
  private final List<ParseModelNodeSubtype> subtypesOverride;
  /**
   * At most one of the list and the map is set. Both stay null for a leaf, and also when the
   * children value is neither a list nor a dictionary.
   */
  private List<LazyParseModel> childrenList;
  private Map<String, LazyParseModel> childrenMap;
  /**
   * Makes readChildren run at most once per instance.
   */
  private boolean childrenRead;

  public LazyParseModel(Value<?> value) {
    this(value, null);
  }

  private LazyParseModel(Value<?> value, List<ParseModelNodeSubtype> subtypesOverride) {
    // Checked before getRuntimeValue is called on the value.
    if (Value.isNull(value)) {
      throw new IllegalArgumentException("A parse model cannot be read from a null value.");
    }
    Value<?> runtimeValue = value.getRuntimeValue();
    // The storage must allow reading fields by name; a plain text value, for example, is rejected,
    // and its type name is put in the message.
    if (!(runtimeValue.getValue() instanceof FieldAddressable)) {
      throw new IllegalArgumentException(
          "A parse model cannot be read from a value of type " + runtimeValue.getType().getTypeName());
    }
    this.value = runtimeValue;
    this.fields = (FieldAddressable) runtimeValue.getValue();
    this.subtypesOverride = subtypesOverride;
  }

  /**
   * The field's runtime value, or null when the field is absent or null.
   */
  private Value<?> field(String name) {
    // The index is checked first, so a field the record type does not have reads as null, the same
    // as a field that holds null.
    if (fields.getIndex(name) == FieldAddressable.NOT_FOUND_INDEX) {
      return null;
    }
    Value<?> field = fields.getValue(name);
    return Value.isNull(field) ? null : field.getRuntimeValue();
  }

  private String stringField(String name) {
    Value<?> field = field(name);
    if (field == null || Value.isNull(field)) {
      return null;
    }
    Object storage = field.getValue();
    return storage == null ? null : storage.toString();
  }

  private boolean booleanField(String name) {
    Value<?> field = field(name);
    // A missing or null flag reads as false.
    return field != null && !Value.isNull(field) && field.booleanValue();
  }

  @Override
  public LazyParseModel copy() {
    // The copy shares the wrapped value but not the cached children, so it reads its children
    // again when they are first asked for.
    return new LazyParseModel(value, subtypesOverride);
  }

  @Override
  public LazyParseModel copy(ParseModelNodeSubtype... subtypes) {
    // Wrapped as unmodifiable because getSubtypes returns this list directly to callers.
    return new LazyParseModel(value, Collections.unmodifiableList(Arrays.asList(subtypes)));
  }

  @Override
  public ParseModelNodeType getType() {
    String type = stringField(TYPE);
    return type == null ? null : ParseModelNodeType.fromName(type);
  }

  /**
   * Subtypes are stored as names or as type ids, one value or a list of them, each possibly
   * wrapped in a variant.
   */
  @Override
  public List<ParseModelNodeSubtype> getSubtypes() {
    if (subtypesOverride != null) {
      return subtypesOverride;
    }
    Value<?> field = field(SUBTYPE);
    List<ParseModelNodeSubtype> subtypes = new ArrayList<>();
    if (field == null || Value.isNull(field)) {
      return subtypes;
    }
    Object storage = field.getValue();
    // A single stored subtype is treated as a one-item list. For example, a list of two variants,
    // one holding a number and one holding text, goes through fromTypeId and then fromName. Null
    // items are skipped.
    Object[] items = storage instanceof Object[] ? (Object[]) storage : new Object[] {storage};
    for (Object item : items) {
      Object subtype = item instanceof Variant ? ((Variant) item).getRuntimeValue().getValue() : item;
      if (subtype instanceof Number) {
        subtypes.add(ParseModelNodeSubtype.fromTypeId(((Number) subtype).longValue()));
      } else if (subtype != null) {
        subtypes.add(ParseModelNodeSubtype.fromName(subtype.toString()));
      }
    }
    return subtypes;
  }

  @Override
  public Type getDocumentedType() {
    Value<?> field = field(DOCUMENTED_TYPE);
    // Assumes the stored value is a Type.
    return field == null || Value.isNull(field) ? null : (Type) field.getValue();
  }

  @Override
  public String getName() {
    return stringField(NAME);
  }

  @Override
  public ParseModelElementType getElementType() {
    String elementType = stringField(ELEMENT_TYPE);
    return elementType == null ? null : ParseModelElementType.fromName(elementType);
  }

  /**
   * Indexed elements (list items) hold their index in the element name field.
   */
  @Override
  public Integer getElementIndex() {
    // Element names and indexes share the ELEMENT_NAME field. A stored number 2 gives index 2 here
    // and a null name from getElementName; text gives a null index.
    Value<?> field = field(ELEMENT_NAME);
    if (field == null || Value.isNull(field) || !(field.getValue() instanceof Number)) {
      return null;
    }
    return ((Number) field.getValue()).intValue();
  }

  @Override
  public String getElementName() {
    Value<?> field = field(ELEMENT_NAME);
    if (field == null || Value.isNull(field) || field.getValue() instanceof Number) {
      return null;
    }
    return field.getValue().toString();
  }

  @Override
  public String getValue() {
    return stringField(VALUE);
  }

  @Override
  public Object[] getPath() {
    Value<?> field = field(PATH);
    // A missing path, or one that is not a list, gives an empty array rather than null.
    if (field == null || Value.isNull(field) || !(field.getValue() instanceof Object[])) {
      return new Object[0];
    }
    Object[] stored = (Object[]) field.getValue();
    Object[] path = new Object[stored.length];
    for (int i = 0; i < stored.length; i++) {
      // Each variant is unwrapped, so the path holds plain keys and indexes, the same way
      // ParseModelUtils.convertVariantPathToObjectPath does it.
      path[i] = stored[i] instanceof Variant ? ((Variant) stored[i]).getRuntimeValue().getValue() : stored[i];
    }
    return path;
  }

  private void readChildren() {
    if (childrenRead) {
      return;
    }
    // Set before the field is read, so a null or unexpected children value is not looked at again
    // on later calls.
    childrenRead = true;
    Value<?> field = field(CHILDREN);
    if (field == null || Value.isNull(field)) {
      return;
    }
    Object storage = field.getValue();
    if (storage instanceof Object[]) {
      List<LazyParseModel> list = new ArrayList<>();
      // Items of a typed list are stored raw, so each one is wrapped again with the list's item
      // type. Variant items already carry their own type.
      Type itemType = field.getType().typeOf();
      for (Object child : (Object[]) storage) {
        list.add(new LazyParseModel(child instanceof Variant ? ((Variant) child).getRuntimeValue() : itemType.valueOf(child)));
      }
      childrenList = Collections.unmodifiableList(list);
    } else if (storage instanceof FieldAddressable) {
      FieldAddressable dictionary = (FieldAddressable) storage;
      Map<String, LazyParseModel> map = new LinkedHashMap<>();
      Value keys = dictionary.getKeysAsValue();
      for (Object key : (Object[]) keys.getValue()) {
        String name = key.toString();
        // The key is lower-cased with the default locale, but the child is read under its original
        // key. LinkedHashMap keeps the dictionary's key order.
        map.put(name.toLowerCase(), new LazyParseModel(dictionary.getValue(name)));
      }
      childrenMap = Collections.unmodifiableMap(map);
    }
  }

  @Override
  public List<LazyParseModel> getChildrenList() {
    readChildren();
    return childrenList;
  }

  @Override
  public Map<String, LazyParseModel> getChildrenMap() {
    readChildren();
    return childrenMap;
  }

  /**
   * Children held in a list come in list order, children held by key in key order; a leaf has
   * an empty list.
   */
  @Override
  public List<LazyParseModel> getChildren() {
    readChildren();
    if (childrenList != null) {
      return childrenList;
    }
    if (childrenMap != null) {
      // Builds a new list on every call, in key order.
      return new ArrayList<>(childrenMap.values());
    }
    return Collections.emptyList();
  }

  @Override
  public boolean childrenAccessibleByIndex() {
    // True only when the children were stored as a list.
    return getChildrenList() != null;
  }

  @Override
  public boolean childrenAccessibleByKey() {
    return getChildrenMap() != null;
  }

  @Override
  public boolean isGenerated() {
    return booleanField(IS_GENERATED);
  }

  @Override
  public Value<?> getDetails() {
    return field(DETAILS);
  }

  @Override
  public UnlimitedParameterPosition getUnlimitedParameterPosition() {
    String position = stringField(UNLIMITED_TYPE);
    return position == null ? null : UnlimitedParameterPosition.fromName(position);
  }

  @Override
  public boolean isUnlimitedParam() {
    return booleanField(IS_UNLIMITED_PARAM);
  }

  @Override
  public Domain getDomain() {
    return Domain.getDomain(stringField(DOMAIN));
  }

  /**
   * Tokens are stored as a list of token records, each with its own list of token texts.
   */
  @Override
  public List<List<String>> getTokens() {
    Value<?> field = field(TOKENS);
    List<List<String>> tokens = new ArrayList<>();
    // A missing or non-list tokens field gives an empty outer list.
    if (field == null || Value.isNull(field) || !(field.getValue() instanceof Object[])) {
      return tokens;
    }
    Type itemType = field.getType().typeOf();
    for (Object item : (Object[]) field.getValue()) {
      Value<?> tokenRecord = item instanceof Variant ? ((Variant) item).getRuntimeValue() : itemType.valueOf(item);
      // Assumes each token record can be read by field. A null text list gives an empty inner
      // list, and null texts are kept as null.
      Value<?> texts = ((ValueFieldAddressable) tokenRecord.getValue()).getValue(TOKENS_FIELD);
      List<String> tokenList = new ArrayList<>();
      if (!Value.isNull(texts)) {
        for (Object text : (Object[]) texts.getRuntimeValue().getValue()) {
          tokenList.add(text == null ? null : text.toString());
        }
      }
      tokens.add(tokenList);
    }
    return tokens;
  }

  /**
   * The record this model was read from, unless its subtypes were replaced by a copy.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <F extends FieldAddressable> Value<F> toValue() {
    // The stored value is returned only when there is no subtype override and it is not an
    // ImmutableParseModel. Otherwise a new record is built by the converter from this model's
    // getters, so any override subtypes end up in the result.
    if (subtypesOverride == null && value.getValue() instanceof FieldAddressable
        && !(value.getValue() instanceof ImmutableParseModel)) {
      return (Value<F>) value;
    }
    return ParseModelConverter.createRecordConverter(this).toValue();
  }

  @Override
  public boolean equals(Object obj) {
    // Only other LazyParseModel instances can be equal, and the comparison is done by
    // equivalentTo.
    return obj instanceof LazyParseModel && equivalentTo((LazyParseModel) obj);
  }

  @Override
  public int hashCode() {
    // The hash uses only the path and the name; a null name hashes as the text "null".
    return Arrays.hashCode(getPath()) * 31 + String.valueOf(getName()).hashCode();
  }
}
