package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;

import java.util.Locale;

/**
 * The names the designer shows for types: the friendly name of the type's name, or the type's
 * name itself.
 */
public final class FriendlyTypeNames {

  private FriendlyTypeNames() {
  }

  public static String getFriendlyTypeName(long typeId, Locale locale) {
    return GetFriendlyNameAppianInternal.getFriendlyName(Type.getType(typeId).getTypeName(), locale);
  }
}
