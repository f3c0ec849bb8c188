package com.torneno.common;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Arrays.asList;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Processes items from a queue using {@link Function} in batches.  The {@link Function}'s {@link FutureCallback} callback {@link FutureCallback#onSuccess(R)}
 * method will be invoked with the result of your Function's apply method.
 *
 * Flow:
 * 1) Use {@link #add(Object)} or {@link #add(Iterable)} to add items to the processor (queue items).
 * 2) Items are accumulated until they meet or exceed the batch size. Remaining items are only processed after calling {@link #close()} or if
 * you created the Processor using {@link Builder#processWithFixedDelay(long, TimeUnit)} and the provided duration has passed.
 * 3) Items are batched until the batch size is met or exceeded; the {@link Function} is submitted to an executor to process the batch.
 * 4) The batch will be made the current batch, and items will continue to be queued up until the current batch size has been met or exceeded.
 *
 * {@link #close()} should always be called to process any remaining items and to cleanly shutdown threads.
 *
 * If at any time items are added by {@link #add(Object)} (or {@link #add(Iterable)}) that would cause the internal queue to exceed its
 * max size, those items will be dropped.
 *
 * Usage:
 * <pre>
 *  BatchedProcessor<String, Void> batchedProcessor = new BatchedProcessor.Builder<String, Void>("queue", "type",
 *                                                        new Function<List<String>, Void>() { ... })
 *                                                        .queueSizes(5, 100)
 *                                                        .build();
 *  JobStatus processJobs(List<InputProcessorJob> jobs) {
 *    for (Job job : jobs) {
 *      if (someError) {
 *        return JobStatus.FAILED();
 *      }
 *      batchedProcessor.add(...);
 *    }
 *    return JobStatus.RUNNING();
 *  }
 *
 *  close() {
 *    batchedProcessor.close();
 *  }
 * </pre>
 *
 * @param <T> The type used in the queue
 * @param <R> The result of the processing function {@link #function}
 */
@ThreadSafe
public class BatchedProcessor<T, R> implements Closeable {
  private final static Logger LOG = Logger.getLogger(BatchedProcessor.class);

  private final String queueName;
  private final int batchSize;
  private final Function<List<T>, R> function;

  private final ExecutorService executor;
  private final ListeningExecutorService decoratedExecutor;
  private final ExecutorService callbackExecutor;

  /** queue of items to be processed */
  private final BatchedProcessorQueue<T> queue;
  /** Tracks total dropped items for metrics */
  private final AtomicLong droppedCount;
  /** 0 when not dropping, otherwise the dropped count at the start of dropping plus one */
  private final AtomicLong isDropping;
  private final String startDroppingMessage;
  private final String stopDroppingMessage;

  private final FutureCallback<R> callback;

  private final Semaphore executeRunning;
  private final int permits;

  private final AtomicBoolean closed;

  private final Optional<ListenableScheduledFuture<?>> flushFuture;
  private final Optional<ListeningScheduledExecutorService> flusher;

  /** Convenience method to return a builder with the given parameters. */
  public static <T, R> Builder<T, R> builder(String queueName, String typeName, Function<List<T>, R> function) {
    return new Builder<T, R>(queueName, typeName, function);
  }

  /**
   * Builds a BatchedProcessor.
   *
   * @param <T> The type used in the queue
   * @param <R> The result of the processing function {@link #function}
   */
  public static class Builder<T, R> {
    /**
     * Defaults to 0 unless queueSizes is called, and add(Iterable) needs it to be positive.
     */
    private int batchSize;
    private int maxQueueSize;
    private int concurrentExecutes = 1;

    /**
     * delay between processing of remaining items.
     * optional. If not set, items will remain queued until {@link BatchedProcessor#close()}
     */
    private long duration;
    private TimeUnit durationTimeUnit;

    private Function<List<T>,R> function;
    private FutureCallback<R> resultCallback;
    public String queueName, typeName;

    public Builder(String queueName, String typeName, Function<List<T>, R> function) {
      this.queueName = checkNotNull(queueName);
      this.typeName = checkNotNull(typeName);
      this.function = checkNotNull(function);
    }

    /**
     * batchSize sets both how many items trigger processing and the largest chunk add(Iterable)
     * offers at once. A maxQueueSize below batchSize throws IllegalArgumentException.
     */
    public Builder<T, R> queueSizes(int batchSize, int maxQueueSize) {
      checkArgument(maxQueueSize >= batchSize, "max queue size must be >= batch size.");
      this.batchSize = batchSize;
      this.maxQueueSize = maxQueueSize;
      return this;
    }

    /**
     * Sets the maximum number of concurrent executions.
     * This should be kept fairly low.  If not called, default is 1.
     */
    public Builder<T, R> concurrentExecutes(int concurrentExecutes) {
      checkArgument(concurrentExecutes > 0, "concurrentExecutes must be greater than zero");
      this.concurrentExecutes = concurrentExecutes;
      return this;
    }

    /**
     * If called, causes any remaining items in the processor to be processed after a delay (e.g., 30 SECONDS). This would be the delay of the
     * second, and all subsequent, processing attempts. The delay of the first processing is always {@link duration}.
     */
    public Builder<T, R> processWithFixedDelay(long duration, TimeUnit durationTimeUnit) {
      // The same delay is used before the first flush and between later ones. Only a non-null time
      // unit turns flushing on.
      this.duration = duration;
      this.durationTimeUnit = checkNotNull(durationTimeUnit);
      return this;
    }

    public Builder<T, R> onResults(FutureCallback<R> resultCallback) {
      this.resultCallback = checkNotNull(resultCallback);
      return this;
    }

    public BatchedProcessor<T, R> build() {
      return new BatchedProcessor<T, R>(this);
    }

  }

  @SuppressWarnings("unchecked")
  private BatchedProcessor(Builder<T, R> builder) {
    queueName =  builder.queueName;
    String threadNamePrefix = "Appian " + getClass().getSimpleName() + " " + queueName + " - ";
    closed = new AtomicBoolean();
    batchSize = builder.batchSize;
    queue = new BatchedProcessorQueue<T>(builder.maxQueueSize);
    droppedCount = new AtomicLong(0);
    isDropping = new AtomicLong(0);

    this.startDroppingMessage = builder.queueName + " queue is at max size [" + builder.maxQueueSize +
        "]. Additional " + builder.typeName +
        " items will be dropped until the queue size decreases. Another message will be logged when " +
        "the queue regains the capacity to hold new items.";

    this.stopDroppingMessage = builder.queueName + " queue recovered after dropping [%d] items. New " +
        builder.typeName + " items are now being added to the queue.";

    function = checkNotNull(builder.function);
    ThreadFactory executeThreadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(threadNamePrefix + "executor-%d").build();
    // Daemon threads so an unclosed processor does not keep the JVM alive; tasks waiting for a
    // thread sit in an unbounded queue.
    executor = new ThreadPoolExecutor(builder.concurrentExecutes, builder.concurrentExecutes, 1, TimeUnit.MINUTES, new LinkedBlockingQueue(), executeThreadFactory);

    decoratedExecutor = MoreExecutors.listeningDecorator(executor);

    // Without onResults, results are discarded and only failures are logged.
    callback = builder.resultCallback != null ? builder.resultCallback : new LoggingFutureCallback();
    ThreadFactory callbackThreadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(threadNamePrefix + "callback-%d").build();
    callbackExecutor = new ThreadPoolExecutor(1, builder.concurrentExecutes, 1, TimeUnit.MINUTES, new LinkedBlockingQueue(), callbackThreadFactory);

    permits = builder.concurrentExecutes;
    // One permit per allowed drain task; close takes all of them to wait until every running drain
    // has finished.
    executeRunning = new Semaphore(permits);

    boolean flushingEnabled = builder.durationTimeUnit != null;
    if (flushingEnabled) {
      ThreadFactory flushThreadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(threadNamePrefix + "flusher-%d").build();
      flusher = Optional.of(MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1, flushThreadFactory)));
      long flushDelayMs = builder.durationTimeUnit.toMillis(builder.duration);
      flushFuture = Optional.<ListenableScheduledFuture<?>>of(flusher.get().scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          try {
            // The catch is required because scheduleWithFixedDelay stops all later runs once a run
            // throws.
            executeCurrent();
          } catch (Throwable t) {
            // catch all so there's no danger of the flusher dying.
            log(Level.ERROR, "Error in flusher", t);
          }
        }
      }, flushDelayMs, flushDelayMs, TimeUnit.MILLISECONDS));
    } else {
      flusher = Optional.absent();
      flushFuture = Optional.absent();
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("BatchedProcessor{")
        .append(queueName)
        .append(": queue=").append(queue)
        .append(", batchSize=").append(batchSize)
        .append(", droppedCount=").append(droppedCount)
        .append(", isDropping=").append(isDropping)
        .append(", closed=").append(closed)
        .append("}");
    return sb.toString();
  }

  public long droppedCount() {
    return droppedCount.get();
  }

  /** Size of the processor queue. */
  public int queueSize() {
    return queue.totalSize();
  }

  /** Adds the item to the end of the processor's queue. */
  @SafeVarargs
  public final void add(T... ts) {
    // Goes through the Iterable overload, so the varargs are split into batch-size chunks too.
    add(asList(ts));
  }

  public final void add(Iterable<T> itbl) {
    // Each chunk is accepted or dropped as a whole. Example: 250 items with batchSize 100 are
    // offered as 100, 100 and 50. Iterables.partition rejects a batchSize of 0.
    for (List<T> ts : Iterables.partition(itbl, batchSize)) {
      add(ts);
    }
  }

  /**
   * Throws IllegalStateException after close. A rejected chunk counts fully as dropped. A
   * successful add ends any dropping run before it may start processing.
   */
  private void add(List<T> ts) {
    ensureOpen();

    boolean added = queue.add(ts);
    if (!added) {
      drop(ts.size());
    } else {
      stoppedDrop();
      scheduleExecuteIfNeeded();
    }
  }

  /**
   * Attempts to log a message indicating this processor is dropping items. This will only log the message if it's the first time this method has been
   * called since the last time {@link #stoppedDrop()} was called.
   * Regardless of whether the message is logged this method will increment the {@link #droppedCount} by the number of dropped items.
   */
  private void drop(int size) {
    // compareAndSet from 0 makes only the first drop of a run log and record its start. The +1
    // keeps the marker non-zero when nothing had been dropped before.
    if (isDropping.compareAndSet(0, droppedCount() + 1) && LOG.isInfoEnabled()) {
      LOG.info(startDroppingMessage);
    }
    // Counted whether or not the message was logged.
    droppedCount.getAndAdd(size);
  }

  private void stoppedDrop() {
    long isDroppingCount = isDropping.get();
    if (isDroppingCount > 0) {
      // Items dropped during this run only, not the lifetime total.
      long dropped = droppedCount() - (isDroppingCount - 1);
      if (LOG.isInfoEnabled()) {
        LOG.info(String.format(stopDroppingMessage, dropped));
      }
      isDropping.set(0);
    }
  }

  /**
   * Schedules execution when the accumulated items have reached the batch size.
   */
  private void scheduleExecuteIfNeeded() {
    if (!isAtOrAboveBatchSize()) {
      return;
    }

    tryScheduleExecuteUntilUnderLimit();
  }

  /**
   * Attempts to schedule a task with the executor, which attempts to executes until no more tasks are queued.  In doing so, at most
   * {@link #permits} such tasks run at a time.
   */
  private void tryScheduleExecuteUntilUnderLimit() {
    try {
      // A zero wait keeps add from ever blocking. If all permits are held, running drain tasks
      // keep looping and pick up these items.
      if (executeRunning.tryAcquire(0, TimeUnit.MILLISECONDS)) {
        executor.submit(new Runnable() {
          @Override
          public void run() {
            try {
              executeUntilUnderLimit();
            } catch (Throwable t) {
              // catch all so that execute will always get released and the flusher will try again.
              log(Level.ERROR, "Error submitting tasks for processing items", t);
            } finally {
              // Released in finally. A lost permit would make close block forever in
              // acquireUninterruptibly.
              executeRunning.release();
              // Items added while this task still held its permit are picked up here.
              scheduleExecuteIfNeeded();
            }
          }
        });
      }
    } catch (InterruptedException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Checks if the current accumulation of items is at or above the batch size.
   */
  private boolean isAtOrAboveBatchSize() {
    return queue.accumulatedSize() >= batchSize;
  }

  /**
   * Check if there are any remaining items to process and just ensures they are processed.
   * Note: this can return before all items are executed if the executors can't keep up.  For
   * this, {@link #close()} should be called.
   */
  private void executeUntilUnderLimit() {
    // Drains only while a full batch is waiting. A remainder below batchSize waits for the flusher
    // or close.
    while(isAtOrAboveBatchSize()) {
      doExecute();
    }
  }

  /** Executes every item that's currently accumulating */
  private void executeCurrent() {
    // The count is taken once so items added during the flush cannot keep this loop running. It
    // also stops early if other threads empty the queue.
    int numItemsToDo = queue.accumulatedSize();
    int numItemsDone = 0;
    while(numItemsDone < numItemsToDo && queue.accumulatedSize() > 0) {
      numItemsDone += doExecute();
    }
  }

  /** Does the work of executing a processor execution on the executor. Returns the number of items submitted to the executor. */
  @SuppressWarnings("unchecked")
  private int doExecute() {
    final List<T> copyOf = queue.removeForProcessing(batchSize);
    // Returns 0 so that callers counting items do not advance on an empty removal.
    if (copyOf.isEmpty()) {
      // this can happen for example if the main thread signals to process, but an executor becomes available independently before the processor.
      return 0;
    }
    final int numItems = copyOf.size();

    if (LOG.isTraceEnabled()) {
      log(Level.TRACE, queue + " Submitting " + numItems + " items for processing...");
    }

    // Process the items and get the result.
    Callable<R> functionCallable = new Callable<R>() {
      @Override
      public R call() throws Exception {
        try {
          return function.apply(copyOf);
        } finally {
          if (LOG.isTraceEnabled()) {
            log(Level.TRACE, queue + " Processed " + numItems + " items...");
          }
          // In finally so the queue is told the batch is finished even when the function throws.
          queue.notifyProcessed(numItems);
        }
      }
    };

    ListenableFuture<R> future = decoratedExecutor.submit(functionCallable);
    // Send the result to our callback.
    Futures.addCallback(future, callback, callbackExecutor);

    logExecutors();
    return numItems;
  }

  @Override
  public void close() {
    // A second call returns immediately.
    if (closed.getAndSet(true)) {
      return; // already called
    }

    closed.set(true);

    if (flushFuture.isPresent()) {
      // cancel(false) lets a flush already in progress finish. shutdown then stops any further
      // scheduling.
      flushFuture.get().cancel(false);
    }
    if (flusher.isPresent()) {
      flusher.get().shutdown();
      try {
        // Lets a flush already in progress hand its items to the executor before it is shut down.
        flusher.get().awaitTermination(1, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        log(Level.DEBUG, "Interrupted during shutdown", e);
      }
    }

    // since another thread may have the semaphore, this should hang until it is returned.
    executeRunning.acquireUninterruptibly(permits);

    // it's possible that the other running thread encountered an error and limit wasn't met.
    // be sure items have been scheduled for processing.
    while(queue.accumulatedSize() > 0) {
      doExecute();
    }

    // Wait for the executor to finish processing, then wait for the final callbacks.
    executor.shutdown();
    try {
      // Each wait is limited to one minute. close returns after that whether or not work has
      // finished.
      executor.awaitTermination(1, TimeUnit.MINUTES);


      // all callbacks should have been processed.  We can now shutdown this executor and wait for it to finish.
      callbackExecutor.shutdown();
      // Shut down only after the processing executor, so callbacks for the last batches can still
      // be queued.
      callbackExecutor.awaitTermination(1, TimeUnit.MINUTES);

    } catch (InterruptedException e) {
      log(Level.DEBUG, "Interrupted during shutdown", e);
    }
  }

  private void ensureOpen() {
    if (closed.get()) {
      throw new IllegalStateException(queueName + " queue is closed");
    }
  }

  private class LoggingFutureCallback implements FutureCallback<R> {
    @Override public void onSuccess(@Nullable R result) { }

    @Override
    public void onFailure(Throwable t) {
      log(Level.ERROR, "failure", t);
    }
  }

  private void logExecutors() {
    if (!LOG.isTraceEnabled()) {
      return;
    }

    log(Level.TRACE, "executor: " + executor);
    log(Level.TRACE, "callbackExecutor: " + callbackExecutor);

  }

  private void log(Level level, String message) {
    LOG.log(level, "[" + queueName + "] " + message);
  }

  private void log(Level level, String message, Throwable t) {
    LOG.log(level, "[" + queueName + "] " + message, t);
  }

}
