package com.torneno.common.fontawesome;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Font Awesome icons that interfaces can show, read once from the icon list on the classpath.
 * Each icon has an id and one or more names: its aliases first and its official name last. Each
 * name is a raw name, the icon's CSS class without the "fa-" prefix such as "arrow-left", and a
 * friendly name, the raw name as words such as "Arrow Left".
 */
public final class FontAwesomeIconResource {

  private static final String ICON_LIST = "/com/torneno/common/fontawesome/font-awesome-icons.txt";

  private static List<FontAwesomeIconInfoContainer> allIcons;
  private static Map<String, FontAwesomeIconInfoContainer> nameToInfo;
  private static Map<String, FontAwesomeIconInfoContainer> idToInfo;
  private static Map<String, FontAwesomeIconInfoContainer> friendlyNameToInfo;

  private FontAwesomeIconResource() {
  }

  /**
   * A raw name and its friendly name.
   */
  public static final class FontAwesomeRawAndFriendlyName {
    private final String rawName;
    private final String friendlyName;

    public FontAwesomeRawAndFriendlyName(String rawName, String friendlyName) {
      this.rawName = rawName;
      this.friendlyName = friendlyName;
    }

    public String getRawName() {
      return rawName;
    }

    public String getFriendlyName() {
      return friendlyName;
    }
  }

  /**
   * One icon: its id and its names, aliases first and the official name last.
   */
  public static final class FontAwesomeIconInfoContainer {
    private final String iconId;
    private final List<FontAwesomeRawAndFriendlyName> iconRawAndFriendlyNames;

    public FontAwesomeIconInfoContainer(String iconId, List<FontAwesomeRawAndFriendlyName> iconRawAndFriendlyNames) {
      this.iconId = iconId;
      this.iconRawAndFriendlyNames = Collections.unmodifiableList(iconRawAndFriendlyNames);
    }

    public String getIconId() {
      return iconId;
    }

    public List<FontAwesomeRawAndFriendlyName> getIconRawAndFriendlyNames() {
      return iconRawAndFriendlyNames;
    }
  }

  /** Every icon, in the order of the icon list. */
  public static List<FontAwesomeIconInfoContainer> getAllIconList() {
    load();
    return allIcons;
  }

  /** Every raw name, aliases included, mapped to its icon. */
  public static Map<String, FontAwesomeIconInfoContainer> getNameToInfoMap() {
    load();
    return nameToInfo;
  }

  /** The friendly names of every icon, aliases included. */
  public static List<String> getFriendlyNames() {
    load();
    return new ArrayList<>(friendlyNameToInfo.keySet());
  }

  /**
   * The official name of the icon with the given id.
   *
   * @throws AppianRuntimeException when no icon has that id
   */
  public static FontAwesomeRawAndFriendlyName getOfficialFontAwesomeName(String iconId) {
    load();
    FontAwesomeIconInfoContainer info = iconId == null ? null : idToInfo.get(iconId);
    if (info == null) {
      throw new AppianRuntimeException(ErrorCode.FONT_AWESOME_INVALID_CLASS);
    }
    return getOfficialFontAwesomeName(info);
  }

  public static FontAwesomeRawAndFriendlyName getOfficialFontAwesomeName(FontAwesomeIconInfoContainer info) {
    List<FontAwesomeRawAndFriendlyName> names = info.getIconRawAndFriendlyNames();
    return names.get(names.size() - 1);
  }

  /** The id of the icon one of whose friendly names is given, or null when there is none. */
  public static String getIconIdFromIconName(String friendlyName) {
    load();
    FontAwesomeIconInfoContainer info = friendlyName == null ? null : friendlyNameToInfo.get(friendlyName);
    return info == null ? null : info.getIconId();
  }

  /**
   * The official friendly name of the icon one of whose friendly names is given, or null when
   * there is none.
   */
  public static String getOfficialNameFromFriendlyName(String friendlyName) {
    load();
    FontAwesomeIconInfoContainer info = friendlyName == null ? null : friendlyNameToInfo.get(friendlyName);
    return info == null ? null : getOfficialFontAwesomeName(info).getFriendlyName();
  }

  /**
   * "arrow-left" gives "Arrow Left".
   */
  static String toFriendlyName(String rawName) {
    StringBuilder sb = new StringBuilder();
    for (String word : rawName.split("-")) {
      if (word.isEmpty()) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
    }
    return sb.toString();
  }

  /**
   * Reads the icon list: one icon a line, its id then its raw names separated by white space,
   * the official name last. Blank lines and lines starting with '#' are skipped.
   */
  private static synchronized void load() {
    if (allIcons != null) {
      return;
    }
    List<FontAwesomeIconInfoContainer> icons = new ArrayList<>();
    Map<String, FontAwesomeIconInfoContainer> byName = new LinkedHashMap<>();
    Map<String, FontAwesomeIconInfoContainer> byId = new LinkedHashMap<>();
    Map<String, FontAwesomeIconInfoContainer> byFriendlyName = new LinkedHashMap<>();
    try (InputStream in = FontAwesomeIconResource.class.getResourceAsStream(ICON_LIST)) {
      if (in == null) {
        throw new IllegalStateException("Unable to find the icon list " + ICON_LIST);
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        String[] fields = line.split("\\s+");
        List<FontAwesomeRawAndFriendlyName> names = new ArrayList<>();
        for (int i = 1; i < fields.length; i++) {
          names.add(new FontAwesomeRawAndFriendlyName(fields[i], toFriendlyName(fields[i])));
        }
        if (names.isEmpty()) {
          continue;
        }
        FontAwesomeIconInfoContainer info = new FontAwesomeIconInfoContainer(fields[0], names);
        icons.add(info);
        byId.put(info.getIconId(), info);
        for (FontAwesomeRawAndFriendlyName name : names) {
          byName.put(name.getRawName(), info);
          byFriendlyName.put(name.getFriendlyName(), info);
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read the icon list " + ICON_LIST, e);
    }
    nameToInfo = Collections.unmodifiableMap(byName);
    idToInfo = Collections.unmodifiableMap(byId);
    friendlyNameToInfo = Collections.unmodifiableMap(byFriendlyName);
    allIcons = Collections.unmodifiableList(icons);
  }
}
