/*
 * Reads one XSD element record and derives the checks shown for it in the datatype designer grid.
 * The static adapter factory pulls the XML attributes, JPA annotations and type id out of the
 * record once. getName supplies the name used by the caller's duplicate check. getGridData
 * combines the name character rules, a type-service lookup for deactivated types and their current
 * version, and the primary key rule into an XsdElementGridDataAdapter, querying the type service
 * on each call.
 */
package com.torneno.core.expr.fn.dtd;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.xml.namespace.QName;

final class XsdElementRecordAdapter {

  /**
   * Names may use only ASCII letters, digits, '.', '-' and '_', and must start with a letter or
   * '_'; so "_id-2" passes, while "2id" and "my id" fail.
   */
  private static final String VALID_NAME_CHARACTERS = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.-_";
  private static final String VALID_NAME_START_CHARACTERS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final String PRIMARY_KEY_JPA_ANNOTATION_KEY = "Id";
  private static final String JPA_ANNOTATIONS_KEY = "jpaAnnotations";
  private static final String XML_ATTRIBUTES_KEY = "xmlAttributes";

  /**
   * Ids of the eight types in DatatypeDesignerTypePickerSearchConstant.PRIMITIVE_TYPES, copied
   * into an immutable set when this class initializes.
   */
  private static final Set<Integer> VALID_PRIMARY_KEY_TYPE_IDS;
  static {
    ImmutableSet.Builder<Integer> validPrimaryKeyTypeIdsBuilder = new ImmutableSet.Builder<>();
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
    String name = getName();
    // && binds tighter than ||, so a null or empty name counts as valid, and the start-character
    // check, which reads charAt(0), only runs on a non-empty name.
    boolean nameHasValidCharacters = Strings.isNullOrEmpty(name) || hasValidStartCharacter(name) && hasValidCharacters(name);
    int nameLength = name == null ? 0 : name.length();
    Datatype type = null;
    boolean typeIsDeactivated = false;
    int typeMostRecentVersionId = 0;
    boolean typeHasActiveVersion = true;
    // A type id the service rejects is reported as deactivated, with no active version and a
    // version id of 0; a null type id keeps the defaults: not deactivated, active, id 0.
    try {
      type = getType();
    } catch (InvalidTypeException e) {
      typeIsDeactivated = true;
      typeHasActiveVersion = false;
    }
    if (type != null) {
      // 128 is the deactivated datatype flag
      typeIsDeactivated = type.hasFlag(128);
      typeMostRecentVersionId = type.getId().intValue();
      // For a deactivated type, the name with its trailing caret suffix removed is looked up. If
      // that finds a type, its id replaces the version id; otherwise the deactivated type's own id
      // is kept and typeHasActiveVersion becomes false.
      if (typeIsDeactivated) {
        QName upToDateTypeQName = qNameWithoutCaret(type.getQualifiedName());
        Datatype typeMostRecentVersion = typeService.getTypeByQualifiedName(upToDateTypeQName);
        typeHasActiveVersion = typeMostRecentVersion != null;
        typeMostRecentVersionId = typeHasActiveVersion ? typeMostRecentVersion.getId().intValue() : typeMostRecentVersionId;
      }
    }
    boolean hasValidPrimaryKeyConfiguration = hasValidPrimaryKeyConfiguration();
    return new XsdElementGridDataAdapter(nameHasValidCharacters, nameIsUnique, nameLength, typeIsDeactivated,
        typeHasActiveVersion, typeMostRecentVersionId, hasValidPrimaryKeyConfiguration);
  }

  public String getName() {
    return xmlAttributes == null ? null : (String) xmlAttributes.getDevariantObject("name");
  }

  private Datatype getType() throws InvalidTypeException {
    return typeId == null ? null : typeService.getType(typeId.longValue());
  }

  private boolean isPrimaryKey() {
    return jpaAnnotations == null ? false : jpaAnnotations.containsKey(PRIMARY_KEY_JPA_ANNOTATION_KEY);
  }

  private boolean hasValidPrimaryKeyConfiguration() {
    // Only elements carrying an Id JPA annotation are restricted: they pass just when their type
    // id is in the primitive set, while non-key elements always pass.
    return !isPrimaryKey() || VALID_PRIMARY_KEY_TYPE_IDS.contains(typeId);
  }

  @SuppressWarnings("unchecked")
  private static Integer getTypeId(Record elementRecord) {
    return (Integer) ((Value<Integer>) elementRecord.getValue("appianTypeId")).getValue();
  }

  @SuppressWarnings("unchecked")
  private static Dictionary getXmlAttributes(Record elementRecord) {
    Variant xmlAttributesVariant = (Variant) ((Value<Variant>) elementRecord.getValue(XML_ATTRIBUTES_KEY)).getValue();
    // A missing variant yields a null dictionary, which getName and isPrimaryKey treat as no name
    // and not a primary key.
    return xmlAttributesVariant == null ? null : (Dictionary) xmlAttributesVariant.getValue();
  }

  @SuppressWarnings("unchecked")
  private static Dictionary getJpaAnnotations(Record elementRecord) {
    Variant jpaAnnotationsVariant = (Variant) ((Value<Variant>) elementRecord.getValue(JPA_ANNOTATIONS_KEY)).getValue();
    return jpaAnnotationsVariant == null ? null : (Dictionary) jpaAnnotationsVariant.getValue();
  }

  private static boolean hasValidStartCharacter(String name) {
    return VALID_NAME_START_CHARACTERS.indexOf(name.charAt(0)) != -1;
  }

  private static boolean hasValidCharacters(String name) {
    for (int i = 0; i < name.length(); i++) {
      if (VALID_NAME_CHARACTERS.indexOf(name.charAt(i)) == -1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Cuts the string form at the last '^' and parses the prefix, so "{ns}Name^2" becomes
   * "{ns}Name"; a name without '^' is returned unchanged.
   */
  private static QName qNameWithoutCaret(QName qName) {
    String stringValue = qName.toString();
    int caretIndex = stringValue.lastIndexOf('^');
    if (caretIndex == -1) {
      return qName;
    }
    return DatatypeUtils.valueOf(stringValue.substring(0, caretIndex));
  }

  public static XsdElementRecordAdapter adapter(Record elementRecord, TypeService typeService) {
    return new XsdElementRecordAdapter(
        getXmlAttributes(elementRecord),
        getJpaAnnotations(elementRecord),
        getTypeId(elementRecord),
        typeService);
  }
}
