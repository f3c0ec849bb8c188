/*
 * Builds the list of system datatypes by parsing XSD schema resources with a namespace-aware DOM
 * parser, inside a temporary evaluation environment that is always restored afterwards. Each
 * resource set is parsed in two passes over the shared XsdThunkParseContext. The first pass
 * registers every named complexType and simpleType, each with a companion list type. The second
 * pass fills in instance properties from attributes, sequences and choices, once every name in the
 * set is known. After all sets are parsed, base-type inheritance runs bases first, then each
 * collected TypeProperties is applied to its datatype.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironmentBuilder;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageRecord;
import com.torneno.core.expr.portable.storage.StorageRecordArray;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import com.torneno.core.util.PortableStrings;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.SystemRecordTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads all of the system datatypes described in the datatype XSD files.
 * <p>
 * Produces a list of all the datatypes defined in the XSDs, initialized with
 * their type properties and instance properties.
 */
public class SystemTypesXsdProvider {

  private static final Logger LOG = LoggerFactory.getLogger(SystemTypesXsdProvider.class);

  /**
   * Local names of XML Schema elements are matched together with the XML Schema namespace URI
   * through getXmlSchemaElementsByName and isXmlSchemaElementWithName. The attribute names below
   * are read with plain getAttribute.
   */
  private static final String EXTENSION = "extension";
  private static final String SEQUENCE = "sequence";
  private static final String ATTRIBUTE = "attribute";
  private static final String ANY_ATTRIBUTE = "anyAttribute";
  private static final String ELEMENT = "element";
  private static final String CHOICE = "choice";
  private static final String COMPLEX_TYPE = "complexType";
  private static final String SIMPLE_TYPE = "simpleType";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String TYPE_ATTRIBUTE = "type";
  private static final String BASE_ATTRIBUTE = "base";
  private static final String RESTRICTION_TAG = "restriction";
  private static final String TARGET_NAMESPACE_ATTRIBUTE = "targetNamespace";

  /** Special XSD tag that, if present, indicates that the type is hidden. */
  private static final String A_FLAGS_TAG = "a:Flags";
  /**
   * Second prefix checked by isHidden alongside a:Flags. Both are matched by qualified tag name
   * through getElementsByTagName, so the prefix in the XSD must match literally.
   */
  private static final String NS2_FLAGS_TAG = "ns2:Flags";

  /**
   * Special XSD tag that, if present, indicates that the type uses a custom {@link Storage} class.
   */
  private static final String A_STORAGE_CLASS_TAG = "a:StorageClass";

  /**
   * Schema elements are matched by this URI plus local name, so the prefix used in a file (xs:,
   * xsd: or another) does not matter.
   */
  private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  /**
   * Empty, so by default no target namespace is skipped. getExcludedNamespaces returns this set
   * and can be overridden.
   */
  private static final Set<String> EXCLUDED_NAMESPACES = Collections.emptySet();

  /**
  * Load types from the XSD files, including built-in datatypes, SystemRecordTypes, and any
  * additional resource sets.
  * <p>
  * Returns a list of the datatypes defined in the set of XSDs, initialized with their type
  * properties and instance properties.
  * <p>
  * Note: this replaces the {@code EvaluationEnvironment} while parsing and restores the original afterwards.
  */
  public List<PortableDatatype> getXsdDatatypes() {
    // Saved so the finally block can restore it even when parsing throws.
    EvaluationEnvironment originalEvaluationEnvironment = EvaluationEnvironment.peekEvaluationEnvironment();
    // Types and values created while parsing use this fresh environment, with an empty cache
    // factory and a default thunk, rather than the caller's.
    EvaluationEnvironment.setEvaluationEnvironment(EvaluationEnvironmentBuilder.init("SystemTypesXsdProvider")
        .setAppianCacheFactory(new EmptyAppianCacheFactory())
        .setThunk(new DefaultThunk())
        .build());

    // One context gathers the datatypes of every resource set, so a later set can refer to types
    // registered by an earlier one.
    XsdThunkParseContext parseContext = new XsdThunkParseContext();

    try {
      return parse(parseContext);
    } catch (Exception e) {
      // Checked and runtime failures alike reach the caller as an IllegalStateException.
      throw new IllegalStateException(e);
    } finally {
      EvaluationEnvironment.setEvaluationEnvironment(originalEvaluationEnvironment);
    }
  }

  private List<PortableDatatype> parse(XsdThunkParseContext parseContext) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getElementsByTagNameNS and getLocalName find no schema
    // elements, and no types would be read.
    factory.setNamespaceAware(true);
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();

    long start = System.currentTimeMillis();

    // Registers every type and sets its own instance properties; inherited properties are not
    // added yet.
    parseXsdFiles(parseContext, builder);

    // now that all datatypes are parsed, inherit instance properties from the base types
    // visit types in proper hierarchical order (bases first)
    parseContext.visitTypeNamesAndBaseTypeNames((typeName, baseName) -> inheritFromBase(parseContext, typeName, baseName));

    // with all of the types and their instance properties defined, apply the type properties to each datatype
    for (XsdThunkParseContext.TypeProperties typeProperties : parseContext.getAllTypeProperties()) {
      // Must run after inheritance, because inheritFromBase adds entries for inherited properties
      // to these TypeProperties.
      typeProperties.applyToDatatype();
    }

    long parseEnd = System.currentTimeMillis();
    List<PortableDatatype> datatypes = parseContext.getAllDatatypes();

    LOG.info("Parsed {} datatypes in {} ms", datatypes.size(), parseEnd - start);

    return datatypes;
  }

  private void parseXsdFiles(XsdThunkParseContext parseContext, DocumentBuilder builder) throws Exception {
    // Sets are processed in getResourceSets order, and a set's second pass finishes before the
    // next set is read. Context lookups made while resolving properties therefore see only types
    // from the current set or earlier ones.
    for (XsdResourceSet resourceSet : getResourceSets()) {
      long start = System.currentTimeMillis();
      // Size before this set, so the log below reports only the types this set added.
      int initialCount = parseContext.getAllDatatypesSize();
      List<Element> addedTypes = new ArrayList<>();

      for (Supplier<InputStream> streamSupplier : resourceSet.getResourceSuppliers()) {
        // Each stream is closed once its first pass ends; the element lists it returned stay
        // usable because the DOM is already in memory.
        try (InputStream inputStream = streamSupplier.get()) {
          // just get the types from this XSD... top level elements can be used irrespective of order
          List<Element> types = doXsdFileFirstPass(parseContext, builder, inputStream, resourceSet.getExcludeTypes());
          addedTypes.addAll(types);
        }
      }

      // the secondary pass to initialize the instance properties can only be performed once all of the types are in the context
      initializeDatatypeInstanceProperties(parseContext, addedTypes);

      LOG.info("Parsed {} datatypes in {} ms",
          parseContext.getAllDatatypesSize() - initialCount,
          System.currentTimeMillis() - start);
    }
  }

  /** Resource sets for built-in datatypes, and any additional resource sets. */
  protected List<XsdResourceSet> getResourceSets() {
    // Order: generated POJO types first, with RecordType excluded by name, then system record
    // types, then plugin POJO types, then any sets a subclass adds.
    return Stream.concat(Stream.of(
            new BuiltInXsdResourceSet(SystemRecordTypes.getGeneratedPojoTypesPath(),
                "RecordType"), // excluded from parsing
            new BuiltInXsdResourceSet(SystemRecordTypes.getSystemRecordTypesPath()),
            new BuiltInXsdResourceSet(SystemRecordTypes.getGeneratedPluginPojoTypesPath())
    ), getAdditionalResourceSets().stream()).collect(Collectors.toList());
  }

  /** Hook for subclasses to introduce additional datatypes */
  protected List<XsdResourceSet> getAdditionalResourceSets() {
    // Default adds no resource sets.
    return Collections.emptyList();
  }

  public Set<String> getExcludedNamespaces() {
    return EXCLUDED_NAMESPACES;
  }

  @SuppressFBWarnings("XXE_DOCUMENT")
  protected List<Element> doXsdFileFirstPass(XsdThunkParseContext parseContext, DocumentBuilder builder, InputStream typeXsdStream, Set<String> excludeTypes) throws SAXException, IOException {
    Document doc = builder.parse(typeXsdStream);
    Element root = doc.getDocumentElement();
    // DOM returns an empty string when targetNamespace is absent; that namespace then gets no
    // namespace flag in getFlags.
    String namespace = root.getAttribute(TARGET_NAMESPACE_ATTRIBUTE);
    // An excluded file contributes nothing, not even its top-level element references.
    if (getExcludedNamespaces().contains(namespace)) {
      LOG.warn("Detected excluded namespace: {}", namespace);
      return Collections.emptyList();
    }

    // Records top-level element declarations first, so that ref attributes in this or later files
    // can resolve to their types in the second pass.
    handleTypeReferences(parseContext, root);

    // pull the XSD tags we care about
    NodeList complexTypes = getXmlSchemaElementsByName(root, COMPLEX_TYPE);
    NodeList simpleTypes = getXmlSchemaElementsByName(root, SIMPLE_TYPE);

    // Complex types are registered before simple ones; only elements whose types were newly
    // created are returned for the second pass.
    List<Element> addedComplexTypes = parseTypesFirstPass(parseContext, namespace, complexTypes, false, excludeTypes);
    List<Element> addedSimpleTypes = parseTypesFirstPass(parseContext, namespace, simpleTypes, true, excludeTypes);

    List<Element> addedTypes = new ArrayList<>(addedComplexTypes);
    addedTypes.addAll(addedSimpleTypes);

    return addedTypes;
  }

  /**
   * Only direct children of the schema root are examined, so nested element declarations are not
   * recorded as references.
   */
  private void handleTypeReferences(XsdThunkParseContext parseContext, Element root) {
    NodeList childNodes = root.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node childItem = childNodes.item(i);
      if ((childItem instanceof Element) && isXmlSchemaElementWithName((Element) childItem, ELEMENT)) {
        Element childElem = (Element) childItem;
        String refName = childElem.getAttribute(NAME_ATTRIBUTE);
        String typeName = childElem.getAttribute(TYPE_ATTRIBUTE);
        // Maps the element name to its type attribute as written, prefix included; either may be
        // an empty string when the attribute is absent.
        parseContext.addTypeRef(refName, typeName);
      }
    }
  }

  /**
   * Recurses up the chain first, so the base's list already holds what it inherits before being
   * copied. Properties already present by name are skipped, so running again on a type that was
   * already processed adds nothing new.
   */
  private void inheritFromBase(XsdThunkParseContext parseContext, String typeName, String baseName) {

    // Null when the base itself extends nothing, which ends the recursion.
    String grandparent = parseContext.getBaseTypeName(baseName);
    if (grandparent != null) {
      inheritFromBase(parseContext, baseName, grandparent);
    }

    Type<?> type = parseContext.getXsdTypeByName(typeName);
    // Cast assumes the context holds PortableDatatypeImpl instances, as createTypeAndAddToContext
    // registers.
    PortableDatatypeImpl datatype = (PortableDatatypeImpl) type.getDatatype();
    PropertyDescriptor[] instanceProperties = datatype.getInstanceProperties();
    Type<?> baseType = parseContext.getXsdTypeByName(baseName);
    PropertyDescriptor[] baseTypeProperties = baseType.getDatatype().getInstanceProperties();

    List<PropertyDescriptor> newInstanceProps = new ArrayList<>();
    List<PropertyDescriptor> oldInstanceProps = new ArrayList<>(Arrays.asList(instanceProperties));

    boolean needsAtAttributes = true; // will be false if this datatype already defines its own @attributes
    // Only index 0 is checked. initializeDatatypeInstanceProperties places the result of
    // getAttributes first, so a type's own @attributes is always there.
    if (oldInstanceProps.size() > 0 && "@attributes".equals(oldInstanceProps.get(0).getName())) {
      newInstanceProps.add(oldInstanceProps.remove(0));
      needsAtAttributes = false;
    }

    // Example: the base has [@attributes(a,b), x, y] and the type has [z]. The result is
    // [@attributes(a,b copy), x, y, z]. If the type instead has [@attributes(c), z], the result is
    // [@attributes(c), x, y, z], and the base attributes are not merged in.
    for (PropertyDescriptor propertyDescriptor : baseTypeProperties) {
      String propertyName = propertyDescriptor.getName();
      if (oldInstanceProps.stream().noneMatch(x -> x.getName().equals(propertyName))) {
        if ("@attributes".equals(propertyName)) {
          // copy the base type's @attributes into a new attributes type for this datatype;
          // properties starting with "@" are internal
          if (needsAtAttributes) {
            // The copy recomputes each attribute's namespace: names starting with "@" become
            // INTERNAL and all others NORMAL, whatever namespace the base recorded.
            PortableDatatype attributesDatatype = createAttributesType(parseContext,
                datatype.getNamespace(),
                typeName,
                Arrays.stream(propertyDescriptor.getType().getInstanceProperties())
                .map(pd -> new AttributeDescriptor(pd,
                pd.getName().startsWith("@") ? AttributeNamespace.INTERNAL : AttributeNamespace.NORMAL))
                .collect(Collectors.toList()));

            // Wraps the new datatype in a record-stored Type, so the property carries a full Type
            // rather than a bare datatype.
            Type<?> attributesType =
                new Type<>(attributesDatatype.getId(), StorageRecord.getInstance(), attributesDatatype, NumericClass.NON, null, null, null);
            PropertyDescriptor descriptor = new PropertyDescriptor(attributesType, propertyName);
            newInstanceProps.add(descriptor);

            // Registered as non-nillable in the internal namespace, matching what getAttributes
            // does for a type's own attributes.
            parseContext.getTypeProperties(datatype).addInstanceProperty("@attributes", false, "http://www.appian.com/ae/types/internal");
          }
        } else {
          // for everything else we will append in order of the base type
          newInstanceProps.add(propertyDescriptor);
          // Nillability is copied from the base's TypeProperties, but the namespace is always the
          // 2009 types namespace, whatever form the base used.
          parseContext.getTypeProperties(datatype).addInstanceProperty(propertyName,
              parseContext.getTypeProperties(baseType.getDatatype()).isInstancePropertyNillable(propertyName),
              "http://www.appian.com/ae/types/2009");
        }
      }
    }
    // The type's own properties follow the inherited ones.
    newInstanceProps.addAll(oldInstanceProps);

    // Replaces the RECORD base given at creation with the actual XSD base.
    datatype.setBase(baseType.getTypeId());
    datatype.setInstanceProperties(newInstanceProps.toArray(new PropertyDescriptor[0]));
  }

  /**
   * Types that were excluded or already registered are left out, so the second pass never
   * re-initializes them.
   */
  private List<Element> parseTypesFirstPass(XsdThunkParseContext parseContext, String targetNamespace, NodeList typeNodeList,
      boolean isSimple, Set<String> excludeTypes) {
    List<Element> uniqueTypeXsElements = new ArrayList<>();
    for (int i = 0; i < typeNodeList.getLength(); i++) {
      Element typeElement = (Element) typeNodeList.item(i);
      if (createTypeAndAddToContext(parseContext, targetNamespace, isSimple, excludeTypes, typeElement)) {
        uniqueTypeXsElements.add(typeElement);
      }
    }
    return uniqueTypeXsElements;
  }

  private boolean createTypeAndAddToContext(XsdThunkParseContext parseContext, String targetNamespace, boolean isSimple, Set<String> excludeTypes,
      Element typeElement) {
    String name = typeElement.getAttribute(NAME_ATTRIBUTE);
    // Excluded names and names that clash with a built-in type in the 2009 namespace are skipped
    // before anything is recorded.
    if (excludeTypes.contains(name) || parseContext.isBuiltInTypeQName(new QName("http://www.appian.com/ae/types/2009", name))) {
      return false;
    }

    // Records the base from the type's first xs:extension, for use by inheritFromBase after all
    // sets are parsed.
    addBaseTypeToParseContext(parseContext, typeElement, name);

    // Example: a hidden type in the 2009 namespace gets 8 | 4 = 12; a visible type in another
    // namespace gets 0.
    int flags = getFlags(targetNamespace, isHidden(typeElement));

    Long base, typeOf;
    Object defaultValue, nullValue;
    Storage<?> storage;
    if (isSimple) {
      // The restriction base is resolved in this order: built-in 2009 name, then an XSD type
      // already in the context, then the xs primitive mapping. If none of these match, the build
      // fails.
      String restrictionTypeName = getRestrictionType(typeElement);
      Long typeId;
      if (parseContext.isBuiltInTypeQName(new QName("http://www.appian.com/ae/types/2009", restrictionTypeName))) {
        typeId = Type.getType(new QName("http://www.appian.com/ae/types/2009", restrictionTypeName)).getTypeId();
      } else if (parseContext.getXsdTypeByName(restrictionTypeName) != null) {
        typeId = parseContext.getXsdTypeByName(restrictionTypeName).getTypeId();
      } else if (parseContext.getTypeIdOfXsType(restrictionTypeName) != null) {
        typeId = parseContext.getTypeIdOfXsType(restrictionTypeName);
      } else {
        throw new IllegalStateException("Simple type restriction not resolved");
      }
      // The simple type takes its base, typeOf, default value and null value from the restriction
      // type, and its storage from it unless a custom storage class is given.
      Type<?> restrictionType = Type.getType(typeId);
      base = restrictionType.getTypeId();
      defaultValue = restrictionType.getDatatype().getDefault().getValue();
      nullValue = restrictionType.getDatatype().getNull().getValue();
      typeOf = restrictionType.getTypeId();
      storage = getCustomStorageClass(typeElement).orElse(restrictionType.getStorage());
    } else {
      // this is a complex type
      base = AppianTypeLong.RECORD;
      defaultValue = null;
      nullValue = null;
      typeOf = null;
      storage = StorageRecord.getInstance();
    }

    // Creates the datatype plus its list type named name + "?list". The list flags always use
    // hidden = false, so a list type is never flagged hidden even when its element type is.
    PortableDatatypeImplCreator portableDatatypeImplCreator = PortableDatatypeImplCreator.builder()
        .setParseContext(parseContext)
        .setNamespace(targetNamespace)
        .setName(name)
        .setBase(base)
        .setTypeOf(typeOf)
        .setFlags(flags)
        .setDefaultValue(defaultValue)
        .setNullValue(nullValue)
        .setListName(name + "?list")
        .setListFlags(getFlags(targetNamespace, false))
        .setListDescription("List of " + name)
        .createTypes();

    PortableDatatypeImpl datatype = portableDatatypeImplCreator.getDatatype();
    PortableDatatypeImpl listType = portableDatatypeImplCreator.getListType();
    // False means a type with this name is already registered. The list type is then not added,
    // and the element is not returned for the second pass.
    if (!parseContext.addDatatypeToContext(datatype, isSimple, storage)) {

      // a type with this name was already added; report it if the namespaces differ
      if (!"http://www.appian.com/ae/types/2009".equals(targetNamespace)) {
        QName thisName = datatype.getQualifiedName();
        QName otherQName = parseContext.getXsdTypeByName(name).getQName();

        if (!thisName.equals(otherQName)) {
          LOG.error("The following types have the same name but different namespaces: {} | {}",
              thisName, otherQName);
        }
      }

      return false;
    }

    // The list type's storage comes from the element storage's array storage.
    parseContext.addDatatypeToContext(listType, isSimple, storage.getArrayStorage());

    return true;
  }

  /**
   * Returns 8 for the 2009 types namespace, OR 4 when hidden. Both together give 12; neither gives
   * 0.
   */
  private int getFlags(String namespace, boolean isHidden) {
    int flags = 0;

    if ("http://www.appian.com/ae/types/2009".equals(namespace)) {
      flags |= 8;
    }

    if (isHidden) {
      flags |= 4;
    }

    return flags;
  }

  private void addBaseTypeToParseContext(XsdThunkParseContext parseContext, Element typeElement, String name) {
    // Searches the whole type element and uses only the first extension found. Example:
    // base="tns:Base" is recorded as "Base".
    NodeList extensions = getXmlSchemaElementsByName(typeElement, EXTENSION);
    if (extensions.getLength() > 0) {
      Element item = (Element) extensions.item(0);
      String base = item.getAttribute(BASE_ATTRIBUTE);
      String baseTypeName = stripNamespacePrefix(base);
      parseContext.setBaseTypeName(name, baseTypeName);
    }
  }

  /**
  * Get the restriction's base type, for a simple type. Location path:
  * simpleType/restriction/base
  */
  private String getRestrictionType(Element typeElement) {
    // Uses the first restriction found at any depth below the simple type.
    NodeList restriction = getXmlSchemaElementsByName(typeElement, RESTRICTION_TAG);
    if (restriction.getLength() > 0) {
      Element item = (Element) restriction.item(0);
      String base = item.getAttribute(BASE_ATTRIBUTE);
      return stripNamespacePrefix(base);
    }
    // A simple type with no restriction element is treated as restricting "string".
    return "string";
  }

  /**
  * Returns whether the given type is hidden or not, e.g. if it contains a
  * "HIDDEN" tag.
  */
  private static boolean isHidden(Element type) {
    // The type is hidden if, for either prefix, the first Flags element's first child text is
    // exactly "HIDDEN"; surrounding whitespace or other text prevents the match.
    List<String> flagTags = Arrays.asList(A_FLAGS_TAG, NS2_FLAGS_TAG);
    boolean isHidden = false;
    for (String flagTag : flagTags) {
      NodeList flags = type.getElementsByTagName(flagTag);
      if (flags.getLength() > 0) {
        Element item = (Element) flags.item(0);
        String flag = item.getChildNodes().item(0).getNodeValue();
        if ("HIDDEN".equals(flag)) {
          isHidden = true;
        }
      }
    }
    return isHidden;
  }

  @SuppressWarnings("unchecked")
  private static Optional<Storage<?>> getCustomStorageClass(Element type) {
    // Only the first StorageClass tag counts; its text must be a fully qualified class name, which
    // is loaded through this class's class loader.
    NodeList customStorageTags = type.getElementsByTagName(A_STORAGE_CLASS_TAG);
    if (customStorageTags.getLength() > 0) {
      Element item = (Element) customStorageTags.item(0);
      String qualifiedClassName = item.getChildNodes().item(0).getNodeValue();
      try {
        // the custom storage class must provide a static getInstance() method
        Class<? extends Storage> storageClass = (Class<? extends Storage>)
            SystemTypesXsdProvider.class.getClassLoader().loadClass(qualifiedClassName);
        // invoke(null) calls a static, no-argument getInstance, and its result is used as the
        // type's storage.
        return Optional.of((Storage<?>) storageClass.getMethod("getInstance").invoke(null));
      } catch (ClassNotFoundException e1) {
        // Both failure kinds become IllegalStateException, which getXsdDatatypes then wraps once
        // more.
        throw new IllegalStateException("Cannot find custom storage class for type", e1);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
        throw new IllegalStateException("Error calling constructor for custom storage class", e2);
      }
    }
    return Optional.empty();
  }

  /**
  * Initialize instance properties for all new datatypes after the first pass, as inner datatypes etc. may not yet be defined
  * during the first pass.
  */
  private void initializeDatatypeInstanceProperties(XsdThunkParseContext parseContext, List<Element> addedDatatypeElements) {
    // The list holds only the types newly created by the current resource set.
    for (Element typeElement : addedDatatypeElements) {
      String name = typeElement.getAttribute(NAME_ATTRIBUTE);

      // first get the attributes
      List<PropertyDescriptor> instanceProperties = getAttributes(parseContext, typeElement, name);

      // now get the list of instance properties
      Element sequence = null;
      // Matches sequence elements at any depth below the type.
      NodeList sequenceList = getXmlSchemaElementsByName(typeElement, SEQUENCE);
      if (sequenceList.getLength() > 0) {
        // only the first sequence tag is used
        sequence = (Element) sequenceList.item(0);
      }

      // built-in types are skipped, their properties are not loaded from the XSD
      if (parseContext.isBuiltInTypeQName(new QName("http://www.appian.com/ae/types/2009", name))) {
        continue;
      }

      PortableDatatypeImpl datatype = (PortableDatatypeImpl) parseContext.getXsdTypeByName(name).getDatatype();
      instanceProperties.addAll(getInstanceProperties(parseContext, datatype, sequence));
      // Replaces the instance properties set when the type was created.
      datatype.setInstanceProperties(instanceProperties.toArray(new PropertyDescriptor[0]));
    }
  }

  /**
   * Returns matching descendants at any depth, in document order, not only direct children.
   */
  private static NodeList getXmlSchemaElementsByName(Element element, String name) {
    return element.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, name);
  }

  private static boolean isXmlSchemaElementWithName(Element element, String name) {
    return XML_SCHEMA_NAMESPACE.equals(element.getNamespaceURI()) &&
        name.equals(element.getLocalName());
  }

  /**
   * Each attribute's namespace goes into the "namespaces" type property of its attributes type.
   * EMPTY is used for attributes that have no form setting.
   */
  private enum AttributeNamespace {
    NORMAL("http://www.appian.com/ae/types/2009"),
    INTERNAL("http://www.appian.com/ae/types/internal"),
    EMPTY("");

    public final String ns;

    AttributeNamespace(String ns) {
      this.ns = ns;
    }
  }

  /**
   * Keeps each property together with its namespace, so the two arrays built in
   * createAttributesType stay in the same order.
   */
  private static class AttributeDescriptor {
    public final PropertyDescriptor propertyDescriptor;
    public final AttributeNamespace attrNs;

    public AttributeDescriptor(PropertyDescriptor propertyDescriptor, AttributeNamespace attrNs) {
      this.propertyDescriptor = propertyDescriptor;
      this.attrNs = attrNs;
    }
  }

  /**
   * Each supplier yields one XSD stream per call; names in getExcludeTypes are skipped in the
   * first pass.
   */
  interface XsdResourceSet {
    List<Supplier<InputStream>> getResourceSuppliers();

    Set<String> getExcludeTypes();
  }

  /**
  * Get the attributes (the contents of the &lt;xsd:attribute&gt; tags) for the
  * given type. This goes into a pseudo attribute, @attributes, that looks just
  * like any other typed-record datatype whose fields are the types of the
  * attributes.
  */
  private List<PropertyDescriptor> getAttributes(XsdThunkParseContext parseContext, Element type, String datatypeName) {
    List<PropertyDescriptor> attributesInstanceProperties = new ArrayList<>(); // note this is a list but will only contain 0-1 elements

    NodeList attributes = getXmlSchemaElementsByName(type, ATTRIBUTE);
    NodeList anyAttribute = getXmlSchemaElementsByName(type, ANY_ATTRIBUTE);

    // With no attribute and no anyAttribute elements, the result is empty and no @attributes
    // property is registered.
    if (attributes.getLength() > 0 || anyAttribute.getLength() > 0) {
      List<AttributeDescriptor> attrDescriptors = new ArrayList<>();

      for (int i = 0; i < attributes.getLength(); i++) {
        Element item = (Element) attributes.item(i);
        String attributeName = getInstancePropertyName(item, datatypeName);
        String attributeTypeString = getInstancePropertyTypeName(parseContext, item, datatypeName);

        AttributeNamespace attrNs = AttributeNamespace.EMPTY;
        // form="qualified" or the name uuid gives NORMAL, form="unqualified" gives INTERNAL, and
        // anything else keeps EMPTY.
        if ("qualified".equals(item.getAttribute("form")) || "uuid".equals(attributeName)) {
          // uuid is always treated as a qualified attribute
          attrNs = AttributeNamespace.NORMAL;
        } else if ("unqualified".equals(item.getAttribute("form"))) {
          attrNs = AttributeNamespace.INTERNAL;
        }

        // Attribute types are resolved only through the xs primitive mapping, after the prefix is
        // stripped. Example: "xs:int" is looked up as "int".
        Long typeId = parseContext.getTypeIdOfXsType(stripNamespacePrefix(attributeTypeString));
        Type<?> attributeType = Type.getType(typeId);

        // The failure message names the datatype being built.
        if (attributeType == null) {
          throw new IllegalStateException(String.format("While constructing datatype \"%s\", failed to find the Type for: %s",
              datatypeName, item));
        }

        attrDescriptors.add(new AttributeDescriptor(new PropertyDescriptor(attributeType, attributeName), attrNs));
      }

      // Adds a single @anyAttribute dictionary, however many anyAttribute elements appear.
      if (anyAttribute.getLength() > 0) {
        attrDescriptors.add(new AttributeDescriptor(new PropertyDescriptor(Type.DICTIONARY, "@anyAttribute"), AttributeNamespace.INTERNAL));
      }

      // Example: attributes id and uuid plus an anyAttribute give [id, uuid, @anyAttribute, @nil].
      attrDescriptors.add(new AttributeDescriptor(new PropertyDescriptor(Type.BOOLEAN, "@nil"), AttributeNamespace.INTERNAL));

      // the newly created @attributes type descends directly from AppianTypeLong.RECORD (aka Record)
      PortableDatatypeImpl attributesDatatype = createAttributesType(parseContext,
          parseContext.getXsdTypeByName(datatypeName).getQName().getNamespaceURI(),
          datatypeName,
          attrDescriptors);
      Type<?> attributesType =
          new Type<>(attributesDatatype.getId(), StorageRecord.getInstance(), attributesDatatype, NumericClass.NON, null, null, null);

      attributesInstanceProperties.add(
          new PropertyDescriptor(attributesType, "@attributes"));

      // register @attributes as an internal instance property of the datatype
      PortableDatatype datatype = parseContext.getXsdTypeByName(datatypeName).getDatatype();
      // Marked non-nillable in the internal namespace so that applyToDatatype later treats
      // @attributes as an internal property.
      parseContext.getTypeProperties(datatype).addInstanceProperty("@attributes", false, "http://www.appian.com/ae/types/internal");
    }

    return attributesInstanceProperties;
  }

  private PortableDatatypeImpl createAttributesType(XsdThunkParseContext parseContext, String namespace,
      String name, List<AttributeDescriptor> attrDescriptors) {
    // Applied before both the namespaces list and the instance properties are derived, so the two
    // stay aligned.
    attrDescriptors = applySpecialCasesForAttributesTypeProperties(name, attrDescriptors);

    String description = "Attributes record for (" + name + ")";
    // Attributes types are always hidden; one in the 2009 namespace gets 12.
    int flags = getFlags(namespace, true);

    // No name is set here, unlike the types built in createTypeAndAddToContext.
    PortableDatatypeImplCreator portableDatatypeImplCreator = PortableDatatypeImplCreator.builder()
        .setParseContext(parseContext)
        .setBase(AppianTypeLong.RECORD)
        .setFlags(flags)
        .setDescription(description)
        .setListFlags(flags)
        .setListDescription("List of " + description)
        .setNamespace(namespace)
        .createTypes();

    PortableDatatypeImpl datatype = portableDatatypeImplCreator.getDatatype();
    // Entry i of this list is the namespace of instance property i below.
    PropertyDescriptorValue namespaces = new PropertyDescriptorValue("namespaces",
        Type.LIST_OF_STRING.valueOf(attrDescriptors.stream().map(attrDesc -> attrDesc.attrNs.ns).toArray(String[]::new)));

    // mark the type as auto-generated
    PropertyDescriptorValue autoGenerated = new PropertyDescriptorValue("autoGenerated", Value.TRUE);

    // Sets exactly these two type properties.
    datatype.setTypeProperties(new PropertyDescriptorValue[]{namespaces, autoGenerated});
    datatype.setInstanceProperties(attrDescriptors.stream().map(attrDesc -> attrDesc.propertyDescriptor).toArray(PropertyDescriptor[]::new));
    // The element type is registered with record storage and its list type with record-array
    // storage; only the element type is returned.
    parseContext.addDatatypeToContext(datatype, false, StorageRecord.getInstance());

    PortableDatatypeImpl listDatatype = portableDatatypeImplCreator.getListType();
    parseContext.addDatatypeToContext(listDatatype, false, StorageRecordArray.getInstance());

    return datatype;
  }

  private List<AttributeDescriptor> applySpecialCasesForAttributesTypeProperties(String datatypeName, List<AttributeDescriptor> origAttrDescriptors) {
    // for UiContainer, the name and uuid attributes swap positions
    if ("UiContainer".equals(datatypeName)) {
      int uuidIndex = -1, nameIndex = -1;
      for (int i = 0; i < origAttrDescriptors.size(); i++) {
        AttributeDescriptor prop = origAttrDescriptors.get(i);
        if ("uuid".equals(prop.propertyDescriptor.getName())) {
          uuidIndex = i;
        } else if ("name".equals(prop.propertyDescriptor.getName())) {
          nameIndex = i;
        }
      }
      if (uuidIndex == -1 || nameIndex == -1) {
        throw new IllegalStateException("Failed to find the name/uuid attributes for UiContainer");
      }
      List<AttributeDescriptor> newAttrDescriptors = new ArrayList<>(origAttrDescriptors);
      newAttrDescriptors.set(uuidIndex, origAttrDescriptors.get(nameIndex));
      newAttrDescriptors.set(nameIndex, origAttrDescriptors.get(uuidIndex));
      return newAttrDescriptors;
    }
    return origAttrDescriptors;
  }

  private String getInstancePropertyName(Element instancePropertyElem, String datatypeName) {
    // Uses the name attribute, otherwise the ref with every "tns:" removed. Example: ref="tns:Foo"
    // gives "Foo"; other prefixes are kept.
    String propertyName = instancePropertyElem.getAttribute(NAME_ATTRIBUTE);
    if (PortableStrings.isNullOrEmpty(propertyName)) {
      String refName = instancePropertyElem.getAttribute("ref");
      if (PortableStrings.isNullOrEmpty(refName)) {
        throw new IllegalStateException(String.format("Can't find the name of an instance property of datatype \"%s\": %s",
            datatypeName, instancePropertyElem));
      }
      propertyName = refName.replace("tns:", ""); // the name in the element is tns:RecordType, we only want the RecordType part
    }
    return propertyName;
  }

  private String getInstancePropertyTypeName(XsdThunkParseContext parseContext, Element instancePropertyElem, String datatypeName) {
    // Uses the type attribute as written, prefix included. Otherwise the ref is resolved through
    // the top-level element declarations that handleTypeReferences recorded, from any file parsed
    // so far.
    String typeName = instancePropertyElem.getAttribute(TYPE_ATTRIBUTE);
    if (PortableStrings.isNullOrEmpty(typeName)) {
      String refName = instancePropertyElem.getAttribute("ref");
      if (PortableStrings.isNullOrEmpty(refName)) {
        throw new IllegalStateException(String.format("Found an instance property \"%s\" without a type OR ref belonging to datatype \"%s\"",
            instancePropertyElem.getAttribute(NAME_ATTRIBUTE), datatypeName));
      }
      String refKey = refName.replace("tns:", ""); // the name in the element is tns:RecordType, we only want the RecordType part
      typeName = parseContext.resolveTypeRef(refKey);
      if (typeName == null) {
        throw new IllegalStateException(String.format("Unknown type referred to by instance property \"%s\" of datatype \"%s\": %s",
            refName, datatypeName, instancePropertyElem.getAttribute(NAME_ATTRIBUTE)));
      }
    }
    return typeName;
  }

  /** Get the instance properties of the given datatype from its sequence element. */
  private List<PropertyDescriptor> getInstanceProperties(XsdThunkParseContext parseContext, PortableDatatype datatype, Element sequence) {
    // Only direct children of the sequence are read, in order: element gives one property, choice
    // gives one union property, and anything else is ignored.
    List<PropertyDescriptor> instanceProperties = new ArrayList<>();
    XsdThunkParseContext.TypeProperties typeProperties = parseContext.getTypeProperties(datatype);

    // With no sequence, the type gets no properties from here, though its TypeProperties has still
    // been fetched.
    if (sequence == null) {
      return instanceProperties;
    }

    for (Node currNode = sequence.getFirstChild(); currNode != null; currNode = currNode.getNextSibling()) {
      if (currNode.getNodeType() == Node.ELEMENT_NODE) {
        Element item = (Element) currNode;
        if (isXmlSchemaElementWithName(item, ELEMENT)) {
          PropertyDescriptor instanceProperty = getInstanceProperty(parseContext, datatype, typeProperties, item);
          instanceProperties.add(instanceProperty);
        } else if (isXmlSchemaElementWithName(item, CHOICE)) {
          PropertyDescriptor instanceProperty = getUnionTypeInstanceProperty(parseContext, datatype, typeProperties, item);
          instanceProperties.add(instanceProperty);
        }
      }
    }

    return instanceProperties;
  }

  private PropertyDescriptor getInstanceProperty(XsdThunkParseContext parseContext, PortableDatatype datatype, XsdThunkParseContext.TypeProperties typeProperties, Element item) {
    String propertyName = getInstancePropertyName(item, datatype.getName());
    String typeName = getInstancePropertyTypeName(parseContext, item, datatype.getName());
    // An absent maxOccurs reads as "", which isList treats as a single value.
    String maxOccurs = item.getAttribute("maxOccurs");
    String form = item.getAttribute("form");
    boolean isList = isList(maxOccurs);

    // Boolean.parseBoolean is true only for "true", ignoring case. The namespace is empty for
    // form="unqualified" and the 2009 types namespace otherwise.
    typeProperties.addInstanceProperty(propertyName, Boolean.parseBoolean(item.getAttribute("nillable")),
        "unqualified".equals(form) ? "" : "http://www.appian.com/ae/types/2009");

    Type<?> type = getType(parseContext, typeName, isList);
    return new PropertyDescriptor(type, propertyName);
  }

  /**
   * Each element inside the choice, at any depth, becomes a single-valued member. Whether the
   * property is a list comes from the choice's own maxOccurs. Example: members a and b give the
   * property "a|b", registered with an empty namespace.
   */
  private PropertyDescriptor getUnionTypeInstanceProperty(XsdThunkParseContext parseContext, PortableDatatype datatype,
      XsdThunkParseContext.TypeProperties typeProperties, Element item) {
    List<Type<?>> unionTypes = new ArrayList<>();
    List<String> names = new ArrayList<>();
    NodeList unionElements = getXmlSchemaElementsByName(item, "element");
    boolean isList = isList(item.getAttribute("maxOccurs"));

    for (int i = 0; i < unionElements.getLength(); i++) {
      Element unionElement = (Element) unionElements.item(i);
      String typeName = getInstancePropertyTypeName(parseContext, unionElement, datatype.getName());
      Type<?> type = getType(parseContext, typeName, false);
      unionTypes.add(type);
      String name = getInstancePropertyName(unionElement, datatype.getName());
      names.add(name);
    }

    Type<?> unionTypeOf = parseContext.getUnionTypeOf(datatype.getNamespace(), unionTypes, names, isList);
    String propertyName = String.join("|", names);

    typeProperties.addInstanceProperty(propertyName, Boolean.parseBoolean(item.getAttribute("nillable")), "");

    return new PropertyDescriptor(unionTypeOf, propertyName);
  }

  /**
   * Names prefixed xs: or xsd: go through the primitive mapping. Other names are stripped of their
   * prefix and looked up in the context, using the "?list" type when a list is needed. Failing
   * that, they fall back to the built-in type of that name in the 2009 namespace.
   */
  private Type<?> getType(XsdThunkParseContext parseContext, String typeName, boolean isList) {
    Type<?> type;
    if (typeName.startsWith("xs:") || typeName.startsWith("xsd:")) {
      Long typeId = parseContext.getTypeIdOfXsType(stripNamespacePrefix(typeName));
      type = Type.getType(typeId);

      if (isList) {
        type = type.listOf();
      }
    } else {
      typeName = stripNamespacePrefix(typeName);

      // Example: "tns:Foo" with maxOccurs="unbounded" is looked up as "Foo?list".
      type = isList ? parseContext.getXsdTypeByName(typeName + "?list") : parseContext.getXsdTypeByName(typeName);
      if (type == null) {
        type = Type.getType(new QName("http://www.appian.com/ae/types/2009", typeName));
        if (isList) {
          type = type.listOf();
        }
      }
    }

    // A type that no lookup could resolve stops the build here.
    if (type == null) {
      throw new RuntimeException("getType must return a non-null type");
    }

    return type;
  }

  /** Converts "ns1:foo" to "foo", converts "a:Flags" to "Flags" */
  private static String stripNamespacePrefix(String nameWithNamespace) {
    // Only the first colon is used: "a:b:c" becomes "b:c", and a name with no colon is returned
    // unchanged.
    int colonIndex = nameWithNamespace.indexOf(':');
    return colonIndex == -1 ? nameWithNamespace : nameWithNamespace.substring(colonIndex + 1);
  }

  /** Whether the maxOccurs value allows more than one occurrence */
  private static boolean isList(String maxOccurs) {
    // Examples: "unbounded" gives true, "5" true, "1" false, and "" or any other non-number false.
    try {
      return "unbounded".equals(maxOccurs) ||
          Integer.parseInt(maxOccurs) > 1;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static class BuiltInXsdResourceSet implements XsdResourceSet {

    private final String resourcePath;
    private final Set<String> excludeTypes;

    /**
     * The varargs become a set; with none given, nothing is excluded.
     */
    public BuiltInXsdResourceSet(String resourcePath, String... excludeTypes) {
      this.resourcePath = resourcePath;
      this.excludeTypes = Arrays.stream(excludeTypes).collect(Collectors.toSet());
    }

    @Override
    public List<Supplier<InputStream>> getResourceSuppliers() {
      // open a new stream on every call, as each stream is closed after parsing
      return Collections.singletonList(() -> {
        // The path is resolved relative to SystemRecordTypes. A new stream is opened each time the
        // supplier is called.
        InputStream xsd = SystemRecordTypes.class.getResourceAsStream(resourcePath);
        // A missing resource fails only when the supplier is called during parsing, not when the
        // set is constructed.
        if (xsd == null) {
          throw new IllegalStateException("Failed to read a datatype XSD file: " + resourcePath);
        }
        LOG.info("Parsing built-in types from {}", resourcePath);
        return xsd;
      });
    }

    @Override
    public Set<String> getExcludeTypes() {
      return excludeTypes;
    }
  }
}
