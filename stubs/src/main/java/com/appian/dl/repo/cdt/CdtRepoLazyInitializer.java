package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Schema;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.torneno.suiteapi.type.Datatype;

import java.util.Set;

/**
 * Stands in for the maker's lazy repository initializer (com.appian.dl.repo.cdt.CdtRepoLazyInitializer):
 * the repository is initialized on first use. When that fails with one of the tolerated exceptions
 * (the store is not reachable yet), a daemon thread tries again at the given interval, and until it
 * succeeds {@link #get} fails with IllegalStateException.
 */
public class CdtRepoLazyInitializer implements Supplier<CdtRepo> {
  private final CdtRepo repo;
  private final Schema<Datatype> schema;
  private final Set<Class<? extends Exception>> toleratedExceptions;
  private final long retryIntervalMs;
  private final String threadNamePrefix;
  private boolean initialized;
  private Thread retryThread;

  public CdtRepoLazyInitializer(CdtRepo repo, Schema<Datatype> schema, Set<Class<? extends Exception>> toleratedExceptions,
      long retryIntervalMs, String threadNamePrefix) {
    this.repo = repo;
    this.schema = schema;
    this.toleratedExceptions = toleratedExceptions;
    this.retryIntervalMs = retryIntervalMs;
    this.threadNamePrefix = threadNamePrefix;
  }

  @Override
  public synchronized CdtRepo get() {
    if (initialized) {
      return repo;
    }
    if (retryThread != null) {
      throw new IllegalStateException("The repository " + schema.getName() + " is not available yet");
    }
    try {
      initialize();
      return repo;
    } catch (Exception e) {
      if (!isTolerated(e)) {
        throw Throwables.propagate(e);
      }
      startRetryThread();
      throw new IllegalStateException("The repository " + schema.getName() + " is not available yet", e);
    }
  }

  private synchronized void initialize() throws Exception {
    repo.initialize(schema);
    initialized = true;
    retryThread = null;
  }

  private boolean isTolerated(Exception e) {
    for (Class<? extends Exception> c : toleratedExceptions) {
      if (c.isInstance(e)) {
        return true;
      }
    }
    return false;
  }

  private void startRetryThread() {
    retryThread = new Thread(threadNamePrefix + "repository initializer - " + schema.getName()) {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(retryIntervalMs);
            initialize();
            return;
          } catch (InterruptedException e) {
            return;
          } catch (Exception e) {
            if (!isTolerated(e)) {
              synchronized (CdtRepoLazyInitializer.this) {
                retryThread = null;
              }
              return;
            }
          }
        }
      }
    };
    retryThread.setDaemon(true);
    retryThread.start();
  }
}
