/*
 * Runs commonj work on a private thread pool. schedule wraps each Work in a WorkItemUM, submits a
 * CallableCommonJ that runs it, and attaches the returned future so getResult can block on it. The
 * pool's newTaskFor override turns each callable submitted this way into a FutureTaskCommonJ, and
 * the beforeExecute and afterExecute hooks push started, completed or rejected status onto that
 * same work item. The pool is built once per instance from the mapper configuration's core size,
 * max size and keep-alive, and waiting on several items is handed to WorkResultCollector.
 */
package com.torneno.common.mapreduce.lib.map;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkRejectedException;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/*
 * Internal WorkManager that runs work on a thread pool. Used as a fallback when
 * no app server WorkManager can be retrieved.
 */

class InternalMultithreadedWorkManager implements AppianWorkManager {

  /**
   * Both constructors call initThreadPool, so schedule can rely on this being non-null.
   */
  private ExecutorService threadPool;
  private static final Logger LOG = Logger.getLogger(InternalMultithreadedWorkManager.class.getName());
  private final AbstractMultithreadedMapperConfiguration mapperConfiguration;

  public InternalMultithreadedWorkManager() {
    // Loads the internal configuration so the core size follows its processor- and
    // connection-based formula.
    mapperConfiguration = (AbstractMultithreadedMapperConfiguration) ConfigurationFactory.getConfiguration(InternalMultithreadedMapperConfiguration.class);
    initThreadPool();
  }

  @VisibleForTesting
  public InternalMultithreadedWorkManager(AbstractMultithreadedMapperConfiguration mapperConfiguration) {
    this.mapperConfiguration = mapperConfiguration;
    initThreadPool();
  }

  private static class MultithreadedMapperThreadFactory implements ThreadFactory {
    /**
     * Static, so numbering is shared by every pool this class creates; starting at -1 makes the
     * first thread's suffix 0.
     */
    private static AtomicInteger counter = new AtomicInteger(-1);
    private static final String THREAD_NAME_BASE = "Appian InternalMultithreadedMapper - ";

    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, THREAD_NAME_BASE + counter.incrementAndGet());
      // Daemon threads do not keep the JVM running when only pool workers remain.
      t.setDaemon(true);
      t.setPriority(Thread.MAX_PRIORITY);
      return t;
    }
  }

  /**
   * Synchronized and guarded by the null check so a repeated call keeps the first pool.
   */
  private synchronized void initThreadPool() {
    if (null != threadPool) {
      return;
    }
    int corePoolSize = mapperConfiguration.getCorePoolSize();
    if (LOG.isInfoEnabled()) {
      LOG.info("MultithreadedMapperThreadFactory initializing at [" + corePoolSize + "] threads for core pool size.");
    }
    // The configured keep-alive is interpreted in milliseconds.
    threadPool = new ThreadPoolExecutor(corePoolSize, mapperConfiguration.getMaxPoolSize(),
        mapperConfiguration.getMaxKeepAlive(),
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue(),
        new MultithreadedMapperThreadFactory()) {
      @Override
      protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // Gives the execute hooks access to the work item; the FutureTaskCommonJ constructor
        // requires the callable to be a CallableCommonJ.
        return new FutureTaskCommonJ<T>(callable);
      }

      // status 2 = rejected, 4 = completed
      @Override
      protected void afterExecute(Runnable r, Throwable t) {
        // The cast holds only for tasks created by newTaskFor(Callable), i.e. those submitted by
        // schedule; a Runnable passed to execute or submit would fail here.
        FutureTaskCommonJ task = (FutureTaskCommonJ) r;
        task.setWorkItemStatus(task.isCancelled() ? 2 : 4);
      }

      // status 3 = started
      @Override
      protected void beforeExecute(Thread t, Runnable r) {
        FutureTaskCommonJ task = (FutureTaskCommonJ) r;
        task.setWorkItemStatus(3);
      }
    };
  }


  @Override
  public WorkItem schedule(Work work) throws WorkException, IllegalArgumentException {
    return schedule(work, null);
  }

  public WorkItem schedule(Work work, WorkListener wl) throws WorkException, IllegalArgumentException {
    if (null==work) {
      throw new IllegalArgumentException("work parameter cannot be null");
    }
    WorkItemUM wiu = new WorkItemUM(work);
    // The item is returned only after its future is attached, so any caller of getResult sees a
    // future even if the work has already finished.
    Future<WorkItemCommonJ> f = threadPool.submit(new CallableCommonJ(wiu));
    wiu.setFuture(f);
    return wiu;
  }

  @Override
  public boolean waitForAll(Collection workItems, long timeout) throws InterruptedException,  IllegalArgumentException {
    if (null==workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    WorkResultCollector collector = new WorkResultCollector(workItems, timeout);
    return collector.waitForAll();
  }

  public Collection waitForAny(Collection workItems, long timeout) throws InterruptedException,  IllegalArgumentException {
    if (null==workItems) {
      throw new IllegalArgumentException("workItems parameter cannot be null");
    }
    WorkResultCollector collector = new WorkResultCollector(workItems, timeout);
    return collector.waitForAny();
  }

  private static class FutureTaskCommonJ<T> extends FutureTask<T>{
    private final WorkItemCommonJ wi;
    public FutureTaskCommonJ(Callable<T> callable) {
      super(callable);
      wi = ((CallableCommonJ)callable).getWorkItem();
    }
    public void setWorkItemStatus(int workStatus) {
     wi.setStatus(workStatus);
    }
  }

  private static class WorkItemUM extends WorkItemCommonJ {

    private Future<WorkItemCommonJ> task;

    private WorkItemUM(Work work) {
      super(work);
    }

    public void setFuture(Future<WorkItemCommonJ> task) {
      this.task = task;
    }

    @Override
    public Work getResult() throws WorkException {
      try {
        // Blocks until the callable finishes; the future's value is this same item, whose work
        // field holds the Work that ran.
        WorkItemCommonJ wi = task.get();
        return wi.work;
      } catch (InterruptedException e) {
        throw new WorkException(e);
      } catch (ExecutionException e) {
        // Unwraps the exception thrown by Work.run so callers see the original failure.
        throw new WorkException(e.getCause());
      } catch (CancellationException e) {
        // A cancelled future is reported as rejected, matching the cancelled branch of
        // afterExecute.
        throw new WorkRejectedException();
      }
    }
  }

  private static class CallableCommonJ implements Callable<WorkItemCommonJ> {
    private final WorkItemCommonJ wi;
    public CallableCommonJ(WorkItemCommonJ wi) {
      this.wi = wi;
    }
    @Override
    public WorkItemCommonJ call() throws Exception {
        // Runs on a pool thread between beforeExecute and afterExecute; returning the item itself
        // lets getResult reach the work through the future.
        wi.work.run();
       return wi;
    }
    public WorkItemCommonJ getWorkItem() {
      return wi;
    }
  }

}
