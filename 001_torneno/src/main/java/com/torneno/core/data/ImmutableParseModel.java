/*
 * Holds one node of an expression parse tree as a read-only value whose children are kept either
 * as an ordered list or as a map keyed by lower-cased names, never both at once. Nodes come from a
 * deep recursive copy of any BaseParseModel, from parsing expression text through
 * getParseModelFromExpression, or from the nested Builder. The node also behaves as a record:
 * getIndex, size and keys read the field layout from the type registered under
 * LEGACY_PARSE_MODEL_QNAME, and getValueAtIndex turns slots 0 to 14 into Values through
 * ParseModelConverter. The set methods copy the node into a Builder, overwrite the chosen slots
 * and return a new node, leaving this one unchanged, while toExpression renders the node back into
 * expression text.
 */
package com.torneno.core.data;

import com.torneno.core.data.parsemodel.BaseParseModel;
import com.torneno.core.data.parsemodel.ParseModelConverter;
import com.torneno.core.data.parsemodel.ParseModelElementType;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tracing.CloseableSpan;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable implementation of Parse model.
 */
public class ImmutableParseModel extends BaseParseModel<ImmutableParseModel> implements FieldAddressable, Serializable {
  /**
   * The legacy type's key layout is what maps field names to the slot numbers used by getIndex,
   * size, keys and getType(int); the immutable type name is only used by toValue to wrap this
   * object.
   */
  public static final QName LEGACY_PARSE_MODEL_QNAME = new QName("http://www.appian.com/ae/types/2009", "ParseModel");
  public static final QName IMMUTABLE_PARSE_MODEL_QNAME = new QName("http://www.appian.com/ae/types/2009",
      "ImmutableParseModel");

  private static final Logger LOG = LoggerFactory.getLogger(ImmutableParseModel.class);

  // Random identifier, unique to each instance
  private final String identifier = UUID.randomUUID().toString();

  private final ParseModelNodeType type;
  private final List<ParseModelNodeSubtype> subtypes;
  private final String name;
  private final ParseModelElementType elementType;
  private final Integer elementIndex;
  private final String elementName;
  private final String value;
  private final Object[] path;
  /**
   * At most one of the two children fields is non-null; when both are null the node has no
   * children, and childrenAccessibleByIndex and childrenAccessibleByKey report which form is
   * present.
   */
  private final List<ImmutableParseModel> childrenAsList;
  private final Map<String, ImmutableParseModel> childrenAsMap;
  private final boolean isGenerated;
  /**
   * Stored as the runtime value obtained from getRuntimeValue in both the copying and the builder
   * constructors, so a wrapped value is kept unwrapped.
   */
  private final Value<?> details;
  private final UnlimitedParameterPosition unlimitedParameterPosition;
  private final boolean isUnlimitedParam;
  /**
   * Kept as the domain's name rather than the Domain object; getDomain resolves it again through
   * Domain.getDomain on every call.
   */
  private final String domain;
  private final List<List<String>> tokens;
  private final Type documentedType;

  /**
   * Empty node: every reference field is null except subtypes, tokens and path, which are empty,
   * so getChildren and getPath still return empty results instead of null.
   */
  public ImmutableParseModel() {
    type = null;
    subtypes = Collections.emptyList();
    name = null;
    elementType = null;
    elementIndex = null;
    elementName = null;
    value = null;
    path = new Object[0];
    childrenAsList = null;
    childrenAsMap = null;
    isGenerated = false;
    details = null;
    unlimitedParameterPosition = null;
    isUnlimitedParam = false;
    domain = null;
    tokens = Collections.emptyList();
    documentedType = null;
  }

  /**
   * Parses the text for design time with graceful exception handling and line-number preservation
   * both off, then deep-copies the resulting model into immutable nodes through the copying
   * constructor.
   */
  public ImmutableParseModel(String expression, List<Integer> parseModelNodeIds) {
    this(getParseModelFromExpression(expression, parseModelNodeIds, false, false));
  }

  /**
   * Deep copy: each child is converted by calling this constructor recursively, so the whole
   * subtree becomes ImmutableParseModel nodes whatever the source node class was.
   */
  public ImmutableParseModel(BaseParseModel<?> parseModel) {
    this.type = parseModel.getType();
    this.subtypes = Collections.unmodifiableList(new ArrayList<>(parseModel.getSubtypes()));
    this.name = parseModel.getName();
    this.elementType = parseModel.getElementType();
    this.elementIndex = parseModel.getElementIndex();
    this.elementName = parseModel.getElementName();
    this.value = parseModel.getValue();
    this.path = parseModel.getPath();
    // The keyed form is checked before the indexed one, so a source that reports both is copied as
    // a map.
    if (parseModel.childrenAccessibleByKey()) {
      this.childrenAsList = null;
      // Keys are lower-cased and the merge function keeps the first value, so source keys "Foo"
      // and "foo" collapse into one "foo" entry holding whichever came first; LinkedHashMap keeps
      // the source iteration order.
      this.childrenAsMap = Collections.unmodifiableMap(parseModel.getChildrenMap()
          .entrySet()
          .stream()
          .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(),
              entry -> new ImmutableParseModel(entry.getValue()),
              (v1, v2) -> v1,
              LinkedHashMap::new)));
    } else if (parseModel.childrenAccessibleByIndex()) {
      childrenAsList = parseModel.getChildrenList()
          .stream()
          .map(ImmutableParseModel::new)
          .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
      this.childrenAsMap = null;
    } else {
      this.childrenAsList = null;
      this.childrenAsMap = null;
    }
    this.isGenerated = parseModel.isGenerated();
    // Null details stay null; otherwise only the runtime value is kept.
    this.details = parseModel.getDetails() == null ? null : parseModel.getDetails().getRuntimeValue();
    this.unlimitedParameterPosition = parseModel.getUnlimitedParameterPosition();
    this.isUnlimitedParam = parseModel.isUnlimitedParam();
    // The source's getDomain must return a Domain, since its name is read without a null check.
    this.domain = parseModel.getDomain().getDomainName();
    // Each inner token list is copied and wrapped, so later changes to the source's lists do not
    // show through this node.
    this.tokens = parseModel.getTokens().stream()
        .map(li -> Collections.unmodifiableList(new ArrayList<>(li)))
        .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    this.documentedType = parseModel.getDocumentedType();
  }

  /**
   * Takes the builder's collections as they are; the builder's own setters and fromExisting have
   * already made them unmodifiable copies or shared read-only collections.
   */
  private ImmutableParseModel(Builder builder) {
    this.type = builder.type;
    this.subtypes = builder.subtypes;
    this.name = builder.name;
    this.elementType = builder.elementType;
    this.elementIndex = builder.elementIndex;
    this.elementName = builder.elementName;
    this.value = builder.value;
    this.path = builder.path;
    this.childrenAsList = builder.childrenAsList;
    this.childrenAsMap = builder.childrenAsMap;
    this.isGenerated = builder.isGenerated;
    this.details = builder.details == null ? null : builder.details.getRuntimeValue();
    this.unlimitedParameterPosition = builder.unlimitedParameterPosition;
    this.isUnlimitedParam = builder.isUnlimitedParam;
    this.domain = builder.domain;
    this.tokens = builder.tokens;
    this.documentedType = builder.documentedType;
  }

  public String getIdentifier() {
    return identifier;
  }

  /**
   * Both copy variants throw, since a changed node is made through the set methods or the Builder
   * instead.
   */
  @Override public ImmutableParseModel copy() {
    throw new UnsupportedOperationException();
  }

  @Override public ImmutableParseModel copy(ParseModelNodeSubtype... subtypes) {
    throw new UnsupportedOperationException();
  }

  @Override public boolean isNull() {
    return false;
  }

  @Override public ParseModelNodeType getType() {
    return type;
  }

  @Override public List<ParseModelNodeSubtype> getSubtypes() {
    return subtypes;
  }

  @Override public String getName() {
    return name;
  }

  @Override public ParseModelElementType getElementType() {
    return elementType;
  }

  @Override public Integer getElementIndex() {
    return elementIndex;
  }

  @Override public String getElementName() {
    return elementName;
  }

  @Override public String getValue() {
    return value;
  }

  /**
   * Returns a fresh array on each call, and an empty one when the stored path is null or empty, so
   * callers can never change the node's own array.
   */
  @Override public Object[] getPath() {
    if (path == null || path.length == 0) {
      return new Object[0];
    }
    final Object[] copy = new Object[path.length];
    System.arraycopy(path, 0, copy, 0, copy.length);
    return copy;
  }

  @Override public List<ImmutableParseModel> getChildrenList() {
    return childrenAsList;
  }

  @Override public Map<String, ImmutableParseModel> getChildrenMap() {
    return childrenAsMap;
  }

  @Override public boolean isGenerated() {
    return isGenerated;
  }

  @Override public Value<?> getDetails() {
    return details;
  }

  @Override public UnlimitedParameterPosition getUnlimitedParameterPosition() {
    return unlimitedParameterPosition;
  }

  @Override public boolean isUnlimitedParam() {
    return isUnlimitedParam;
  }

  @Override
  public Domain getDomain() {
    return Domain.getDomain(domain);
  }

  @Override public List<List<String>> getTokens() {
    return tokens;
  }

  /**
   * Wraps this node as a value of the type registered under the immutable name; the raw cast
   * widens it to whatever FieldAddressable type the caller expects.
   */
  @Override public <F extends FieldAddressable> Value<F> toValue() {
    final Type<ImmutableParseModel> myType = Type.getType(IMMUTABLE_PARSE_MODEL_QNAME);
    return (Value<F>) (Value) myType.valueOf(this);
  }

  @Override public Type getDocumentedType() {
    return documentedType;
  }

  @Override public boolean childrenAccessibleByIndex() {
    return childrenAsList != null;
  }

  @Override public boolean childrenAccessibleByKey() {
    return childrenAsMap != null;
  }

  /**
   * Copies the children into a new list, map values in insertion order, so the caller can change
   * the result without touching this node; a node without children yields an empty list.
   */
  @Override public List<ImmutableParseModel> getChildren() {
    final List<ImmutableParseModel> list = new CopyOnWriteArrayList<>();
    getChildrenIterable().forEach(list::add);
    return list;
  }

  /**
   * Mirrors the constructor's order by checking the keyed form first.
   */
  private Iterable<ImmutableParseModel> getChildrenIterable() {
    if (!childrenAccessibleByIndex() && !childrenAccessibleByKey()) {
      return Arrays.asList();
    } else if (childrenAccessibleByKey()) {
      return Collections.unmodifiableCollection(childrenAsMap.values());
    } else {
      return childrenAsList;
    }
  }

  @Override
  public Type getType(int index) {
    // Field types, indices, count and key names all come from the legacy type, so slot numbers
    // here must match the switch in getValueAtIndex and setInBuilder.
    return Type.getType(LEGACY_PARSE_MODEL_QNAME).getKeyType(index);
  }

  @Override
  public int getIndex(String key) {
    // Lookup ignores case; an unknown key returns -1, which getValueAtIndex later rejects with
    // IndexOutOfBoundsException.
    return Type.getType(LEGACY_PARSE_MODEL_QNAME).getKeyIndexCaseInsensitiveOr(key, -1);
  }

  @Override
  public int size() {
    return Type.getType(LEGACY_PARSE_MODEL_QNAME).getKeyLength();
  }

  @Override
  public KeysOptimized keys() {
    return Type.getType(LEGACY_PARSE_MODEL_QNAME).keys();
  }

  @Override
  public Value getKeysAsValue() {
    return Type.LIST_OF_STRING.valueOf(keys().getKeys());
  }

  @Override
  @SuppressFBWarnings({ "CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE" })
  public ImmutableParseModel clone() {
    return this;
  }

  @Override
  public ImmutableDictionary getHiddenAttributes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object get(Object key) {
    // A non-String key maps to -1, so get fails through getAtIndex with IndexOutOfBoundsException
    // rather than returning null.
    final int index = (key instanceof String)
        ? getIndex((String) key)
        : -1;
    return getAtIndex(index);
  }

  @Override
  public Object getAtIndex(int index) {
    return getValueAtIndex(index).getValue();
  }

  @Override
  public Object[] getFieldStorageValuesAsArray() {
    // Converts every slot from 0 to size() minus one; the registered layout must not exceed the
    // fifteen slots getValueAtIndex handles or this throws.
    return IntStream.range(0, size())
        .mapToObj(this::getValueAtIndex)
        .map(Value::getValue)
        .toArray(Object[]::new);
  }

  @Override
  public Value getValue(String key) throws InvalidTypeException {
    return getValue(key, WithImmutabilityValidation.ENABLED);
  }

  @Override
  public Value getValue(String key, WithImmutabilityValidation withImmutabilityValidation) {
    // The immutability-validation flag has no effect here; lookup is always by case-insensitive
    // key index.
    return getValueAtIndex(getIndex(key));
  }

  @Override
  public Value getValueAtIndex(int index) {
    // A new converter is built for every call, so each read recomputes the Value from the current
    // fields; for example index 3 returns the name wrapped by getNameValue.
    ParseModelConverter recordConverter = ParseModelConverter.createRecordConverter(this);
    switch (index) {
      case 0:
        return recordConverter.getTypeValue();
      case 1:
        return recordConverter.getSubtypeValue();
      case 2:
        return recordConverter.getDocumentedTypeValue();
      case 3:
        return recordConverter.getNameValue();
      case 4:
        return recordConverter.getElementTypeValue();
      case 5:
        // Slots 5 and 8 are wrapped in a Variant, so callers reading element name or children get
        // a variant value and setChildren has to unwrap it with Devariant.
        return Type.VARIANT.valueOf(new Variant(recordConverter.getElementNameValue()));
      case 6:
        return recordConverter.getValueValue();
      case 7:
        return recordConverter.getPathValue();
      case 8:
        return Type.VARIANT.valueOf(new Variant(recordConverter.getChildrenValue()));
      case 9:
        return recordConverter.getIsGeneratedValue();
      case 10:
        return recordConverter.getDetailsValue();
      case 11:
        return recordConverter.getUnlimitedTypeValue();
      case 12:
        return recordConverter.getIsUnlimitedParamValue();
      case 13:
        return recordConverter.getDomainValue();
      case 14:
        return recordConverter.getTokensValue();
      default:
        throw new IndexOutOfBoundsException("Index: " + index);
    }
  }

  @Override
  public List<Value> getFieldsAsList() {
    // Same conversion as getFieldStorageValuesAsArray, but keeps Values and returns them as an
    // unmodifiable list.
    return IntStream.range(0, size()).mapToObj(this::getValueAtIndex)
        .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
  }

  /**
   * For ImmutableParseModel, ValueFieldAddressable setter functions always return a new ParseModel.
   */
  @Override
  public ValueFieldAddressable set(Session session, String key, Value value) {
    // Single-field updates go through setAll with one-element arrays, so every update path ends in
    // the same builder logic.
    return setAll(session, new String[]{key}, new Value[]{value});
  }

  @Override
  public ValueFieldAddressable set(Session session, int index, Value value) {
    return setAll(session, new int[]{index}, new Value[]{value});
  }

  @Override
  public ValueFieldAddressable setAll(Session session, String[] keys, Value[] values) {
    // The length returned by Record.checkKeysValues drives the loop; a key not in the layout
    // becomes index -1 and setInBuilder then throws IndexOutOfBoundsException.
    int length = Record.checkKeysValues(keys, values);
    int[] indices = new int[length];
    for (int i = 0; i < length; i++) {
      indices[i] = getIndex(keys[i]);
    }
    return setAll(session, indices, values);
  }

  @Override
  public ValueFieldAddressable setAll(Session session, int[] keys, Value[] values) {
    // The builder starts as a copy of this node, so slots not listed keep their current values; if
    // an index repeats, the later value overwrites the earlier one.
    Builder builder = Builder.fromExisting(this);
    for (int i = 0; i < keys.length; i++) {
      setInBuilder(builder, keys[i], values[i]);
    }
    return builder.build();
  }

  @SuppressWarnings("unchecked")
  private void setInBuilder(final Builder builder, final int index, final Value field) {
    // Slot numbers follow the same layout as getValueAtIndex; slot 14 cannot be written, so any
    // update that includes tokens fails and no new node is returned.
    switch (index) {
      case 0: // type
        // The runtime value must be a String naming a node type, otherwise getType throws
        // IllegalStateException.
        builder.setType(getType(field.getRuntimeValue().getValue()));
        break;
      case 1: // subtype
        final Stream<Object> subtypeValuesStream;
        // Subtypes may arrive as variants or plain values, single or list; for example a list of
        // variants holding "X" and 3 is unwrapped to "X" and 3, then resolved by name and by type
        // id respectively.
        if (field.getType().isVariantOrListOfVariant()) {
          final List<Variant> subtypeValues = field.getType().isListType() ?
              Arrays.asList((Variant[]) field.getValue()) :
              Arrays.asList((Variant) field.getValue());
          subtypeValuesStream = subtypeValues.stream()
              .map(subtype -> subtype.getRuntimeValue().getValue());
        } else {
          final List<Object> subtypeValues = field.getType().isListType() ?
              Arrays.asList((Object[]) field.getValue()) :
              Arrays.asList(field.getValue());
          subtypeValuesStream = subtypeValues.stream();
        }
        builder.setSubtypes(subtypeValuesStream
            .map(ImmutableParseModel::getNodeSubtype)
            .collect(Collectors.toList()));
        break;
      case 2:
        // A null documented type is rejected by setDocumentedType with a NullPointerException.
        builder.setDocumentedType((Type) field.getValue());
        break;
      case 3: // name
        // The field's string form is used and setName trims it, so " a " is stored as "a".
        builder.setName(field.toString());
        break;
      case 4: // element type
        builder.setElementType(ParseModelElementType.fromName(field.toString()));
        break;
      case 5: // elementName
        builder.setElementName(field.toString());
        break;
      case 6: // value
        builder.setValue(field.toString());
        break;
      case 7: // path
        // The value must be an Object array; setPath then stores a copy.
        builder.setPath((Object[]) field.getValue());
        break;
      case 8: // children
        // The raw field value is handed over, possibly still wrapped in a variant, since
        // setChildren unwraps it itself.
        builder.setChildren(field);
        break;
      case 9: // isGenerated
        builder.setIsGenerated(field.booleanValue());
        break;
      case 10: // details
        builder.setDetails(field);
        break;
      case 11: // unlimitedParameterPosition
        builder.setUnlimitedParameterPosition(UnlimitedParameterPosition.fromName(field.toString()));
        break;
      case 12: // isUnlimitedParam
        builder.setIsUnlimitedParam(field.booleanValue());
        break;
      case 13: // domain
        builder.setDomain(field.toString());
        break;
      case 14: // tokens
        throw new UnsupportedOperationException("Can't update tokens field");
      default:
        throw new IndexOutOfBoundsException("Index: " + index);
    }
  }

  /**
   * Accepts only a String and resolves it through ParseModelNodeType.fromName; any other class
   * yields IllegalStateException naming that class.
   */
  private static ParseModelNodeType getType(Object subtype) {
    if (!(subtype instanceof String)) {
      throw new IllegalStateException(String.format(
          "Invalid type: expected String. Actual subtype: %s", subtype.getClass()));
    }
    return ParseModelNodeType.fromName((String) subtype);
  }

  /**
   * A String is resolved by name and an Integer by type id; any other class yields
   * IllegalStateException naming that class.
   */
  private static ParseModelNodeSubtype getNodeSubtype(Object subtype) {
    if (!(subtype instanceof String) && !(subtype instanceof Integer)) {
      throw new IllegalStateException(String.format(
          "Invalid type: expected String or Integer. Actual subtype: %s", subtype.getClass()));
    }
    return (subtype instanceof String)
        ? ParseModelNodeSubtype.fromName((String) subtype)
        : ParseModelNodeSubtype.fromTypeId((int) subtype);
  }

  /**
   * Builder to build {@link ImmutableParseModel}.
   */
  public static final class Builder {
    private ParseModelNodeType type;
    private List<ParseModelNodeSubtype> subtypes;
    private String name;
    private ParseModelElementType elementType;
    private Integer elementIndex;
    private String elementName;
    private String value;
    private Object[] path;
    private List<ImmutableParseModel> childrenAsList;
    private Map<String, ImmutableParseModel> childrenAsMap;
    private boolean isGenerated;
    private Value<?> details;
    private UnlimitedParameterPosition unlimitedParameterPosition;
    private boolean isUnlimitedParam;
    private String domain;
    private List<List<String>> tokens;
    private Type documentedType;

    /**
     * Private, so a builder can only be obtained through fromExisting and always starts from a
     * complete existing node.
     */
    private Builder() {
    }

    /**
     * Shares the instance's subtype, token and children collections instead of copying them; path
     * comes through getPath and is therefore already a copy.
     */
    public static Builder fromExisting(ImmutableParseModel instance) {
      Objects.requireNonNull(instance, "Parameter instance should not be null.");
      Builder builder = new Builder();
      builder.type = instance.getType();
      builder.subtypes = instance.getSubtypes();
      builder.name = instance.getName();
      builder.elementType = instance.getElementType();
      builder.elementIndex = instance.getElementIndex();
      builder.elementName = instance.getElementName();
      builder.value = instance.getValue();
      builder.path = instance.getPath();
      builder.childrenAsList = instance.getChildrenList();
      builder.childrenAsMap = instance.getChildrenMap();
      builder.isGenerated = instance.isGenerated();
      builder.details = instance.getDetails();
      builder.unlimitedParameterPosition = instance.getUnlimitedParameterPosition();
      builder.isUnlimitedParam = instance.isUnlimitedParam();
      // Stored as a name so that build hands the same string back to the node's domain field.
      builder.domain = instance.getDomain().getDomainName();
      builder.tokens = instance.getTokens();
      builder.documentedType = instance.getDocumentedType();
      return builder;
    }

    public Builder setType(ParseModelNodeType type) {
      this.type = type;
      return this;
    }

    public Builder setSubtypes(List<ParseModelNodeSubtype> subtypes) {
      // Copies the given list before wrapping it, so later changes by the caller do not affect the
      // built node.
      this.subtypes = Collections.unmodifiableList(new ArrayList<>(subtypes));
      return this;
    }

    public Builder setName(String name) {
      // Names are trimmed, for example "  sum " becomes "sum"; null stays null.
      this.name = name != null ? name.trim() : null;
      return this;
    }

    public Builder setElementType(ParseModelElementType elementType) {
      this.elementType = elementType;
      return this;
    }

    public Builder setElementIndex(Integer elementIndex) {
      this.elementIndex = elementIndex;
      return this;
    }

    public Builder setElementName(String elementName) {
      this.elementName = elementName;
      return this;
    }

    public Builder setValue(String value) {
      this.value = value == null ? null : value.trim();
      return this;
    }

    /**
     * Null or empty input becomes an empty array; otherwise the caller's array is copied so
     * changing it later leaves the builder untouched.
     */
    public Builder setPath(Object... path) {
      if (path == null || path.length == 0) {
        this.path = new Object[0];
      } else {
        final Object[] copy = new Object[path.length];
        System.arraycopy(path, 0, copy, 0, copy.length);
        this.path = copy;
      }
      return this;
    }

    public Builder setIsGenerated(boolean isGenerated) {
      this.isGenerated = isGenerated;
      return this;
    }

    public Builder setDetails(Value<?> details) {
      this.details = details;
      return this;
    }

    public Builder setUnlimitedParameterPosition(UnlimitedParameterPosition unlimitedParameterPosition) {
      this.unlimitedParameterPosition = unlimitedParameterPosition;
      return this;
    }

    public Builder setIsUnlimitedParam(boolean isUnlimitedParam) {
      this.isUnlimitedParam = isUnlimitedParam;
      return this;
    }

    public Builder setDomain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder setDocumentedType(Type documentedType) {
      // Unlike the other setters, this one rejects null.
      Objects.requireNonNull(documentedType, "Parameter documentedType should not be null.");
      this.documentedType = documentedType;
      return this;
    }

    public Builder setChildren(Value<?> value) {
      // Children may arrive wrapped in a variant, as getValueAtIndex produces for slot 8, so the
      // value is unwrapped before its class is checked.
      final Value<?> runtimeValue = Devariant.devariant(value);

      // An array of nodes becomes the list form and clears the map form, keeping the rule that
      // only one form is set.
      if (runtimeValue.getValue() instanceof ImmutableParseModel[]) {
        final ImmutableParseModel[] immutableParseModels = (ImmutableParseModel[]) runtimeValue.getValue();
        this.childrenAsList = Collections.unmodifiableList(Arrays.asList(immutableParseModels));
        this.childrenAsMap = null;
      } else if (runtimeValue.getValue() instanceof ImmutableDictionary) {
        final ImmutableDictionary immutableDictionary = (ImmutableDictionary) runtimeValue.getValue();

        Map<String, ImmutableParseModel> childrenMap = new LinkedHashMap<String, ImmutableParseModel>();
        // Keys are lower-cased as in the copying constructor, but put overwrites, so here the last
        // of "Foo" and "foo" wins; each entry's value must hold an ImmutableParseModel.
        for (Map.Entry<String, Value> entry : immutableDictionary.entrySet()) {
          Value<ImmutableParseModel> child = ((Value<ImmutableParseModel>) entry.getValue());
          childrenMap.put(entry.getKey().toLowerCase(), child.getValue());
        }
        this.childrenAsMap = Collections.unmodifiableMap(childrenMap);
        this.childrenAsList = null;
      } else {
        // Any other unwrapped value, such as a plain list of another type, is rejected with the
        // type's name in the message.
        throw new IllegalStateException("Cannot set children with type " + runtimeValue.getType().getTypeName());
      }
      return this;
    }

    /**
     * Each call creates a distinct node with its own new identifier, even when nothing was
     * changed.
     */
    public ImmutableParseModel build() {
      return new ImmutableParseModel(this);
    }
  }

  @Override public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof ImmutableParseModel)) {
      return false;
    }
    final ImmutableParseModel other = (ImmutableParseModel) obj;
    // Compares every field except identifier; path uses deep array equality and children are
    // compared through their own equals, so two trees are equal only if every node in them
    // matches.
    return (isGenerated == other.isGenerated)
        && (isUnlimitedParam == other.isUnlimitedParam)
        && (unlimitedParameterPosition == other.unlimitedParameterPosition)
        && (elementType == other.elementType)
        && (type == other.type)
        && Objects.equals(domain, other.domain)
        && Objects.equals(elementIndex, other.elementIndex)
        && Objects.equals(name, other.name)
        && Objects.equals(elementName, other.elementName)
        && Objects.equals(value, other.value)
        && Objects.equals(subtypes, other.subtypes)
        && Objects.equals(documentedType, other.documentedType)
        && Objects.equals(details, other.details)
        && Arrays.deepEquals(path, other.path)
        && Objects.equals(tokens, other.tokens)
        && Objects.equals(childrenAsList, other.childrenAsList)
        && Objects.equals(childrenAsMap, other.childrenAsMap);
  }

  /**
   * Uses the same fields as equals, identifier excluded, so equal nodes hash alike; booleans
   * contribute 1231 or 1237 as Boolean.hashCode does.
   */
  @Override public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((childrenAsList == null) ? 0 : childrenAsList.hashCode());
    result = prime * result + ((tokens == null) ? 0 : tokens.hashCode());
    result = prime * result + ((childrenAsMap == null) ? 0 : childrenAsMap.hashCode());
    result = prime * result + ((details == null) ? 0 : details.hashCode());
    result = prime * result + ((domain == null) ? 0 : domain.hashCode());
    result = prime * result + ((elementIndex == null) ? 0 : elementIndex);
    result = prime * result + ((elementName == null) ? 0 : elementName.hashCode());
    result = prime * result + ((elementType == null) ? 0 : elementType.hashCode());
    result = prime * result + (isGenerated ? 1231 : 1237);
    result = prime * result + (isUnlimitedParam ? 1231 : 1237);
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + Arrays.deepHashCode(path);
    result = prime * result + ((subtypes == null) ? 0 : subtypes.hashCode());
    result = prime * result + ((documentedType == null) ? 0 : documentedType.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result + ((unlimitedParameterPosition == null) ? 0 : unlimitedParameterPosition.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  public String toExpression() {
    // The debug span is closed by try-with-resources even when the expression builder throws.
    try (CloseableSpan span = EvaluationEnvironment.getTracer()
        .createDebugCloseableSpan("ImmutableParseModel_getExpression")) {
      return EvaluationEnvironment.getPortableParseModelExpressionBuilder().getExpressionFromParseModel(this);
    }
  }

  public static BaseParseModel<?> getParseModelFromExpression(String expression, List<Integer> parseModelNodeIds,
      boolean  gracefullyHandleExceptions, boolean preserveLineNo) {
    // Parses inside a debug span; the span is closed whether parsing or model creation succeeds or
    // fails.
    try (CloseableSpan span = EvaluationEnvironment.getTracer()
        .createDebugCloseableSpan("ImmutableParseModel_getParseModelFromExpression")) {
      final Parse parse;
      try {
        parse = ParseFactory.createForDesignTime(expression);
      } catch (ScriptException e) {
        // Checked ScriptException from parsing is rethrown wrapped as an
        // ExpressionRuntimeException, so the method declares no checked exceptions.
        throw new ExpressionRuntimeException(e);
      }
      try {
        return EvaluationEnvironment.getPortableParseModelFactory()
            .createModel(parse, parseModelNodeIds, gracefullyHandleExceptions, preserveLineNo);
      } catch (Exception e) {
        // Failures from the model factory are logged with their stack trace and then rethrown
        // unchanged to the caller.
        LOG.error(e.getMessage(), e);
        throw e;
      }
    }
  }
}
