/*
 * Resolves chart colors for the cast subclasses. A color is accepted as the literal ACCENT, as a
 * '#' code of three or six hex digits, or as a name from a fixed twelve-entry table matched
 * case-insensitively. getHexForColorNamed does the lookup, and getCommaSeparatedColorList supplies
 * error text. isValidColor and getColors are public.
 */
package com.torneno.core.type.chart_color;

import com.torneno.core.type.Cast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class CastToChartColor extends Cast {
  /**
   * COLORS and HEX are parallel arrays: entry i of each forms one pair, so both must keep the same
   * length and order, which colorToHex checks for length.
   */
  private static final String COLORS[] = {"BLUEGRAY",  "GREEN",    "GOLD",   "ORANGE", "PURPLE",   "RED",      "SKYBLUE",    "LIMEGREEN", "YELLOW",   "AMBER",    "PINK",     "VIOLETRED"};
  private static final String   HEX[] = {"#619ED6", "#6BA547", "#F7D027", "#E48F1B", "#B77EA3", "#E64345", "#60CEED", "#9CF168",   "#F7EA4A", "#FBC543", "#FFC9ED", "#E6696E"};

  private static Map<String,String> colorToHex() {
    Map<String,String> colorToHex = new HashMap<String,String>();
    final int length = COLORS.length;
    if (length != HEX.length) {
      throw new RuntimeException("Mismatch between COLORS length ("+length+") and HEX length ("+HEX.length+")");
    }

    for (int i = 0; i < length; ++i) {
      COLORS[i] = COLORS[i].toUpperCase();
      HEX[i]    = HEX[i].toUpperCase();
      colorToHex.put(COLORS[i], HEX[i]);
    }

    return colorToHex;

  }

  private static final Map<String,String> colorToHex = colorToHex();

  static String getHexForColorNamed(String color) {
    if (color == null || color.length() == 0) {
      return null;
    }
    // ACCENT matches case-sensitively, unlike table names, so "accent" falls through to the table
    // lookup and yields null.
    if ("ACCENT".equals(color)) {
      return color;
    }

    if (color.charAt(0) == '#') {
      final String sixDigitColorRegex = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
      if (color.matches(sixDigitColorRegex)) {
        return color;
      } else {
        return null;
      }
    }

    // not a hex color, so look the name up in the color table
    return colorToHex.get(color.toUpperCase(Locale.ROOT));
  }

  public static boolean isValidColor(String color) {
    // Null or empty counts as valid, matching the casts that turn empty names into null rather
    // than throwing.
    if (color == null || color.length() == 0) {
      return true;
    }
    return getHexForColorNamed(color) != null;
  }

  static String getCommaSeparatedColorList() {
    StringBuilder sb = new StringBuilder();
    for (String color : COLORS) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append('"').append(color).append('"');
    }
    return sb.toString();
  }

  public static Set<String> getColors() {
    return colorToHex.keySet();
  }
}
