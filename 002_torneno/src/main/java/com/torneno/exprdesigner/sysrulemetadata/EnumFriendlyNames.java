package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;

import java.util.Locale;

/**
 * The names the designer shows for the values of enumerated types: the friendly name of
 * TYPE.VALUE, or the value itself.
 */
public final class EnumFriendlyNames {

  private EnumFriendlyNames() {
  }

  public static String getEnumFriendlyName(Type enumType, String value, Locale locale) {
    String key = enumType.getTypeName() + "." + value;
    String friendlyName = GetFriendlyNameAppianInternal.getFriendlyName(key, locale);
    return key.equals(friendlyName) ? value : friendlyName;
  }
}
