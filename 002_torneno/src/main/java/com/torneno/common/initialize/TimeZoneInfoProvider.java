/*
 * Loads every registered time zone once, after construction, and then serves per-zone JSON. init
 * builds a loader for the supported locales and hands it two listeners. One listener fills
 * idToJson and the other passes zone data to the four backend services along with canAccess. The
 * available ids are copied from idToJson's keys only after loading finishes. getTimeZoneInfoAsJson
 * returns the stored JSON with each "names" entry resolved for the requested locale. Both getters
 * depend on init having run; before that availableTimeZoneIds is null.
 */
package com.torneno.common.initialize;

import com.torneno.ap2.LocaleConfig;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.globalization.TimeZoneLoader;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.suiteapi.common.LocaleString;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.ibm.icu.util.TimeZone;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeZoneInfoProvider {
  private static final Logger LOG = Logger.getLogger(TimeZoneInfoProvider.class);

  /**
   * Expected size is only a sizing hint; the map grows past it as needed.
   */
  private final Map<String, String> idToJson = Maps.newHashMapWithExpectedSize(650);

  private final ExtendedDiscussionMetadataService dmcs;

  private final ExtendedProcessDesignService pds;

  private final ExtendedProcessExecutionService pes;

  private final OceanService pas;

  private final boolean canAccess;

  private String[] availableTimeZoneIds;

  public TimeZoneInfoProvider(
          ExtendedDiscussionMetadataService dmcs,
          ExtendedProcessDesignService pds,
          ExtendedProcessExecutionService pes,
          OceanService pas,
          boolean canAccess) {
    this.dmcs = Preconditions.checkNotNull(dmcs);
    this.pds = Preconditions.checkNotNull(pds);
    this.pes = Preconditions.checkNotNull(pes);
    this.pas = Preconditions.checkNotNull(pas);
    this.canAccess = canAccess;
  }

  @PostConstruct
  public void init() throws Exception {
    LocaleConfig localeConfig = ConfigObjectRepository.getConfigObject(LocaleConfig.class);
    TimeZoneLoader timeZoneLoader = new TimeZoneLoader(localeConfig.getSupportedLocales());

    // Both listeners get the same ICU time-zone data version.
    String timezoneVersion = TimeZone.getTZDataVersion();

    TimeZoneLoader.TimeZoneListener jsonTimeZoneListener = new JsonTimeZoneListener(idToJson, timezoneVersion);
    TimeZoneLoader.TimeZoneListener defaultTimeZoneListener = new BackendTimeZoneListener(dmcs, pds, pes, pas, canAccess, timezoneVersion);

    timeZoneLoader.loadRegisteredTimeZones(new TimeZoneLoader.TimeZoneListener[] { jsonTimeZoneListener, defaultTimeZoneListener });
    Set<String> timeZoneKeySet = idToJson.keySet();
    // The ids come from a HashMap key set, so their order is not specified.
    availableTimeZoneIds = timeZoneKeySet.toArray(new String[timeZoneKeySet.size()]);

  }

  public String getTimeZoneInfoAsJson(String timeZoneId, Locale locale) {
    try {
      String source = idToJson.get(timeZoneId);
      if (source == null) {
        // An unknown id, or null, gives null.
        return null;
      }
      JSONObject json = new JSONObject(source);
      if (json.has("names")) {
        JSONArray names = json.getJSONArray("names");
        for (int i = 0; i < names.length(); i++) {
          // Each stored name is parsed as a LocaleString and replaced in place by its text for the
          // locale.
          LocaleString localeString = new LocaleString(names.getString(i));
          names.put(i, localeString.get(locale));

        }
        return json.put("names", names).toString();
      }
    }
    catch (JSONException e) {
      LOG.warn("There was a problem while retrieving the time zone information for the timeZoneId: " + timeZoneId);
    }
    // Reached when the JSON has no "names" key, or after a JSONException. Either way the stored
    // text is returned unlocalized.
    return idToJson.get(timeZoneId);
  }

  public String[] getAvailableTimeZoneIDs() {
    // Returns a copy, so callers cannot change the cached array.
    return Arrays.copyOf(availableTimeZoneIds, availableTimeZoneIds.length);
  }

}
