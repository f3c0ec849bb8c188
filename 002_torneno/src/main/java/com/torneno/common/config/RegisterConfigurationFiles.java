/*
 * Finds two configuration directories, loads the supported configuration files from them once, and
 * then keeps a background thread reloading those files whenever they are created or modified. init
 * resolves each directory from its environment variable, or from a default under the home
 * directory. It then starts a WatchProperties thread plus a shutdown hook that stops it, and reads
 * every supported file that exists. Both the initial load and each watch event go through reload,
 * which drops blank and comment lines and passes the rest to loadProperties. There the file name
 * decides which engine services receive the lines.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ap2.ExtendedPageService;
import com.torneno.ap2.ns.SendEmailService;
import com.torneno.ap2.service.ExtendedChannelsService;
import com.torneno.ap2.service.ExtendedNotificationService;
import com.torneno.common.LoadPropertiesSupport;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.ExtendedStatisticsService;
import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.object.AppianThreadFactory;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Watches configuration directories specified by AE_CONF and AE_SVRCONF environment variables.
 *
 *
 * Environment:
 *             <dt><tt>AE_CONF</tt></dt>
 *             <dd>
 *             The Appian Engines configuration files.
 *             If not specified, the ear/suite.ear/conf directory under the Appian home is used.
 *             </dd>
 *             <dt><tt>AE_SVRCONF</tt></dt>
 *             <dd>
 *             The next location of configuration files, this supports some configuration profiles that
 *             use both configuration files.
 *             If not specified, the server/_conf directory under the Appian home is used.
 *             </dd>
 *
 */
public final class RegisterConfigurationFiles extends ConfigObject {

  /**
   * for logging
   */
  private final static Logger LOG = Logger.getLogger(RegisterConfigurationFiles.class);

  private static final String AE_EAR_SUITE_EAR_CONF = "ear" + File.separator + "suite.ear" + File.separator + "conf";
  private static final String AE_SERVER_CONF_DIR = "server" + File.separator + "_conf";
  private static final String CUSTOM_PROPERTIES = "custom.properties";
  private static final String PARTITIONS_XML = "partitions.xml";
  private static final String ARCHIVED_PROCESS_CONFIG_XML = "archived-process-config.xml";
  /**
   * These sets route a file name to services: custom.properties goes to every service,
   * partitions.xml only to content, and archived-process-config.xml only to process execution.
   */
  private static final Set<String> ALL = ImmutableSet.of(CUSTOM_PROPERTIES);
  private static final Set<String> CONTENT = ImmutableSet.of(PARTITIONS_XML);
  private static final Set<String> EXEC = ImmutableSet.of(ARCHIVED_PROCESS_CONFIG_XML);
  /**
   * Union of the three routing sets, so it holds three names; the watch loop ignores events for
   * any other file.
   */
  private static final ImmutableSet<String> FILES;
  /**
   * Created once in the static block and used to build the watcher thread on every init call.
   */
  private static AppianThreadFactory appianThreadFactory;

  static {
    Set<String> supportedFiles = new HashSet<>();
    supportedFiles.addAll(ALL);
    supportedFiles.addAll(CONTENT);
    supportedFiles.addAll(EXEC);
    FILES = ImmutableSet.copyOf(supportedFiles);

    appianThreadFactory = new AppianThreadFactory("RegisterConfigurationFiles");
  }

  /**
   * Falls back to the default when AE_CONF is unset, empty, or unreadable because getenv threw;
   * for a home "h" the default is h/ear/suite.ear/conf with the platform separator, so the result
   * is never null.
   */
  private static String getAeConf(File aeHome) {
    String aeConf = null;
    try {
      aeConf = System.getenv("AE_CONF");
    } catch (Exception e) {
      // ignore, permission denied
    }
    if (aeConf == null || aeConf.length() == 0) {
      aeConf = aeHome + File.separator + AE_EAR_SUITE_EAR_CONF;
    }
    return aeConf;
  }

  /**
   * Same fallback rule as getAeConf, applied to AE_SVRCONF, giving h/server/_conf for a home "h".
   */
  private static String getAeSvrConf(File aeHome) {
    String aeSvrConf = null;
    try {
      aeSvrConf = System.getenv("AE_SVRCONF");
    } catch (Exception e) {
      // ignore, permission denied
    }
    if (aeSvrConf == null || aeSvrConf.length() == 0) {
      aeSvrConf = aeHome + File.separator + AE_SERVER_CONF_DIR;
    }
    return aeSvrConf;
  }

  /**
   * Lifecycle hook that reads the home from a new SuiteConfiguration and starts watching; each
   * call starts another watcher thread and registers another shutdown hook.
   */
  @Override
  public void finish() throws Exception {
    SuiteConfiguration suiteConfiguration = new SuiteConfiguration();
    init(suiteConfiguration.getAeHome());
  }

  /**
   * Returns null when the directory doesn't exist; register and reloadEvent both skip a null path,
   * so that directory is not watched.
   */
  private static Path getAeConfPath(String aeConf) {
    File aeConfFile = new File(aeConf);
    Path aeConfPath = aeConfFile.exists() ? aeConfFile.toPath() : null;
    if (aeConfPath == null) {
      LOG.error("AE_CONF not found ["
          + aeConfFile
          + "], will not watch properties for updates in given location. Note: In a multiple application server environment, only one application server needs to watch.");
    }
    return aeConfPath;
  }

  private static Path getAeSvrConfPath(String aeSvrConf) {
    File aeSvrConfFile = new File(aeSvrConf);
    Path aeSvrConfPath = aeSvrConfFile.exists() ? aeSvrConfFile.toPath() : null;
    if (aeSvrConfPath == null) {
      LOG.error("AE_SVRCONF not found ["
          + aeSvrConfFile
          + "], will not watch properties for updates in given location. Note: In a multiple application server environment, only one application server needs to watch.");
    }
    return aeSvrConfPath;
  }

  /**
   * A missing home returns before anything is watched or loaded. The watcher thread starts before
   * the initial load below, so a file change during start-up may also trigger a reload.
   */
  public static void init(File aeHome) {
    if (!aeHome.exists()) {
      LOG.error("File watch not set for properties due to Appian home not being valid ["
          + aeHome + "]");
      return;
    }
    String aeConf = getAeConf(aeHome);
    Path aeConfPath = getAeConfPath(aeConf);
    String aeSvrConf = getAeSvrConf(aeHome);
    Path aeSvrConfPath = getAeSvrConfPath(aeSvrConf);

    WatchProperties watchProperties = new WatchProperties(aeConfPath, aeSvrConfPath);
    Thread t = appianThreadFactory.newThread(watchProperties);
    // The hook only raises the shutdown flag; the watcher stops once its take() next returns.
    ShutdownWatchThread shutdownThread = new ShutdownWatchThread(watchProperties);
    Runtime.getRuntime().addShutdownHook(shutdownThread);
    t.start();

    // For each supported name the AE_SVRCONF copy is loaded before the AE_CONF copy, so when both
    // exist the services receive the AE_CONF lines last. A failure for one file is logged and the
    // loop moves on to the next name.
    for (String filename : FILES) {
      try {
        if (aeSvrConf != null) {
          File f = new File(aeSvrConf, filename);
          if (f.exists()) {
            try {
              watchProperties.reload(aeSvrConf, f);
            } catch (IOException e) {
              LOG.error("Failed to load: " + f, e);
            }
          }
        }

        if (aeConf != null) {
          File f = new File(aeConf, filename);
          if (f.exists()) {
            try {
              watchProperties.reload(aeConf, f);
            } catch (IOException e) {
              LOG.error("Failed to load: " + f, e);
            }
          }
        }
      } catch (Exception e) {
        LOG.error("Failed to load configuration for " + filename, e);
      }
    }
  }

  /**
   * Returns whether the service accepted the file. Any exception from the service is logged and
   * turned into false, so one failing service doesn't stop the rest; with debug logging on, each
   * passed line is also logged with its position, e.g. "Failed properties [2/7]".
   */
  private static boolean loadProperties(LoadPropertiesSupport loadPropertiesSupport, String engineName, String path, String name,
      String[] lines) {
    try {
      boolean supported = loadPropertiesSupport.loadProperties(path, name, lines);
      if (supported) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Reloaded [" + name + "] into " + engineName);
        }
      }
      return supported;
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.error("Failed to load path [" + path + "] file [" + name + "] for Appian Engine [" + engineName + "], due to [" + e + "].", e);
        if (lines != null) {
          int count = lines.length;
          for (int i = 0; i < count; i++) {
            LOG.debug("Failed properties [" + (i + 1) + "/" + count + "]: " + lines[i]);
          }
        }
      } else {
        LOG.error("Failed to load path [" + path + "] file [" + name + "] for Appian Engine [" + engineName + "], due to [" + e + "].");
      }
    }
    return false;
  }

  /**
   * Dispatches by lower-cased file name: custom.properties reaches eleven services (the nine in
   * the first block plus content and process execution), while the other two names reach one
   * service each and any other name reaches none. Services are looked up with the administrator
   * context on every call, and the per-service results are not used.
   */
  public static void loadProperties(String path, String name, String[] lines) {
    boolean all = ALL.contains(name);
    ServiceContext adminSc = ServiceLocator.getAdministratorServiceContext();

    if (all) {
      ExtendedStatisticsService ss = (ExtendedStatisticsService) ServiceLocator.getService(adminSc, "extended-collaboration-statistics-service");
      loadProperties(ss, "Statistics", path, name, lines);

      ExtendedDiscussionMetadataService extendedDiscussionMetadataService = (ExtendedDiscussionMetadataService) ServiceLocator.getService(adminSc,
          "extended-discussion-metadata-service");
      loadProperties(extendedDiscussionMetadataService, "Forums", path, name, lines);

      ExtendedChannelsService extendedChannelsService = (ExtendedChannelsService) ServiceLocator.getService(adminSc, "extended-channels-service");
      loadProperties(extendedChannelsService, "Channels", path, name, lines);

      ExtendedPageService extendedPageService = (ExtendedPageService) ServiceLocator.getService(adminSc, "extended-portal-page-service");
      loadProperties(extendedPageService, "Portal", path, name, lines);

      ExtendedNotificationService extendedNotificationService = (ExtendedNotificationService) ServiceLocator.getService(adminSc,
          "extended-notification-service");
      loadProperties(extendedNotificationService, "Notifications Main", path, name, lines);

      SendEmailService sendEmailService = (SendEmailService) ServiceLocator.getService(adminSc, "send-email-service");
      loadProperties(sendEmailService, "Notifications Email", path, name, lines);

      ExtendedGroupService extendedGroupService = (ExtendedGroupService) ServiceLocator.getService(adminSc,
          "personalization-extended-group-service");
      loadProperties(extendedGroupService, "Groups", path, name, lines);

      ExtendedProcessDesignService pds = (ExtendedProcessDesignService) ServiceLocator.getService(adminSc, "extended-process-design-service");
      loadProperties(pds, "Process Design", path, name, lines);

      OceanService pas = (OceanService) ServiceLocator.getProcessAnalyticsService2(adminSc);
      loadProperties(pas, "Process Analytics", path, name, lines);
    }

    if (all || CONTENT.contains(name)) {
      ExtendedContentService extendedContentService = (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
      loadProperties(extendedContentService, "Content", path, name, lines);
    }

    if (all || EXEC.contains(name)) {
      ExtendedProcessExecutionService pes = (ExtendedProcessExecutionService) ServiceLocator.getService(adminSc,
          "extended-process-execution-service");
      loadProperties(pes, "Process Execution", path, name, lines);
    }
  }

  /**
   * Registered as a JVM shutdown hook by init; run only raises the flag and doesn't interrupt a
   * blocked take().
   */
  private static class ShutdownWatchThread extends Thread {
    private final WatchProperties watchProperties;

    public ShutdownWatchThread(WatchProperties watchProperties) {
      this.watchProperties = watchProperties;
    }

    @Override
    public void run() {
      watchProperties.shutdown();
    }
  }

  /**
   * Body of the watcher thread: registers both directories for create and modify events and
   * reloads a supported file each time its name appears in an event.
   */
  private static class WatchProperties implements Runnable {

    private Path aeConfPath;
    private Path aeSvrConfPath;
    /**
     * Written by the shutdown hook thread and read by the watcher loop, hence volatile.
     */
    private volatile boolean shutdown;
    /**
     * A missing file is retried up to five times, one second apart; an interrupted take() waits
     * five seconds before trying again.
     */
    private static final long WAIT_FOR_FILE_TO_BE_READY_TIMEOUT_MS = 1000l;
    private static final int WAIT_FOR_FILE_TO_BE_READY_RETRY_COUNT = 5;
    private static final int TIMEOUT_FOR_INTERRUPTED_TAKE_MS = 5000;

    /**
     * Only watches changes, i.e. create and modify, doesn't remove any previously loaded configuration.
     *
     * @param aeConfPath
     * @param aeSvrConfPath
     */
    public WatchProperties(Path aeConfPath, Path aeSvrConfPath) {
      this.aeConfPath = aeConfPath;
      this.aeSvrConfPath = aeSvrConfPath;
    }

    public void shutdown() {
      this.shutdown = true;
    }

    /**
     * Read and load the provided properties file.
     *
     * @param path Path on disk to files being watched
     * @param file Full file path to the single configuration file to load
     *
     * @throws IOException if an I/O error occurred trying to load the file
     */
    private void reload(String path, File file) throws FileNotFoundException, IOException {
      // At most five attempts: each FileNotFoundException decrements the counter and sleeps one
      // second, so retry goes 5, 4, … 0, and after the fifth miss the loop ends and the method
      // returns without loading or throwing. Other IOExceptions propagate to the caller on the
      // first attempt.
      int retry = WAIT_FOR_FILE_TO_BE_READY_RETRY_COUNT;
      do {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
          // Lower-cased so it matches the routing sets, e.g. "Custom.Properties" becomes
          // custom.properties.
          String name = file.getName().toLowerCase();

          List<String> lines = new ArrayList<>();
          String line;
          while ((line = br.readLine()) != null) {
            // Trimming comes before the checks, so "  # note" is dropped as a comment and
            // "key=value  " is passed as "key=value".
            line = line.trim();
            if (line.length() != 0) {
              if (!line.startsWith("#")) {
                lines.add(line);
              }
            }
          }

          loadProperties(path, name, lines.toArray(new String[lines.size()]));
          // Returning here ends the retry loop after one complete read.
          return;
        } catch (FileNotFoundException e) {
          retry--;
          if (LOG.isInfoEnabled()) {
            LOG.info("Failed to load file [" + file + "] due to missing file, will retry [" + retry + "] additional times.", e);
          }
          try {
            Thread.sleep(WAIT_FOR_FILE_TO_BE_READY_TIMEOUT_MS);
          } catch (InterruptedException ie) {
            // ignore, keep trying...
          }
        }
      } while (retry > 0);
    }

    /**
     * A null path (missing directory) is skipped, so the watcher may end up with two, one or no
     * registered directories.
     */
    private void register(WatchService watcher, Path path) throws IOException {
      if (path != null) {
        path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
      }
    }

    /**
     * An event carries only the file name, not the directory it came from, so the name is resolved
     * against the given directory and reloaded only if that file exists there. Returns true when
     * reload finished without an IOException.
     */
    private boolean reloadEvent(WatchEvent<Path> ev, Path path) {
      Path filename = ev.context();
      if (path != null) {
        Path changedConf = path.resolve(filename);
        File f = changedConf.toFile();
        if (f.exists()) {
          try {
            reload(path.toString(), f);
            return true;
          } catch (IOException e) {
            LOG.error("Failed to reload: " + f, e);
          }
        }
      }
      return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
      WatchService watcher;
      WatchKey key;
      // If the watch service can't be created or a directory can't be registered, the thread ends;
      // the initial load done by init is unaffected.
      try {
        watcher = FileSystems.getDefault().newWatchService();
        if (watcher == null) {
          LOG.error("Cannot watch property changes, no watcher");
          return;
        }
        register(watcher, aeConfPath); // throws IOException
        register(watcher, aeSvrConfPath); // throws IOException
      } catch (IOException e) {
        LOG.info("Cannot watch property changes, exception in register", e);
        return;
      }
      // The flag is read only here, after take() has returned a key, so shutdown takes effect
      // after the next event arrives.
      while (!shutdown) {
        try {
          // Interruption doesn't end the thread: it logs, waits five seconds and takes again; only
          // the flag ends the loop.
          key = watcher.take();
        } catch (InterruptedException e) {
          LOG.info("Cannot watch property changes, exception taking watcher key", e);
          try {
            Thread.sleep(TIMEOUT_FOR_INTERRUPTED_TAKE_MS);
          } catch (InterruptedException e1) {
            // ignore try again
          }
          continue;
        }

        for (WatchEvent<?> event : key.pollEvents()) {
          try {
            // The cast relies on create and modify events carrying a Path context.
            WatchEvent<Path> ev = (WatchEvent<Path>) event;
            Path filename = ev.context();

            if (!FILES.contains(filename.toString())) {
              continue;
            }

            if (LOG.isInfoEnabled()) {
              LOG.info("Reloading properties for [" + filename + "] due to [" + ev.kind() + "]");
            }

            // The AE_CONF directory is tried first and the AE_SVRCONF directory only when no
            // AE_CONF copy was reloaded; e.g. a change to custom.properties under AE_SVRCONF
            // reloads the AE_CONF copy if one exists.
            if (reloadEvent(ev, aeConfPath)) {
              continue;
            }
            reloadEvent(ev, aeSvrConfPath);
          } catch (Exception e) {
            // Exceptions are caught per event, so one bad event doesn't stop the loop.
            LOG.warn("Exception processing directory watch", e);
          } finally {
            // reset re-arms the key; without it the directory would queue no further events.
            key.reset();
          }
        }
      }
    }

  }

}
