/*
 * Declares lookups of enum types keyed by qualified XML name: a membership test, the allowed
 * values, value checking and the backing class.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.portable.cdt.AppianEnum;

import javax.xml.namespace.QName;

public interface EnumProvider {

  Class<? extends AppianEnum> getEnumClass(QName enumCdt);

  String[] getEnumValues(QName enumCdt);

  boolean isEnumCdt(QName cdt);

  boolean isValidValueForEnum(QName enumCdt, String value);

}
