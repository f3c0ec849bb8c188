package com.torneno.core.expr.portable.storage;

import com.torneno.type.AppianTypeLong;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Mappings between Appian primitive types and XMLSchema primitive types.
 *
 * A few notes:
 *  - Binary types (http://www.w3.org/TR/xmlschema-2/#binary) are mapped to strings
 *  - The fully generic anySimpleType (http://www.w3.org/TR/xmlschema-2/#anySimpleType) is mapped to Variant
 */
public final class StorageTypeXmlSchemaTypeMappings {
  private StorageTypeXmlSchemaTypeMappings() {/* no-instances */}

  static final String SCHEMA_FOR_SCHEMA_URI_2001 = "http://www.w3.org/2001/XMLSchema";
  static final String SCHEMA_FOR_SCHEMA_URI_1999 = "http://www.w3.org/1999/XMLSchema";
  static final String SCHEMA_FOR_SCHEMA_URI_2000_10 = "http://www.w3.org/2000/10/XMLSchema";

  /**
   * Both maps are built once when the class loads. The xs-to-Appian map is many-to-one, while the
   * Appian-to-xs map allows only one xs type per Appian type.
   */
  private static final Map<String, Long> XS_TO_APPIAN_TYPE_MAPPINGS = generateXsToAppianTypeMappings();
  private static final Map<Long, QName> APPIAN_TO_XS_TYPE_MAPPINGS = generateAppianToXsTypeMappings();

  /**
   * Keys are bare local names with no namespace or prefix, such as "string" or "int". The returned
   * view cannot be modified.
   */
  public static Set<String> getXsdPrimitiveTypes() {
    return Collections.unmodifiableSet(XS_TO_APPIAN_TYPE_MAPPINGS.keySet());
  }

  /**
   * Several xs names share one Appian id, so the set removes the repeats. For example, all
   * thirteen integer names add INTEGER only once.
   */
  public static Set<Long> getAppianTypeIdsForXsdPrimitiveTypes() {
    Collection<Long> appianTypeIds = XS_TO_APPIAN_TYPE_MAPPINGS.values();
    Set<Long> uniqueIds = new HashSet<>();
    for (Long value : appianTypeIds) {
      uniqueIds.add(value);
    }
    return Collections.unmodifiableSet(uniqueIds);
  }

  /**
   * Only the seven Appian types in the reverse map appear here. VARIANT and LIST_OF_STRING can be
   * reached from xs names but are not included.
   */
  public static Set<Long> getPrimitiveTypes() {
    return Collections.unmodifiableSet(APPIAN_TO_XS_TYPE_MAPPINGS.keySet());
  }

  /** Adds some xmlschema types to the specified target map. */
  private static void generateXsToAppianTypeMappingsVariant(Map<String, Long> target) {
    target.put("anySimpleType", AppianTypeLong.VARIANT); //http://www.w3.org/TR/xmlschema-2/#anySimpleType
    target.put("anyType", AppianTypeLong.VARIANT);
  }
  
  /** Adds some xmlschema types to the specified target map. */
  private static void generateXsToAppianTypeMappingsString(Map<String, Long> target) {
    target.put("anyURI", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#anyURI
    target.put("base64Binary", AppianTypeLong.STRING); //http://www.w3.org/TR/xmlschema-2/#base64Binary
    target.put("duration", AppianTypeLong.STRING);     //http://www.w3.org/TR/xmlschema-2/#duration
    target.put("ENTITY", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#ENTITY
    target.put("gDay", AppianTypeLong.STRING);         //http://www.w3.org/TR/xmlschema-2/#gDay
    target.put("gMonth", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#gMonth
    target.put("gMonthDay", AppianTypeLong.STRING);    //http://www.w3.org/TR/xmlschema-2/#gMonthDay
    target.put("gYear", AppianTypeLong.STRING);        //http://www.w3.org/TR/xmlschema-2/#gYear
    target.put("gYearMonth", AppianTypeLong.STRING);   //http://www.w3.org/TR/xmlschema-2/#gYearMonth
    target.put("hexBinary", AppianTypeLong.STRING);    //http://www.w3.org/TR/xmlschema-2/#hexBinary
    target.put("ID", AppianTypeLong.STRING);           //http://www.w3.org/TR/xmlschema-2/#ID
    target.put("IDREF", AppianTypeLong.STRING);        //http://www.w3.org/TR/xmlschema-2/#IDREF
    target.put("language", AppianTypeLong.STRING);     //http://www.w3.org/TR/xmlschema-2/#language
    target.put("Name", AppianTypeLong.STRING);         //http://www.w3.org/TR/xmlschema-2/#Name
    target.put("NCName", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#NCName
    target.put("NMTOKEN", AppianTypeLong.STRING);      //http://www.w3.org/TR/xmlschema-2/#NMTOKEN
    target.put("NOTATION", AppianTypeLong.STRING);     //http://www.w3.org/TR/xmlschema-2/#NOTATION
    target.put("normalizedString", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#normalizedString
    target.put("QName", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#QName
    target.put("string", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#string
    target.put("token", AppianTypeLong.STRING);       //http://www.w3.org/TR/xmlschema-2/#token
  }

  /** Adds some xmlschema types to the specified target map. */
  private static void generateXsToAppianTypeMappingsInteger(Map<String, Long> target) {
    target.put("byte", AppianTypeLong.INTEGER);                //http://www.w3.org/TR/xmlschema-2/#byte
    target.put("int", AppianTypeLong.INTEGER);                 //http://www.w3.org/TR/xmlschema-2/#int
    target.put("integer", AppianTypeLong.INTEGER);             //http://www.w3.org/TR/xmlschema-2/#integer
    target.put("long", AppianTypeLong.INTEGER);                //http://www.w3.org/TR/xmlschema-2/#long
    target.put("negativeInteger", AppianTypeLong.INTEGER);     //http://www.w3.org/TR/xmlschema-2/#negativeInteger
    target.put("nonNegativeInteger", AppianTypeLong.INTEGER);  //http://www.w3.org/TR/xmlschema-2/#nonNegativeInteger
    target.put("nonPositiveInteger", AppianTypeLong.INTEGER);  //http://www.w3.org/TR/xmlschema-2/#nonPositiveInteger
    target.put("positiveInteger", AppianTypeLong.INTEGER);     //http://www.w3.org/TR/xmlschema-2/#positiveInteger
    target.put("short", AppianTypeLong.INTEGER);               //http://www.w3.org/TR/xmlschema-2/#short
    target.put("unsignedByte", AppianTypeLong.INTEGER);        //http://www.w3.org/TR/xmlschema-2/#unsignedByte
    target.put("unsignedInt", AppianTypeLong.INTEGER);         //http://www.w3.org/TR/xmlschema-2/#unsignedInt
    target.put("unsignedLong", AppianTypeLong.INTEGER);        //http://www.w3.org/TR/xmlschema-2/#unsignedLong
    target.put("unsignedShort", AppianTypeLong.INTEGER);       //http://www.w3.org/TR/xmlschema-2/#unsignedShort
  }

  /** Adds some xmlschema types to the specified target map. */
  private static void generateXsToAppianTypeMappingsDouble(Map<String, Long> target) {
    target.put("decimal", AppianTypeLong.DOUBLE);     //http://www.w3.org/TR/xmlschema-2/#decimal
    target.put("double", AppianTypeLong.DOUBLE);      //http://www.w3.org/TR/xmlschema-2/#double
    target.put("float", AppianTypeLong.DOUBLE);       //http://www.w3.org/TR/xmlschema-2/#float
  }


  /**
   * Generates a map of XML Schema types to Appian types.
   * Not all XML Schema types from http://www.w3.org/TR/xmlschema-2/ are supported.
   *
   * Should be updated in conjunction with generateAppianToXsTypeMappings
   */
  private static Map<String, Long> generateXsToAppianTypeMappings() {
    // Each helper puts distinct keys, so the call order does not change the result. A repeated key
    // in a later put would silently replace the earlier entry.
    Map<String, Long> result = new HashMap<>();
    generateXsToAppianTypeMappingsVariant(result);
    generateXsToAppianTypeMappingsString(result);
    generateXsToAppianTypeMappingsInteger(result);
    generateXsToAppianTypeMappingsDouble(result);

    result.put("boolean", AppianTypeLong.BOOLEAN); //http://www.w3.org/TR/xmlschema-2/#boolean
    result.put("date", AppianTypeLong.DATE);       //http://www.w3.org/TR/xmlschema-2/#date
    result.put("dateTime", AppianTypeLong.TIMESTAMP);  //http://www.w3.org/TR/xmlschema-2/#dateTime
    // The plural list forms map to LIST_OF_STRING, while their singular forms ENTITY, IDREF and
    // NMTOKEN map to STRING.
    result.put("ENTITIES", AppianTypeLong.LIST_OF_STRING); //http://www.w3.org/TR/xmlschema-2/#ENTITIES
    result.put("IDREFS", AppianTypeLong.LIST_OF_STRING); //http://www.w3.org/TR/xmlschema-2/#IDREFS
    result.put("NMTOKENS", AppianTypeLong.LIST_OF_STRING); //http://www.w3.org/TR/xmlschema-2/#NMTOKENS
    result.put("time", AppianTypeLong.TIME);       //http://www.w3.org/TR/xmlschema-2/#time
    return result;
  }

  /**
   *  Generates map of Appian types to XML Schema types.
   *  Not all XML Schema types from http://www.w3.org/TR/xmlschema-2/ are supported
   */
  private static Map<Long, QName> generateAppianToXsTypeMappings() {
    // Each Appian type gets one xs name on the way out. For example, INTEGER always becomes "int",
    // even though "long", "short" and others also read in as INTEGER.
    Map<Long, String> candidateResult = new HashMap<>();

    candidateResult.put(AppianTypeLong.STRING, "string");
    candidateResult.put(AppianTypeLong.INTEGER, "int");
    candidateResult.put(AppianTypeLong.DOUBLE, "double");
    candidateResult.put(AppianTypeLong.BOOLEAN, "boolean");

    candidateResult.put(AppianTypeLong.TIME, "time");
    candidateResult.put(AppianTypeLong.DATE, "date");
    candidateResult.put(AppianTypeLong.TIMESTAMP, "dateTime");

    Map<Long, QName> result = new HashMap<>();
    Set<QName> uniqueResults = new HashSet<>();

    for (Map.Entry<Long, String> entry : candidateResult.entrySet()) {
      // Names are always built in the 2001 namespace, even though isSchemaForSchemaNamespace also
      // accepts the 1999 and 2000/10 namespaces.
      QName value = new QName(SCHEMA_FOR_SCHEMA_URI_2001, entry.getValue());
      // QName equality compares both namespace and local part. A duplicate throws during class
      // initialization, so the class then fails to load. A repeated Appian key in candidateResult
      // would instead overwrite the earlier entry without being detected.
      if (!uniqueResults.add(value)) { // Each XML Schema type may be mapped from only one Appian type
        throw new IllegalStateException("Cannot have duplicate values in generateAppianToXsTypeMappings");
      }
      result.put(entry.getKey(), value);
    }

    return result;
  }

  /**
   * @param xsType   Name of the Schema-for-Schema type
   * @return         Long of the Appian type
   */
  public static Long getAppianType(String xsType) {
    // Lookup is by bare local name and is case-sensitive, so "ID" matches and "id" does not.
    // Unmapped names return null.
    return XS_TO_APPIAN_TYPE_MAPPINGS.get(xsType);
  }

  /**
   * @param appianType  Long identifying the Appian type
   * @return            QName of the XML Schema type
   */
  public static QName getXsType(Long appianType) {
    // Returns null for any Appian type without a reverse entry, including VARIANT and
    // LIST_OF_STRING.
    return APPIAN_TO_XS_TYPE_MAPPINGS.get(appianType);
  }

  /**
   * A null namespaceUri gives false, because the constants are the receivers of equals.
   */
  public static boolean isSchemaForSchemaNamespace(String namespaceUri) {
    return
        SCHEMA_FOR_SCHEMA_URI_2001.equals(namespaceUri)
        || SCHEMA_FOR_SCHEMA_URI_2000_10.equals(namespaceUri)
        || SCHEMA_FOR_SCHEMA_URI_1999.equals(namespaceUri);
  }

}
