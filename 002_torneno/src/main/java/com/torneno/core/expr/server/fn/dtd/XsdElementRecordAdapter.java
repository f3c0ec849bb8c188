/*
 * Wraps one XSD element record and derives the checks a grid row shows for it. The static adapter
 * method pulls the XML attributes, JPA annotations and type id out of the record. getGridData then
 * checks the name's characters and length, resolves the type to see whether it is deactivated and
 * whether a newer active version exists, and checks that a primary key element uses an allowed
 * type. Name uniqueness cannot be judged from a single element, so the caller supplies it.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.xml.namespace.QName;

final class XsdElementRecordAdapter {

  // TODO: Get from ~/servername_hub/server/application/configuration/defaults.cfg. defaults_KNOWLEDGE_SERVICES_KC_DATATYPE_NAME_CHAR_REGEX
  private static final String VALID_NAME_CHARACTERS = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.-_";

  // TODO: Get from ~/servername_hub/server/application/configuration/defaults.cfg. defaults_KNOWLEDGE_SERVICES_KC_DATATYPE_NAME_REGEX
  // TODO: This app property should be moved to ~/servername_hub/server/config.cfg.
  private static final String VALID_NAME_START_CHARACTERS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  /**
   * When this key appears in the element's JPA annotations, the element counts as a primary key.
   */
  private static final String PRIMARY_KEY_JPA_ANNOTATION_KEY = "Id";

  private static final String JPA_ANNOTATIONS_KEY = "jpaAnnotations";
  private static final String XML_ATTRIBUTES_KEY = "xmlAttributes";
  private static final Set<Integer> VALID_PRIMARY_KEY_TYPE_IDS;

  static {
    // Built once at class load from the picker's primitive types; only these type ids are allowed
    // for a primary key.
    final ImmutableSet.Builder<Integer> validPrimaryKeyTypeIdsBuilder = new ImmutableSet.Builder<>();
    for (Type validPrimaryKeyType : DatatypeDesignerTypePickerSearchConstant.PRIMITIVE_TYPES) {
      validPrimaryKeyTypeIdsBuilder.add(validPrimaryKeyType.getTypeId().intValue());
    }
    VALID_PRIMARY_KEY_TYPE_IDS = validPrimaryKeyTypeIdsBuilder.build();
  }

  private final TypeService typeService;
  private final Dictionary xmlAttributes;
  private final Dictionary jpaAnnotations;
  private final Integer typeId;

  private XsdElementRecordAdapter(Dictionary xmlAttributes, Dictionary jpaAnnotations, Integer typeId, TypeService typeService) {
    this.xmlAttributes = xmlAttributes;
    this.jpaAnnotations = jpaAnnotations;
    this.typeId = typeId;
    this.typeService = typeService;
  }

  public XsdElementGridDataAdapter getGridData(boolean nameIsUnique) {
    final String name = getName();
    // A null or empty name counts as valid; otherwise its first character must be a letter or
    // underscore and every character must come from the allowed set, so "1abc" and "a b" both
    // fail.
    final boolean nameHasValidCharacters = Strings.isNullOrEmpty(name) || (hasValidStartCharacter(name) && hasValidCharacters(name));
    final int nameLength = name == null ? 0 : name.length();
    Datatype type = null;
    boolean typeIsDeactivated = false;
    int typeMostRecentVersionId = 0;
    boolean typeHasActiveVersion = true;
    // An InvalidTypeException marks the type as both deactivated and lacking an active version,
    // and the version id stays 0.
    try {
      type = getType();
    } catch (InvalidTypeException e) {
      typeIsDeactivated = true;
      typeHasActiveVersion = false;
    }
    if (type != null) {
      typeIsDeactivated = DatatypeUtils.isDeactivated(type);
      typeMostRecentVersionId = type.getId().intValue();
      // For a deactivated type, the caret suffix is stripped from its qualified name and the
      // current type is looked up by that name; if found, its id is reported, otherwise the
      // deactivated type's own id is kept.
      if (typeIsDeactivated) {
        final QName upToDateTypeQName = qNameWithoutCaret(type.getQualifiedName());
        Datatype typeMostRecentVersion = typeService.getTypeByQualifiedName(upToDateTypeQName);
        typeHasActiveVersion = typeMostRecentVersion != null;
        typeMostRecentVersionId = typeHasActiveVersion ? typeMostRecentVersion.getId().intValue() : typeMostRecentVersionId;
      }
    }

    // An element that is not a primary key always passes; a primary key passes only when its type
    // id is in the allowed set, so a null type id fails.
    final boolean hasValidPrimaryKeyConfiguration = hasValidPrimaryKeyConfiguration();
    return new XsdElementGridDataAdapter(nameHasValidCharacters, nameIsUnique, nameLength, typeIsDeactivated,
        typeHasActiveVersion, typeMostRecentVersionId, hasValidPrimaryKeyConfiguration);
  }

  public String getName() {
    return xmlAttributes == null ? null : (String) xmlAttributes.getDevariantObject("name");
  }

  private Datatype getType() throws InvalidTypeException {
    // A null type id gives a null type, which leaves getGridData's defaults: not deactivated,
    // active, version 0.
    return typeId == null ? null : typeService.getType(Long.valueOf(typeId));
  }

  private boolean isPrimaryKey() {
    return jpaAnnotations == null ? false :jpaAnnotations.containsKey(PRIMARY_KEY_JPA_ANNOTATION_KEY);
  }

  private boolean hasValidPrimaryKeyConfiguration() {
    return !isPrimaryKey() || VALID_PRIMARY_KEY_TYPE_IDS.contains(typeId);
  }

  private static Integer getTypeId(Record elementRecord) {
    return (Integer) elementRecord.getValue("appianTypeId").getValue();
  }

  private static Dictionary getXmlAttributes(Record elementRecord) {
    // The attributes arrive wrapped in a Variant; a missing Variant gives null, which getName
    // treats as no name.
    Variant xmlAttributesVariant = (Variant) elementRecord.getValue(XML_ATTRIBUTES_KEY).getValue();
    return xmlAttributesVariant == null ? null : (Dictionary) xmlAttributesVariant.getValue();
  }

  private static Dictionary getJpaAnnotations(Record elementRecord) {
    final Variant jpaAnnotationsVariant = (Variant) elementRecord.getValue(JPA_ANNOTATIONS_KEY).getValue();
    return jpaAnnotationsVariant == null ? null : (Dictionary) jpaAnnotationsVariant.getValue();
  }

  private static boolean hasValidStartCharacter(final String name) {
    // Reads charAt(0), so this needs a non-empty name; getGridData calls it only after its
    // null-or-empty check.
    return VALID_NAME_START_CHARACTERS.indexOf(name.charAt(0)) != -1;
  }

  private static boolean hasValidCharacters(final String name) {
    for (int i = 0; i < name.length(); i++) {
      if (VALID_NAME_CHARACTERS.indexOf(name.charAt(i)) == -1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Drops everything from the last caret onward and re-parses the rest, so "{urn:x}Person^2"
   * becomes "{urn:x}Person"; a name without a caret is returned unchanged.
   */
  private static QName qNameWithoutCaret(QName qName) {
    String stringValue = qName.toString();
    int caretIndex = stringValue.lastIndexOf('^');
    if (caretIndex == -1) {
      return qName;
    }
    return DatatypeUtils.valueOf(stringValue.substring(0, caretIndex));
  }

  /**
   * The only way to build an adapter; it reads the three record fields once, when the adapter is
   * created.
   */
  public static XsdElementRecordAdapter adapter(Record elementRecord, TypeService typeService) {
    return new XsdElementRecordAdapter(getXmlAttributes(elementRecord), getJpaAnnotations(elementRecord),
        getTypeId(elementRecord), typeService);
  }
}
