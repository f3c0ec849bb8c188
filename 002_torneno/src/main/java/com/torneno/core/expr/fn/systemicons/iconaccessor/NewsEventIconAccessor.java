package com.torneno.core.expr.fn.systemicons.iconaccessor;

import com.torneno.services.ServiceContext;
import com.torneno.core.expr.portable.cdt.NewsEventIconColor;
import com.torneno.core.expr.portable.cdt.NewsEventIconOption;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The map key is iconName_colorName, so every option is paired with every color.
 */
public final class NewsEventIconAccessor extends AbstractIconAccessor {

  private static final String NEWS_EVENT_PREFIX = "ICON_NEWS_EVENT";
  private static final NewsEventIconAccessor INSTANCE = new NewsEventIconAccessor();

  private NewsEventIconAccessor() {
  }

  public static NewsEventIconAccessor getInstance() {
    // Initialization is lazy here, on each getInstance call, and only the first call does any
    // work.
    INSTANCE.initialize();
    return INSTANCE;
  }

  /**
   * Iterates through all the News Event Icon Options and News Event Icon Colors and generates a map where the key is iconName_colorName and the value is
   * UUID.
   * 
   * @return The string-to-string icon map.
   */
  @Override
  protected Map<String, String> initializeNameToUuidMap() {
    Map<String, String> contentNamesToUuids = Maps.newHashMap();

    String fullUuidPrefix = getFullUuidPrefix();
    for (NewsEventIconOption iconOption : NewsEventIconOption.values()) {
      String iconName = iconOption.toString();
      for (NewsEventIconColor iconColor : NewsEventIconColor.values()) {
        String colorName = iconColor.toString();
        // For example, icon name N and color C give the key N_C and the UUID
        // SYSTEM_CONTENT_ICON_NEWS_EVENT_N_C.
        String nameAndColorName = joinWithUnderscore(iconName, colorName);
        String uuid = joinWithUnderscore(fullUuidPrefix, nameAndColorName);
        contentNamesToUuids.put(nameAndColorName, uuid);
      }
    }

    return contentNamesToUuids;
  }

  /**
   * Retrieve the ID of a news event icon. If the content ID is invalid, returns INVALID_ICON.
   * 
   * @return The content ID.
   */
  public final Integer getContentId(String name, String color, ServiceContext sc) {
    // Joins the pieces into the same name_color key used when building the map. A pair that was
    // never built returns the invalid id.
    String nameAndColorName = joinWithUnderscore(name, color);
    return getContentId(nameAndColorName, sc);
  }

  @Override
  protected String getSpecificUuidPrefix() {
    return NEWS_EVENT_PREFIX;
  }

}
