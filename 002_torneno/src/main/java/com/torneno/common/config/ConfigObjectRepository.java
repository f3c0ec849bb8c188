package com.torneno.common.config;

import com.torneno.common.initialize.MigrationFlag;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;

/**
 * ConfigObjectRepository initializes and stores initialized ConfigObject instances, serving as a repository..
 * A ConfigObject is supposed to be initialized according to the sequence:
 *  1. Create instance
 *  2. Initialize
 *  3. Use
 *  4. Shutdown
 *
 * It is important to note that initialized ConfigObjects can be retrieved from the repository easily with
 *  the {@link #getConfigObject} calls, and therefore the main purpose of ConfigObjectRepository is to store
 *  the mentioned instances, in order to ensure that these objects are initialize once. To support this,
 *  getConfigObject methods will lazily init object whenever necessary.
 *
 * Finally, iff lazy loading is DISABLED, all configObjects (lazy or non-lazy) will be initialized at the
 *  start, else only non-lazy config objects will be initialized. This is the main benefit of lazy loading.
 *
 */
public final class ConfigObjectRepository {
  private static final Logger LOG = Logger.getLogger(ConfigObjectRepository.class);
  /**
   * Each create call replaces this singleton; getInstance throws until the first create.
   */
  private static ConfigObjectRepository instance;

  /**
   * Insertion-ordered maps keep lookups and iteration in definition or load order.
   */
  private final Map<Class<? extends ConfigObject>, ConfigurationDefinition> metadataByClass = new LinkedHashMap<>();
  private final Map<String, ConfigurationDefinition> metadataByName = new LinkedHashMap<>();
  private final Map<Class<? extends ConfigObject>, ConfigObject> configObjectsByClass = new LinkedHashMap<>();
  private final Map<String, ConfigObject> configObjectsByName = new LinkedHashMap<>();
  /**
   * Refilled with every non-lazy name whenever metadata is rebuilt, and names are removed as
   * objects initialize. Whatever remains after startup is logged as failed, including objects that
   * failed through a dependency.
   */
  private final Set<String> nonLazyNonLoaded = new LinkedHashSet<>(); // non-lazy config objects not loaded yet

  //loader handed to every ConfigObject created by this repository
  private final ResourceLoader loader;

  //list of config files to search for ConfigObject definitions
  private final Set<String> configFiles;

  /** Disable a config object for this JVM */
  private static final Set<String> disabled = new HashSet<>();

  /** Only run a config object initially related to an Update migration */
  private static final Set<String> once = new HashSet<>();

  /**
   * Takes effect at the next initialization of that name; objects already initialized are not
   * touched.
   */
  public static void disable(String config) { disabled.add(config); }
  public static void once   (String config) { once.add(config); }

  public static void reset  (String config) {
    disabled.remove(config);
    once.remove(config);
  }
  public static void reset() {
    disabled.clear();
    once.clear();
  }

  /**
   * Creates a new ConfigObjectRepository instance. This initializes all configObjects, so that
   * the repository will already be populated with configObjects
   *
   * @param configFiles array of config file locations
   * @param base base folder to the config locations provided in configFiles
   */
  public static synchronized ConfigObjectRepository create(String[] configFiles, File base) {
    return create(configFiles, base, false);
  }

  static synchronized ConfigObjectRepository create(String[] configFiles, File base, boolean forceLazyLoading) {
    return create(configFiles, new FileSystemResourceLoader(base), forceLazyLoading);
  }

  /**
   * Creates a new ConfigObjectRepository instance. This initializes all configObjects, so that
   * the repository will already be populated with configObjects
   */
  public static synchronized ConfigObjectRepository create(String[] configFiles, ResourceLoader loader) {
    return create(configFiles, loader, false);
  }

  public static synchronized ConfigObjectRepository create(String[] configFiles, ResourceLoader loader, boolean forceLazyLoading) {
    // The instance is assigned before init runs, so a ConfigObject that calls getInstance or
    // getConfigObject during its own init reaches this new repository.
    instance = new ConfigObjectRepository(configFiles, loader);
    instance.init(forceLazyLoading);
    return instance;
  }

  private ConfigObjectRepository(String[] configFiles, ResourceLoader loader) {
    this.loader = loader;
    // A null array gives an empty set. Duplicates collapse, and the given order is not kept.
    this.configFiles = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(configFiles == null ? new String[] {} : configFiles)));
  }

  public static synchronized ConfigObjectRepository getInstance() {
    if(instance == null) {
      throw new IllegalStateException("ConfigObjectRepository not initialized.  Call create() first (Thread "+Thread.currentThread().getName()+").");
    }
    return instance;
  }

  public ResourceLoader getLoader() { return loader; }

  /**
   * Sets or overwrites the configObject of the given class. This method is intended only for tests.
   */
  @VisibleForTesting
  public static <T extends ConfigObject> void setConfigObject(Class<T> configClass, T configObject) {
    getInstance().setConfigObjectImpl(configClass, configObject);
  }

  private <T extends ConfigObject> void setConfigObjectImpl(Class<T> configClass, T configObject) {
    // Only the class map is written. Lookups by name, the non-lazy set and shutdown never see this
    // object, and once it reports not initialized, a class lookup re-creates it from metadata.
    configObjectsByClass.put(configClass, configObject);
  }

  /**
   * Returns the configObject of the given class. This method will initialize the configObject
   * if it has not been initialized yet.
   */
  public static <T extends ConfigObject> T getConfigObject(Class<T> configClass) {
    // May return null, or an object that is not initialized, when it or one of its dependencies
    // fails to load.
    return (T) getInstance().getConfigObjectImpl(configClass);
  }

  private synchronized ConfigObject getConfigObjectImpl(Class<? extends ConfigObject> configClass) {
    ConfigObject co = configObjectsByClass.get(configClass);
    // An object that exists but is not initialized is created again rather than reused.
    if(co == null || !co.isInitialized()) {
      ConfigurationDefinition metadata = metadataByClass.get(configClass);
      if(metadata == null) {
        throw new IllegalArgumentException("No config object with the class "+configClass.getName());
      }
      co = initConfigObject(metadata);
    }
    return co;
  }

  /**
   * Gets a single config object from the repository.
   * This method will initialize the config object if it has not been initialized yet.
   */
  public static ConfigObject getConfigObject(String name) {
    return getInstance().getConfigObjectImpl(name);
  }

  private ConfigObject getConfigObjectImpl(String name) {
    ConfigObject co = configObjectsByName.get(name);
    if(co == null || !co.isInitialized()) {
      ConfigurationDefinition metadata = metadataByName.get(name);
      if(metadata == null) {
        throw new IllegalArgumentException("No config object with the name "+name);
      }
      co = initConfigObject(metadata);
    }
    return co;
  }

  /**
   * @return an unmodifiable set containing all loaded config object names
   */
  public Set<String> getConfigObjectNames() {
    // This is a live view, so it reflects later loads. Only objects that initialized successfully
    // appear in it.
    return Collections.unmodifiableSet(configObjectsByName.keySet());
  }

  /**
   * Re-parses every config file and rebuilds the metadata maps before re-creating the object. The
   * name must match a parsed definition.
   */
  public synchronized void reloadConfigObject(String name) {
    init(name);
  }

  public synchronized void reloadConfigObject(Class<? extends ConfigObject> clazz) {
    init(clazz);
  }

  private void init(final String name) {
    List<ConfigurationDefinition> metadatas = parse();
    // A null definition list leaves the metadata maps and loaded objects unchanged.
    if (metadatas == null) {
      return;
    }

    initMetadataMaps(metadatas);

    ConfigurationDefinition cm = metadataByName.get(name);
    initConfigObject(cm);
  }

  private void init(Class<? extends ConfigObject> clazz) {
    List<ConfigurationDefinition> metadatas = parse();
    if (metadatas == null) {
      return;
    }

    initMetadataMaps(metadatas);

    ConfigurationDefinition cm = metadataByClass.get(clazz);
    initConfigObject(cm);
  }

  /**
   * Rebuilds the metadata lookup maps and the set of non-lazy config objects still to be loaded
   */
  private void initMetadataMaps(List<ConfigurationDefinition> metadatas) {
    // The maps are cleared before refilling, so definitions dropped from the config files
    // disappear. Loaded objects in the object maps are kept.
    metadataByName.clear();
    metadataByClass.clear();
    nonLazyNonLoaded.clear();
    for(ConfigurationDefinition metadata : metadatas) {
      // A later definition with the same name or type replaces the earlier one here, though both
      // stay in the parsed list.
      metadataByName.put(metadata.getName(), metadata);
      // A failure resolving the type is logged. The definition remains reachable by name and stays
      // in the non-lazy set.
      try {
        metadataByClass.put(metadata.getType(), metadata);
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
      if(!metadata.isLazy()) {
        nonLazyNonLoaded.add(metadata.getName());
      }
    }
  }

  /**
   * Parses the config files into a list of metadatas. These metadatas describe the configObjects,
   * which may later be lazy loaded.
   */
  private List<ConfigurationDefinition> parse() {
    // The definitions list is itself loaded as a ConfigObject, using the config files as its
    // patterns. It goes through the static loader, so it is never stored in the lookup maps.
    ConfigurationDefinition mainConfigMetadata = new ConfigurationDefinition();
    mainConfigMetadata.setPatterns(configFiles);
    mainConfigMetadata.setType(ConfigurationMetadata.class);

    return ((ConfigurationMetadata)initConfigObject(mainConfigMetadata, loader)).getMetadatas();
  }

  /**
   * Initializes the config objects. If forceLazyLoading is disabled (i.e., false),
   * then this method will load all config objects, reusing {@link #initConfigObject(ConfigurationDefinition)}
   * in order to load the objects. If forceLazyLoading is enabled (i.e., true), then only non-lazy
   * config objects will be loaded.
   *
   * @param forceLazyLoading
   */
   private void init(boolean forceLazyLoading) {
    // The duration is logged in whole seconds by integer division, so 1999 ms is logged as 1.
    long start = System.currentTimeMillis();
    List<ConfigurationDefinition> metadataList = parse();
    if(metadataList == null) {
      return;
    }
    initMetadataMaps(metadataList); //map that allows get object by name or class
     if(!forceLazyLoading) {
      // load all
      LOG.info("Lazy load is disabled. Loading all "+metadataList.size()+" config objects.");
      for (int i=0; i<metadataList.size(); i++) {
        ConfigurationDefinition metadata = metadataList.get(i);
        // Skips objects already loaded, for example as a dependency of an earlier entry.
        if(configObjectsByName.get(metadata.getName()) == null) {
          // init
          initConfigObject(metadata); //add to configObjectsByName and configObjectsByClass and evict from nonLazyNonLoaded
        }
      }
     } else {
      LOG.info("Lazy load is enabled. Loading non-lazy config objects only.");
      for (int i=0; i<metadataList.size(); i++) {
        ConfigurationDefinition metadata = metadataList.get(i);
        if(!metadata.isLazy() && configObjectsByName.get(metadata.getName()) == null) {
          // init
          initConfigObject(metadata); //add to configObjectsByName and configObjectsByClass and evict from nonLazyNonLoaded
        }
      }
    }
    long end = System.currentTimeMillis();
    LOG.info("Total time to load config objects: "+((end-start)/1000)+" seconds");
    if(LOG.isDebugEnabled()) {
      LOG.debug("Loaded config objects ("+configObjectsByName.size()+"): "+configObjectsByName);
    }
    if(nonLazyNonLoaded.size() > 0) {
      LOG.error("Config objects that failed to load ("+nonLazyNonLoaded.size()+"): "+nonLazyNonLoaded);
    }
  }


   /**
    * Initializes the config object with the provided metadata, after its dependencies.
    */
  private synchronized ConfigObject initConfigObject(ConfigurationDefinition metadata) {
    String configObjectName = metadata.getName();
    //1. load depends config objects
    String[] dependencies = StringUtils.trimToEmpty(metadata.getDepends()).split(","); //returns the non-null string that is trimmed of leading and trailing spaces
    for(String dependency : dependencies) {
      if(StringUtils.isBlank(dependency)) {
        continue;
      }
      // retrieve the dependent config object
      ConfigObject parent = configObjectsByName.get(dependency);
      if(parent == null || !parent.isInitialized()) {
        // Dependencies load depth-first, before the object that needs them. This method is
        // synchronized, so the lock is re-entered on recursion.
        ConfigurationDefinition dependencyMetadata = metadataByName.get(dependency);
        parent = dependencyMetadata == null ? null : initConfigObject(dependencyMetadata);
        if(parent == null || !parent.isInitialized()) {
          LOG.error("Cannot load the config object "+coLogString(metadata)+", because it depends on the following config object which failed to load: "+dependency);
          return null;
        }
      }
    }
    //2. create and init config object
    ConfigObject co = initConfigObject(metadata, loader);
    // Only initialized objects are recorded, so a failed object is retried on the next lookup.
    if(co != null && co.isInitialized()) {
      configObjectsByName.put(configObjectName, co);
      // Keyed by runtime class, which is what getConfigObject(Class) looks up.
      configObjectsByClass.put(co.getClass(), co);
      nonLazyNonLoaded.remove(configObjectName);
    }
    return co;
  }


  /**
   * Collects the resource locations of a config object: its literal resources followed by the
   * files matched by its patterns, using the {@link DirectoryScanner} from ant
   */
  private static List<String> getConfigResourceLocations(ConfigurationDefinition metadata, ResourceLoader loader) {
    List<String> allFiles = new ArrayList<>();
    try {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Retrieving the list of resources for the config object "+coLogString(metadata));
      }

      String[] patternMatches = new String[] {};

      if(metadata.getPatterns() != null && !metadata.getPatterns().isEmpty()) {
        DirectoryScanner ds = new DirectoryScanner();
        ds.setIncludes(convert(metadata.getPatterns()));
        if(metadata.getExcludes() != null && !metadata.getExcludes().isEmpty()) {
          ds.setExcludes(convert(metadata.getExcludes()));
        }
        ds.setBasedir(loader.getBaseFolder());
        ds.setCaseSensitive(true);
        ds.scan();
        patternMatches = ds.getIncludedFiles();
      }
      Set<String> literalResourcesSet = metadata.getResources();

      // Pattern matches that are also listed as literal resources are skipped to avoid duplicates.
      List<String> patternMatchesFiltered = new ArrayList<>();
      for(String patternMatch : patternMatches) {
        // DirectoryScanner returns paths relative to the base folder with the platform separator.
        // On Windows, "conf\a.xml" becomes "/conf/a.xml", the form the literal resources are
        // compared in.
        patternMatch = "/" + StringUtils.replace(patternMatch, File.separator, "/");
        // A null resource set throws here, and the method then returns null.
        if(!literalResourcesSet.contains(patternMatch)) {
          patternMatchesFiltered.add(patternMatch);
        }
      }

      // Literal resources come first, followed by pattern matches not already listed.
      allFiles.addAll(metadata.getResources());
      allFiles.addAll(patternMatchesFiltered);

      return allFiles;
    } catch (Exception e) {
      LOG.error("An error occurred while trying to retrieve the list of resources for the config object: "+coLogString(metadata), e);
      return null;
    }
  }

  /**
   * Converts the provided set of patterns into a String array, dropping a leading slash
   */
  private static String[] convert(Set<String> patterns) {
    String[] patternsArray = new String[patterns.size()];
    int i = 0;
    if(patterns != null) {
      for(String pattern : patterns) {
        String tweaked = pattern;
        if(pattern.startsWith("/")) {
          tweaked = pattern.substring(1);
        }
        patternsArray[i] = tweaked;
        i++;
      }
    }
    return patternsArray;
  }

  /**
   * Version recorded in the {@link MigrationFlag} of config objects registered with {@link #once(String)}.
   * Incrementing it makes those config objects initialize again.
   */
  private static int REINITIALIZATION_VERSION = 1;

  private static ConfigObject initConfigObject(ConfigurationDefinition metadata, ResourceLoader loader) {
    String name = metadata.getName();

    // add checks on statics variables so that we can skip reinitializing all the configuration objects each time
    // this will allow us to specify a single configuration object to load.
    MigrationFlag ciFlag = null;
    boolean skip = false;

    // Disabled takes precedence over once.
    if (disabled.contains(name)) {
      skip = true;
      if(LOG.isInfoEnabled()) { LOG.info("ConfigObjectRepository skips initialization of "+name); }
    } else if  (once.contains(name)) {
      ciFlag = new MigrationFlag(name);
      try {
        // Init is skipped only when the flag shows this version already ran. If the check fails,
        // init runs.
        if( ciFlag.hasMigrationOccurred(REINITIALIZATION_VERSION) ) {
          skip = true; // init is not needed
        }
      } catch (AppianException e) {
        if(LOG.isInfoEnabled()) { LOG.info("ConfigObjectRepository must reinitialize "+name+" due to error in checking migration", e); }
      }
    }

     long startConfigTime = System.currentTimeMillis();

    //instantiate the config object using reflection
    ConfigObject co;
    try {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Instantiating config object "+coLogString(metadata));
      }
      // FatalConfigurationException propagates out of create instead of counting as a single
      // object's failure.
      co = createInstance(metadata.getType(), loader);
    } catch (FatalConfigurationException e) {
      throw e;
    }  catch (Exception e) {
      LOG.error("An error occurred while trying to instantiate the config object: "+coLogString(metadata), e);
      return null;
    }

    //init the config object
    if(LOG.isDebugEnabled()) {
      LOG.debug("Initializing config object "+coLogString(name, co.getClass()));
    }

    // The list is built even when init is skipped. It is then used only for the logged resource
    // count.
    List<String> allFiles = getConfigResourceLocations(metadata, loader);
    if(!skip) {
      co.init(allFiles);
    } else {
      // A skipped object is still instantiated and marked initialized, so dependents and lookups
      // treat it as loaded.
      co.setInitialized(true);
    }

    long totalTime = System.currentTimeMillis() - startConfigTime;
    if (LOG.isInfoEnabled()) {
      LOG.info("Config object "+coLogString(metadata)+" initialized in "+totalTime+ " ms"+ (allFiles!=null ? " with "+allFiles.size()+" resources" : "") );
    }

    // The flag is recorded after every run of a once object, so later initializations at the same
    // version skip it.
    if(ciFlag!=null) {  // start and end time for the flag method
      long migrationStart = System.currentTimeMillis();
      try {
        ciFlag.setMigrationOccurred (REINITIALIZATION_VERSION );
        long ms = System.currentTimeMillis() - migrationStart ;
        if(LOG.isInfoEnabled()) { LOG.info("ConfigObjectRepository complete initialization to version "+REINITIALIZATION_VERSION+ " ("+(migrationStart - startConfigTime)+"ms for init, "+ms+"ms for migration)."); }
      } catch (AppianException e) { // can't set migration complete
        long ms = System.currentTimeMillis() - migrationStart ;
        if(LOG.isInfoEnabled()) {
          LOG.info("ConfigObjectRepository complete initialization to version "+REINITIALIZATION_VERSION+", without marking migration ("+(migrationStart - startConfigTime)+"ms for init, "+ms+"ms for unmraked migration).", e);
        }
      }
    }

    return co;
  }

  /**
   * @throws Exception when an error occurs for creating the configObject instance
   */
  private static <T extends ConfigObject> T createInstance(Class<T> configClass, ResourceLoader loader) throws Exception {
    // Requires a public no-argument constructor, because getConstructor finds only public ones.
    Constructor<T> c = configClass.getConstructor();
    c.setAccessible(true);
    T co;
    co = c.newInstance();
    co.setLoader(loader); //setting the loader for this ConfigObject
    return co;
  }

  public synchronized void shutdown() {
    LOG.info("Shutting down initialized config objects.");
    long timeMs = System.currentTimeMillis();
    int numSkipped = 0;      // number skipped (config objects not initialized)
    int numSuccessful = 0;   // number that successfully shutdown without throwing any exceptions
    int numFailed = 0;       // number that threw exceptions during shutdown
    //NOTE: remember to check disabled config objects if more actions are defined
    for(String coName : configObjectsByName.keySet()) {
      ConfigObject co = configObjectsByName.get(coName);
      if (!co.isInitialized()) {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Config object "+coLogString(coName, co.getClass())+" is not initialized. Skipping shutdown.");
        }
        numSkipped++;
        continue;
      }
      try {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Shutting down config object "+coLogString(coName, co.getClass()));
        }
        co.shutdown();
        numSuccessful++;
      } catch (Exception e) {
        numFailed++;
        LOG.error("Error shutting down config object "+coLogString(coName, co.getClass()), e);
      }
    }
    int total = numSkipped + numSuccessful + numFailed;
    timeMs = System.currentTimeMillis() - timeMs;
    LOG.info("Shutdown completed in " + timeMs + " ms (total=" + total + ", numSkipped=" + numSkipped +
             ", numSuccessful=" + numSuccessful + ", numFailed=" + numFailed + ")");
  }

  public static void shutdownInstance() {
    // Does nothing if create was never called.
    if (instance==null) {
      return;
    }
    instance.shutdown();
  }

  private static String coLogString(ConfigurationDefinition md) {
    return md==null ? "[null]" : coLogString( md.getName(), md.getType());
  }

  private static String coLogString(String coName, Class<? extends ConfigObject> coClazz) {
    return "["+coName+(coClazz==null?"":":"+coClazz.getName())+"]";
  }
}
