package com.torneno.core.util;

import com.torneno.type.AppianTypeLong;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Constants for plugin-related functions
 */
public final class PluginConstants {

    /**
     * Relative path to plugin resources
     */
    public static final String PLUGIN_WEBCONTENT_DIRECTORY = "_admin/webContent";

    /**
     * Relative path to plugin properties
     */
    public static final String PLUGIN_PROPERTIES_DIRECTORY = "_admin/pluginProperties";

    /**
     * Token to reference base URI of Appian instance
     */
    public static final String BASE_URI_TOKEN = "APPIAN_BASE_URL";

    /**
     * Expected source file types
     */
    public static final Set<String> SOURCE_FILE_TYPES = Collections.unmodifiableSet(
            new HashSet<String>() {{
                // Extensions are stored without a leading dot.
                this.add("html");
                this.add("htm");
            }}
    );

    private static final Map<String, Long> PLUGIN_COMPONENT_COMMON_INPUTS;
    private static final Set<String> COMMON_INPUT_NAMES_LOWERCASE;

    /**
     * Mapping of SDK major versions to supported SDK versions
     */
    public static final Map<String, String> VALID_SDK_VERSIONS;
    public static final String HIGHEST_SUPPORTED_SDK_VERSION;

    /**
     * Token to reference SDK deployment root uri
     */
    public static final String APPIAN_JS_SDK_URI = "APPIAN_JS_SDK_URI";

    static {
        // A LinkedHashMap keeps the inputs in insertion order when callers iterate over them.
        Map<String, Long> pluginComponentCommonInputs = new LinkedHashMap<>();
        pluginComponentCommonInputs.put("label", AppianTypeLong.STRING);
        pluginComponentCommonInputs.put("labelPosition", AppianTypeLong.STRING);
        pluginComponentCommonInputs.put("instructions", AppianTypeLong.STRING);
        pluginComponentCommonInputs.put("helpTooltip", AppianTypeLong.STRING);
        pluginComponentCommonInputs.put("required", AppianTypeLong.BOOLEAN);
        pluginComponentCommonInputs.put("disabled", AppianTypeLong.BOOLEAN);
        pluginComponentCommonInputs.put("validations", AppianTypeLong.LIST_OF_STRING);
        pluginComponentCommonInputs.put("height", AppianTypeLong.STRING);
        pluginComponentCommonInputs.put("showWhen", AppianTypeLong.BOOLEAN);
        PLUGIN_COMPONENT_COMMON_INPUTS = Collections.unmodifiableMap(pluginComponentCommonInputs);
        // Converting the whole set to lowercase once for quicker case-insensitive lookup.
        COMMON_INPUT_NAMES_LOWERCASE = PLUGIN_COMPONENT_COMMON_INPUTS.keySet()
                .stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    static {
        /*
        Supported version of SDKs.
         Store the validated versions in a TreeMap with major_version:version as the key: value pair,
         so that the last entry holds the highest supported version.
         */
        TreeMap<String, String> sdkVersions = new TreeMap<>();
        // Keys compare as strings, so the order is lexicographic. A major version "10" would sort
        // before "2", and HIGHEST_SUPPORTED_SDK_VERSION is taken from the last key in that order.
        sdkVersions.put("1", "1.0.1");
        sdkVersions.put("2", "2.5.0");
        sdkVersions.put("3", "3.1.0");
        VALID_SDK_VERSIONS = Collections.unmodifiableMap(sdkVersions);
        // lastEntry returns null on an empty map, so this block needs at least one version entry.
        HIGHEST_SUPPORTED_SDK_VERSION = sdkVersions.lastEntry().getValue();
    }

    private PluginConstants() { }

    public static Map<String, Long> getPluginComponentCommonInputs() {
        // The returned map is unmodifiable, and callers share the same instance.
        return PLUGIN_COMPONENT_COMMON_INPUTS;
    }

    public static boolean isCommonInput(String input) {
        // Matching ignores case, so "LABEL" and "Label" both match "label". A null input throws
        // NullPointerException.
        return COMMON_INPUT_NAMES_LOWERCASE.contains(input.toLowerCase());
    }
}
