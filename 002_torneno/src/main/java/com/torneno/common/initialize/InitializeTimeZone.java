package com.torneno.common.initialize;

import com.torneno.ap2.LocaleConfig;
import com.torneno.common.config.ConfigObject;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.globalization.TimeZoneLoader;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.portal.BackendTimeZone;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.portal.GlobalizationService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each registered time zone's JSON with its names still encoded; names are resolved per
 * locale only when read.
 */
public class InitializeTimeZone extends ConfigObject {

  /**
   * In-memory store of the JSON representation of each registered time
   * zone, keyed by time zone id.
   */
  private final Map<String, String> idToJson = new HashMap<>(1000);

  private static final Logger LOG = Logger.getLogger(InitializeTimeZone.class);

  /**
   * Returns the JSON representation of the time zone, with its encoded
   * names resolved for the given locale.
   * 
   * @param timeZoneId
   *          string representation of the backend time zone.
   * @param locale
   *          locale used to resolve the time zone names.
   * @return JSONified string representation of the backend time zone.
   */
  public String getTimeZoneInfoAsJson(String timeZoneId, Locale locale) {
    try {
      String stored = idToJson.get(timeZoneId);
      if (stored == null) {
        return null;
      }
      JSONObject json = new JSONObject(stored);
      if (json.has("names")) {
        JSONArray names = json.getJSONArray("names");

        for (int i = 0; i < names.length(); ++i) {
          LocaleString localeString = new LocaleString(names.getString(i));
          // The names are replaced in a copy parsed from the stored string, so the stored JSON
          // keeps its encoded names for other locales.
          names.put(i, localeString.get(locale));
        }

        return json.put("names", names).toString();

      }
    } catch (JSONException e) {
      LOG.warn("There was a problem while retrieving the time zone information for the timeZoneId: " + timeZoneId);
    }

    // Used when there is no "names" key or a name fails to parse; the names are then returned
    // still encoded.
    return idToJson.get(timeZoneId);
  }

  @Override
  public void finish() throws Exception {
    // Register every loaded time zone with the globalization service and
    // keep its JSON representation.
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    final GlobalizationService gs = ServiceLocator.getGlobalizationService(sc);

    // Get supported locales
    LocaleConfig localeConfig = ConfigObjectRepository.getConfigObject(LocaleConfig.class);

    // Load the timezone data
    TimeZoneLoader timeZoneLoader = new TimeZoneLoader(localeConfig.getSupportedLocales());
    timeZoneLoader.loadRegisteredTimeZones(new TimeZoneLoader.TimeZoneListener() {
      @Override
      public void timeZoneAdded(BackendTimeZoneSimple tz) {
        // Each zone is registered with the globalization service before its JSON is stored.
        gs.setTimeZone(tz);
        JSONObject json = new JSONObject();

        if (tz instanceof BackendTimeZone) {
          BackendTimeZone btz = (BackendTimeZone) tz;
          Timestamp[] ts = btz.getTransitions();
          Integer[] offsets = btz.getTransitionsOffset();
          // Transitions are stored as a flat list of pairs: UTC hour, then offset from std_offset
          // in minutes. With no transitions the key is left absent, unlike the empty array of the
          // other branch.
          for (int i = 0, index = ts.length; i < index; ++i) {
            // Store the timestamp as UTC hours.
            json.accumulate("transitions", ts[i].getTime() / 1000 / 3600);
            // Store offset from std_offset in minutes.
            int offset = offsets[i] - tz.getRawOffset();
            if (offset != 0) {
              // For example, 3,600,000 ms above the raw offset gives 60 minutes.
              offset /= 1000 * 60;
            }
            json.accumulate("transitions", offset);
          }
        } else {
          json.put("transitions", new JSONArray());
        }

        json.put("id", tz.getId());
        // The order is short standard, long standard, short daylight, then long daylight; readers
        // index into this array.
        json.put("names", new JSONArray().put(tz.getShortStandard().toEncodedString())
            .put(tz.getLongStandard().toEncodedString()).put(tz.getShortDaylight().toEncodedString())
            .put(tz.getLongDaylight().toEncodedString()));
        // For example, a raw offset of -18,000,000 ms gives -300.
        json.put("std_offset", tz.getRawOffset() / 1000 / 60);
        idToJson.put(tz.getId(), json.toString());
      }
    });
  }
}
