/*
 * Translates a fixed set of legacy lowercase system rule names into their current identifiers
 * through an unmodifiable map built once at class load. Lookup is exact, so callers must pass the
 * lowercase form; null input and unknown names both yield null.
 */
package com.torneno.core.expr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps legacy lowercase system rule names to their current lowercase UUIDs.
 */
public final class LegacySystemRuleUuidConverter {

  private static final Map<String, String> LEGACY_RULE_UUIDS = initializeMap();

  private static Map<String, String> initializeMap() {
    final Map<String, String> map = new HashMap<>();
    // Most entries only add the system_sysrules_ prefix, but some also change the name, such as
    // dropdownmenubutton gaining appdesigner_ and util_applicationicon becoming plural.
    map.put("appdesigner_newdatastore_view", "system_sysrules_appdesigner_newdatastore_view");
    map.put("buttonarraylayout", "system_sysrules_buttonarraylayout");
    map.put("buttonlayout", "system_sysrules_buttonlayout");
    map.put("buttonwidget", "system_sysrules_buttonwidget");
    map.put("buttonwidgetsubmit", "system_sysrules_buttonwidgetsubmit");
    map.put("dropdownmenubutton", "system_sysrules_appdesigner_dropdownmenubutton");
    map.put("example_signature_image", "system_sysrules_expd_examplesignatureimage");
    map.put("imagewrapper", "system_sysrules_imagewrapper");
    map.put("sapinvoke", "system_sysrules_sapinvoke");
    map.put("sapinvokewriter", "system_sysrules_sapinvokewriter");
    map.put("toolbarlayout", "system_sysrules_toolbarlayout");
    map.put("toolbarlayout_padded", "system_sysrules_toolbarlayout_padded");
    map.put("userui_loadgivekudos", "system_sysrules_userui_loadgivekudosmodal");
    map.put("util_applicationicon", "system_sysrules_util_applicationicons");
    return Collections.unmodifiableMap(map);
  }

  private LegacySystemRuleUuidConverter() {
    // hide constructor
  }

  public static String getLowercaseUuid(String legacyLowercaseUuid) {
    return legacyLowercaseUuid == null ? null : LEGACY_RULE_UUIDS.get(legacyLowercaseUuid);
  }

  // package-private access to the whole mapping
  static Map<String, String> getLegacyRuleUuidsMapping() {
    // Returns the same unmodifiable map, so callers in the package cannot change it.
    return LEGACY_RULE_UUIDS;
  }
}
