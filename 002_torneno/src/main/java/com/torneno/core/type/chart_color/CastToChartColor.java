package com.torneno.core.type.chart_color;

import com.torneno.core.type.Cast;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base class for casting from a string or list of strings to a PredefinedChartColor, which will always be stored as
 * a hex code.
 */
public abstract class CastToChartColor extends Cast {

    /**
     * Keys must stay upper case, because lookups upper-case the input first. ImmutableMap keeps
     * insertion order, so error messages list colors in this order.
     */
    private final static Map<String, String> colorToHex = ImmutableMap.<String, String> builder()
        .put("SKYBLUE"   , "#60CEED")
        .put("YELLOW"    , "#F7EA4A")
        .put("LIMEGREEN" , "#9CF168")
        .put("GOLD"      , "#F7D027")
        .put("GREEN"     , "#6BA547")
        .put("PINK"      , "#FFC9ED")
        .put("AMBER"     , "#FBC543")
        .put("BLUEGRAY"  , "#619ED6")
        .put("PURPLE"    , "#B77EA3")
        .put("ORANGE"    , "#E48F1B")
        .put("RED"       , "#E64345")
        .put("VIOLETRED" , "#E6696E")
      .build();

    /**
     * Gets the hex code for a named color.
     *
     * @param color a named color, matched case-insensitively
     * @return a "#"-prefixed six digit hex code, or null if the name is unknown
     */
    static String getHexForColorNamed(String color) {
        // Upper-casing the input gives case-insensitive matching: "skyBlue" finds "#60CEED". Null
        // is looked up unchanged and gives null.
        final String lookupKey = (color != null ? color.toUpperCase(Locale.ROOT) : color);
        return colorToHex.get(lookupKey);
    }

    /**
     * Returns true if the supplied string is empty or a valid predefined color name.
     *
     * @param color a named color
     * @return true if the string is null or empty, or the name matches one of the known colors
     */
    public static boolean isValidColor(final String color) {
        // Null or empty counts as valid "no color", even though getHexForColorNamed returns null
        // for it.
        if(Strings.isNullOrEmpty(color)) {
            return true;
        }
        return getHexForColorNamed(color) != null;
    }

    /**
     * Returns a comma-separated list of all colors as quoted strings.
     * @return a comma-separated list of all colors as quoted strings
     */
    static String getCommaSeparatedColorList() {
        // Each name is wrapped in double quotes and joined with ", ". This gives "SKYBLUE",
        // "YELLOW", and so on, in map order.
        Function<String, String> quoter = new Function<String, String>() {
            @Override
            public String apply(String input) {
                return "\"" + input + "\"";
            }
        };
        Iterable<String> quotedColors = Iterables.transform(getColors(), quoter);
        String colorsCommaSeparated = Joiner.on(", ").join(quotedColors);
        return colorsCommaSeparated;
    }

    /**
     * Gets the set of all color names.
     *
     * @return the set of all color names
     */
    public static Set<String> getColors() {
        // The returned view comes from an ImmutableMap, so callers cannot change the color table
        // through it.
        return colorToHex.keySet();
    }

}
