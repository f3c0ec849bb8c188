/*
 * Abstract cast base that supplies a composite locale and time-zone key. Its equality treats two
 * nulls in the same position as equal, which lets lookups keyed on both values work when either is
 * absent.
 */
package com.torneno.core.type;

import java.util.Locale;
import java.util.TimeZone;

public abstract class CastCachedDateFormat extends Cast {

  /**
   * Key pairing a locale with a time zone; either may be null.
   */
  protected static class LocaleTimeZone {
    private Locale locale;
    private TimeZone timeZone;

    public LocaleTimeZone(Locale l, TimeZone t) {
      locale = l;
      timeZone = t;
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof LocaleTimeZone)) { return false; }
      LocaleTimeZone other = (LocaleTimeZone)o;
      // Locales match when both are null or both are non-null and equal; one null against one
      // non-null never matches. The same rule is applied to time zones below.
      if (this.locale != null || other.locale != null) 
      {  
        if (this.locale == null || other.locale == null) { return false; }
        if (!this.locale.equals(other.locale)) { return false; }
      }
      if (this.timeZone != null || other.timeZone != null) 
      {  
        if (this.timeZone == null || other.timeZone == null) { return false; }
        if (!this.timeZone.equals(other.timeZone)) { return false; }
      }
      return true;
    }
    
    @Override
    public int hashCode() {
      // A null part contributes 0 to the hash, which keeps hashCode consistent with equals, where
      // nulls compare equal. The time-zone hash is weighted by 3, so swapping which part holds a
      // given hash usually changes the result.
      return ((this.locale != null) ? this.locale.hashCode() : 0) + 3 * ((this.timeZone != null) ? this.timeZone.hashCode() : 0);
    }

  }

  

}
