package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.expression.Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object that holds an ordered collection of writes that have been registered to be run later.
 */
public final class DelayedWriteContext {
  private static Logger LOG = LoggerFactory.getLogger(DelayedWriteContext.class);

  /**
   * All access that changes the list or the executed flag synchronizes on this list.
   */
  private final List<DelayedWriteContainer> writesToExecute = new ArrayList<>();
  private boolean executed;

  /**
   * Reset the delayedWriteCollection
   */
  public void clearDelayedWrites() {
    // Clearing also resets the executed flag, which is the only way to reuse a context after
    // executeDelayedWrites.
    synchronized(writesToExecute) {
      writesToExecute.clear();
      executed = false;
    }
  }

  /**
   * Add a new writer to the list of delayed writers.  Track the identifier since that is
   * what will be used for logging any exceptions that were thrown during execution.
   *
   * @param identifier
   * @param writer
   * @throws IllegalStateException if this context has already executed its writers
   */
  public void registerDelayedWriter(Id identifier, Writer writer) {
    DelayedWriteContainer container = new DelayedWriteContainer(identifier, writer);
    synchronized(writesToExecute) {
      // Registration after execution is rejected rather than queued, because a later writer would
      // never run. A writer that registers another writer while running hits this check, since the
      // lock is reentrant.
      if (executed) {
        throw new IllegalStateException("Cannot register new execution unit: Context already executed");
      }
      writesToExecute.add(container);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Registered Writer: " + container);
    }
  }

  /**
   * Return true if this context has writers registered
   */
  public boolean areDelayedWritesRegistered() {
    // This read is not synchronized, so under concurrent registration it is only a snapshot.
    return !writesToExecute.isEmpty();
  }

  /**
   * Executes the registered writers in order; throws if any of them failed
   */
  public void executeDelayedWrites() {
    final boolean isDebugEnabled = LOG.isDebugEnabled();
    final List<DelayedWriteFailure> delayedWriteFailures = new ArrayList<>();
    synchronized(writesToExecute) {
      if (executed) {
        throw new IllegalStateException("Delayed writes already run");
      }
      // The flag is set before any writer runs, so a second call throws even if this run failed
      // part-way.
      executed = true;
      for (DelayedWriteContainer container : writesToExecute) {
        if (isDebugEnabled) {
          LOG.debug("Executing DelayedWrite: " + container);
        }
        // A failing writer does not stop the rest. Failures are collected, and all writers run in
        // registration order.
        try {
          container.writer.execute();
          if (isDebugEnabled) {
            LOG.debug("Completed execution of DelayedWrite: " + container);
          }
        }
        catch (Exception e) {
          DelayedWriteFailure failure = new DelayedWriteFailure(container.identifier, e);
          // The log message uses Locale.US so server logs stay in one language whatever the user's
          // locale.
          LOG.error(ErrorCode.BIND_FAILED_WRITE.getMessage(new LocaleFormatter(Locale.US), container.identifier, e.getMessage()));
          delayedWriteFailures.add(failure);
        }
      }

      // All failures are reported in one exception. For example, two failed writers give one list
      // of both ids and one list of both "[id:message]" details.
      if (!delayedWriteFailures.isEmpty()) {
        int failureCount = delayedWriteFailures.size();
        List<String> ids = new ArrayList<>(failureCount);
        List<String> details = new ArrayList<>(failureCount);
        for(DelayedWriteFailure failure: delayedWriteFailures) {
          ids.add(failure.identifier.toString());
          details.add(failure.toString());
        }
        String idString = Arrays.toString(ids.toArray());
        String detailString = Arrays.toString(details.toArray());
        throw new ExpressionRuntimeException(ErrorCode.BIND_FAILED_MULTIPLE_WRITE, idString, detailString);
      }
    }
  }

  /**
   * Container class for linking an Identifier to a {@link Writer}
   * which will be executed.
   */
  private static final class DelayedWriteContainer {
    final Id identifier;
    final Writer writer;

    DelayedWriteContainer(Id identifier, Writer writer) {
      this.identifier = identifier;
      this.writer = writer;
    }

    @Override
    public String toString() {
      return identifier + ": " + writer;
    }
  }

  /**
   * Container class for linking an Identifier to an exception
   * which was thrown when executing a {@link DelayedWriteContainer}
   */
  private static final class DelayedWriteFailure {
    final Id identifier;
    final Exception exception;

    public DelayedWriteFailure(Id identifier, Exception exception) {
      this.identifier = identifier;
      this.exception = exception;
    }

    @Override
    public String toString() {
      return "[" + identifier + ":" + exception.getMessage() + "]";
    }
  }
}
