/*
 * Collects the state built up while an XSD schema is turned into datatypes: a fixed map from XML
 * Schema built-in type names to type ids, the qualified names of the built-in datatypes, a counter
 * for new datatype ids, and maps of registered datatypes, named Types, base type names, reference
 * names and per-type element information. A parser registers each datatype with
 * addDatatypeToContext, records its elements through getTypeProperties and
 * TypeProperties.addInstanceProperty, and then calls applyToDatatype so that each complex datatype
 * carries namespace and nillable lists in its instance-property order. Union types from
 * getUnionTypeOf are kept in a separate list, and getAllDatatypes merges both collections. Only
 * the id counter is atomic; the maps are plain HashMap and TreeMap instances.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageUnion;
import com.torneno.core.expr.portable.storage.StorageVariantArray;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import com.torneno.core.util.PortableStrings;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Internal class for context data used while parsing an xsd file into a ThunkTypeProvider.
 */
class XsdThunkParseContext {

  /**
   * Built once by generateXsTypeToAppianTypeMap with keys that have no "xs:" prefix, so a lookup
   * with a prefixed name such as "xs:string" returns null.
   */
  private final Map<String, Long> xsTypeToAppianTypeIdMap;
  /**
   * Holds the qualified names of BuiltInDatatypes.ALL_DATATYPES, fixed at construction and read
   * only by isBuiltInTypeQName.
   */
  private final Set<QName> builtInTypeQNames;
  private final Map<String, String> typeNameToBaseNameMap;
  /**
   * Starts at CoreTypeLong.RESERVED and grows by one per nextTypeId call, so ids handed out by one
   * context never repeat.
   */
  private final AtomicLong nextDatatypeId;
  /**
   * simpleNameToDatatypeMap holds the datatypes added to this context, keyed by datatype key;
   * simpleNameToTypeMap holds the named ones as Types, keyed by type name.
   */
  private final Map<String, PortableDatatype> simpleNameToDatatypeMap;
  private final Map<String, Type<?>> simpleNameToTypeMap;
  /**
   * Keyed by getDatatypeKey, so a datatype's element information is found from its name and
   * description rather than by object identity.
   */
  private final Map<String, TypeProperties> nameToTypePropertiesMap;
  private final Map<String, String> refNameToTypeNameMap;
  /**
   * Keys of datatypes registered with isSimpleType true; applyToDatatype gives these an empty
   * property array instead of namespace and nillable lists.
   */
  private final Set<String> simpleDatatypeKeys;
  /**
   * Union datatypes and their list forms are kept here in creation order rather than in a keyed
   * map, so several unions with the same description are all retained.
   */
  private final List<PortableDatatype> datatypesWithNonUniqueNames;

  /**
   * Per-element record of whether the element may be nil and which namespace it belongs to; both
   * fields are final.
   */
  static class InstancePropertyInfo {
    public final boolean isNillable;
    public final String namespace;

    public InstancePropertyInfo(boolean isNillable, String namespace) {
      this.isNillable = isNillable;
      this.namespace = namespace;
    }
  }

  
  /**
   * Associates
   * <ol>
   * <li>A datatype, which represents a complex type</li>
   * <li>A map from instance property (aka element) names to instances of
   * InstancePropertyInfo.</li>
   * </ol>
   * 
   */
  class TypeProperties {
    /**
     * LinkedHashMap keeps insertion order, but applyToDatatype orders its output by the datatype's
     * own instance properties, each of which must have an entry here.
     */
    private final Map<String, InstancePropertyInfo> instancePropertyNameToInfoMap;
    private final PortableDatatypeImpl datatype;

    public TypeProperties(PortableDatatypeImpl datatype) {
      this.instancePropertyNameToInfoMap = new LinkedHashMap<>();
      this.datatype = datatype;
    }

    /**
     * putIfAbsent leaves the first entry in place, so a second call with the same property name
     * changes nothing and throws IllegalStateException.
     */
    public void addInstanceProperty(String propertyName, boolean isNillable, String namespace) {
      InstancePropertyInfo instancePropertyInfo = new InstancePropertyInfo(isNillable, namespace);
      InstancePropertyInfo previous = instancePropertyNameToInfoMap.putIfAbsent(propertyName, instancePropertyInfo);
      if (previous != null) {
        //shouldn't see the same property name twice while processing the same type
        throw new IllegalStateException("Already saw a schema property named \"" + propertyName
            + "\" in the datatype \"" + getDatatypeKey(datatype) + "\"");
      }
    }


    /**
     * Throws rather than defaulting, so an element name that was never added surfaces as an error
     * instead of reading as non-nillable.
     */
    public boolean isInstancePropertyNillable(String propertyName) {
      InstancePropertyInfo instancePropertyInfo = instancePropertyNameToInfoMap.get(propertyName);
      if (instancePropertyInfo == null) {
        throw new IllegalStateException("Failed to look up properties for \"" + propertyName
            + "\" in the datatype \"" + getDatatypeKey(datatype) + "\"");
      }
      return instancePropertyInfo.isNillable;
    }

    /**
     * Updates the underlying {@link PortableDatatype} instance with
     * the most current instance property information.
     */
    public void applyToDatatype() {
      String datatypeKey = getDatatypeKey(datatype);
      // A datatype counts as simple only if addDatatypeToContext marked it simple under this same
      // key.
      if (simpleDatatypeKeys.contains(datatypeKey)) {
        // the datatype is a simple type, with no sub-properties
        datatype.setTypeProperties(new PropertyDescriptorValue[0]);
      } else {
        // the datatype is a complex type, so add property values
        PropertyDescriptorValue[] typeProperties = new PropertyDescriptorValue[2];
        // Both lists are parallel to getInstanceProperties(): properties a (namespace "n1",
        // nillable) and b (namespace "n2", not nillable) give namespaces ["n1", "n2"] and
        // isNillable [1, 0].
        typeProperties[0] = new PropertyDescriptorValue("namespaces",
                                                            Type.LIST_OF_STRING.valueOf(Arrays.stream(datatype.getInstanceProperties())
                                                                .map(pd -> getInstancePropertyInfo(pd).namespace)
                                                                .toArray(String[]::new)));
        typeProperties[1] = new PropertyDescriptorValue("isNillable",
                                                            Type.LIST_OF_BOOLEAN.valueOf(Arrays.stream(datatype.getInstanceProperties())
                                                                .map(pd -> getInstancePropertyInfo(pd).isNillable ? 1 : 0)
                                                                .toArray(Integer[]::new)));
        datatype.setTypeProperties(typeProperties);
      }
    }

    /**
     * Looks the property up by name and throws when the datatype has an instance property that
     * addInstanceProperty never recorded.
     */
    private InstancePropertyInfo getInstancePropertyInfo(PropertyDescriptor pd) {
      String propName = pd.getName();
      InstancePropertyInfo info = instancePropertyNameToInfoMap.get(propName);
      if (info == null) {
        throw new IllegalStateException("Failed to find property \"" + propName
            +"\" in the datatype \"" + getDatatypeKey(datatype) + "\"");
      }
      return info;
    }

  }

  /**
   * Builds a union datatype and its list form with PortableDatatypeImplCreator and returns the
   * list Type when isList is true, otherwise the single Type. Both datatypes are added to
   * datatypesWithNonUniqueNames on every call, whichever one is returned.
   */
  public Type<?> getUnionTypeOf(String namespace, List<Type<?>> unionTypes, List<String> keys, boolean isList) {
    List<String> typesNames = unionTypes.stream()
        .map(x -> x.getQName().toString())
        .collect(Collectors.toList());
    // QName.toString gives "{namespace}local", so members {ns}a and {ns}b give the description
    // "Union of {ns}a, {ns}b" and the list description "List of Union of {ns}a, {ns}b".
    String description = "Union of " + String.join(", ", typesNames);
    PortableDatatypeImplCreator portableDatatypeImplCreator = PortableDatatypeImplCreator.builder()
        .setParseContext(this)
        .setBase(AppianTypeLong.UNION)
        .setTypeOf(AppianTypeLong.VARIANT)
        .setFlags(8)
        .setDescription(description)
        .setListFlags(8)
        .setListDescription("List of " + description)
        .setNamespace(namespace)
        .createTypes();

    PortableDatatypeImpl datatype = portableDatatypeImplCreator.getDatatype();
    PortableDatatypeImpl listDatatype = portableDatatypeImplCreator.getListType();

    // These lists line up with unionTypes by position: types holds each member's id narrowed to
    // int, keys is used as the caller passes it with no length check against unionTypes,
    // isNillable is 0 for every member, and namespaces repeats one fixed namespace per member.
    PropertyDescriptorValue[] typeProperties = new PropertyDescriptorValue[] {
        new PropertyDescriptorValue(
                "types",
                Type.LIST_OF_INTEGER.valueOf(unionTypes.stream()
                    .map(type -> type.getTypeId().intValue())
                    .toArray(Integer[]::new))),
        new PropertyDescriptorValue(
            "keys",
            Type.LIST_OF_STRING.valueOf(keys.toArray(new String[0]))),
        new PropertyDescriptorValue(
            "isNillable",
            Type.LIST_OF_BOOLEAN.valueOf(unionTypes.stream()
                .map(type -> 0)
                .toArray(Integer[]::new))),
        new PropertyDescriptorValue("namespaces",
            Type.LIST_OF_STRING.valueOf(unionTypes.stream()
                .map(type -> "http://www.appian.com/ae/types/2009")
                .toArray(String[]::new))),
        new PropertyDescriptorValue("isXsdChoiceGroup", Value.TRUE)};
    datatype.setTypeProperties(typeProperties);
    datatypesWithNonUniqueNames.add(datatype);
    datatypesWithNonUniqueNames.add(listDatatype);

    // The single form uses union storage and the list form variant-array storage; neither Type
    // goes into simpleNameToTypeMap, so getXsdTypeByName does not find them.
    Type<?> type = new Type<>(
        datatype.getId(), StorageUnion.getInstance(), datatype, NumericClass.NON, null, null, null);
    Type<?> listType = new Type<>(
        listDatatype.getId(), StorageVariantArray.getInstance(), listDatatype, NumericClass.NON, null, null, null);

    return isList ? listType : type;
  }

  /**
   * The key joins name and description with ": ", so name "Person" with a null description gives
   * "Person: null"; it throws only when both are null or empty.
   */
  public static String getDatatypeKey(PortableDatatype datatype) {
    String name = datatype.getName();
    String description = datatype.getDescription();
    if (PortableStrings.isNullOrEmpty(name) && PortableStrings.isNullOrEmpty(description)) {
      // Datatypes created by this parser should always have a name (aka local part of qname) or a description
      // (which can be a valid xs:ID)
      throw new IllegalStateException("Found a type with no name and no description");
    }
    return name + ": " + description;
  }

  public XsdThunkParseContext() {
    this.xsTypeToAppianTypeIdMap = generateXsTypeToAppianTypeMap();
    this.builtInTypeQNames = BuiltInDatatypes.ALL_DATATYPES.stream().map(PortableDatatype::getQualifiedName).collect(Collectors.toSet());
    this.typeNameToBaseNameMap = new HashMap<>();
    this.nextDatatypeId = new AtomicLong(CoreTypeLong.RESERVED);
    // TreeMaps keep entries sorted, so getAllDatatypes lists named datatypes in key order and
    // simpleNameToTypeMap iterates by type name.
    this.simpleNameToDatatypeMap = new TreeMap<>();
    this.simpleNameToTypeMap = new TreeMap<>();
    this.nameToTypePropertiesMap = new HashMap<>();
    this.refNameToTypeNameMap = new HashMap<>();
    this.simpleDatatypeKeys = new HashSet<>();
    this.datatypesWithNonUniqueNames = new ArrayList<>();
  }

  /**
   * Returns the map's live values view, not a copy, so TypeProperties created later also appear in
   * it.
   */
  public Collection<TypeProperties> getAllTypeProperties() {
    return nameToTypePropertiesMap.values();
  }

  public TypeProperties getTypeProperties(PortableDatatype datatype) {
    // Creates the TypeProperties on the first request for a key and returns that same object
    // afterwards; the cast throws ClassCastException when the datatype is not a
    // PortableDatatypeImpl.
    return nameToTypePropertiesMap.computeIfAbsent(getDatatypeKey(datatype), (k) -> new TypeProperties((PortableDatatypeImpl)datatype));
  }

  public Long getTypeIdOfXsType(String xsType) {
    // Expects an unprefixed local name such as "string" and returns null for names with no
    // mapping.
    return xsTypeToAppianTypeIdMap.get(xsType);
  }

  public boolean isBuiltInTypeQName(QName qname) {
    return builtInTypeQNames.contains(qname);
  }

  /**
   * @return false if there was already a datatype with the same datatype key in this context.
   */
  public boolean addDatatypeToContext(PortableDatatype dt, boolean isSimpleType, Storage<?> storage)
  {
    String datatypeKey = getDatatypeKey(dt);
    // The first datatype registered under a key wins; a later one with the same key is ignored
    // entirely, including its Type and its simple flag.
    if (simpleNameToDatatypeMap.putIfAbsent(datatypeKey, dt) != null) {
      return false;
    }

    // A datatype with only a description is still stored by key but cannot be found through
    // getXsdTypeByName.
    if (!PortableStrings.isNullOrEmpty(dt.getName())) {
      // named datatypes are also registered as Types, keyed by type name
      Type<?> type = new Type<>(
          dt.getId(), storage, dt, NumericClass.NON, null, null, null);
      simpleNameToTypeMap.put(type.getTypeName(), type);
    }

    if (isSimpleType) {
      simpleDatatypeKeys.add(datatypeKey);
    }

    return true;
  }

  public List<PortableDatatype> getAllDatatypes() {
    // Returns a new list: named datatypes in key order, followed by union datatypes in creation
    // order.
    ArrayList<PortableDatatype> portableDatatypes = new ArrayList<>(simpleNameToDatatypeMap.values());
    portableDatatypes.addAll(datatypesWithNonUniqueNames);
    return portableDatatypes;
  }

  public int getAllDatatypesSize() {
    // Counts only datatypes added through addDatatypeToContext, so unions from getUnionTypeOf make
    // getAllDatatypes() larger than this count.
    return simpleNameToDatatypeMap.values().size();
  }

  public Type<?> getXsdTypeByName(String typeName) {
    return simpleNameToTypeMap.get(typeName);
  }

  //note may return null if there is no base type
  public String getBaseTypeName(String typeName) {
    return typeNameToBaseNameMap.get(typeName);
  }

  public void setBaseTypeName(String typeName, String parentTypeName) {
    // A later call for the same typeName replaces the earlier base name.
    typeNameToBaseNameMap.put(typeName, parentTypeName);
  }

  public void visitTypeNamesAndBaseTypeNames(BiConsumer<String, String> nameVisitor) {
    // Visits pairs in HashMap order, which is unspecified.
    typeNameToBaseNameMap.forEach(nameVisitor);
  }

  public Long nextTypeId() {
    return nextDatatypeId.getAndIncrement();
  }

  /**
   * Records that refName refers to the type named typeName.
   * @param refName the referencing name
   * @param typeName the name of the referenced type
   */
  public void addTypeRef(String refName, String typeName) {
    refNameToTypeNameMap.put(refName, typeName);
  }

  /**
   * Resolves a reference name to a type name. Besides recorded references,
   * the reserved name "uuid" resolves to "xs:string".
   * @param refName
   * @return the type name refName resolves to, or null if unknown
   */
  public String resolveTypeRef(String refName) {
    // A recorded reference takes precedence, so a ref recorded under "uuid" overrides the
    // "xs:string" default.
    String typeName = refNameToTypeNameMap.get(refName);
    if (typeName != null) {
      return typeName;
    }
    if ("uuid".equals(refName)) {
      return "xs:string";
    }
    return null;
  }

  /**
   * Maps the whole integer family, including unsignedLong, to INTEGER, decimal and float to
   * DOUBLE, and ENTITIES, IDREFS and NMTOKENS to LIST_OF_STRING; durations, partial dates and
   * binary encodings become STRING.
   */
  private static Map<String, Long> generateXsTypeToAppianTypeMap()
  {
    //maps from W3C data-representation (xs:string) to Appian data-representation (AppianTypeLong.STRING)
    Map<String, Long> map = new HashMap<>();
    map.put("anySimpleType", AppianTypeLong.VARIANT);
    map.put("anyType", AppianTypeLong.VARIANT);
    map.put("anyURI", AppianTypeLong.STRING); //anyURI handled as String type
    map.put("base64Binary", AppianTypeLong.STRING);
    map.put("boolean", AppianTypeLong.BOOLEAN);
    map.put("byte", AppianTypeLong.INTEGER); //byte handled as Integer type
    map.put("date", AppianTypeLong.DATE);
    map.put("dateTime", AppianTypeLong.TIMESTAMP);
    map.put("decimal", AppianTypeLong.DOUBLE);  //decimal is handled as DOUBLE type
    map.put("double", AppianTypeLong.DOUBLE);
    map.put("duration", AppianTypeLong.STRING);
    map.put("ENTITY", AppianTypeLong.STRING);
    map.put("ENTITIES", AppianTypeLong.LIST_OF_STRING);
    map.put("float", AppianTypeLong.DOUBLE); //float is handled as DOUBLE type
    map.put("gDay", AppianTypeLong.STRING);
    map.put("gMonth", AppianTypeLong.STRING);
    map.put("gMonthDay", AppianTypeLong.STRING);
    map.put("gYear", AppianTypeLong.STRING);
    map.put("gYearMonth", AppianTypeLong.STRING);
    map.put("hexBinary", AppianTypeLong.STRING);
    map.put("ID", AppianTypeLong.STRING);
    map.put("IDREF", AppianTypeLong.STRING);
    map.put("IDREFS", AppianTypeLong.LIST_OF_STRING);
    map.put("int", AppianTypeLong.INTEGER);
    map.put("integer", AppianTypeLong.INTEGER);
    map.put("language", AppianTypeLong.STRING);
    map.put("long", AppianTypeLong.INTEGER); //long is handled as INTEGER type
    map.put("Name", AppianTypeLong.STRING);
    map.put("NCName", AppianTypeLong.STRING);
    map.put("negativeInteger", AppianTypeLong.INTEGER);
    map.put("NMTOKEN", AppianTypeLong.STRING);
    map.put("NMTOKENS", AppianTypeLong.LIST_OF_STRING);
    map.put("NOTATION", AppianTypeLong.STRING);
    map.put("nonNegativeInteger", AppianTypeLong.INTEGER);
    map.put("nonPositiveInteger", AppianTypeLong.INTEGER);
    map.put("normalizedString", AppianTypeLong.STRING);
    map.put("positiveInteger", AppianTypeLong.INTEGER);
    map.put("QName", AppianTypeLong.STRING); //QName is handled as String type
    map.put("short", AppianTypeLong.INTEGER);
    map.put("string", AppianTypeLong.STRING);
    map.put("time", AppianTypeLong.TIME);
    map.put("token", AppianTypeLong.STRING);
    map.put("unsignedByte", AppianTypeLong.INTEGER);
    map.put("unsignedInt", AppianTypeLong.INTEGER);
    map.put("unsignedLong", AppianTypeLong.INTEGER);
    map.put("unsignedShort", AppianTypeLong.INTEGER);
    return map;
  }
}
