/*
 * Singleton accessor for indicator icons: its names are the SystemIconOption constants and its
 * UUIDs use the ICON_INDICATOR prefix, with the map built once when INSTANCE is constructed.
 */
package com.torneno.core.expr.fn.systemicons.iconaccessor;

import com.torneno.core.expr.portable.cdt.SystemIconOption;

public final class IconIndicatorAccessor extends SimpleIconAccessor<SystemIconOption> {

  private static final String INDICATOR_PREFIX = "ICON_INDICATOR";
  private static final IconIndicatorAccessor INSTANCE = new IconIndicatorAccessor();

  public static IconIndicatorAccessor getInstance() {
    return INSTANCE;
  }

  private IconIndicatorAccessor() {
    super(SystemIconOption.class, INDICATOR_PREFIX);
  }

}
