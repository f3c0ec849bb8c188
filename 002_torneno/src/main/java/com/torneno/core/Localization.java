package com.torneno.core;

import com.torneno.ap2.DateTimeConfig;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.string.CastDouble;
import com.torneno.process.common.util.EnabledLocales;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.expression.LocaleDisplayFormat;
import com.torneno.suiteapi.portal.LocaleSetting;
import com.torneno.suiteapi.portal.SiteLocaleSettings;
import com.torneno.util.BundleUtils;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.util.TimeZone;

import java.security.InvalidParameterException;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static access to a user's preferred localization settings
 */
public class Localization
{
  // Default Locale to return if we can't find any other one
  private static final Locale DEFAULT_LOCALE = Locale.US;

  // HashMaps for easy access to Locale settings
  private static final Map<Locale, String> DATE = new HashMap<Locale,String>();
  private static final Map<Locale, String> TIME = new HashMap<Locale,String>();
  private static final Map<Locale, String> DECIMAL_SEPARATOR = new HashMap<Locale,String>();
  private static final Map<Locale, String> GROUPING_SEPARATOR = new HashMap<Locale,String>();
  private static final Map<Locale, String> LIST_SEPARATOR = new HashMap<Locale,String>();
  private static final Map<Locale, String> TIMEZONE = new HashMap<Locale,String>();
  private static final Map<Locale, String> GROUPINGSIZE_SEPARATOR = new HashMap<Locale,String>();

  // Initial Locale values in case a Locale is requested before its Map is populated
  private static final String INITIAL_DATE_FORMAT = "mm/dd/yyyy";
  private static final String INITIAL_TIME_FORMAT = "hh:mm:ss";
  /**
   * With an empty default and no configured zone, getTimeZone returns "".
   */
  private static final String INITIAL_TIMEZONE_FORMAT = "";
  private static final String INITIAL_DECIMAL_FORMAT = ".";
  private static final String INITIAL_GROUPING_FORMAT = ",";
  private static final String INITIAL_GROUPINGSIZE_FORMAT = "3";
  private static final String INITIAL_LIST_FORMAT = ",";

  private static boolean initialized = false;
  private static final Object sync = new Object();

  /**
   * The single initialized flag covers all the maps, so DateTimeConfig is built at most once per
   * class load. Later misses just fall back to the default locale, then to the supplied default.
   */
  private static void initializeFromConfigObject(Map<Locale,String> m, Locale inLocale) {
    synchronized(sync) {
      if (!initialized) {
        initialized=true;
        if (!m.containsKey(inLocale)) {
          // Storing null makes containsKey true, so this locale is not looked up again. The null
          // value still falls through to the defaults in get.
          m.put(inLocale,null);
          //Get defaults
          DateTimeConfig dtc = new DateTimeConfig();
          try {
            // Failures are swallowed, so callers still get the fallback formats.
            dtc.finish();
          } catch (Exception ex) {}
        }
      }
    }
  }

  public static Locale validateLocale(Locale inLocale){
    return inLocale!=null ? inLocale : DEFAULT_LOCALE;
  }

  public static Locale validateLocale(Session inSession){
    return inSession!=null ? validateLocale(inSession.getLocale()) : DEFAULT_LOCALE;
  }

  public static Locale getBestLocale(Locale inLocale) {
    SiteLocaleSettings sls = EnabledLocales.getSiteLocaleSettings();
    Locale primary = null;

    /*
     * If sitewide locale is in effect, the primary locale overrides the individual user's
     * profile locale.
     *
     * Note that primary can be null, in which case neither this nor sls.isSitewideLocale()
     * has any effect.
     */
    if (sls.getPrimaryLocale()!=null) {
      primary = sls.getPrimaryLocale();
      if (sls.isSitewideLocale()) {
        inLocale = primary;
      }
    }

    LocaleSetting []locales = sls.getLocaleSettings();

    // If the primary doesn't match the profile and the profile isn't enabled, use the primary.
    if(primary!=null && !primary.equals(inLocale) && !isEnabledLocale(locales,inLocale)){
      inLocale = primary;
    }

    // If the chosen locale isn't enabled, fall back to the list below
    if(!isEnabledLocale(locales,inLocale)) { inLocale = null; }

    Locale locale = inLocale;

    // Set to first in the list if not already set
    if(locale==null && locales!=null && locales.length>0){
      // If nothing in the list is enabled, the first entry's locale is used anyway. If that is
      // null too, DEFAULT_LOCALE is used.
      Locale earliest = locales[0]==null ? null : locales[0].getLocale();
      for(LocaleSetting l : locales){
        if(l!=null && l.isEnabled()){
          earliest = l.getLocale();
          break;
        }
      }
      locale = earliest;
    }

    // If no useable locale found, use the default
    if(locale == null){ locale = DEFAULT_LOCALE; }

    return locale;
  }

  // Check if a Locale is in the list of valid enabled Locales (the LocaleSettings from the Portal)
  private static boolean isEnabledLocale(LocaleSetting [] inLocales, Locale inLocale) {
    if (inLocales == null){
      return false;
    }

    // The first entry with an equal locale decides. A null inLocale never matches.
    for (LocaleSetting l : inLocales) {
      if (l != null && l.getLocale() != null && l.getLocale().equals(inLocale)) {
        return l.isEnabled();
      }
    }
    // Can't find it so it must be false
    return false;
  }

  private static String get(Map<Locale,String> m, Locale inLocale, String defaultFormat) {
    // Initialize it if needed (by looking up the format via the DateTimeConfig object)
    if (!m.containsKey(inLocale)) { initializeFromConfigObject(m,inLocale); }

    String val = m.get(inLocale);

    // Try once more with the default Locale if our format is null or empty
    if (val==null || val.length()==0) {
      val = m.get(Localization.DEFAULT_LOCALE);
      if (val==null || val.length()==0) {
        // If nothing found, return the default format provided for these parameters
        val=defaultFormat;
      }
    }

    return val;
  }

  public static String getDate(Locale inLocale) {
    return getDate(inLocale, INITIAL_DATE_FORMAT);
  }

  private static String getDate(Locale inLocale, String defaultFormat) {
    return get(DATE, inLocale, defaultFormat);
  }

  public static String getTime(Locale inLocale) {
    return getTime(inLocale, INITIAL_TIME_FORMAT);
  }

  private static String getTime(Locale inLocale, String defaultFormat) {
    return get(TIME, inLocale, defaultFormat);
  }

  public static String getDecimal(Locale inLocale) {
    return getDecimal(inLocale, INITIAL_DECIMAL_FORMAT);
  }

  private static String getDecimal(Locale inLocale, String defaultFormat) {
    return get(DECIMAL_SEPARATOR, inLocale, defaultFormat);
  }

  public static String getGrouping(Locale inLocale) {
    return getGrouping(inLocale, INITIAL_GROUPING_FORMAT);
  }

  private static String getGrouping(Locale inLocale, String defaultFormat) {
    return get(GROUPING_SEPARATOR, inLocale, defaultFormat);
  }

  public static int getGroupingSize(Locale inLocale) {
    // Throws NumberFormatException if the stored grouping size is not an integer.
    return Integer.parseInt(getGroupingSize(inLocale,INITIAL_GROUPINGSIZE_FORMAT));
  }

  private static String getGroupingSize(Locale inLocale, String defaultFormat) {
    return get(GROUPINGSIZE_SEPARATOR, inLocale, defaultFormat);
  }

  public static String getList(Locale inLocale) {
    return getList(inLocale, INITIAL_LIST_FORMAT);
  }

  private static String getList(Locale inLocale, String defaultFormat) {
    return get(LIST_SEPARATOR, inLocale, defaultFormat);
  }

  public static String getTimeZone(Locale inLocale) {
    return getTimeZone(inLocale, INITIAL_TIMEZONE_FORMAT);
  }

  private static String getTimeZone(Locale inLocale, String defaultFormat) {
    return get(TIMEZONE, inLocale, defaultFormat);
  }

  public static String getTimestamp(Locale inLocale) {
    // With no configured formats, this gives "mm/dd/yyyy hh:mm:ssz".
    String timestamp = getDate(inLocale) + " " + getTime(inLocale) + "z";
    return timestamp;
  }

  // Populate LocaleDisplayFormat data for the requested Locales
  // Put values into Maps (above) with hierarchical fallback
  public static void setDisplayFormatsForLocales(LocaleDisplayFormat[] inLDF) throws
    InvalidParameterException,
    NullPointerException
  {
    if (inLDF==null) { return; }

    // Start by recording that the DateTimeConfig code was used once (don't execute it again later),
    // then populate date/timezone/etc Maps

    synchronized(sync) {
      // Marking this as initialized keeps a later lookup miss from running DateTimeConfig, which
      // could otherwise overlap these values.
      initialized=true;
    }

    String formatName;
    for(LocaleDisplayFormat ldf: inLDF) {
      formatName = ldf.getFormatName();
      if (formatName == null) { continue; }

      // Populate Maps for each locale
      // First map the Locale
      Locale inLocale = ldf.getLocale();
      // The exact locale is always overwritten, so the last entry wins. The shorter fallback keys
      // below are only filled while they are still null.
      put(inLocale, formatName, ldf.getFormatValue(), true);

      // Then fallback

      // If there is a variant, map without it
      if (inLocale.getVariant() != null) {
        inLocale = new Locale(inLocale.getLanguage(), inLocale.getCountry());
          put(inLocale, formatName, ldf.getFormatValue(), false);
      }

      // If there is country data, map without it
      if (inLocale.getCountry() != null) {
        // For example, a value given for en_US_X is also stored under en_US and en, unless those
        // already hold a value.
        inLocale = new Locale(inLocale.getLanguage());
          put(inLocale, formatName, ldf.getFormatValue(), false);
      }
    }
  }

  private static void put(Locale inLocale, String formatName, String formatValue, boolean isFirstRound) {
    // Unknown format names are ignored.
    if ( formatName.equals("date")) {
        if (isFirstRound || DATE.get(inLocale) == null ) { DATE.put(inLocale, formatValue); }
        return;
    }

    if ( formatName.equals("time")) {
        if (isFirstRound || TIME.get(inLocale) == null ) { TIME.put(inLocale, formatValue); }
        return;
    }

    if ( formatName.equals("decimal")) {
        if (isFirstRound || DECIMAL_SEPARATOR.get(inLocale) == null ) { DECIMAL_SEPARATOR.put(inLocale, formatValue); }
        return;
    }

    if ( formatName.equals("grouping")) {
        if (isFirstRound || GROUPING_SEPARATOR.get(inLocale) == null ) { GROUPING_SEPARATOR.put(inLocale, formatValue); }
        return;
    }

    if ( formatName.equals("list")) {
        if (isFirstRound || LIST_SEPARATOR.get(inLocale) == null ) { LIST_SEPARATOR.put(inLocale, formatValue); }
        return;
    }

    if ( formatName.equals("timezone")) {
        if (isFirstRound || TIMEZONE.get(inLocale) == null ) { TIMEZONE.put(inLocale, formatValue); }
        return;
    }
    // Add here if adding another token
  }

  /**
   * This is process-wide: one setter call changes the output for every caller.
   */
  private static boolean ARTIFICIAL_AM_PM = true;

  public static void setArtificialAmPm(boolean state) {
    ARTIFICIAL_AM_PM = state;
  }

  public static String excelPatternToDateFormatPattern(String in, Locale locale, TimeZone timeZone, Date fill, boolean isTimestampOnDTS, boolean escapeNumberFormatting) throws NumberFormatException{
    // fill must be non-null, because equals is called on it whenever it is not a Time. Time values
    // and the null date skip the elapsed-hour, '@' and zone output.
    boolean isTime = fill instanceof Time || fill.equals(Type.DATE.nullOf());
    
    java.util.Calendar cal = Function.newGregorianCalendar();
    cal.setTime(fill);
    StringBuilder sb = new StringBuilder();
    char previous = 0;
    int count = 0;
    count = 0;
    boolean hourFound=false;
    boolean ampm = false;
    int len = in.length();
    
    //first pass - convert all uppercase formats to lowercase.
    StringBuilder tsb = new StringBuilder(len);
    char t;
    for(int i=0; i<len; i++) {
    	t = in.charAt(i);
    	switch(t) {
    	case 'S':
    		tsb.append('s');
    		break;
    	case 'K':
    		tsb.append('k');
    		break;
    	case 'Z':
    		tsb.append('z');
    		break;
    	case 'M':
    		// Upper-case M is folded to m here, so apply tells month from minute only by run
    		// length and by whether an hour came earlier. Likewise, "AM/PM" reaches the second
    		// pass as "Am/pm".
    		tsb.append('m');
    		break;
    	case 'D':
    		tsb.append('d');
    		break;
    	case 'Y':
    		tsb.append('y');
    		break;
    	case 'H':
    		tsb.append('h');
    		break;
    	case 'E':
    		tsb.append('e');
    		break;
        // Either a or A switches every h in the pattern to the 12-hour clock, wherever the marker
        // sits. The case falls through so the letter is still copied.
        case 'A':
        case 'a':
            ampm = true;
        default:
        	tsb.append(t);
    	}
    }

    in = tsb.toString();
    len = in.length();
    previous = 0;
    count = 0;
    
    //Top level for loops assumes pattern is already valid
	count = 0;
	// The loop runs once past the end with ch as 0, so the last run of repeated characters is
	// flushed through apply before the method returns.
	for (int i=0; i<len+1; i++) {
	  char ch=0x0;
	  if(i!=len)
	    ch = in.charAt(i);

	  if (ch==previous && previous != '\\') {
		// Record the number of times we've seen this char
		count++;
	  } else if ('\\' == previous) {
		// escaped literal, copy literal into output
		appendEscaped(sb,ch);
		// don't let \ hang around the next iteration.
		previous = 0;
		count=1;
	  } else {
		// This is non-repeated character - apply(char,count)
		// Followed by a reset to zero for parsing the next character				
		hourFound = apply(previous, count, sb, hourFound, ampm, locale, timeZone, isTimestampOnDTS, cal, escapeNumberFormatting, isTime);		

		// Check our special cases
		if(previous == 0x5B) { //[
		  // [h] writes elapsed hours as literal text: the Cast.toKDate day count times 24, plus
		  // the hour of fill. For example, 2 and 5 give "53".
		  if(i+1<in.length() && in.charAt(i)==0x68 && in.charAt(i+1)==0x5D) { //h]
			if (fill != null) {
			  // Skipping one character, plus the loop's own step, lands just after ']'. Setting
			  // ch to 0 below resets previous, so nothing carries over.
			  i=i+1; //h] is two characters, the loop step passes ']'
			  hourFound=true;
			  if (!isTime) {
			    appendEscaped(sb,Integer.toString(Cast.toKDate(fill) * 24 + fill.getHours()));
			  }
			  /*
			   * Produce the right previous and count for the next iteration.
			   * The next iteration will be operating on a character other than
			   * h.
			   */
			  ch = 0;
			  count=1;
			}
		  } else {
		    appendEscaped(sb,"[");
		  }
		} else if (previous == 0x61 || previous == 0x41) { // a and A
		  // i-1 is the index of the a or A that ended the run. The length checks keep the
		  // substrings below within bounds.
		  String str = in.substring(i-1);
		  int substrLen = str.length();
		  // Check for am/pm
		  if (substrLen >= "am/pm".length()){
			String oneCompare = in.substring(i-1,i+4);
		    // Only the case of the leading a picks lower- or upper-case output, because the first
		    // pass has already lowered the M in "AM/PM".
		    if (oneCompare.equals("am/pm")) {
		      evaluateAmPmMatch(sb,AmPmMatch.AMPMLOWERCASE,cal);
		      // Three here, plus the loop step, skips "m/pm" and resumes after the marker.
		      i+=3;
		      previous = 0;
		      count = 1;
			  continue;
		    }else if(oneCompare.equalsIgnoreCase("am/pm")){
		      evaluateAmPmMatch(sb,AmPmMatch.AMPMUPPERCASE,cal);
		      i+=3;
		      previous = 0;
		      count = 1;
			  continue;
		    }
		  }

		  // Check for a/p
		  if (substrLen >= "a/p".length()){
			String twoCompare = in.substring(i-1,i+2);
		    if (twoCompare.equals("a/p")) {
		  	  evaluateAmPmMatch(sb,AmPmMatch.APLOWERCASE,cal);
			  i+=1; // a/p is 3 chars and that 4th time through loop has i+=1
			  previous = 0;
			  count = 1;
			  continue;
			}else if(twoCompare.equalsIgnoreCase("a/p")){
		  	  evaluateAmPmMatch(sb,AmPmMatch.APUPPERCASE,cal);
			  i+=1; // a/p is 3 chars and that 4th time through loop has i+=1
			  previous = 0;
		      count = 1;
			  continue;
			}
		  }

		  // check for aa
		  if (substrLen >= "aa".length()){
			  String threeCompare = in.substring(i-1,i+1);
		    // Two equal letters would have been counted as one run, so this only matches mixed
		    // case such as "aA". The second letter is consumed because previous is reset.
		    if (threeCompare.equalsIgnoreCase("aa")) {
		  	  evaluateAmPmMatch(sb,AmPmMatch.AMPMUPPERCASE,cal);			
			  previous = 0;
			  count = 1;
			  continue;		
		    }
		  }

		  // otherwise treat it as a single a
		  evaluateAmPmMatch(sb,AmPmMatch.AMPMUPPERCASE,cal);
		}
					
		previous = ch;
		count = 1;		
	  }
	}
	return sb.toString();
  }
  
  private enum AmPmMatch{
	  AMPMLOWERCASE,
	  AMPMUPPERCASE,
	  APUPPERCASE,
	  APLOWERCASE
  }
  
  private static void evaluateAmPmMatch(StringBuilder sb, AmPmMatch match, java.util.Calendar fill){
	  switch(match){
	  	case AMPMLOWERCASE:
	  		appendAmPm(sb, "am", "pm", fill);
	  		break;
	  	case AMPMUPPERCASE:
	  		appendAmPm(sb, "AM", "PM", fill);
	  		break;
	  	case APUPPERCASE:
	  		appendAmPm(sb, "A", "P", fill);
	  		break;
	  	case APLOWERCASE:
	  		appendAmPm(sb, "a", "p", fill);
	  		break;
	  }
  }
  
	private static void appendAmPm (StringBuilder sb, String am, String pm, java.util.Calendar fill) {
	  if (fill == null || !ARTIFICIAL_AM_PM) {
		// Without fill, or with artificial markers off, the SimpleDateFormat 'a' field is emitted
		// instead of literal text.
		sb.append(rep('a', 1)); // a is the same 24h clock or not
	  } else {		
		int hour = fill.get(java.util.Calendar.HOUR_OF_DAY);
		// Hours 0 through 11 count as morning.
		if (hour <= 11) {
		  appendEscaped(sb, am);
	    } else {
	      appendEscaped(sb, pm);
	    }			
	  }
	}

	// if we have extra a's append am/pm and ignore extra a's
  private static void appendExtraAm(StringBuilder sb, int count, java.util.Calendar fill) {
    if (count > 1) {
      // count/2 + count%2 - 1 gives 0, 1, 1 and 2 for counts 2 to 5. The caller then adds one more
      // marker.
      int numAmPm = count/2+count%2-1;
      for (int i=0;i<numAmPm;i++) {
		appendAmPm(sb, "AM","PM", fill);
      }
    }
  }

  // Append the given toAppend string as escaped characters.  Does something clever if it can, or else just appends them as escaped chars.
  // Cleverness involves sneaking the text into an existing date format quote
  private static void appendEscaped(StringBuilder sb, String toAppend) {
	  int toAppendLen = toAppend.length();
	  
      if (0 < toAppendLen) {
    	  int sbLen = sb.length();
          // If the builder already ends in a quote, the text goes inside that quoted literal. For
          // example, "'at'" plus "x" becomes "'atx'". An empty string appends nothing.
          if ((sbLen > 1) &&
        	  (sb.charAt(sbLen-1)=='\'')) {
        	  sb.insert(sbLen-1, toAppend);
          } else {
            sb.append("'").append(toAppend).append("'");
          }
      }
    }

  // Append the given toAppend character as an escaped character.  Does something clever if it can, or else just appends them as escaped chars.
  // Cleverness involves sneaking the text into an existing date format quote
  private static void appendEscaped(StringBuilder sb, char toAppend) {
	   int sbLen = sb.length();
       if ((sbLen > 1) &&
             (sb.charAt(sbLen-1)=='\'')) {
           sb.insert(sbLen-1, toAppend);
       } else {
         sb.append("'").append(toAppend).append("'");
       }
    }
    /**
     * One shared instance is thrown each time, so its stack trace shows class initialization
     * rather than the throw site.
     */
    private final static NumberFormatException NUMERIC_EXCEPTION = new NumberFormatException();

    // TODO :  This is a very long and tortuous method.  Pulling out bits of it into
    // separate methods would make it easier to understand and more maintainable.
    private static boolean apply(char pattern, int count, StringBuilder sb, boolean hourFound, boolean ampm, Locale locale, TimeZone tz, boolean daylight, java.util.Calendar fill, boolean escapeNumberFormatting, boolean isTime)
        throws NumberFormatException {
      // '\0' means no pending run: the start of the pattern, or right after a reset.
      if (pattern == '\0') {
        return hourFound;
      }
      switch(pattern) {
        case '#':
        case '0':
        case '?':
          // Number placeholders are only allowed when escaping is requested, and are then copied
          // through as they are.
          if (!escapeNumberFormatting) {
            throw NUMERIC_EXCEPTION;
          }
          sb.append(rep(pattern,count));
          break;
        case '@':
          if (!isTime) {
            // '@' writes the whole value as a localized number, as literal text.
            appendEscaped(sb, CastDouble.toString(Cast.toKTimestamp(fill.getTime()), locale));
          }
          break;

        case '\'':
          // each apostrophe is written out as a pair of apostrophes
          sb.append(rep('\'',count * 2));
          break;
        case 'M':
        case 'm':
          // Five or more m's write the first letter of the month name, and the rest is handled
          // recursively. Three or four become MMM or MMMM. Two mean minutes only after an hour. A
          // single m is a month.
          if (count>= "mmmmm".length()) {
            // Get months from DateFormatSymbols
            DateFormatSymbols d = new DateFormatSymbols(locale);
            String[] months = d.getMonths();

            // We do a lookup of the text, but then use the Java SDF for constructing the output
            // So we grab the month of fill, and then pick the first character.
            String month = months[fill.get(java.util.Calendar.MONTH)];
            appendEscaped(sb, month.charAt(0));
            count-= "mmmmm".length();
          } else if (count> "mm".length()) {
            // minute or excessive number of month chars	
            sb.append(rep('M',count));
            count = 0;
          } else if (count== "mm".length()) {
            // if we haven't found an hour yet, we must want month
            sb.append(hourFound?"mm":"MM");
            count-= "mm".length();
          }
          if (count==1) {
            sb.append("M");
          } else if (0 < count) {
            apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
          } else {
            // count is 0 here, so nothing is appended.
            sb.append(rep('m',count));
          }
          break;
        case 'd':
        case 'D':
          // dddd and up become the full day name, ddd the day of month with its ordinal suffix
          if (count>= "dddd".length()){
            sb.append("EEEE");
            count -= "dddd".length();
          }
          else if(count == "ddd".length()) { 
        	  // Look up the ordinal form of the day of month
        	String dayOfMonth = String.valueOf(fill.get(java.util.Calendar.DATE));
          	// The day of month selects a bundle key, so the 3rd looks up GENERAL_ddd_3. A result
          	// starting with "???" falls back to the plain number.
          	String dayString  = BundleUtils.getText(Localization.class, locale, "GENERAL_ddd_" + dayOfMonth);

          	if (!dayString.startsWith("???")) {
          	  appendEscaped(sb, dayString);
          	} else {
          	  appendEscaped(sb, dayOfMonth);
          	}
          	
            count -= "ddd".length();
          }
          if (count>= "d".length() && count<= "dd".length()) { // (or d or dd)
              sb.append(rep('d',count));
          } else if (0 < count) {
            apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
          }
          break;
        case 'e':
        case 'E':
          // EEEE and up appear to be fairly equivalent
          if (count>= "EEEE".length()) {
            sb.append("EEEE");
            count-= "EEEE".length();
          }
          else if (count== "EEE".length()) {
            sb.append("EEE");
            count-= "EEE".length();
          }
          // One or two e's left over are written as literal text, and zero writes nothing.
          if (count> 2) {
            apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
          } else {
            appendEscaped(sb,rep('e',count).toString());
          }
          break;
        case 'S':
        case 's':
          if (count>= "ss".length()) {
            // second
            int s = fill.get(java.util.Calendar.SECOND);
            // Seconds and hours are resolved from fill now and written as literal digits, so the
            // resulting pattern only fits this value.
            appendEscaped(sb, String.format("%02d", s)); // SS must always be 2 digits long
            count-= "ss".length();
          }
          if (count==1) {
            appendEscaped(sb,"s");
            count--;
          } else if (0 < count) {
            apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
          }
          break;
        case 'K':
        case 'k':
          hourFound=true;
          {
            int h = fill.get(java.util.Calendar.HOUR_OF_DAY);

            // k runs from 1 to 24
            if (0 == h){
                h = 24;
             }
            if (count>= "kk".length()) {
              appendEscaped(sb, String.format("%02d", h)); // kk must always be 2 digits long
              count-= "kk".length();
            }
            if (count== "k".length()) {
              appendEscaped(sb, String.valueOf(h));
              count-= "k".length();
            } else if (0 < count) {
              apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
            }
          }
          break;
        case 'H':
        case 'h':
          hourFound=true;
          {
            // With a marker present, HOUR runs 0 to 11, and 0 is shown as 12.
            int h = fill.get(ampm?java.util.Calendar.HOUR:java.util.Calendar.HOUR_OF_DAY);

            /* From Excel:
             * "To display hours using the 12 hour clock, use the format h AM/PM.
             *  For example, if the custom format is h AM/PM, and the time is 3:00 PM, the time displays as 3 PM."
             *  ...should yield 3 PM in this case, NOT 3 AM
             */
            if (0 == h && ampm){
                h = 12;
             }
            if (count>= "hh".length()) {
              appendEscaped(sb, String.format("%02d", h)); // hh must always be 2 digits long
              count-= "hh".length();
            }
            if (count== "h".length()) {
              appendEscaped(sb, String.valueOf(h));
              count-= "h".length();
            } else if (0 < count) {
              apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
            }
          }
          break;
        case 'Y':
        case 'y':
          if (count>= "yyyy".length()) {
            sb.append("yyyy");
            count -= "yyyy".length();
          } else if (count>= "yy".length()) {
            sb.append("yy");
            count -= "yy".length();
          }
          // A run of three gives "yy" plus a literal 'y'.
          if (count==1) {
            appendEscaped(sb,"y");
          } else if (0 < count) {
            apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
          }
          break;
        case 'z':
        case 'Z':
          // A space always comes first. Time values get only the space.
          sb.append(' ');
          if (!isTime) {
            if (count>= "zzzz".length()) {
              if(isTime){
                appendEscaped(sb, tz.getDisplayName(locale));
              }else{
            	// The daylight flag picks the daylight-saving name. Four or more z's give the long
            	// form, and one to three the short form.
            	appendEscaped(sb, tz.getDisplayName(daylight, TimeZone.LONG, locale));
              }
              count-= "zzzz".length();
            } else if (count>= "z".length()) {
              if(isTime){
                appendEscaped(sb, tz.getDisplayName(locale));
              }else{
                appendEscaped(sb, tz.getDisplayName(daylight, TimeZone.SHORT, locale));
              }
              count=0;
            }
            if (count>0) {
              apply(pattern,count,sb,hourFound,ampm, locale, tz, daylight, fill, escapeNumberFormatting, isTime);
            }
          }
          break;
        case '[':
          // handled by the caller together with 'h]'
          break;
        case 'A':
        case 'a':
          appendExtraAm(sb,count, fill);
          break;
        default:
          // Any other character becomes quoted literal text. For example, '/' becomes "'/'".
          appendEscaped(sb,rep(pattern,count).toString());
          break;
        }
        return hourFound;
    }


  // Replicate the given character, num times
  private static StringBuilder rep(char ch, int num) {
    // A count of zero or less gives an empty builder.
    StringBuilder sb = new StringBuilder(num);
    for (int i=0;i<num;i++) { sb.append(ch); }
    return sb;
  }
}
