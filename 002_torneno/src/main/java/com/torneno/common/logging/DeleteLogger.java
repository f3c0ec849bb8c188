/*
 * Writes one INFO line per successful deletion in a fixed format, from string arguments or from a
 * numeric id and a Type. Both overloads format every argument with %s, so a null argument prints
 * as "null". isInfoEnabled lets callers avoid building arguments when the line would be dropped.
 */
package com.torneno.common.logging;

import com.torneno.core.expr.portable.Type;

import org.apache.log4j.Logger;

public final class DeleteLogger {
  private static final Logger LOG = Logger.getLogger(DeleteLogger.class);
  private static final String DELETE_LOG_FORMAT = "Successful deletion of objects: id=%s; types=%s; names=[\"%s\"]; deleted by user=[%s].";

  private DeleteLogger() {
  }

  public static boolean isInfoEnabled() {
    return LOG.isInfoEnabled();
  }

  public static void logInfo(String id, String type, String name, String user) {
    if (LOG.isInfoEnabled()) {
      LOG.info(String.format(DELETE_LOG_FORMAT, id, type, name, user));
    }
  }

  public static void logInfo(Long id, Type type, String name, String user) {
    if (LOG.isInfoEnabled()) {
          LOG.info(String.format(DELETE_LOG_FORMAT, id, type, name, user));
    }
  }
}
