package com.torneno.common.sigar;

import com.torneno.common.monitoring.SystemMetricsCollector;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;
import org.hyperic.jni.ArchLoader;
import org.hyperic.jni.ArchName;
import org.hyperic.jni.ArchNotSupportedException;

/**
 * Hands out Sigar wrappers and records, once per JVM unless reset, whether the native library
 * could be loaded. After a failure every later call throws at once, without retrying the load.
 */
public class SigarLoader {

  private static final Logger LOG = Logger.getLogger(SigarLoader.class);
  private static final String SIGAR_NATIVE_LIB_RELATIVE_PATH = "/native/sigar/";

  private static boolean sigarAvailable = true;
  private static boolean sigarInitialized = false;

  /**
   * Provides synchronized access to Sigar. Attempts to force serial access to the
   * Sigar object in order to work around concurrency and thread-safety issues.
   * @return instance of a {@link SynchronizedSigar}
   */
  public synchronized static SynchronizedSigar getSigarInstance() throws SigarUnavailableException {
    if (!sigarAvailable) {
      throw new SigarUnavailableException("Sigar native library failed to load. Some system metrics will not be available.");
    } else if (sigarInitialized) {
      return new SynchronizedSigar();
    } else {
      return initializeSigar();
    }
  }


  /**
   * Resets the sigarInitialized and sigarAvailable flags.
   */
  public static void resetSigar() {
    sigarInitialized = false;
    sigarAvailable = true;
  }

  private static SynchronizedSigar initializeSigar() throws SigarUnavailableException {
    // Darwin is refused before any load attempt. Setting both flags means later calls throw
    // straight from getSigarInstance instead of reaching this branch again.
    if (ArchLoader.IS_DARWIN) {
      sigarInitialized = true;
      sigarAvailable = false;
      LOG.error("OS X is not a supported operating system. Some system metrics will not be collected.");
      throw new SigarUnavailableException("OS X is not a supported operating system. Some system metrics will not be collected.");
    }

    SynchronizedSigar localSigar = null;

    // This try/finally block creates a new Sigar object to test if Sigar is available.
    // It does not return localSigar in the finally block, because that would suppress
    // any exceptions thrown from the try block.
    try {
      String libName = getSigarNativeLibraryName();
      LOG.info("Name of the sigar native library: " + libName);

      // The leading slash makes the lookup start at the classpath root, not at the package of
      // SystemMetricsCollector.
      URL libRef = SystemMetricsCollector.class.getResource(SIGAR_NATIVE_LIB_RELATIVE_PATH + libName);
      if (libRef != null) {
        File libFile = new File(libRef.toURI());
        LOG.info("Path to the sigar native libary: " + libFile.getAbsolutePath());

        System.load(libFile.getAbsolutePath());
        // Set only after System.load succeeds, so Sigar uses the library already in the process
        // rather than searching for it again.
        System.setProperty("org.hyperic.sigar.path", "-");
      } else {
        LOG.warn("Sigar native library not found at " + SIGAR_NATIVE_LIB_RELATIVE_PATH + libName);
      }

      localSigar = new SynchronizedSigar();

      // May need to invoke another sigar method here, since Sigar
      // will only actually attempt to load the native library when
      // a method is called.
      localSigar.getMem();

    } catch (Throwable e) {
      // On Windows this is logged as a warning without the stack trace. Other platforms log an
      // error with the cause.
      if (ArchLoader.IS_WIN32) {
        LOG.warn("Sigar native library not available. Some system metrics are not available on Windows.");
      } else {
        LOG.error(
            "Sigar native library failed to load. Some system metrics will not be available.", e);
      }
      sigarAvailable = false;
      throw new SigarUnavailableException("Sigar native library failed to load. Some system metrics will not be available.", e);
    } finally {
      // Set on success and failure alike, so the load is attempted only once until resetSigar is
      // called.
      sigarInitialized = true;
    }

    // The wrapper used for the probe becomes the first caller's instance. Later calls each get a
    // new wrapper.
    return localSigar;
  }

  /**
   * Example: prefix "lib", arch name "amd64-linux" and extension ".so" give
   * "libsigar-amd64-linux.so".
   */
  private static String getSigarNativeLibraryName() throws ArchNotSupportedException {
    return ArchLoader.getLibraryPrefix() + "sigar-" + ArchName.getName() + ArchLoader.getLibraryExtension();
  }
}
