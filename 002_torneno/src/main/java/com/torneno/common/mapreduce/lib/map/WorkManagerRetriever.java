/*
 * Finds a commonj WorkManager by trying a fixed list of vendor-specific retrievers in order,
 * caching the first one that yields a manager in static state. Each subclass supplies
 * initializeWorkManager, a vendor name for logs, and whether its manager counts as preferred. Once
 * a preferred manager is cached, it is returned without searching again; a non-preferred one is
 * kept as a fallback while later calls retry only the preferred retrievers. If nothing is found
 * and nothing is cached, the recorded failures are logged and an IllegalStateException is thrown.
 */
package com.torneno.common.mapreduce.lib.map;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.ImmutableList;

import commonj.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Handles finding the WorkManager the servlet container will provide to applications
 * for executing work.
 * */
public abstract class WorkManagerRetriever {
  protected static final Logger LOG = Logger.getLogger(WorkManagerRetriever.class);
  protected static final SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

  /**
   * Written only through setWorkManager inside the synchronized search.
   */
  private static WorkManager workManager;
  /**
   * Once true, getWorkManager returns the cached manager without searching.
   */
  private static boolean preferredWorkManager;

  private static final String ERROR_WORKMANAGER_NOT_FOUND = "The app server default WorkManager could not be retrieved. "
      + "Either the property \"conf.suite.defaultWorkManager\" is not configured, or is not configured correctly.";

  /**
   * Retrievers are tried in the order of this list.
   */
  private static final List<WorkManagerRetriever> WORK_MANAGER_RETRIEVERS =
      ImmutableList.of(
          new WorkManagerRetrieverWebLogic(),
          new WorkManagerRetrieverWebSphere(),
          new WorkManagerRetrieverGlassFish(),
          new WorkManagerRetrieverAppian(),
          new WorkManagerRetrieverJBoss()
      );

  /**
   * Get the configured WorkManager.
   * @return workManager the {@link WorkManager}
   */
  public static WorkManager getWorkManager() {
    if (preferredWorkManager)
      return workManager;
    // Only the first search, with nothing cached, accepts non-preferred retrievers. For example,
    // in a container where WebLogic, WebSphere and GlassFish fail and Appian succeeds as
    // non-preferred, later calls try WebLogic, WebSphere, GlassFish and JBoss, then fall back to
    // the cached Appian manager.
    return getDefaultWorkManager(workManager == null);
  }

  private static void setWorkManager(final WorkManager workManagerToRetain) {
    workManager = workManagerToRetain;
    LOG.info("Set WorkManager to "
        + (workManagerToRetain != null ? workManagerToRetain.getClass() : null));
  }

  /**
   * Get the default WorkManager for the current application server vendor.
   * @return {@link WorkManager}
   */
  private static synchronized WorkManager getDefaultWorkManager(final boolean allowNonPreferred) {
    List<Throwable> errors = new ArrayList<Throwable>();
    List<String> messages = new ArrayList<String>();
    for (WorkManagerRetriever workManagerRetriever : WORK_MANAGER_RETRIEVERS) {
      try {
        if (!allowNonPreferred && !workManagerRetriever.isPreferredProvider())
          continue;
        // A null result is skipped without a message, while a thrown exception is recorded for the
        // error log below.
        WorkManager initializedWorkManager = workManagerRetriever.initializeWorkManager();
        if (initializedWorkManager == null)
          continue;
        boolean prefer = workManagerRetriever.isPreferredProvider();
        String preferred = (prefer ? "" : ", will continue to attempt to retrieve preferred WorkManager for Application Server.");
        LOG.info("Setting WorkManager to default for "
            + workManagerRetriever.getVendor() + preferred);
        setWorkManager(initializedWorkManager);
        preferredWorkManager = prefer;
        return initializedWorkManager;
      } catch (Throwable t) {
        messages.add("Could not obtain a default WorkManager for "
            + workManagerRetriever.getVendor() + ": " + t);
        errors.add(t);
      }
    }

    // When a retry finds no preferred manager, the earlier cached one is returned and the
    // collected errors are dropped unlogged.
    if (workManager != null)
      return workManager;

    boolean debug = LOG.isDebugEnabled();
    for (int i=0, length=messages.size(); i<length; i++) {
      // Stack traces are attached only when debug logging is on.
      if (debug) {
        LOG.error(messages.get(i), errors.get(i));
      } else {
        LOG.error(messages.get(i));
      }
    }

    throw new IllegalStateException(ERROR_WORKMANAGER_NOT_FOUND);
  }

  protected static Object lookup(String name) throws NamingException {
    // Builds a fresh InitialContext for each lookup; a NamingException propagates to the retriever
    // loop, which records it.
    InitialContext ctx = new InitialContext();
    return ctx.lookup(name);
  }

  protected abstract WorkManager initializeWorkManager() throws Exception;
  protected abstract String getVendor();
  protected boolean isPreferredProvider() {
    // we should consider any app server specific
    // work manager as preferred
    return true;
  }
}
