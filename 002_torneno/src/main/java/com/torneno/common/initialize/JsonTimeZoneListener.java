/*
 * Time zone loader listener that serializes each added zone to a JSON string and stores it in the
 * supplied map under the zone id, replacing any earlier entry with that id. The JSON holds the id,
 * four encoded names, the standard offset in minutes and a flat transitions list. The version
 * setter does nothing here.
 */
package com.torneno.common.initialize;

import com.torneno.globalization.TimeZoneLoader;
import com.torneno.suiteapi.portal.BackendTimeZone;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTimeZoneListener extends TimeZoneLoader.TimeZoneListener {

  final Map<String, String> idToJson;
  final String timezoneVersion;

  public JsonTimeZoneListener(Map<String, String> idToJson, String timezoneVersion) {
    this.idToJson = idToJson;
    this.timezoneVersion = timezoneVersion;
  }

  public void setTimeZoneVersion() {
    // do nothing
  }

  public void timeZoneAdded(BackendTimeZoneSimple tz) {
    JSONObject json = new JSONObject();
    if (tz instanceof BackendTimeZone) {
      final BackendTimeZone btz = (BackendTimeZone) tz;
      final Timestamp[] ts = btz.getTransitions();
      final Integer[] offsets = btz.getTransitionsOffset();
      // Each transition appends two values: its time in whole hours since the epoch, truncated,
      // and its offset above the raw offset in minutes. For example, 3,600,000 ms above raw gives
      // 60.
      for (int i = 0, index = ts.length; i < index; i++) {
        json.accumulate("transitions", ts[i].getTime() / 1000 / 60 / 60);

        int offset = offsets[i] - tz.getRawOffset();
        if (offset != 0)
          offset = (offset / 1000 / 60);

        json.accumulate("transitions", offset);
      }
    }
    else {
      // Zones that are not BackendTimeZone get an empty transitions array.
      json.put("transitions", new JSONArray());
    }

    json.put("id", tz.getId());
    json.put("names", new JSONArray()
      .put(tz.getShortStandard().toEncodedString())
      .put(tz.getLongStandard().toEncodedString())
      .put(tz.getShortDaylight().toEncodedString())
      .put(tz.getLongDaylight().toEncodedString())
    );

    // Integer division turns milliseconds into minutes, so -18,000,000 becomes -300.
    json.put("std_offset", tz.getRawOffset() / 1000 / 60);

    idToJson.put(tz.getId(), json.toString());
  }
}
