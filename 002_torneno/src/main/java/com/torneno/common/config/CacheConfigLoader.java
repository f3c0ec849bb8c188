/*
 * Builds the shared cache factory from XML cache configuration. JAXB binds a "cache-configs" root,
 * and its "cache-config" elements fill a set that is ordered and deduplicated by trimmed key. Each
 * parse call merges one stream into that set, and finish then installs a factory built from the
 * merged set on the CacheManager singleton. The static initializeDefaultCache instead loads one
 * fixed classpath resource, and only while the manager is not yet initialized.
 */
package com.torneno.common.config;

import com.torneno.cache.CacheConfig;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.cache.DefaultCacheFactory;
import com.torneno.util.JAXBUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XmlRootElement(name = "cache-configs")
public class CacheConfigLoader extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(CacheConfigLoader.class);
  private static final String CACHE_CONFIG_PATH = "/WEB-INF/conf/cache/cache-config.xml";
  /**
   * Membership is decided by the comparator, not by CacheConfig.equals, so two configs with the
   * same trimmed key count as one element.
   */
  private final Set<CacheConfig> cacheConfigs = new TreeSet<CacheConfig>(new CacheConfigKeyComparator());

  @XmlElement(name = "cache-config")
  public Set<CacheConfig> getCacheConfigs() {
    return cacheConfigs;
  }

  @Override
  public void parse(InputStream in) throws Exception {
    // Because load logs errors and returns an empty set, a malformed stream leaves the existing
    // configs unchanged.
    Set<CacheConfig> configs = load(in);
    // A TreeSet's addAll keeps an existing equal element, so matching keys are removed first; for
    // example, a second "users" config replaces the first.
    cacheConfigs.removeAll(configs);
    cacheConfigs.addAll(configs);
  }

  @Override
  public void finish() throws IOException {
    if (LOG.isDebugEnabled()) {
      for (CacheConfig cc : cacheConfigs) {
        LOG.debug("Loading shared CacheFactory with cache key [" + cc.getKey());
      }
    }
    CacheManager.getInstance().setCacheFactory(new DefaultCacheFactory(cacheConfigs));
  }

  public static Set<CacheConfig> load(InputStream in) {
    try {
      return JAXBUtils.unmarshal(in, CacheConfigLoader.class).getCacheConfigs();
    } catch (Exception e) {
      LOG.error("Unable to load CacheConfig objects from given InputStream", e);
      return Collections.emptySet();
    }
  }

  public static CacheFactory initializeDefaultCache() {
    CacheManager instance = CacheManager.getInstance();
    if (!instance.isInitialized()) {
      // The check is repeated under the lock so that two racing threads build the factory only
      // once.
      synchronized (instance) {
        if (!instance.isInitialized()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "CacheManager.getInstance() is not yet initialized. Initializing with " + CACHE_CONFIG_PATH);
          }
          InputStream in = CacheConfigLoader.class.getResourceAsStream(CACHE_CONFIG_PATH);
          // A missing resource fails loudly here, whereas unreadable content only yields an empty
          // factory.
          if (in == null) {
            throw new IllegalStateException("Could not load classpath resource: " + CACHE_CONFIG_PATH);
          }
          try {
            instance.compareAndSetCacheFactory(null, new DefaultCacheFactory(load(in)));
          } finally {
            IOUtils.closeQuietly(in);
          }
        }
      }
    }
    return instance.getCacheFactory();
  }

  private static class CacheConfigKeyComparator implements Comparator<CacheConfig> {
    @Override
    public int compare(CacheConfig o1, CacheConfig o2) {
      // With trimToEmpty, a null key sorts as "" and " a " matches "a".
      return StringUtils.trimToEmpty(o1.getKey()).compareTo(StringUtils.trimToEmpty(o2.getKey()));
    }
  }
}
