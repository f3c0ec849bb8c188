/*
 * Resolves timezone ids to TimeZone objects, preferring a fixed table of abbreviations built once
 * at class load and otherwise falling back to TimeZoneUtils.getTimeZoneOrGMT. init fills the
 * case-insensitive map through register, then reads the environment's built-in ids, and last
 * copies the map's keys into customIds. getTimeZone reads only the map, while isValidId reads only
 * the two id sets. All state is static and private and is written only during class
 * initialization, so afterwards it is only read.
 */
package com.torneno.core.type.timestamp_with_tz;

import com.torneno.core.expr.portable.TimeZoneIdProvider;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.util.TimeZoneUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Maps timezone abbreviations (case-insensitive) to fixed-offset TimeZones.
 * None of the registered timezones observe Daylight Saving Time.
 */
public class Timezones {  
  
  /**
   * Keys compare ignoring case, so "EST", "est" and "Est" reach one entry. The map holds at most
   * one zone per key, and a later register call with an equal key replaces the earlier zone.
   */
  private static final Map<String, TimeZone> map = new TreeMap<String, TimeZone>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Snapshot of the map's keys, taken at the end of init. It is case-insensitive like the map, so
   * isValidId accepts any casing of a registered abbreviation.
   */
  private static final Set<String> customIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * A Guava ImmutableSet compares with equals, so unlike customIds, built-in ids match only in
   * exact case. The field stays null until init assigns it.
   */
  private static Set<String> builtInIds; // Set in init() from the environment's TimeZoneIdProvider

  /**
   * Returns a TimeZone object corresponding to the given id.
   * 
   * @param id the id of a time zone
   * @return a TimeZone object corresponding to the given id
   */
  public static TimeZone getTimeZone(String id) {
    // The custom table is checked first, so an abbreviation registered here wins over whatever
    // TimeZoneUtils would give for the same id; "est" always yields a fixed -05:00 zone. The id
    // must not be null: TreeMap hands it to String.CASE_INSENSITIVE_ORDER, which throws
    // NullPointerException when comparing against an existing key.
    TimeZone tz = map.get(id);
    if (tz==null) {
      // Only ids missing from the table reach this call, such as region ids or the letter "j",
      // which the military list leaves out.
      tz = TimeZoneUtils.getTimeZoneOrGMT(id);
    }
    return tz;
  }
  
  /**
   * offset is in minutes, positive east of Greenwich; the id becomes both the map key and the
   * zone's own ID.
   */
  private static void register(String id, int offset, String name) {
    // Minutes become milliseconds for the raw offset: -3*60-30 = -210 minutes gives -210*60*1000 =
    // -12600000 ms. An int is enough, since the largest offset here, 14*60 minutes, is 50400000
    // ms.
    SimpleTimeZone simpleTimeZone = new SimpleTimeZone(offset * 60 * 1000, id);
    // When an id is registered twice, the offset from the last call is the one kept, because put
    // replaces the earlier zone.
    map.put(id, simpleTimeZone);
  }

  static {
    // Runs when the class first loads, so the evaluation environment must already be set up then.
    // Otherwise class initialization fails.
    init();
  }
  
  /**
   * Registrations run in source order, and that order matters only for repeated ids, where the
   * last call wins. The static block sits below the field declarations, so map and customIds are
   * already built when this runs.
   */
  private static void init() {
    // North American time zones
    register("nst", -3*60-30, "Newfoundland Standard Time");
    register("hnt", -3*60-30, "Newfoundland Standard Time");
    // Each daylight id is its own fixed zone one hour ahead of its standard pair, -150 minutes
    // here against -210 for "nst". The id alone picks the offset; the date never does.
    register("ndt", -2*60-30, "Newfoundland Daylight Time");
    register("hat", -2*60-30, "Newfoundland Daylight Time");
    register("ast", -4*60,    "Atlantic Standard Time");
    register("hna", -4*60,    "Atlantic Standard Time");
    register("adt", -3*60,    "Atlantic Daylight Time");
    register("haa", -3*60,    "Atlantic Daylight Time");
    register("est", -5*60,    "Eastern Standard Time");
    register("hne", -5*60,    "Eastern Standard Time");
    register("edt", -4*60,    "Eastern Daylight Time");
    register("hae", -4*60,    "Eastern Daylight Time");
    register("cst", -6*60,    "Central Standard Time");
    register("hnc", -6*60,    "Central Standard Time");
    register("cdt", -5*60,    "Central Daylight Time");
    register("hac", -5*60,    "Central Daylight Time");
    register("mst", -7*60,    "Mountain Standard Time");
    register("hnr", -7*60,    "Mountain Standard Time");
    register("mdt", -6*60,    "Mountain Daylight Time");
    register("har", -6*60,    "Mountain Daylight Time");
    register("pst", -8*60,    "Pacific Standard Time");
    register("hnp", -8*60,    "Pacific Standard Time");
    register("pdt", -7*60,    "Pacific Daylight Time");
    register("hap", -7*60,    "Pacific Daylight Time");
    // "akst" is registered again further down with the same -9*60, so the repeat leaves its offset
    // unchanged.
    register("akst", -9*60,   "Alaska Standard Time");
    register("hny", -9*60,    "Alaska Standard Time");
    register("akdt", -8*60,   "Alaska Daylight Time");
    register("hay", -8*60,    "Alaska Daylight Time");
    // -10*60 = -600 minutes, which is -36000000 ms.
    register("hast", -10*60,  "Hawaii-Aleutian Standard Time");
    register("hadt", -9*60,   "Hawaii-Aleutian Daylight Time");

    // NATO Military Time Zones
    register("z", 0*60,   "Zulu");
    // The military letters run west from "y" at -12 hours to "n" at -1 hour, and east from "a" at
    // +1 to "m" at +12, with "z" at zero. Lookups ignore case, so "Z" finds "z".
    register("y", -12*60, "Yankee");
    register("x", -11*60, "X-ray");
    register("w", -10*60, "Whiskey");
    register("v", -9*60,  "Victor");
    register("u", -8*60,  "Uniform");
    register("t", -7*60,  "Tango");
    register("s", -6*60,  "Sierra");
    register("r", -5*60,  "Romeo");
    register("q", -4*60,  "Quebec");
    register("p", -3*60,  "Papa");
    register("o", -2*60,  "Oscar");
    register("n", -1*60,  "November");
    // The east run goes "a" to "i" and then "k" to "m", skipping "j", so "k" is +10 hours, not
    // +11.
    register("a",  1*60,  "Alpha");
    register("b",  2*60,  "Bravo");
    register("c",  3*60,  "Charlie");
    register("d",  4*60,  "Delta");
    register("e",  5*60,  "Echo");
    register("f",  6*60,  "Foxtrot");
    register("g",  7*60,  "Golf");
    register("h",  8*60,  "Hotel");
    register("i",  9*60,  "India");
    register("k",  10*60, "Kilo");
    register("l",  11*60, "Lima");
    register("m",  12*60, "Mike");
    
    // Several ids share offset zero. Each call builds a new SimpleTimeZone whose ID is its own
    // key, so "gmt" and "utc" stay separate objects with equal offsets.
    register("gmt", 0, "Greenwich Mean Time");
    register("utc", 0, "Coordinated Universal Time");
    register("cut", 0, "Coordinated Universal Time");
    register("tuc", 0, "Coordinated Universal Time");
    register("gt",  0, "Greenwich Time");
    register("gz",  0, "Greenwich Time");
    register("hg",  0, "Greenwich Time");
    // "bst" is a constant +60 minutes on every date.
    register("bst", 1*60, "British Summer Time");
    register("wet", 0, "Western European Time");
    register("west", 1*60, "Western European Summer Time");
    register("cet", 1*60, "Central European Time");
    register("mez", 1*60, "Central European Time");
    register("met", 1*60, "Middle European Time");
    // This second "mez" call replaces the zone from two lines up with a new object that has the
    // same +60 minutes and the same ID.
    register("mez", 1*60, "Middle European Time"); // Mitteleuropische Zeit (German)
    register("cest", 2*60, "Central European Summer Time");
    register("mesz", 2*60, "Central European Summer Time"); // Mitteleuropische Sommerzeit (German)
    register("eet", 2*60, "Eastern European Time");
    register("eest", 3*60, "Eastern European Summer Time");
    // -12*60 minutes (-43200000 ms) ties with "y" for the westernmost offset in the table.
    register("idlw", -12*60, "International Date Line West");
    register("nt", -11*60, "Nome Time (USA)");
    // "sst" is registered again below with +8 hours; the later put wins, so getTimeZone("sst")
    // returns +08:00 rather than this -11:00.
    register("sst", -11*60, "Samoa Standard Time");
    register("best", -11*60, "Bering Standard Time");
    register("nut", -11*60, "Niue Time");
    register("hst", -10*60, "Hawaiian Standard Time (USA)");
    register("that", -10*60, "Tahiti Time");
    register("tkt", -10*60, "Tokelau Time");
    register("ckt", -10*60, "Cook Islands Time");
    // This second "akst" uses the same -540 minutes as the first one, so the lookup result does
    // not change.
    register("akst", -9*60, "Alaska Standard Time (USA)");
    register("yst", -9*60, "Yukon Standard Time");
    register("gamt", -9*60, "Gambier Time");
    // -9*60-30 = -570 minutes, a half-hour offset west of Greenwich.
    register("mart", -9*60-30, "Marquesas Time");
    register("mex", -6*60, "Mexico Time");
    register("east", -6*60, "Easter Island Time (Chile)");
    register("galt", -6*60, "Galapagos Time");
    register("cot", -5*60, "Colombia Time");
    register("bot", -4*60, "Bolivia Time");
    register("clt", -4*60, "Chile Time");
    register("gyt", -4*60, "Guyana Time");
    register("vet", -4*60, "Venezuela Time");
    register("pyt", -4*60, "Paraguay Time");
    register("fkt", -4*60, "Falkland Islands Time");
    register("art", -3*60, "Argentina Time");
    register("uyt", -3*60, "Uruguay Time");
    // "art" is registered again with the same -180 minutes as two lines up.
    register("art", -3*60, "Argentina Time");
    register("srt", -3*60, "Suriname Time");
    register("gft", -3*60, "French Guiana Time");
    register("pmt", -3*60, "Pierre & Miquelon Standard Time");
    register("utz", -3*60, "Greenland Western Standard Time");
    register("wgt", -3*60, "West Greenland Time");
    register("vtz", -2*60, "Greenland Eastern Standard Time");
    register("wgst", -2*60, "West Greenland Summer Time");
    register("fst", -2*60, "Fernando de Noronha Standard Time (Brazil)");
    register("at", -1*60, "Azores Time");
    register("azot", -1*60, "Azores Time");
    register("cvt", -1*60, "Cape Verde Time");
    register("egt", -1*60, "East Greenland Time (Svalbard & Jan Mayen)");
    register("wat", 1*60, "West Africa Time");
    register("fwt", 1*60, "French Winter Time");
    register("hfh", 1*60, "Heure Fancais d'Hiver");
    register("wut", 1*60, "Austria Time");
    register("set", 1*60, "Prague, Vienna Time");
    register("swt", 1*60, "Swedish Winter");
    register("nor", 1*60, "Norway Time");
    register("emt", 1*60, "Norway Time");
    register("hoe", 1*60, "Spain Time");
    register("dnt", 1*60, "Dansk Normal");
    // Ids with digits such as "r1t" or "usz3" are ordinary keys; case folding leaves the digits as
    // they are.
    register("r1t", 2*60, "Kaliningrad Time (Russia)");
    register("msk", 3*60, "Moscow Time (Russia)");
    register("bt", 3*60, "Baghdad Time");
    register("usz3", 4*60, "Volga Time (Russia)");
    register("usz", 5*60, "Yekaterinburg Time (Russia)");
    register("pkt", 5*60, "Pakistan Time");
    register("usz4", 5*60, "Ural Time (Russia)");
    register("iot", 5*60, "British Indian Ocean Territory (Chagos)"); // (Indian/Chagos)
    register("tft", 5*60, "TF Time (French Southern & Antarctic Lands), Kerguelen"); // (Indian/Kerguelen)
    register("tmt", 5*60, "Turkmenistan Time"); // (Asia/Ashgabat)
    register("kgt", 5*60, "Kyrgyzstan Time"); // (Asia/Bishkek)
    register("tjt", 5*60, "Tajikistan Time"); // (Asia/Dushanbe)
    register("uzt", 5*60, "Uzbekistan Time"); // (Asia/Tashkent)
    register("yekt", 5*60, "Yekaterinburg Time (Russia)"); // (Asia/Yekaterinburg)
    // 5*60+30 = 330 minutes, which is 19800000 ms.
    register("ist", 5*60+30, "Indian Standard Time");
    register("usz5", 6*60, "Novosibirsk Time (Russia)");
    register("bdt", 6*60, "Bangladesh Time"); // (Asia/Dhaka)
    register("lkt", 6*60, "Lanka Time"); // (Asia/Colombo)
    register("novt", 6*60, "Novosibirsk Time"); // (Asia/Novosibirsk)
    register("omst", 6*60, "Omsk Time"); // (Asia/Omsk)
    register("mawt", 6*60, "Mawson Time (Antarctica)");
    // 6*60+30 = 390 minutes.
    register("mmt", 6*60+30, "Myanmar Time"); // (Asia/Rangoon, Asia/Yangon)
    register("nsut", 6*60+30, "North Sumatra Time");
    register("usz6", 7*60, "Krasnoyarsk Time (Russia)");
    register("jt", 7*60, "Java Time"); // (Asia/Jakarta)
    register("javt", 7*60, "Java Time"); // (Asia/Jakarta)
    register("tha", 7*60, "Thailand Standard Time"); // (Asia/Bangkok)
    register("ict", 7*60, "Indochina Time"); // (Asia/Bangkok. Asia/Ho_Chi_Minh, Asia/Saigon, Asia/Phnom_Penh, Asia/Vientiane)
    register("krat", 7*60, "Krasnoyarsk Time"); // (Asia/Krasnoyarsk)
    register("davt", 7*60, "Armenia Summer Time");
    register("usz7", 8*60, "Irkutsk Time (Russia)");
    register("cct", 8*60, "China Coast Time");
    register("awst", 8*60, "Australian Western Standard Time");
    register("bnt", 8*60, "Brunei Darussalam Time"); // (Asia/Brunei)
    // This second "sst" replaces the -11:00 zone registered earlier, so the table ends with +08:00
    // under "sst".
    register("sst", 8*60, "Singapore Standard Time"); // (Asia/Singapore)
    register("hkt", 8*60, "Hong Kong Time"); // (Asia/Hong_Kong, Hongkong)
    register("myt", 8*60, "Malaysia Time"); // (Asia/Kuala_Lumpur)
    register("pht", 8*60, "Philippine Time"); // (Asia/Manila)
    register("bort", 8*60, "Borneo Time (Indonesia)");
    register("ulat", 8*60, "Ulan Bator Time");
    register("usz8", 9*60, "Yakutsk Time (Russia)");
    register("jst", 9*60, "Japan Standard Time"); // (Asia/Tokyo)
    register("kst", 9*60, "Korean Standard Time"); // (Asia/Seoul, Asia/Pyongyang)
    register("pwt", 9*60, "Palau Time"); // (Pacific/Palau)
    register("jayt", 9*60, "Jayapura Time (Indonesia)");
    register("yakt", 9*60, "Yakutsk Time"); // (Asia/Yakutsk)
    // 9*60+30 = 570 minutes, which is 34200000 ms.
    register("acst", 9*60+30, "Australian Central Standard Time");
    register("sast", 9*60+30, "Australian South Standard Time");
    register("cast", 9*60+30, "Australian Central Standard Time");
    register("usz9", 10*60, "Vladivostok Time (Russia)");
    register("gst", 10*60, "Guam Standard Time"); // (Pacific/Guam)
    register("yapt", 10*60, "Yap Time (Micronesia)"); // (Pacific/Yap)
    register("mpt", 10*60, "North Mariana Islands Time"); // (Pacific/Saipan)
    register("pgt", 10*60, "Papua New Guinea Time"); // (Pacific/Port_Moresby)
    register("trut", 10*60, "Truk Time"); // (Pacific/Truk)
    register("vlat", 10*60, "Vladivostok Time"); // (Asia/Vladivostok)
    register("ddut", 10*60, "Dumont-d`Urville Time (Antarctica)"); // (Antarctica/DumontDUrville)
    // 10*60+30 = 630 minutes.
    register("lhst", 10*60+30, "Lord Howe Standard Time (Australia)");
    // "uz10" and "usz10" are separate keys that get the same +660 minutes.
    register("uz10", 11*60, "Magadan Time (Russia)"); // (Asia/Magadan)
    register("usz10", 11*60, "Magadan Time (Russia)"); // (Asia/Magadan)
    register("sbt", 11*60, "Solomon Islands Time"); // (Pacific/Guadalcanal)
    register("vut", 11*60, "Vanuata Time");
    register("nct", 11*60, "New Caledonia Time"); // (Pacific/Noumea)
    register("pont", 11*60, "Ponape Time (Micronesia)"); // alias for Pohnpei
    register("magt", 11*60, "Magadan Time"); // (Asia/Magadan)
    // 11*60+30 = 690 minutes.
    register("nft", 11*60+30, "Norfolk Time (Australia)");
    
    register("uz11", 12*60, "Kamchatka Time (Russia)");
    register("usz11", 12*60, "Kamchatka Time (Russia)");
    register("nzst", 12*60, "New Zealand Standard Time");
    register("nzt", 12*60, "New Zealand Standard Time");
    register("idle", 12*60, "International Date Line East");
    register("pett", 12*60, "Petropavlovsk-Kamchatski Time"); // (Asia/Kamchatka)
    register("wft", 12*60, "Wallis and Futuna Time");
    register("wakt", 12*60, "Wake Time");
    register("gilt", 12*60, "Gilbert Islands Time"); // (Pacific/Tarawa)
    register("nrt", 12*60, "Nauru Time"); // (Pacific/Nauru)
    register("mht", 12*60, "Marshall Islands Time"); // (Pacific/Majuro, Kwajalein)
    register("kost", 12*60, "Kosrae Time"); // (Pacific/Kosrae)
    register("tvt", 12*60, "Tuvalu Time"); // (Pacific/Fongafale)
    register("fjt", 12*60, "Fiji Time"); // (Pacific/Fiji)
    
    // 12*60+45 = 765 minutes, the only offset in the table that is not a multiple of 30 minutes.
    register("chast", 12*60+45, "Chatham Standard Time (New Zealand)"); // Pacific/Chatham
    register("phot", 13*60, "Phoenix Islands Time (Kiribati)"); // Pacific/Enderbury
    register("tot", 13*60, "Tonga Time"); // (Pacific/Tongatapu)
    // 14*60 = 840 minutes (50400000 ms), the largest offset registered.
    register("lint", 14*60, "Line Islands Time (Kiribati)"); // Pacific/Kiritimati
    
    // This runs after every registration. If this line or the next throws, the exception escapes
    // the static initializer: the first use of Timezones then throws ExceptionInInitializerError,
    // and later uses throw NoClassDefFoundError.
    TimeZoneIdProvider timeZoneIdProvider = EvaluationEnvironment.getTimeZoneIdProvider();
    // ImmutableSet.copyOf throws NullPointerException on a null element, so the provider's array
    // must hold no nulls. Repeated ids collapse to one.
    builtInIds = ImmutableSet.copyOf(Arrays.asList(timeZoneIdProvider.getAvailableTimeZoneIDs()));

    // Runs last so that every registered key is copied. register is private and only init calls
    // it, so afterwards customIds and the map's keys hold the same ids.
    customIds.addAll(map.keySet());
  }

  /**
   * Whether the timezone is supported (either by the built-in tz database or a custom-defined shortcode)
   *
   * @param timezoneId a timezone, either a canonical tz id or a non-canonical shortcode id
   * @return whether the timezone is supported
   */
  public static boolean isValidId(String timezoneId) {
    // customIds is checked first and ignores case, so "Est" is valid, while builtInIds then needs
    // an exact-case match. A null id throws NullPointerException in the TreeSet lookup before
    // builtInIds is reached.
    return customIds.contains(timezoneId) || builtInIds.contains(timezoneId);
  }
}
