package com.torneno.core;

/**
 * XSD data type constants.
 */
public final class CoreXsdDatatypeConstants {

  /**
   * XML Schema instance for data type instances.
   */
  public static final String INTERNAL_INSTANCE_PROPERTY_PREFIX = "@";

  /**
   * XML Schema instance for data type instance properties (XML attributes) node.
   */
  public static final String INSTANCE_PROPERTY_ATTRIBUTES = "@attributes";

  /**
   * XML Schema instance for data type instance properties (XML anyAttribute) node.
   */
  public static final String INSTANCE_PROPERTY_ANY_ATTRIBUTE = "@anyAttribute";

  /**
   * Like the other instance properties, this name starts with the "@" internal prefix.
   */
  public static final String INSTANCE_PROPERTY_NIL_ATTRIBUTE = "@nil";

  /**
   * Used for naming scalar types in XSD representation, appended to the name of a
   * PrimitiveType (e.g. STRING?list).
   */
  public static final String LIST_TYPE_NAME_SUFFIX = "?list";

  private CoreXsdDatatypeConstants() {
    // no instantiation
  }

}
