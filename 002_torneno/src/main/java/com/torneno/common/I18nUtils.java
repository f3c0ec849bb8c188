package com.torneno.common;

import com.torneno.ap2.DateTimeConfig;
import com.torneno.ap2.LocaleConfig;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.config.TimeZoneConfiguration;
import com.torneno.common.initialize.TimeZoneInfoProvider;
import com.torneno.globalization.CalendarUtils;
import com.torneno.i18n.LocaleUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.LocaleSetting;
import com.torneno.suiteapi.portal.SiteLocaleSettings;
import com.torneno.util.BundleUtils;
import com.torneno.util.TimeZoneUtils;
import com.google.common.annotations.VisibleForTesting;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Static helpers that put locale, date/time format and time zone choices into sessions and
 * requests, and match request locales against the supported set.
 */
public class I18nUtils {

  private static final Logger LOG                                  = Logger.getLogger(I18nUtils.class);
  private static final String UI_FRAMEWORK_TEXT_BUNDLE_PATH        = "text.jsp.framework.js.i18n";
  private static final String KEY_UI_DELIMITER                     = "uiDelimiter";
  private static final String KEY_DATETIME_SEPARATOR               = "datetimeSeparator";
  private static final String RIGHT_TO_LEFT                        = "rtl";
  private static final String LEFT_TO_RIGHT                        = "ltr";
  private static final String ARABIC_LOCALE                        = "ar";
  /**
   * Both DST window values are read once, when the class loads, so later configuration changes are
   * not seen here.
   */
  public static final Integer DST_WINDOW_DAYS_BACK                 = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getDSTWindowDaysBack();
  public static final Integer DST_WINDOW_DAYS_FORWARD              = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getDSTWindowDaysForward();
  private static final int TIME_ZONE_ID_LIST_INDEX                 = 0;
  private static final int TIME_ZONE_DISPLAY_LIST_INDEX            = 1;
  
  /**
   * Returns the delimiter character for multi-value fields shown in the UI, as defined
   * in the UI framework text bundle for the given locale. Defaults to a semicolon.
   */
  public static char getUiMultipleValuesDelimiter(Locale targetLocale_) {
    // Only the first character of the bundle value is used. An empty value would make charAt(0)
    // throw, because the ";" default applies only when the key is absent.
    ResourceBundle b = BundleUtils.getBundle(UI_FRAMEWORK_TEXT_BUNDLE_PATH, targetLocale_);
    String delimiter = BundleUtils.retrieveString(b, KEY_UI_DELIMITER, ";");
    return delimiter.charAt(0);
  }

  /**
   * Returns the delimiter separating the date and time of a datetime field.
   * Default is a space.
   */
  public static String getDatetimeSeparator(Locale targetLocale_) {
    ResourceBundle b = BundleUtils.getBundle(UI_FRAMEWORK_TEXT_BUNDLE_PATH, targetLocale_);
    String separator = BundleUtils.retrieveString(b, KEY_DATETIME_SEPARATOR, " ");
    // A blank bundle entry is replaced by a space, so callers always get at least one character.
    separator = "".equals(separator) ? " " : separator;     
    return separator;
  }

  /**
   * Each pattern is stored under its own session attribute name. The separators are stored as
   * one-character strings built from the session locale's DecimalFormatSymbols.
   */
  public static void addDisplayFormatsToSession(HttpSession hs_) {
    Locale currentLocale = LocaleUtils.getCurrentLocale(hs_);
    SimpleDateFormat dateDisplayFormat = (SimpleDateFormat) CalendarUtils.getDateDisplayFormatter(hs_);
    hs_.setAttribute("dateDisplayPattern", dateDisplayFormat.toPattern());

    SimpleDateFormat timeDisplayFormat = (SimpleDateFormat) CalendarUtils.getTimeDisplayFormatter(hs_);
    hs_.setAttribute("timeDisplayPattern", timeDisplayFormat.toPattern());

    SimpleDateFormat datePickerFormat = (SimpleDateFormat) CalendarUtils.getDatePickerFormatter(hs_);
    hs_.setAttribute("datePickerPattern", datePickerFormat.toPattern());

    SimpleDateFormat timePickerFormat = (SimpleDateFormat) CalendarUtils.getTimePickerFormatter(hs_);
    hs_.setAttribute("timePickerPattern", timePickerFormat.toPattern());

    SimpleDateFormat calendarDateDisplayFormat = (SimpleDateFormat) CalendarUtils.getCalendarDateDisplayFormatter(hs_);
    hs_.setAttribute("calendarDateDisplayPattern", calendarDateDisplayFormat.toPattern());

    DecimalFormatSymbols dfs = new DecimalFormatSymbols(currentLocale);
    String groupingSeparator = (dfs.getGroupingSeparator()) + "";
    hs_.setAttribute("groupingSeparator", groupingSeparator);

    String decimalSeparator = (dfs.getDecimalSeparator()) + "";
    hs_.setAttribute("decimalSeparator", decimalSeparator);

  }

  /**
   * Takes the locale and returns the date display pattern for that locale, as produced by the
   * JVM's date formatter for the configured date display style.
   */
  @Deprecated
  public static String getDateDisplayPattern(Locale targetLocale_) {
    java.text.SimpleDateFormat dateDisplayFormat = getDateDisplayFormatter(targetLocale_);
    String dateDisplayPattern = dateDisplayFormat.toPattern();
    // Replace anything other than letters and common separators with spaces, then collapse spaces
    dateDisplayPattern = dateDisplayPattern.replaceAll("[^a-zA-Z.:'/, -]", " ").replaceAll(" +", " ").trim();
    return dateDisplayPattern;
  }

  /**
   * Takes the locale and creates a pattern for a time field
   * using the configured time display format.
   */
  @Deprecated
  public static String getTimeDisplayPattern(Locale targetLocale_) {
    java.text.SimpleDateFormat timeDisplayFormat = getTimeDisplayFormatter(targetLocale_);
    String timeDisplayPattern = timeDisplayFormat.toPattern();
    timeDisplayPattern = timeDisplayPattern.replaceAll("[^a-zA-Z.:'/, -]", " ").replaceAll(" +", " ").trim();
    return timeDisplayPattern; 
  }

  /**
   * Takes the locale and creates a date pattern for the date picker
   * using the "Short" date format.
   */
  @Deprecated
  public static String getDatePickerPattern(Locale targetLocale_) {
    java.text.SimpleDateFormat pickerDisplayFormat = null;
    pickerDisplayFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getDateInstance(java.text.SimpleDateFormat.SHORT, targetLocale_);
    String datePickerPattern = pickerDisplayFormat.toPattern();
    datePickerPattern = datePickerPattern.replaceAll("[^a-zA-Z.:'/ -]", " ").replaceAll(" +", " ").trim();
    return datePickerPattern;
  }

  /**
   * Takes the locale and creates a time pattern for the time picker
   * using the "Short" time format.
   */
  @Deprecated
  public static String getTimePickerPattern(Locale targetLocale_) {
    java.text.SimpleDateFormat pickerTimeFormat = null;
    pickerTimeFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT, targetLocale_);
    String timePickerPattern = pickerTimeFormat.toPattern();
    timePickerPattern = timePickerPattern.replaceAll("[^a-zA-Z.:'/ -]", " ").replaceAll(" +", " ").trim();
    return timePickerPattern;
  }

  /**
   * Takes the locale and creates a date pattern for a calendar date
   * using the "Calendar Date" display format.
   */
  @Deprecated
  public static String getCalendarDateDisplayPattern(Locale targetLocale_) {
    java.text.SimpleDateFormat calendarDateDisplayFormat = getCalendarDateDisplayFormatter(targetLocale_);
    String calendarDateDisplayPattern = calendarDateDisplayFormat.toPattern();
    calendarDateDisplayPattern = calendarDateDisplayPattern.replaceAll("[^a-zA-Z.:'/, -]", " ").replaceAll(" +", " ").trim();
    return calendarDateDisplayPattern;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getDateDisplayFormatter(Locale targetLocale_) {
    java.text.SimpleDateFormat dateDisplayFormat = null;
    dateDisplayFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getDateInstance(DateTimeConfig.DATE_DISPLAY_FORMAT, targetLocale_);
    return dateDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getDateDisplayFormatter(Locale targetLocale_, TimeZone targetTimeZone_) {
    // getDateInstance builds a new formatter on every call, so setting the time zone here does not
    // affect other callers.
    java.text.SimpleDateFormat dateDisplayFormat = getDateDisplayFormatter(targetLocale_);
    dateDisplayFormat.setTimeZone(targetTimeZone_);
    return dateDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getTimeDisplayFormatter(Locale targetLocale_) {
    java.text.SimpleDateFormat timeDisplayFormat = null;
    timeDisplayFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getTimeInstance(DateTimeConfig.TIME_DISPLAY_FORMAT, targetLocale_);
    return timeDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getTimeDisplayFormatter(Locale targetLocale_, TimeZone targetTimeZone_) {
    java.text.SimpleDateFormat timeDisplayFormat = getTimeDisplayFormatter(targetLocale_);
    timeDisplayFormat.setTimeZone(targetTimeZone_);
    return timeDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getDateTimeDisplayFormatter(Locale targetLocale_) {
    java.text.SimpleDateFormat dtDisplayFormat = null;
    dtDisplayFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getDateTimeInstance(DateTimeConfig.DATE_DISPLAY_FORMAT, DateTimeConfig.TIME_DISPLAY_FORMAT, targetLocale_);
    return dtDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getDateTimeDisplayFormatter(Locale targetLocale_, TimeZone targetTimeZone_) {
    java.text.SimpleDateFormat dtDisplayFormat = getDateTimeDisplayFormatter(targetLocale_);
    dtDisplayFormat.setTimeZone(targetTimeZone_);
    return dtDisplayFormat;
  }
  
  @Deprecated
  public static java.text.SimpleDateFormat getCalendarDateDisplayFormatter(Locale targetLocale_) {
    java.text.SimpleDateFormat cdDisplayFormat = null;
    cdDisplayFormat = (java.text.SimpleDateFormat) java.text.SimpleDateFormat.getDateInstance(DateTimeConfig.CALENDAR_DATE_DISPLAY_FORMAT, targetLocale_);
    return cdDisplayFormat;
  }

  @Deprecated
  public static java.text.SimpleDateFormat getCalendarDateDisplayFormatter(Locale targetLocale_, TimeZone targetTimeZone_) {
    java.text.SimpleDateFormat cdDisplayFormat = getCalendarDateDisplayFormatter(targetLocale_);
    cdDisplayFormat.setTimeZone(targetTimeZone_);
    return cdDisplayFormat;
  }

  @Deprecated
  public static String formatDateTimeForDisplay(HttpSession hs_, Timestamp timestamp_) {
    // A null timestamp yields an empty string rather than an exception.
    if (timestamp_ == null) {
      return "";
    }
    
    Locale currentLocale = LocaleUtils.getCurrentLocale(hs_);
    TimeZone currentTimeZone = TimeZoneUtils.getCurrentTimeZone(hs_);
    java.text.SimpleDateFormat dateTimeDisplayFormat = getDateTimeDisplayFormatter(currentLocale, currentTimeZone);
    String formattedTimestamp = dateTimeDisplayFormat.format(timestamp_);

    // if a time zone display label is set in the session, append it to the end of the date String.
    String timeZoneLabel = (String) hs_.getAttribute("timezoneDisplay");
    // The label is appended only when it has non-whitespace content, after a single space.
    if (timeZoneLabel != null && timeZoneLabel.trim().length() > 0) {
      formattedTimestamp += " " + timeZoneLabel;
    }

    return formattedTimestamp;
  }

  /**
   * Formats the time of a timestamp for calendar display using the time display format
   * of the current locale.
   */
  @Deprecated
  public static String formatTimeForCalendarDisplay(HttpSession hs_, Timestamp timestamp_) {
    Locale currentLocale = LocaleUtils.getCurrentLocale(hs_);
    // No time zone is set on this formatter, so the time is shown in the JVM default zone, not the
    // session zone.
    java.text.SimpleDateFormat timeDisplayFormat = getTimeDisplayFormatter(currentLocale);
    String formattedTimestamp = timeDisplayFormat.format(timestamp_);
    return formattedTimestamp;
  }

  /**
   * Stores the site locale settings, the enabled locales and their display strings in the session.
   */
  public static void addEnabledLocalesToSession(HttpSession session_) throws Exception {
    GlobalizationService gs = null;
    SiteLocaleSettings siteLocaleSettings = null;

    try {
      siteLocaleSettings = (SiteLocaleSettings) session_.getAttribute("siteLocaleSettings");
      // The settings are cached in the session and written back below, so only the first call per
      // session goes to the globalization service.
      if (siteLocaleSettings == null) { // if the object was not found in the
                                        // session, retrieve it the slow way
        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        gs = ServiceLocator.getGlobalizationService(sc);
        siteLocaleSettings = gs.getSiteLocaleSettings();
      }
      LocaleSetting[] localeSettings = siteLocaleSettings.getLocaleSettings();
      Locale requestLocale = (Locale) Config.get(session_, Config.FMT_LOCALE);

      List enabledLocalesList = new ArrayList();
      List enabledLocalesStringList = new ArrayList();

      // With a sitewide locale, or no per-locale settings, the primary locale is the only one
      // offered.
      if (siteLocaleSettings.isSitewideLocale() || (localeSettings == null)) {
        Locale primaryLocale = siteLocaleSettings.getPrimaryLocale();
        enabledLocalesList.add(primaryLocale);
        String localeDisplayStr = primaryLocale.getDisplayName(primaryLocale);
        // Each entry pairs the locale's name in its own language with "true" or "false" for
        // whether it is the request's FMT locale. This list is kept parallel to
        // enabledLocalesList.
        enabledLocalesStringList.add(new String[] { StringUtils.capitalize(localeDisplayStr), Boolean.toString(primaryLocale.equals(requestLocale)) });
      } else {
        for (int i = 0; i < localeSettings.length; i++) {
          if (localeSettings[i].isEnabled()) {
            Locale toAdd = localeSettings[i].getLocale();
            enabledLocalesList.add(toAdd);
            String localeDisplayStr = toAdd.getDisplayName(toAdd);
            enabledLocalesStringList.add(new String[] { StringUtils.capitalize(localeDisplayStr), Boolean.toString(toAdd.equals(requestLocale)) });
          }
        }
      }

      session_.setAttribute("siteLocaleSettings", siteLocaleSettings);
      session_.setAttribute("enabledLocalesStrings", enabledLocalesStringList);
      session_.setAttribute("enabledLocales", enabledLocalesList);
    } catch (Exception e) {
      // The failure is logged and then rethrown unchanged, so callers still see it.
      LOG.error(e, e);
      throw e;
    }
  }

  /**
   * Returns true if and only if the locale is among the enabled locale settings.
   */
  public static boolean isLocaleEnabled(SiteLocaleSettings siteLocaleSettings_, Locale locale_) {
    if (siteLocaleSettings_ == null || locale_ == null) {
      return false;
    }

    LocaleSetting[] settings = siteLocaleSettings_.getLocaleSettings();
    if (settings == null) {
      return false;
    }

    boolean localeIsEnabled = false;
    LocaleSetting setting = null;
    for (int i = 0; i < settings.length; i++) {
      setting = settings[i];
      // The first enabled match wins. Disabled entries for the same locale are ignored.
      if (setting.isEnabled() && setting.getLocale().equals(locale_)) {
        localeIsEnabled = true;
        break;
      }
    }
    return localeIsEnabled;
  }


  public static void addTimeZoneAttributesToRequest(HttpServletRequest q_) {
    TimeZoneInfoProvider timeZoneInfoProvider = WebApplicationContextUtils.getWebApplicationContext(q_.getServletContext()).getBean(TimeZoneInfoProvider.class);
    String[] availableIDs = timeZoneInfoProvider.getAvailableTimeZoneIDs();    
    // Index 0 holds the ids and index 1 the display names, as built by configureTimeZoneList.
    List<String[]> ids = getTimeZoneIdsFromCurrentLocale(LocaleUtils.getCurrentLocale(q_), availableIDs);
    q_.setAttribute("availableIDs", ids.get(TIME_ZONE_ID_LIST_INDEX));
    q_.setAttribute("availableFriendlyIDs", ids.get(TIME_ZONE_DISPLAY_LIST_INDEX));
  }  
  
  /**
   * Populates timezone lists using localized tz descriptions (i.e. friendly
   * names, each of which is a concatenation of the UTC offset, the localized
   * tz label and the tz id value), and id values.
   * 
   * A String list is returned so references to each array can be fetched
   * upon request by the caller.
   * 
   * @param currentLocale used by getTimeZoneLabel for internationalization.
   */
  
  public static List<String[]> getTimeZoneIdsFromCurrentLocale(Locale currentLocale, String[] availableIDs) {
    
    TimeZoneConfiguration timeZoneConfiguration = ConfigurationFactory.getConfiguration(TimeZoneConfiguration.class);    
    // The lookup key is language and country joined by "_", for example "en_US". A locale with no
    // country gives "en_".
    List<String> timeZoneList = timeZoneConfiguration.getTimeZones(currentLocale.getLanguage()+"_"+currentLocale.getCountry());
    return configureTimeZoneList(availableIDs, timeZoneList.toArray(new String[timeZoneList.size()]), currentLocale);
    
  }  
  
  /**

    *
    * Configure timeZoneIDs and displayNames of the user's current timezone.
    * At the same time the configuration works fine with no locale timezones specified.
    *
    * @param availableIDs needs to be all valid timezone ids.
    *
    * @param localIDs represents the subset of timezone ids to display at the top of
    * the timezone selection dropdown. If localIDs
    * overlaps with avaliableIDs there will be duplication with the resulting array
    *
    * @param currentLocale used by getTimeZoneLabel for internationalization.
    *
    * returns list of 2 arrays in which list.get(`TIME_ZONE_ID_LIST_INDEX`) -> timeZoneIDs
    * list.get(`TIME_ZONE_DISPLAY_LIST_INDEX`) -> displayNames.
    */
  @VisibleForTesting
  static List<String[]> configureTimeZoneList(String[] availableIDs, String[] localIDs, Locale currentLocale) {

    // Layout with 2 local and 400 available ids: both arrays hold 403 slots. Local ids go in slots
    // 0 and 1, the "--" separator in slot 2, and available ids in slots 3 to 402. An id in both
    // lists appears twice.
    int numberOfTotalTimeZones = availableIDs.length;
    int numberOfLocalTimeZones = localIDs.length;

    String[] timeZoneIDs;
    String[] displayNames;

    if(localIDs!=null && localIDs.length!=0) {
      timeZoneIDs = new String[numberOfTotalTimeZones + numberOfLocalTimeZones + 1];
      displayNames = new String[numberOfTotalTimeZones + numberOfLocalTimeZones + 1];
      for(int i = 0; i<numberOfLocalTimeZones; i++) {
        TimeZone tz = TimeZoneUtils.getTimeZoneOrGMT(localIDs[i]);
        // The offset shown is the raw offset, so daylight saving time is never reflected in the
        // label.
        String timeZoneFriendly = "(UTC" + millisecondsToHours(tz.getRawOffset()) + ") " + CalendarUtils.getTimeZoneLabel(tz, currentLocale) + " (" + localIDs[i] + ")";
        timeZoneIDs[i] = localIDs[i];
        displayNames[i] = timeZoneFriendly;
      }
      //Add line for common and less common string separation.
      if (numberOfTotalTimeZones > 0) {
        displayNames[numberOfLocalTimeZones] = "--";
        // The separator row needs a valid id so that choosing it still selects a real zone.
        timeZoneIDs[numberOfLocalTimeZones] = "Etc/UTC"; //arbitrarily pick this as the default separator.
        // Shifting the start index here makes the available ids begin after the separator.
        numberOfLocalTimeZones += 1;
      }
    } else {
        timeZoneIDs = new String[numberOfTotalTimeZones];
        displayNames = new String[numberOfTotalTimeZones];
    }

    for(int i = 0; i < numberOfTotalTimeZones; i++){
      TimeZone tz = TimeZoneUtils.getTimeZoneOrGMT(availableIDs[i]);
      String timeZoneFriendly = "(UTC" + millisecondsToHours(tz.getRawOffset()) + ") " + CalendarUtils.getTimeZoneLabel(tz, currentLocale) + " (" + availableIDs[i] + ")";
      timeZoneIDs[i + numberOfLocalTimeZones] = availableIDs[i];
      displayNames[i + numberOfLocalTimeZones] = timeZoneFriendly;
    }

    List<String[]> returnList = new ArrayList<String[]>(2);
    returnList.add(timeZoneIDs);
    returnList.add(displayNames);
    return returnList;
  }

  // Converts milliseconds to hour:min
  private static String millisecondsToHours(int ms) {
    // Integer division truncates toward zero, dropping seconds and milliseconds. A zero offset
    // returns "", so UTC is labelled just "(UTC)".
    int time = ms / (1000 * 60);
    if (time==0) return "";

    boolean negative = false;
    if (time<0) {
      negative = true;
      time *= -1;
    }
    // For example, -12600000 ms gives -210 minutes, then 210, then "-03:30". Also, 19800000 ms
    // gives "+05:30".
    int min = time % 60;
    String minutes = Integer.toString(min);
    String hours = Integer.toString(time / 60 % 60);

    // Pad with leading 0's
    if (minutes.length()<2) minutes = "0" + minutes;
    if (hours.length()<2) hours = "0" + hours;
    if (negative) hours = "-" + hours;
    else hours = "+" + hours;
    return (hours + ":" + minutes);
  }

    public static void setTimePickerOptionsInSession(HttpSession hs_) {
    Locale currentLocale = LocaleUtils.getCurrentLocale(hs_);
    // The calendar id is passed with the locale, so option labels follow the session's calendar
    // system.
    String currentCalendaId = CalendarUtils.getCurrentCalendarID(hs_);
    DateFormat tf = CalendarUtils.getTimePickerFormatter(currentLocale, currentCalendaId);
    // One option per half hour of the day
    String[] options = new String[48];
    // Time(0) is epoch millisecond 0. Which clock time the first option shows depends on the
    // formatter's time zone. There are 48 steps of 1800000 ms (30 minutes), covering 24 hours.
    Time time = new Time(0);
    final int HALF_HOUR = 1800000;
    for (int h = 0; h < options.length; h++) {
      options[h] = tf.format(time);
      time.setTime(time.getTime() + HALF_HOUR);
    }
    hs_.setAttribute("TIME_PICKER_OPTIONS", options);
  }

  public static String getDirectionality(Locale locale) {
    // The comparison is with the locale's full string form, so only a bare "ar" locale is
    // right-to-left. "ar_EG" and a null locale ("null") give "ltr".
    return ARABIC_LOCALE.equals(String.valueOf(locale)) ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
  }

  private static Locale getPrimaryLocale(GlobalizationService gs) {
    return gs.getSiteLocaleSettings().getPrimaryLocale();
  }

  /**
   * Given a locale return the original locale if it is supported by the instance and the primary locale if not.
   */
  public static Locale getPrimaryIfInvalid(Locale locale) {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    GlobalizationService gs = ServiceLocator.getGlobalizationService(sc);
    LocaleConfig localeConfig = ConfigObjectRepository.getConfigObject(LocaleConfig.class);
    return getPrimaryIfInvalid(locale, localeConfig, gs);
  }

  @VisibleForTesting
  static Locale getPrimaryIfInvalid(Locale locale, LocaleConfig localeConfig, GlobalizationService gs) {
    // A null locale falls through to the site primary locale.
    if (locale != null && localeConfig.getSupportedLocales().contains(locale)) {
      return locale;
    }
    return getPrimaryLocale(gs);
  }

  /**
   * Determines the user locale based on the request header. If a locale could not be found based on the header
   * it falls back on the primary locale stored in the session, or the site primary locale if there is none.
   */
  public static Locale getLocaleFromHeaderOrPrimary(HttpServletRequest q) {
    LocaleConfig localeConfig = ConfigObjectRepository.getConfigObject(LocaleConfig.class);
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    GlobalizationService gs = ServiceLocator.getGlobalizationService(sc);
    return getLocaleFromHeaderOrPrimary(q, localeConfig, gs);
  }
  /**
   * Returns the matching supported locale from supported locales, or if no matches,
   * the defaultLocale.  If a locale is not supported, it first tries to match a locale
   * without dialect, then if necessary, without country.
   *
   * @param headerLocale locale that came in from an HTTP request.
   * @param supportedLocales a set of supported locales.
   * @param defaultLocale the locale we want to return in the case that
   * the headerLocale cannot be matched.
   * @return the matching supported locale, or if no matches, the defaultLocale.
   */
  public static Locale getLocaleFromHeaderOrDefault(Locale headerLocale,
          Set<Locale> supportedLocales, Locale defaultLocale) throws IllegalArgumentException {
    // If there is a request locale, try to match it.
    if (headerLocale != null) {

      // return matching supported locale if it is exact match
      if (supportedLocales.contains(headerLocale)) {
        return headerLocale;
      }

      // try to match to supported locale with no dialect
      String language = headerLocale.getLanguage();
      // Matching is tried in three steps, for example en_US_POSIX, then en_US, then en. Any script
      // or extensions are also dropped by these constructors. A non-null header with a null
      // supportedLocales throws a NullPointerException.
      String country = headerLocale.getCountry();
      Locale minusDialectLocale = new Locale(language, country);
      if (supportedLocales.contains(minusDialectLocale)) {
        return minusDialectLocale;
      }

      // try to match to a supported locale with no country
      Locale minusCountryLocale = new Locale(language);
      if (supportedLocales.contains(minusCountryLocale)) {
        return minusCountryLocale;
      }
    }

    // No matches at all -- return the default
    return defaultLocale;
  }

  /**
   * Return the primary locale stored in the http session, or the gs primaryLocale.
   */
  private static Locale getDefaultLocaleFromHttpSessionOrPrimary(HttpServletRequest q,
                                                                 GlobalizationService gs) {
    // getSession(false) never creates a session. The session's primary locale is used only once
    // siteLocaleSettings has been stored there.
    HttpSession httpSession = q.getSession(false);
    if (httpSession == null || httpSession.getAttribute("siteLocaleSettings") == null) {
      return getPrimaryLocale(gs);
    }

    return LocaleUtils.getPrimaryLocale(httpSession);
  }

  @VisibleForTesting
  static Locale getLocaleFromHeaderOrPrimary(HttpServletRequest q, LocaleConfig localeConfig, GlobalizationService gs) {
    Locale locale = LocaleUtils.getLocaleFromHeader(q);
    // The default is resolved even when the header locale matches, so each call may reach the
    // globalization service.
    Locale defaultLocale = getDefaultLocaleFromHttpSessionOrPrimary(q, gs);
    if (locale != null) {
      return getLocaleFromHeaderOrDefault(locale, localeConfig.getSupportedLocales(), defaultLocale);
    }
    return defaultLocale;
  }

}
