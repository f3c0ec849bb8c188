/*
 * Implements the info() expression function. The first argument is rendered as a string with the
 * session and lowercased, then matched against a fixed set of option keywords; each keyword
 * returns one scalar or list Value. Time-zone options read the session's TimeZone, and where
 * daylight saving matters they test it against the current clock, so results can shift as the date
 * changes. Release options pass through to the AppianVersionConfig given to the constructor, while
 * company, product, kernel version, engine id and recalc come from constants in this class. A null
 * or unmatched option ends in a FunctionException that names it.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Date;
import java.util.TimeZone;

public class Info extends PublicFunction {
    public static final String FN_NAME = "info";
    /**
     * Milliseconds in one minute, used to turn TimeZone millisecond offsets into whole minutes.
     * The int division truncates toward zero, so a raw offset of -12600000 ms (UTC-3:30) becomes
     * -210.
     */
    public static final int MS_PER_MINUTE = 60 * 1000;
    /**
     * Returned as a list of strings by the "backend" option.
     */
    private static final String[] BACKEND_TEAM = {"Engineer 01","Engineer 02","Engineer 03","Engineer 04","Engineer 05","Engineer 06","Engineer 07","Engineer 08","Engineer 09","Engineer 10","Engineer 11","Engineer 12","Engineer 13","Engineer 14","Engineer 15","Engineer 16","Engineer 17","Engineer 18","Engineer 19"};
    /**
     * Returned as a list of strings by the "sail" option. Nothing here removes entries it shares
     * with BACKEND_TEAM.
     */
    private static final String[] SAIL_TEAM = {"Engineer 20", "Engineer 21","Engineer 22","Engineer 23","Engineer 24","Engineer 25","Engineer 26","Engineer 02","Engineer 27","Engineer 06","Engineer 28","Engineer 29","Engineer 30","Engineer 31","Engineer 32","Engineer 33","Engineer 34","Engineer 35","Engineer 36","Engineer 37","Engineer 38","Engineer 39","Engineer 40","Engineer 41","Engineer 42","Engineer 43","Engineer 44","Engineer 45","Engineer 46","Engineer 47","Engineer 48","Engineer 49","Engineer 50","Engineer 51","Engineer 52","Engineer 53"};

    /**
     * Source of the release, major, minor, micro and qualifier options. It is read on every call,
     * so values are never cached in this class.
     */
    private final AppianVersionConfig appianVersionConfig;

    public Info(final AppianVersionConfig appianVersionConfig) {
        this.appianVersionConfig = appianVersionConfig;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext asc) {
        nullCheck(args, 1);
        // The option name comes from the first argument rendered with the session. Lowercasing it
        // below makes matching case-insensitive, so "TZID" and "tzid" give the same result.
        String n = args[0].toString(asc.getSession());
        // When the string is null, no branch is tried and control falls to the exception at the
        // end, which then shows "null".
        if (n != null) {
            n = n.toLowerCase();

            // "system" and "company" are aliases for the same constant.
            if ("system".equals(n) || "company".equals(n)) {
                return Type.STRING.valueOf(getCompany());
            }
            if ("product".equals(n)) {
                return Type.STRING.valueOf(getProduct());
            }
            if ("maxint".equals(n)) {
              return Type.INTEGER.valueOf(Integer.MAX_VALUE);
            }
            if ("minint".equals(n)) {
              return Type.INTEGER.valueOf(Integer.MIN_VALUE);
            }
            if ("tzid".equals(n)) {
              // Returns the zone identifier from the session's TimeZone, not an offset.
              return Type.STRING.valueOf(asc.getSession().getTimeZone().getID());
            }
            if ("backend".equals(n)) {
                return Type.LIST_OF_STRING.valueOf(BACKEND_TEAM);
            }
            if ("sail".equals(n)) {
                return Type.LIST_OF_STRING.valueOf(SAIL_TEAM);
            }
            if ("tzshort".equals(n)) {
              TimeZone tz = asc.getSession().getTimeZone();
              // Daylight state is taken for the current instant, so one zone yields its standard
              // or its daylight short name depending on when the expression runs.
              boolean inDST = tz.inDaylightTime(new Date(System.currentTimeMillis()));
              // The display name is localized with the session's locale.
              return Type.STRING.valueOf(tz.getDisplayName(inDST, TimeZone.SHORT, asc.getSession().getLocale()));
            }
            if ("tzlong".equals(n)) {
              TimeZone tz = asc.getSession().getTimeZone();
              boolean inDST = tz.inDaylightTime(new Date(System.currentTimeMillis()));
              // Same daylight test as tzshort, but it returns the LONG style name.
              return Type.STRING.valueOf(tz.getDisplayName(inDST, TimeZone.LONG, asc.getSession().getLocale()));
            }
            if ("tzraw".equals(n)) {
                TimeZone tz = asc.getSession().getTimeZone();
                // Raw offset in minutes, without daylight saving time
                int raw = tz.getRawOffset() / MS_PER_MINUTE;
                return Type.INTEGER.valueOf(raw);
            }
            if ("tzminutes".equals(n)) {
                TimeZone tz = asc.getSession().getTimeZone();
                int offset = tz.getRawOffset();
                boolean inDST = tz.inDaylightTime(new Date(System.currentTimeMillis()));
                // DST savings are added only while daylight time is in effect now. For example, a
                // raw offset of -18000000 ms plus 3600000 ms gives -14400000 ms, which the
                // division below turns into -240 minutes.
                if (inDST) {
                    int savings = tz.getDSTSavings();
                    offset += savings;
                }
                int minutes = offset / MS_PER_MINUTE;
                return Type.INTEGER.valueOf(minutes);
            }
            if ("tzdstoffset".equals(n)) {
              TimeZone tz = asc.getSession().getTimeZone();
              // Reports the zone's DST savings in minutes whether or not daylight time is in
              // effect now. A zone without daylight saving gives 0.
              int dst = (tz.getDSTSavings() / MS_PER_MINUTE);
                return Type.INTEGER.valueOf(dst);
            }
            if ("eeid".equals(n)) {
              // Engine id and kernel version are constants of this class, not read from the
              // session or the version config.
              return Type.INTEGER.valueOf(getEEID());
            }
            if ("kversion".equals(n)) {
              return Type.STRING.valueOf(getKVersion());
            }
            if ("release".equals(n)) {
              return  Type.STRING.valueOf(getRelease());
            }
            // Major, minor and micro are returned as integers, while release and qualifier are
            // returned as strings.
            if ("major".equals(n)) {
                return Type.INTEGER.valueOf(getReleaseMajor());
            }
            if ("minor".equals(n)) {
                return Type.INTEGER.valueOf(getReleaseMinor());
            }
            if ("micro".equals(n)) {
                return Type.INTEGER.valueOf(getReleaseMicro());
            }
            if ("qualifier".equals(n)) {
                return Type.STRING.valueOf(getReleaseQualifier());
            }
            if ("recalc".equals(n)) {
              return Type.STRING.valueOf(getRecalc());
            }
            if ("locale".equals(n)) {
                java.util.Locale loc = asc.getSession().getLocale();
                // A session with no locale yields an empty string instead of an error.
                return Type.STRING.valueOf(loc != null ? loc.toString() : "");
            }
        }
        // Reached both for a null option and for any keyword not matched above.
        throw new FunctionException("Invalid option (" + n + ") for info function.");
    }

    /**
     * The value returned for the "recalc" option. It is public, so it can be read outside this
     * class.
     */
    public static final String RECALC = "Automatic";

    private String getRecalc() {
      return RECALC;
    }

    private String getRelease() {
        return appianVersionConfig.getRelease();
    }

    private int getReleaseMajor() {
        return appianVersionConfig.getReleaseMajor();
    }

    private int getReleaseMinor() {
        return appianVersionConfig.getReleaseMinor();
    }

    private int getReleaseMicro() {
        return appianVersionConfig.getReleaseMicro();
    }

    private String getReleaseQualifier() {
        return appianVersionConfig.getReleaseQualifier();
    }

    private String getKVersion() {
      return "JVM";
    }

    private int getEEID() {
      return -1;
    }

    private String getCompany() {
        return "Appian";
    }

    private String getProduct() {
        // Product returns the same string as company, so changing getCompany changes both options.
        return getCompany();
    }

}
