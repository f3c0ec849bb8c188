/*
 * Static facade over a cache named "local_repository", created once through the CacheManager's
 * factory when the class loads. If creating the cache throws anything, the repository is marked
 * disabled, and every operation becomes a no-op returning null, false, an empty set or 0 as fits
 * its return type. DeepCloneable values are stored as their clone, and keySet returns a copy of
 * the cache's keys.
 */
package com.torneno.core.persist;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.suiteapi.common.DeepCloneable;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

public class Repository {
  private static final Logger LOG = Logger.getLogger(Repository.class);
  private static Cache repository;
  private static final String LOCAL_REPOSITORY = "local_repository";

  public static final String REPOSITORY = LOCAL_REPOSITORY;

  //Default to true, we'll update it when we find out if the cache is enabled
  private static boolean REPOSITORY_ENABLED = true;

  static {
    // Static initializers run in textual order, so REPOSITORY_ENABLED is already true here, and a
    // false set by a failed init is not overwritten afterwards.
    init();
  }

  private static void init() {
    if (repository == null) {
      try {
        //First, let's initialize our local cache.
        CacheFactory factory = CacheManager.getInstance().getCacheFactory();
        repository = factory.createCache(LOCAL_REPOSITORY);
        LOG.info("Enabled Cache Repository: " + LOCAL_REPOSITORY);
      } catch (Throwable t) {
        LOG.error("Could not enable Cache Repository: " + LOCAL_REPOSITORY, t);

        REPOSITORY_ENABLED = false;
      }
    }
  }

  public static Object get(String key) {
    if (!REPOSITORY_ENABLED) {
      return null;
    }
    return repository.get(key);
  }

  @SuppressWarnings("unchecked")
  public static Object put(String key, Object value) {
    if (!REPOSITORY_ENABLED) {
      return null;
    }

    if (value instanceof DeepCloneable) {
      value = ((DeepCloneable) value).clone();
    }

    return repository.put(key, value);
  }

  public static boolean containsKey(Object key) {

    if (!REPOSITORY_ENABLED) {
      return false;
    }
    return repository.containsKey(key);
  }

  public static void remove(String key) {

    if (!REPOSITORY_ENABLED) {
      return;
    }

    repository.remove(key);
  }

  public static void removeLocal(String...key) {

    if (!REPOSITORY_ENABLED) {
      return;
    }

    // Passes the given keys straight to the cache's removeLocal; calling with no keys passes an
    // empty array.
    repository.removeLocal(key);
  }

  public static void clear() {

    if (!REPOSITORY_ENABLED) {
      return;
    }

    repository.clear();
  }

  public static Set<Object> keySet() {
    if (!REPOSITORY_ENABLED) {
      return Sets.newHashSet();
    }
    return Sets.newHashSet(repository.keySet());
  }

  public static int getMaxObjects() {
    if (!REPOSITORY_ENABLED) {
      return 0;
    }
    return repository.getCacheStatistics().getMaxObjects();
  }
}
