package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.cdt.AppianEnum;
import com.torneno.core.expr.portable.environment.EnumProvider;

import javax.xml.namespace.QName;

/**
 * No type is treated as an enum. getEnumValues gives an empty array, never null, and there is no
 * enum class nor valid enum value.
 */
public class MinimalEnumProvider implements EnumProvider {

  @Override
  public boolean isEnumCdt(QName typeQName) {
      return false;
  }

  @Override
  public String[] getEnumValues(QName typeQName) {
      return new String[0];
  }

  @Override
  public Class<? extends AppianEnum> getEnumClass(QName typeQName) {
      return null;
  }

  @Override
  public boolean isValidValueForEnum(QName typeQName, String value) {
      return false;
  }
}
