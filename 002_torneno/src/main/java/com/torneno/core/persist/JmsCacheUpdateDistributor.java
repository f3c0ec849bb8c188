/*
 * Publishes a cache update to other workers through TransientTopic by placing it in a one-entry
 * map under "cache/update", which is also passed as the topic type. When no JNDI naming context
 * can be created, the update is only logged at debug level. Publishing exceptions are logged as
 * errors and not rethrown.
 */
package com.torneno.core.persist;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link CacheUpdateDistributor} interface that leverages JMS transient topics in order to disseminate
 * updates to subscribed consumers.
 */
public class JmsCacheUpdateDistributor implements CacheUpdateDistributor {

  private static final Logger LOG = Logger.getLogger(JmsCacheUpdateDistributor.class);

  public static final String CACHE_UPDATE = "cache/update";

  @Override
  public void distributeUpdate(CacheUpdate update) {
    if (isJavaSe()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Running in Java SE, so not propagating: " + update);
      }
    } else {
      // Send to other application workers
      Map<String, CacheUpdate> map = new HashMap<String, CacheUpdate>();
      map.put(CACHE_UPDATE, update);
      try {
        TransientTopic.put(CACHE_UPDATE, map);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Successfully propagated: " + update.toString());
        }
      } catch (Exception e) {
        LOG.error("Could not propagate: " + update.toString(), e);
      }
    }
  }

  @VisibleForTesting
  boolean isJavaSe() {
    Context c = null;
    try {
      c = new InitialContext();
      c.getEnvironment();
    } catch (NamingException e) {
      return true;
    } finally {
      if (c != null) {
        try {
          c.close();
        } catch (NamingException e) {
          LOG.debug("Could not close naming context", e);
        }
      }
    }
    return false;
  }
}
