/*
 * Stops start-up when the JVM default time zone ID differs from the GMT zone ID: validate turns
 * off cache initialization, logs a fatal message and throws FatalConfigurationException.
 */
package com.torneno.common.jvm;

import com.torneno.cache.CacheManager;
import com.torneno.common.config.FatalConfigurationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.TimeZoneUtils;

import java.util.TimeZone;

import org.apache.log4j.Logger;

public final class GmtTimezoneAsserter {

  private static final Logger LOG = Logger.getLogger(GmtTimezoneAsserter.class);

  private GmtTimezoneAsserter() {
  }

  public static void validate() {
    TimeZone defaultTimezone = TimeZone.getDefault();
    boolean isGmtTimeZone = TimeZoneUtils.GMT.getID().equals(defaultTimezone.getID());
    if (!isGmtTimeZone) {
      // Cache initialization is switched off before the exception, so nothing tries to build
      // caches during the aborted start.
      CacheManager.setShouldInitialize(false);
      LOG.fatal("Aborting application server start up. Appian requires that the JVM timezone be set to GMT. Use -Duser.timezone=GMT when starting the JVM.");
      throw new FatalConfigurationException(ErrorCode.TIMEZONE_NOT_SET_TO_GMT);
    }
  }
}
