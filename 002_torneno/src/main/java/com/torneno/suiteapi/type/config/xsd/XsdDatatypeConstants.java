package com.torneno.suiteapi.type.config.xsd;

import com.torneno.core.CoreXsdDatatypeConstants;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * XSD data type constants of the public API.
 */
public final class XsdDatatypeConstants {

  /**
   * The names of the internal instance properties (XML attributes, anyAttribute and nil), which
   * are not XML names themselves.
   */
  public static final Set<String> INSTANCE_PROPERTY_RESERVED_NAMES = ImmutableSet.of(
      CoreXsdDatatypeConstants.INSTANCE_PROPERTY_ATTRIBUTES,
      CoreXsdDatatypeConstants.INSTANCE_PROPERTY_ANY_ATTRIBUTE,
      CoreXsdDatatypeConstants.INSTANCE_PROPERTY_NIL_ATTRIBUTE);

  private XsdDatatypeConstants() {
  }
}
