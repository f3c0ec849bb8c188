/*
 * Builds an icon accessor from an enum. Each constant's string form is an icon name, mapped to a
 * UUID made by joining the full prefix and that name with underscores.
 */
package com.torneno.core.expr.fn.systemicons.iconaccessor;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class SimpleIconAccessor<E extends Enum<E>> extends AbstractIconAccessor {

  private final E[] iconValues;
  private final String prefix;

  protected SimpleIconAccessor(Class<E> type, String prefix) {
    this.iconValues = type.getEnumConstants();
    this.prefix = prefix;
    // This must come after both assignments, because initialize calls initializeNameToUuidMap and
    // getSpecificUuidPrefix, which read iconValues and prefix.
    super.initialize();
  }

  @Override
  protected Map<String, String> initializeNameToUuidMap() {
    Map<String, String> contentNamesToUuids = Maps.newHashMap();

    String fullUuidPrefix = getFullUuidPrefix();
    for (E iconOption : iconValues) {
      String iconName = iconOption.toString();
      String uuid = joinWithUnderscore(fullUuidPrefix, iconName);
      contentNamesToUuids.put(iconName, uuid);
    }

    return contentNamesToUuids;
  }

  @Override
  protected String getSpecificUuidPrefix() {
    return prefix;
  }

}
