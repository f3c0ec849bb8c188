/*
 * Configures log4j once per JVM from a properties file found through a class loader, either as a
 * servlet context listener or on demand by modules. configure resolves the logs directory from the
 * AE_LOGS system property or from AE_HOME in a properties resource, makes sure the directory
 * exists, finds the properties file named in the suite bundle, loads it with optional file
 * watching, and then loads an internal properties file from the same folder if present. The static
 * configured flag makes later calls simply return a logger, and errored records whether the latest
 * attempt failed. When no JNDI context can be created, configuration is skipped.
 */
package com.torneno.common.logging;

import com.torneno.util.BundleUtils;
import com.ibm.icu.text.DecimalFormat;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This logger can always be used as a way to print valuable information to the
 * console. Once the logger is configured it can be used in the same way the rest of the server
 * uses it, to gather log and error information.
 */
public class ConfigureLog4j implements ServletContextListener {

  /**
   * Set only after the main properties file is loaded, so every failed attempt leaves it false and
   * the next call retries the whole setup.
   */
  private static boolean configured = false;
  private static boolean errored = false;
  /**
   * Free space below 16384 bytes only produces a warning; configuration still goes ahead.
   */
  private static final long MINIMUM_FREE_SPACE = 1024L * 16L; // 16KB lowest watermark of free space on disk

  private static final String LOG4J_PROPERTIES_FILE_KEY = "LOG4J_PROPERTIES_FILE";
  private static final String LOG4J_PROPERTIES_WATCH_DELAY_KEY = "LOG4J_PROPERTIES_WATCH_DELAY";
  private static final String DEFAULT_LOG4J_PROPERTIES_FILE_NAME = "appian_log4j.properties";
  private static final String INTERNAL_LOG4J_PROPERTIES_FILE_NAME = "appian_internal_log4j.properties";
  /**
   * Seconds; converted to milliseconds when a watch is started.
   */
  private static final Long DEFAULT_LOG4J_PROPERTIES_WATCH_DELAY = 30L; //in seconds
  private static final String AE_LOGS_KEY = "AE_LOGS";
  private static final String AE_HOME_KEY = "AE_HOME";

  /**
   * Initialize Log4J based on the Appian log4j properties file
   */
  public void initialize() {
    configure(ConfigureLog4j.class);
  }

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    initialize();
  }

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    LogManager.shutdown();
  }

  /**
   * Shorthand for write to the standard error.
   * <p>
   * Do not use any log system here as log systems may not be initialize.
   *
   * @param message the text to write
   */
  private static void log(String message) {
    // Writes to standard error because log4j may not be configured yet when these messages are
    // needed.
    String now = new Date().toGMTString();
    System.err.println(now + " [" + ConfigureLog4j.class.getName() + "] " + message);
  }

  /**
   * Any exception falls back to a logger fetched directly from log4j, so callers always get a
   * usable logger.
   */
  public static Logger configureForJeeModule(Class clazz) {
    try {
      return configure(clazz);
    } catch (Exception e) {
      logWarning(clazz.getName(), e);
      errored = true;
      return Logger.getLogger(clazz);
    }
  }

  /**
   * <p>
   * Intended to be used by modules.
   * </p>
   */
  public static Logger configureForJeeModule(String logName, ClassLoader log4jFileLoader, boolean showInitializationMessage) {
    try {
      return configure(logName, log4jFileLoader, showInitializationMessage);
    } catch (Exception e) {
      if (showInitializationMessage) {
        logWarning(logName, e);
      }
      errored = true;
      return Logger.getLogger(logName);
    }
  }

  private static void logWarning(String clazz, Exception e) {
    ConfigureLog4j
        .log("WARNING: Could not retrieve logger for "
            + clazz
            + ". If this application is being deployed in Websphere, the configuration may not be found during the deployment phase due to the fact that this application server does not honor the section 8.2.1.1 of the JEE 5 specification. "
            + "The class loader that Websphere uses to introspect resource adapters during deployment does not expose the classpath entries defined in this module's MANIFEST file.\n"
            + ExceptionUtils.getStackTrace(e));
  }

  /**
   * Both configure methods are synchronized on the class, so concurrent first callers run one at a
   * time and see the configured flag consistently.
   */
  private synchronized static Logger configure(Class logClass) {
    return configure(logClass.getName(), logClass.getClassLoader(), true);
  }

  /**
   * Cached after the first successful lookup; it stays null on a configuration error, so the next
   * call reads the properties resource again.
   */
  private static String aeLogs = null;

  public static String getAeLogs() {
    if (aeLogs != null) {
      return aeLogs;
    }

    URL appianHome = ConfigureLog4j.class.getResource("/appian-home.properties");
    try {
      String aeHomePath = new PropertiesConfiguration(appianHome).getString(AE_HOME_KEY);
      File aeHome = new File(aeHomePath);
      // The logs folder is the logs subfolder of AE_HOME, for example AE_HOME=/opt/x gives
      // /opt/x/logs as an absolute path.
      aeLogs = new File(aeHome, "logs").getAbsolutePath();
    } catch (ConfigurationException e) {
      ConfigureLog4j.log("Unable to configure log4j due to configuration error, " + AE_HOME_KEY + " not set");
    }

    return aeLogs;
  }

  private synchronized static Logger configure(String logName, ClassLoader log4jFileLoader,
      boolean showInitializationMessage) {

    // In a plain Java SE process the logger is returned as log4j already has it, with no
    // properties file loaded.
    if (isJavaSe()) {
      Logger logger = Logger.getLogger(logName);
      if (logger.isDebugEnabled() && showInitializationMessage) {
        logger
            .debug("Java SE detected. Skipped additional log system configuration and loaded this logger directly from log4j: " + logName);
      }
      return logger;
    }

    if (configured) {
      Logger logger = Logger.getLogger(logName);
      if (logger.isDebugEnabled() && showInitializationMessage) {
        logger.debug("Appian logging already configured by " + logName);
      }
      return logger;
    }

    errored = false;
    // An externally set AE_LOGS system property takes precedence over the AE_HOME lookup.
    String aeLogs = System.getProperty(AE_LOGS_KEY, null);
    if (StringUtils.isBlank(aeLogs)) {

      aeLogs = getAeLogs();
      if (StringUtils.isBlank(aeLogs)) {
        if (showInitializationMessage) {
          log("Could not initialize Appian log4j configuration, the directory name is blank for initialization.");
        }
        errored = true;
        return Logger.getLogger(logName);
      }
      try {
        // Publishing the directory as a system property lets later calls skip the lookup and lets
        // the loaded log4j properties refer to it as a system property.
        System.setProperty(AE_LOGS_KEY, aeLogs);
      } catch (Exception e) {
        if (showInitializationMessage) {
          log("Could not set system property " + AE_LOGS_KEY + " to directory for logs, so cannot initialize Appian log4j configuration.  "
              + "Must set AE_LOGS system property externally.");
        }
        errored = true;
        return Logger.getLogger(logName);
      }
    }

    long freeSpace = -1;

    // make sure log directory is available
    try {
      File logsDir = new File(aeLogs);
      if (!logsDir.exists()) {
        boolean mkdirsSucceeded = logsDir.mkdirs();
        // mkdirs can return false when another process created the folder at the same time, so
        // existence is checked again before giving up.
        if (!mkdirsSucceeded && !logsDir.exists()) {
          if (showInitializationMessage) {
            log("Unable to create or read from log folder [" + logsDir + "].");
          }
          errored = true;
          return Logger.getLogger(logName);
        }
      }

      // An unwritable folder only warns; log4j is still configured.
      if (!logsDir.canWrite() && showInitializationMessage) {
        log("Cannot write to logs directory, so Appian log4j logs may not be available: " + logsDir);
      }

      freeSpace = logsDir.getFreeSpace();
      if (freeSpace < MINIMUM_FREE_SPACE && showInitializationMessage) {
        log("Low free space for directory (" + freeSpace + " bytes), so Appian log4j logs may not be available: " + logsDir);
      }
    } catch (Exception e) {
      if (showInitializationMessage) {
        log("Error preparing AE_LOGS directory for log4j.  Appian logging not enabled.");
        e.printStackTrace(System.err);
      }
      errored = true;
      return Logger.getLogger(logName);
    }



    ResourceBundle suite_bundle = BundleUtils.getBundle("suite");
    // The properties file name comes from the suite bundle, falling back to the default name when
    // the key is absent.
    String log4jPropertiesFileName = BundleUtils.retrieveString(suite_bundle, LOG4J_PROPERTIES_FILE_KEY, DEFAULT_LOG4J_PROPERTIES_FILE_NAME);

    // figure out where log4j properties are
    URL url = log4jFileLoader.getResource(log4jPropertiesFileName);

    if (url == null) {
      if (showInitializationMessage) {
        log("log4j configuration url is null.  Appian logging not enabled.");
      }
      errored = true;
      return Logger.getLogger(logName);
    }

    Long delay = BundleUtils.retrieveLong(suite_bundle, LOG4J_PROPERTIES_WATCH_DELAY_KEY, DEFAULT_LOG4J_PROPERTIES_WATCH_DELAY);
    // A missing or negative watch delay falls back to 30 seconds; zero is kept and means load once
    // without watching.
    if (delay == null || delay.intValue() < 0) {
      delay = DEFAULT_LOG4J_PROPERTIES_WATCH_DELAY;
      if (showInitializationMessage) {
        log("The value for " + LOG4J_PROPERTIES_WATCH_DELAY_KEY + " in the suite bundle is not a valid number or unspecified: " + "Using a default value of " + delay + " seconds instead.");
      }
    }

    String filename;
    try {
      // toURI decodes escapes such as %20 into a real file path; a URL that cannot map to a file,
      // such as one inside a jar, throws and falls back to the raw URL path.
      filename = new File(url.toURI()).getPath();
    } catch (Exception e) {
      filename = url.getFile();
    }
    // Load the log4j configuration from the properties file.
    configureFile(filename, delay);

    if (errored) {
      if (showInitializationMessage) {
        log("log4j configured.  Appian logging enabled.");
      }
      errored = false;
    }

    Logger logger = ConfigureLog4j.logInitialized(logName, aeLogs, filename, freeSpace, showInitializationMessage);
    // Set only after the main file has loaded, so the early returns above leave configuration to
    // be retried.
    configured = true;

    File f = new File(filename);
    // The internal file is looked up beside the main file and loaded second, so its settings are
    // applied on top of those already loaded.
    File internalAppianLog4jFile = new File(f.getParentFile(), INTERNAL_LOG4J_PROPERTIES_FILE_NAME);
    if (internalAppianLog4jFile.exists()) {
      configureFile(internalAppianLog4jFile.getPath(), delay);
    }

    return logger;
  }

  private static void configureFile(String filename, Long delay) {
    // A delay of zero loads the file once; otherwise log4j re-reads it on changes, for example 30
    // seconds becomes a 30000 ms watch interval.
    if (delay == 0L) {
      PropertyConfigurator.configure(filename);
    } else {
      PropertyConfigurator.configureAndWatch(filename, delay * 1000);
    }
  }

  private static Logger logInitialized(String clazz, String aeLogs, String filename, long freeSpace, boolean showInitializationMessage) {
    Logger log = Logger.getLogger(clazz);
    if (log.isInfoEnabled() && showInitializationMessage) {
      log.info("Appian logging configured to directory " + aeLogs + " from configuration file " + filename + ", requested by " + clazz + ", with "
          + mb(freeSpace) + " available in directory.");
    }
    return log;
  }

  private final static long KB = 1024;
  private final static long MB = KB * KB;

  private static String mb(long bytes) {
    // Converts bytes to megabytes, for example 1572864 bytes gives 1.5 and prints "1.5MB"; a
    // negative value such as the initial -1 prints "0 MB".
    double mb = bytes / (double) MB;
    if (mb < 0) {
      return "0 MB";
    }
    // At most two decimals with thousands grouped by three, so 1234567.891 MB prints
    // "1,234,567.89MB".
    DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
    decimalFormat.setGroupingSize(3);
    return decimalFormat.format(mb) + "MB";
  }

  private static boolean isJavaSe() {
    try {
      // A NamingException while creating the context or reading its environment means no JNDI
      // provider is present, which is treated as plain Java SE.
      Context c = new InitialContext();
      c.getEnvironment();
      return false;
    } catch (NamingException e) {
      return true;
    }

  }
}
