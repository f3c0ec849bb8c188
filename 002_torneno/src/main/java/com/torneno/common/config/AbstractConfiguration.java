/*
 * Base class that assembles a layered configuration wrapped in ReadOnlyConfiguration and exposes
 * typed getters over it. The init methods build a CompositeConfiguration from five layers in
 * order: the home properties file, namespaced system properties, a subclass hook, the
 * custom.properties subset for the bundle name, and finally the resource bundle. Earlier layers
 * win on lookup. String and boolean reads can go through unbounded Guava caches, which are cleared
 * by onReload when a reloadable custom.properties changes. A subclass that uses the no-argument
 * constructor must call an init method before any getter, since the configuration stays null until
 * then.
 */
package com.torneno.common.config;

import com.torneno.common.AppianVersion;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.EnumerationIterator;
import org.apache.commons.collections.iterators.FilterIterator;
import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractConfiguration {

  private static final Logger LOG = Logger.getLogger(AbstractConfiguration.class);
  /**
   * Static, so it is shared by every instance and the custom.properties warning is logged at most
   * once per loaded class.
   */
  private static final AtomicBoolean NO_GLOBAL_LOGGED = new AtomicBoolean(false);

  /**
   * Property the home file must define; its value becomes the aeHome directory.
   */
  protected static final String AE_HOME_KEY = "AE_HOME";
  protected static final String SYS_PROPS_PREFIX = "apn";
  protected static final String DELIMITER = ".";
  protected static final String CUSTOM_PROPERTIES_NAME = "custom.properties";

  private File aeHome;
  private String resourceBundleName;
  private Configuration configuration;

  protected AbstractConfiguration(Configuration configuration) {
    init(configuration);
  }

  protected AbstractConfiguration(String resourceBundleName) {
    init(resourceBundleName);
  }

  protected AbstractConfiguration(String resourceBundleName, boolean reloadable) {
    init(resourceBundleName, reloadable);
  }

  protected AbstractConfiguration(URL appianHome, String resourceBundleName) {
    init(appianHome, resourceBundleName);
  }

  protected AbstractConfiguration(URL appianHome, String resourceBundleName, boolean reloadable) {
    init(appianHome, resourceBundleName, reloadable);
  }

  /**
   * Leaves every field unset; a subclass must call one of the init methods before any getter is
   * used.
   */
  public AbstractConfiguration() {
	  
  }

  /**
   * Uses the given configuration as it is: nothing is loaded, the bundle name and aeHome stay
   * null, and no read-only wrapper is applied.
   */
  private void init(Configuration configuration) {
    this.resourceBundleName = null;
    this.configuration = configuration;
  }

  /**
   * Looks up the home properties file at the classpath root; if the file is absent the URL is null
   * and the four-argument init throws.
   */
  protected void init(String resourceBundleName) {
    init(AbstractConfiguration.class.getResource("/appian-home.properties"), resourceBundleName);
  }

  protected void init(String resourceBundleName, boolean reloadable) {
    init(AbstractConfiguration.class.getResource("/appian-home.properties"), resourceBundleName, reloadable);
  }

  private void init(URL appianHome, String resourceBundleName) {
    init(appianHome, resourceBundleName, false);
  }

  /**
   * A failure to read the home file or the bundle propagates as IllegalArgumentException and
   * leaves configuration unassigned, because the field is set only at the end.
   */
  protected void init(URL appianHome, String resourceBundleName, boolean reloadable) {
    this.resourceBundleName = resourceBundleName;

    if (appianHome == null) {
      throw new IllegalArgumentException("appianHome cannot be null.");
    }

    CompositeConfiguration config = new CompositeConfiguration();

    // Order matters: CompositeConfiguration answers from the first layer holding a key, so the
    // home file overrides system properties, which override custom.properties, which override the
    // bundle defaults.
    loadAppianHome(appianHome, config);
    loadSystemPropertiesConfiguration(resourceBundleName, config);
    loadCustomConfigurations(resourceBundleName, config);
    loadCustomConfiguration(resourceBundleName, config, reloadable);
    loadResourceBundle(resourceBundleName, config);

    this.configuration = new ReadOnlyConfiguration(config);
  }

  /**
   * Hook that does nothing here; configurations a subclass adds rank below system properties and
   * above custom.properties.
   */
  protected void loadCustomConfigurations(String resourceBundleName, CompositeConfiguration config) {

  }

  // Allow this to change in integration tests
  @VisibleForTesting
  public long getDefaultFileRefreshMs() {
    // Refresh delay in milliseconds for a reloadable custom.properties; 60000 ms is one minute.
    return 60000;
  }

  private void loadAppianHome(URL appianHome, CompositeConfiguration config) {
    try {
      config.addConfiguration(new PropertiesConfiguration(appianHome));

      // AE_HOME is required; without it construction fails rather than leaving aeHome null.
      if (!config.containsKey(AE_HOME_KEY)) {
        throw new IllegalArgumentException(appianHome + " does not contain the " + AE_HOME_KEY + " property.");
      }

      this.aeHome = new File(config.getString(AE_HOME_KEY));
    } catch (ConfigurationException e) {
      // An unreadable home file also ends construction, with an IllegalArgumentException that
      // names the URL.
      handleConfigurationException(appianHome.toString(), e);
    }
  }

  private void loadSystemPropertiesConfiguration(String resourceBundleName, CompositeConfiguration config) {
    String namespace = SYS_PROPS_PREFIX + DELIMITER;

    // Example: bundle "foo" gives the namespace "apn.foo.", while a null or blank name gives just
    // "apn.".
    if ((resourceBundleName != null) && (resourceBundleName.trim().length() > 0)) {
      namespace += (resourceBundleName + DELIMITER);
    }

    NamespacedSystemPropertiesConfiguration systemPropertiesConfig = new NamespacedSystemPropertiesConfiguration(namespace);
    config.addConfiguration(systemPropertiesConfig);
  }

  void loadCustomConfiguration(String resourceBundleName, CompositeConfiguration config) {
    loadCustomConfiguration(resourceBundleName, config, false);
  }

  protected AbstractFileConfiguration loadCustomPropertiesFile() throws ConfigurationException {
    // Overridable so a subclass or test can supply another file; by default
    // PropertiesConfiguration resolves the bare file name.
    return new PropertiesConfiguration(CUSTOM_PROPERTIES_NAME);
  }

  protected void loadCustomConfiguration(String resourceBundleName, CompositeConfiguration config, boolean reloadable) {
    try {
      AbstractFileConfiguration custom = loadCustomPropertiesFile();

      if (reloadable) {
        // Reloading is attached only when requested; otherwise the file is read once.
        LoggingFileChangedReloadingStrategy reloadingStrategy = new LoggingFileChangedReloadingStrategy();
        reloadingStrategy.setRefreshDelay(getDefaultFileRefreshMs());
        custom.setReloadingStrategy(reloadingStrategy);
        custom.addConfigurationListener(new ConfigurationListener() {
          @Override
		public void configurationChanged(ConfigurationEvent event) {
            // Reacts only to the after-update reload event, so the caches are cleared once the new
            // file content is in place and not before.
            if (!event.isBeforeUpdate() && event.getType() == AbstractFileConfiguration.EVENT_RELOAD) {
              onReload();
            }
          }
        });
      }

      // Only keys that start with the bundle name and a dot are visible here, with that prefix
      // stripped: for bundle "foo", the entry "foo.bar" in custom.properties answers the key
      // "bar".
      config.addConfiguration(new SubsetConfiguration(custom, resourceBundleName, DELIMITER));
    } catch (ConfigurationException e) {
      // A missing or unreadable file is not fatal: this layer is skipped and the other layers
      // still apply.
      if (NO_GLOBAL_LOGGED.compareAndSet(false, true)) {
        LOG.warn("Unable to load from conf/" + CUSTOM_PROPERTIES_NAME + ".  Default settings will be used.");
        if (LOG.isDebugEnabled()) {
          LOG.debug("Debug stack trace for previous warning.", e);
        }
      }
    }
  }

  /**
   * Clears both caches so that later cached reads reflect the reloaded file rather than values
   * cached before it.
   */
  protected void onReload() {
    booleanCache.invalidateAll();
    stringCache.invalidateAll();
  }

  void loadResourceBundle(String bundleName, CompositeConfiguration config) {
    try {
      config.addConfiguration(createBundleConfiguration(bundleName));
    } catch (ConfigurationException e) {
      // Unlike custom.properties, a failure here is fatal and is rethrown as
      // IllegalArgumentException.
      handleConfigurationException(bundleName, e);
    }
  }

  private void handleConfigurationException(String bundleName, ConfigurationException e) {
    throw new IllegalArgumentException("Unable to create Configuration for [" + bundleName + "]", e);
  }

  /*
   * If a Resource Bundle is found, returns a PropertiesConfiguration copied
   * from it. Otherwise, falls back to a properties file of that name.
   */
  private Configuration createBundleConfiguration(String bundleName) throws ConfigurationException {
    try {
      return new ResourceBundleConfiguration(ResourceBundle.getBundle(bundleName));
    } catch (MissingResourceException e) {
      // check if can find Properties File
      URL url = getClass().getClassLoader().getResource(bundleName);
      if (url == null) {
        LOG.debug("Unable to find (properties file|resource bundle) " + resourceBundleName + ".");
        // When neither a bundle nor a file is found, this layer contributes no keys instead of
        // failing.
        return new PropertiesConfiguration();
      } else {
        return new PropertiesConfiguration(url);
      }
	}
  }

  protected File getAeHome() {
    return aeHome;
  }

  protected List<String> getList(String key) {
    return (List) getConfiguration().getList(key);
  }

  protected List<String> getList(String key, List<String> defaultValue) {
    return (List) getConfiguration().getList(key, defaultValue);
  }

  protected String getString(String key) {
    // Passes a null default, so this call always reads the configuration directly and never
    // touches the cache.
    return getString(key, null);
  }

  /**
   * Unbounded and without expiry, so entries live until onReload invalidates them; on a miss the
   * loader reads whatever getConfiguration() returns at that moment.
   */
  private final LoadingCache<KeyAndDefaultValue<String>, String> stringCache = CacheBuilder.newBuilder().build(
      new CacheLoader<KeyAndDefaultValue<String>, String>() {
        @Override
        public String load(KeyAndDefaultValue<String> lookup) throws Exception {
          if (LOG.isDebugEnabled()) {
            LOG.debug("String configuration property: " + resourceBundleName + DELIMITER + lookup.key + " was not found in the cache. Checking configuration.");
          }

          return getConfiguration().getString(lookup.key, lookup.defaultValue);
        }
      });

  /**
   * A subclass that returns false makes getString and getBoolean read the configuration directly
   * on every call.
   */
  protected boolean cacheConfigurationValues() {
    return true;
  }

  public String getString(String key, String defaultValue) {
    // Caches only when the default is non-null, which also keeps the loader from ever returning
    // null: getString("a", "x") is cached, while getString("a", null) is not.
    if (defaultValue != null && cacheConfigurationValues()) {
      return stringCache.getUnchecked(new KeyAndDefaultValue<String>(key, defaultValue));
    } else {
      return getConfiguration().getString(key, defaultValue);
    }
  }

  protected String getDecryptedString(String key) {
    try {
      KeyStoreConfig config = ApplicationContextHolder.getBean(KeyStoreConfig.class);
      // Reads the raw value without the cache and decrypts it with the PASSWORD key; any exception
      // is logged and the method returns null.
      return config.getCryptographer(Cryptographer.KeyAlias.PASSWORD).decrypt(getConfiguration().getString(key));
    } catch (Exception e) {
      AppianException ae = new AppianException(ErrorCode.CONFIGRUATION_DECRYPTION_ERROR, e);
      LOG.error("Error decrypting " + resourceBundleName + DELIMITER + key +
          ". Reset system configuration passwords using conf/passwords.properties to fix this issue." +
          " Returning null. " + ae, ae);
      return null;
    }
  }

  public int getInt(String key, int defaultValue) {
    return getConfiguration().getInt(key, defaultValue);
  }

  protected long getLong(String key, long defaultValue) {
    return getConfiguration().getLong(key, defaultValue);
  }

  protected double getDouble(String key, double defaultValue) {
    return getConfiguration().getDouble(key, defaultValue);
  }

  protected long getDuration(String key, DateUtils.Duration defaultUnit, long defaultValueMs) {
    Preconditions.checkNotNull(defaultUnit);
    // A missing key reads as "", which counts as blank and keeps defaultValueMs.
    String durationString = getConfiguration().getString(key, "");
    long duration = defaultValueMs;

    if (StringUtils.isNotBlank(durationString)) {
      try {
        // The parser returns seconds, which are scaled here to milliseconds: "2h" gives 7200 s and
        // so 7,200,000 ms.
        duration = DateUtils.getDuration(durationString, defaultUnit) * DateUtils.SECOND_MILLIS;
      } catch (InvalidDurationException e) {
        LOG.error("The configuration " + durationString + " was not able to be parsed into a time duration. The available categories are (w, d, h and m).", e);
        // An unparsable value is logged and rethrown, so the caller fails rather than silently
        // receiving the default.
        throw new IllegalArgumentException("The configuration " + durationString + " was not able to be parsed into a time duration. The available categories are (w, d, h and m).", e);
      }
    }

    return duration;
  }

  protected AppianVersion getVersion(String key, AppianVersion defaultVersion) {
    String versionString = getString(key, null);
    // A null or empty string yields the default; any other value goes to the version parser.
    return Strings.isNullOrEmpty(versionString) ? defaultVersion : AppianVersion
        .parseVersion(versionString);
  }

  protected AppianVersion getVersion(String key) {
    // Defaults to the empty version constant rather than to null.
    return getVersion(key, AppianVersion.emptyVersion);
  }

  protected HostAndPort getHostAndPort(String key, int defaultPort) {
    String s = getString(key, null);
    // An absent or empty value returns null rather than a default host; only the port has a
    // default.
    if (s != null && !s.isEmpty()) {
      return parseHostAndPort(key, s, defaultPort);
    }
    return null;
  }

  protected Set<HostAndPort> getHostAndPortSet(String key, int defaultPort) {
    String[] values = getConfiguration().getStringArray(key);
    // Treats no values at all, or a single null or empty value, as an empty set.
    if (values == null || values.length == 0 || (values.length == 1 && (values[0] == null || values[0].isEmpty()))) {
      return Collections.emptySet();
    }
    // Raw strings are de-duplicated in order first, but parsed results can still collide: with
    // default port 80, "a.com" and "a.com:80" both become a.com:80, and the result set keeps only
    // one.
    LinkedHashSet<String> uniqueValues = Sets.newLinkedHashSet(Arrays.asList(values));
    LinkedHashSet<HostAndPort> result = Sets.newLinkedHashSet();
    for (String value : uniqueValues) {
      result.add(parseHostAndPort(key, value, defaultPort));
    }
    // The returned set is unmodifiable, and a single invalid entry aborts the whole call.
    return Collections.unmodifiableSet(result);
  }

  /**
   * Parse hosts of the form "abc.com", "abc.com:4", "[::1]", or "[::1]:4".
   */
  private HostAndPort parseHostAndPort(String key, String value, int defaultPort) {
    try {
      // Unbracketed IPv6 such as "::1" is rejected, and the default port applies only when the
      // value gives none: "abc.com" with 8080 becomes abc.com:8080, while "abc.com:4" keeps 4.
      return HostAndPort.fromString(value).requireBracketsForIPv6().withDefaultPort(defaultPort);
    } catch (IllegalArgumentException e) {
      // Rewraps the error so its message names the property key and the offending value.
      throw new IllegalArgumentException(
          "Invalid value specified for the property \"" + key + "\": " + value, e);
    }
  }

  /**
   * Works like stringCache; Boolean defaults are autoboxed and so never null, which the equals
   * method of KeyAndDefaultValue depends on.
   */
  private final LoadingCache<KeyAndDefaultValue<Boolean>, Boolean> booleanCache = CacheBuilder.newBuilder().build(
      new CacheLoader<KeyAndDefaultValue<Boolean>, Boolean>() {
        @Override
        public Boolean load(KeyAndDefaultValue<Boolean> lookup) throws Exception {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Boolean configuration property: " + resourceBundleName + DELIMITER + lookup.key + " was not found in the cache. Checking configuration.");
          }

          return getConfiguration().getBoolean(lookup.key, lookup.defaultValue);
        }
      });

  public boolean getBoolean(String key, boolean defaultValue) {
    // Unlike getString, every boolean read is cached while caching is on, whatever the default is.
    if (cacheConfigurationValues()) {
      return booleanCache.getUnchecked(new KeyAndDefaultValue<Boolean>(key, defaultValue));
    } else {
      return getConfiguration().getBoolean(key, defaultValue);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> Class<T> getClass(String key, Class<T> defaultClazz) {
    String strClass = getString(key, null);
    // A missing key and a class name that cannot be loaded both yield the default, and neither
    // case is logged.
    if (strClass == null)
      return defaultClazz;

    try {
      return (Class<T>) Class.forName(strClass);
    } catch (ClassNotFoundException e) {
      return defaultClazz;
    }
  }

  protected Set<String> getSet(String key) {
    return getSet(key, Collections.<String> emptySet());
  }

  protected Set<String> getSet(String key, Set<String> defaultValue) {
    final String[] values = getConfiguration().getStringArray(key);
    // A missing key returns the default instance itself; otherwise a new mutable set is returned.
    if (ArrayUtils.isEmpty(values)) {
      return defaultValue;
    } else {
      // The LinkedHashSet collapses duplicates while keeping the original order.
      return new LinkedHashSet<String>(Arrays.asList(values));
    }
  }

  protected Configuration subset(final String prefix) {
    // The null delimiter joins the prefix directly to each key, so a dotted layout needs the dot
    // inside the prefix: subset("a.") reads "b" as "a.b".
    return new ReadOnlyConfiguration(new SubsetConfiguration(getConfiguration(), prefix, null));
  }

  /**
   * @return the resource bundle name
   */
  public String getResourceBundleName() {
    return this.resourceBundleName;
  }

  /**
   * Returns an Iterator over the keys starting with prefix, in no particular
   * order.
   * 
   * @param prefix
   *          the key prefix to filter on, must not be null
   * @return an Iterator of keys as String
   */
  protected Iterator<Object> getKeys(final String prefix) {
    return new FilterIterator(getConfiguration().getKeys(), new Predicate() {
      @Override
      public boolean evaluate(Object obj) {
        final String key = (String) obj;
        // Matches every key that begins with prefix, so prefix "a" returns both "a.b" and "ab".
        return key.startsWith(prefix) || key.equals(prefix);
      }
    });
  }

  protected Configuration getConfiguration() {
    return this.configuration;
  }

  /**
   * Copies a ResourceBundle to a PropertiesConfiguration.
   * 
   */
  /* package */static class ResourceBundleConfiguration extends PropertiesConfiguration {
    /**
     * Copies each bundle entry as its toString() value, then writes the entries out and reloads
     * them as properties text, so this configuration parses them the same way as a file on disk.
     */
    public ResourceBundleConfiguration(final ResourceBundle bundle) throws ConfigurationException {
      Properties props = new Properties();

      for (final EnumerationIterator iterator = new EnumerationIterator(bundle.getKeys()); iterator.hasNext();) {
        final String key = (String) iterator.next();
        props.setProperty(key, bundle.getObject(key).toString());
      }

      StringWriter writer = new StringWriter();
      try {
        props.store(writer, "");
      } catch (IOException e) {
        // StringWriter does no real I/O, but store declares IOException, so the exception is
        // wrapped in the ConfigurationException this constructor declares.
        throw new ConfigurationException("Unable to write to StringWriter.", e);
      }

      this.load(IOUtils.toInputStream(writer.toString()));
    }
  }

  public String getResourceKey(String key) {
    // Example: bundle "foo" and key "bar" give "foo.bar"; with no bundle name the prefix is the
    // text "null".
    return resourceBundleName + DELIMITER + key;
  }

  /**
   * Cache key that pairs a property key with its default, so the same key read with two different
   * defaults is cached as two entries.
   */
  private static final class KeyAndDefaultValue<T> {
    public final String key;
    public final T defaultValue;

    private KeyAndDefaultValue(String key, T defaultValue) {
      // A null key fails at once with NullPointerException.
      this.key = Preconditions.checkNotNull(key);
      this.defaultValue = defaultValue;
    }

    @Override
	public String toString() {
      return "[key: " + key + ", defaultValue: " + defaultValue + "]";
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof KeyAndDefaultValue<?>)) {
        return false;
      }
      KeyAndDefaultValue<?> compareTo = (KeyAndDefaultValue<?>) o;
      // Calls equals on defaultValue, so both caches build keys only with non-null defaults.
      return compareTo.key.equals(key) && compareTo.defaultValue.equals(defaultValue);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(key, defaultValue);
    }
  }
}
