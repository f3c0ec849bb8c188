/*
 * Answers an expression-language info query. eval reads the first argument as text, lowercases it,
 * and walks an if-else chain of option keywords, returning a typed Value for the first match.
 * Time-zone options read the session's TimeZone and locale from the script context. Release
 * options go through a suite configuration that is fetched once and then cached. The other options
 * come from static getters and constants, which other code can also call directly. A null or
 * unmatched keyword falls out of the chain into a FunctionException.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Date;
import java.util.TimeZone;

/**
 * Queries for info about current session/environment. 
 *   system, company, product, maxint, minint, tzid, 
 *   tzshort, tzraw, tzdstoffset, eeid, kversion.
 */
public class Info 
  extends Function
  implements Constants {
  
  /**
   * java.util.TimeZone reports offsets in milliseconds, and this divisor turns them into whole
   * minutes, with integer division truncating toward zero.
   */
  public final static int MS_PER_MINUTE = 60 * 1000;
  
  /**
   * Null until getSuiteConfiguration first runs; after that the same object serves every later
   * release lookup.
   */
  private static SuiteConfiguration suiteConfiguration = null;
  /**
   * Fixed list that the "backend" option returns as a list of strings.
   */
  private static final String [] BACKEND_TEAM = { 
      "Developer A", 
      "Developer B", 
      "Developer C", 
      "Developer D", 
      "Developer E", 
      "Developer F", 
      "Developer G", 
      "Developer H", 
      "Developer I",
      "Developer J",
      "Developer K", 
      "Developer L", 
      "Developer M", 
      "Developer N", 
      "Developer O", 
      "Developer P",
      "Developer Q",
      "Developer R"
  };

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    nullCheck(value, 1);
    
    // get the information type
    String n = value[0].toString(asc.getSession());
    // A null keyword skips every branch and reaches the final throw, whose message then shows
    // "null".
    if (n != null) { // error on null
      // Lowercasing makes matching case-insensitive, so "TZID" and "tzid" give the same result;
      // every literal below must stay lowercase to be reachable.
      n = n.toLowerCase();
      // Two keywords share this branch, and both return the same string as the "product" option.
      if ("system".equals(n) || "company".equals(n)) {
        return Type.STRING.valueOf(getCompany());
      } else if ("product".equals(n)) {
        return Type.STRING.valueOf(getProduct());
      } else if ("maxint".equals(n)) {
        return Type.INTEGER.valueOf(Integer.MAX_VALUE);
      } else if ("minint".equals(n)) {
        return Type.INTEGER.valueOf(Integer.MIN_VALUE);
        
        // if a timezone was requested, query the current session's timezone
      } else if ("tzid".equals(n)) {
        return Type.STRING.valueOf(asc.getSession().getTimeZone().getID());
      } else if ("backend".equals(n)) {
        return Type.LIST_OF_STRING.valueOf(BACKEND_TEAM);
      } else if ("tzshort".equals(n)) {
        TimeZone tz = asc.getSession().getTimeZone();
        // Daylight status is judged at the current instant, so the name switches between its
        // standard and daylight form across a transition; the session locale chooses the language
        // of the name.
        boolean daylight = tz.inDaylightTime(new Date(System.currentTimeMillis()));
        return Type.STRING.valueOf(tz.getDisplayName(daylight, TimeZone.SHORT, asc.getSession().getLocale()));
      } else if ("tzlong".equals(n)) {
        TimeZone tz = asc.getSession().getTimeZone();
        boolean daylight = tz.inDaylightTime(new Date(System.currentTimeMillis()));
        return Type.STRING.valueOf(tz.getDisplayName(daylight, TimeZone.LONG, asc.getSession().getLocale()));
      } else if ("tzraw".equals(n)) {
        TimeZone tz = asc.getSession().getTimeZone();
        // The raw offset leaves out daylight saving: a raw offset of -18,000,000 ms gives -300
        // minutes.
        int minutes = tz.getRawOffset() / (MS_PER_MINUTE);
        return Type.INTEGER.valueOf(Integer.valueOf(minutes));
      } else if ("tzminutes".equals(n)) {
        TimeZone tz = asc.getSession().getTimeZone();
        int offset = tz.getRawOffset();
        // DST savings are added only while daylight time is in effect now. A raw offset of
        // -18,000,000 ms plus 3,600,000 ms gives -14,400,000 ms, or -240 minutes; outside daylight
        // time the result equals tzraw.
        if (tz.inDaylightTime(new Date(System.currentTimeMillis()))) {
          int dst = tz.getDSTSavings();
          offset = offset + dst;
        }
        int minutes = offset / (MS_PER_MINUTE);
        return Type.INTEGER.valueOf(minutes);
      } else if ("tzdstoffset".equals(n)) {
        TimeZone tz = asc.getSession().getTimeZone();
        // Reports the zone's daylight amount whether or not daylight time is in effect now; a zone
        // without daylight time gives 0.
        int minutes = tz.getDSTSavings() / (MS_PER_MINUTE);
        return Type.INTEGER.valueOf(minutes);
        
      } else if ("eeid".equals(n)) {
        return Type.INTEGER.valueOf(getEEID());
      } else if ("kversion".equals(n)) {
        return Type.STRING.valueOf(getKVersion());
        
      } else if ("release".equals(n)) {
        // The release options all call getSuiteConfiguration, so the first of them to run triggers
        // the configuration lookup.
        return Type.STRING.valueOf(getRelease());
      } else if ("major".equals(n)) {
        return Type.INTEGER.valueOf(getReleaseMajor());
      } else if ("minor".equals(n)) {
        return Type.INTEGER.valueOf(getReleaseMinor());
      } else if ("micro".equals(n)) {
        return Type.INTEGER.valueOf(getReleaseMicro());
      } else if ("qualifier".equals(n)) {
        return Type.STRING.valueOf(getReleaseQualifier());
      } else if ("recalc".equals(n)) {
        return Type.STRING.valueOf(getRecalc());
      }
    }
    
    // unsupported info type, throw runtime exception
    throw new FunctionException("Invalid option (" + n + ") for info function.");
  }

  public static String getRecalc() {
    return RECALC;
  }

  /** Recalculation mode reported by the "recalc" option. */
  public final static String RECALC = "Automatic";
  
  /**
   * @return the suite configuration object
   */
  private final static SuiteConfiguration getSuiteConfiguration() {
    // On first use the configuration is looked up by class through ConfigurationFactory, cast, and
    // stored in the static field; later calls return the stored object.
    if (suiteConfiguration == null) {
      suiteConfiguration = (SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    }
    return suiteConfiguration;
  }
  
  /**
   * Get release string
   * @return the release string
   */
  public static String getRelease() { 
    return getSuiteConfiguration().getAppianVersion();
  }

  /** Get major version number
   * @return major version number
   */
  public static int getReleaseMajor() { 
    return getSuiteConfiguration().getAppianVersionMetadata().getMajor();
  }
  
  /** Get minor version number
   * @return minor version number
   */
  public static int getReleaseMinor() { 
    return getSuiteConfiguration().getAppianVersionMetadata().getMinor();
  }
  
  /** Get micro version number
   * @return micro version number
   */
  public static int getReleaseMicro() { 
    return getSuiteConfiguration().getAppianVersionMetadata().getMinor();
  }
  
  /** Get qualifier string
   * @return qualifier string
   */
  public static String getReleaseQualifier() { 
    return getSuiteConfiguration().getAppianVersionMetadata().getQualifier();
  }
  
  /**
   * The kversion and eeid answers are constants and do not read the session or the configuration.
   */
  public static String getKVersion() {
    return "JVM";
  }
  
  public static int getEEID() {
    return -1;
  }
  
  public static String getCompany() {
    return "Appian";
  }
  
  /**
   * Delegates to getCompany, so "product", "company" and "system" all return the same string.
   */
  public static String getProduct() {
    return getCompany();
  }
  
}
