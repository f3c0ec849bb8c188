package com.torneno.common.config;

import com.torneno.common.initialize.TimeZoneInfoProvider;
import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TimeZoneConfiguration extends AbstractConfiguration {

  private final ImmutableMultimap<String, String> immutableDefaultTZs;
  private final Set<String> availableIDs;

  /**
   * availableIDs is read once from the TimeZoneInfoProvider bean, so the application context must
   * be ready before construction.
   */
  public TimeZoneConfiguration() {
    super("conf.timezones");
    immutableDefaultTZs = setUpDefaultMap();
    availableIDs =
        new HashSet<String>(Arrays.asList(ApplicationContextHolder.getBean(TimeZoneInfoProvider.class).getAvailableTimeZoneIDs()));
  }

  /**
   * Looks at the timezone IDs configured under the locale key. If the configured list
   * is empty, uses the default entries for select priority locales.
   * Then checks the list against the available time zone IDs.
   */
  public List<String> getTimeZones(String locale) {
    // Locale text is used as is in the key, e.g. "en_US" reads "locales.en_US".
    List<String> tzList = getList("locales." + locale);
    // Only an empty configured list falls back to the built-in defaults. A locale with no defaults
    // gets an empty collection.
    if (tzList.isEmpty()) {
      return returnValidIDs(locale, new ArrayList<String>(immutableDefaultTZs.get(locale)));
    }
    return returnValidIDs(locale, tzList);
  }

  /*
   * Removes the IDs that are not available and returns the same list.
   * 
   * @param listToCheck timezone IDs to check
   * @return the valid id's
   */
  private List<String> returnValidIDs (String locale, List<String> listToCheck) {
    // Filters in place and returns the same list object, keeping the order of the surviving IDs.
    Iterator<String> it = listToCheck.iterator();
    while (it.hasNext()) {
      String s = it.next();
      if (!availableIDs.contains(s)) {
        /* If we find a bad ID, remove it */
        it.remove();
      }
    }
    return listToCheck;
  }


  /*
   * Set up a list of supported locales and the timezone IDs recommended at display.
   * 
   * @return an immutable multimap of default locales/timeZone IDs to deliver
   */
  private static ImmutableMultimap<String, String> setUpDefaultMap() {
    // Keys are "language_country", e.g. Locale.US gives "en_US", Locale.UK gives "en_GB" and
    // CANADA_FRENCH gives "fr_CA". Each key keeps its insertion order, listed west to east.
    ImmutableMultimap.Builder<String, String> builder = new ImmutableMultimap.Builder<String, String>();
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "Pacific/Honolulu");
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "America/Anchorage");
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "America/Los_Angeles");
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "America/Denver");
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "America/Chicago");
    builder.put(Locale.US.getLanguage() + "_" + Locale.US.getCountry(), "America/New_York");
    builder.put(Locale.UK.getLanguage() + "_" + Locale.UK.getCountry(), "Europe/London");
    builder.put("es_MX", "Mexico/BajaNorte");
    builder.put("es_MX", "America/Chihuahua");
    builder.put("es_MX", "America/Mexico_City");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "America/Vancouver");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "Canada/Mountain");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "Canada/Central");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "America/Toronto");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "Canada/Atlantic");
    builder.put(Locale.CANADA_FRENCH.getLanguage() + "_" + Locale.CANADA_FRENCH.getCountry(), "Canada/Newfoundland");
    return builder.build();
  }
}
