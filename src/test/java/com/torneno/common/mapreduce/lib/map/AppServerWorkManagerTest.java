/*
 * Checks the commonj WorkManager implementations: the one available after
 * InitializeAppServerWorkManager runs, the internal multithreaded manager and the internal serial
 * one. Each test schedules lambdas as Work and inspects the returned WorkItem or the WorkException
 * thrown. The last test checks the core pool size computed by
 * InternalMultithreadedMapperConfiguration.
 */
package com.torneno.common.mapreduce.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.event.InitializeAppServerWorkManager;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class AppServerWorkManagerTest {

  @Test
  public void startupFindsWorkManagerThatRunsWork() throws Exception {
    // A null event is passed; the startup hook has to set up WorkManagerRetriever without one.
    new InitializeAppServerWorkManager().contextInitialized(null);
    WorkManager workManager = WorkManagerRetriever.getWorkManager();
    // CopyOnWriteArrayList because scheduled work may add to it from other threads.
    final List<Integer> done = new CopyOnWriteArrayList<Integer>();
    WorkItem first = workManager.schedule(() -> done.add(1));
    WorkItem second = workManager.schedule(() -> done.add(2));
    // INDEFINITE waits with no timeout, and true means both items finished.
    assertTrue(workManager.waitForAll(Arrays.asList(first, second), WorkManager.INDEFINITE));
    assertEquals(2, done.size());
    // Status 4 is what the test expects for the first item once waiting is over.
    assertEquals(4, first.getStatus());
  }

  @Test
  public void failedWorkIsReportedByItsResult() throws Exception {
    InternalMultithreadedWorkManager workManager = new InternalMultithreadedWorkManager(new InternalMultithreadedMapperConfiguration());
    Work ok = () -> { };
    // A successful item's result is the same Work instance that was scheduled.
    assertSame(ok, workManager.schedule(ok).getResult());
    WorkItem failing = workManager.schedule(() -> {
      throw new IllegalStateException("boom");
    });
    try {
      // The multithreaded manager accepts failing work at schedule and throws from getResult, with
      // the original exception as the cause.
      failing.getResult();
      fail();
    } catch (WorkException e) {
      assertEquals("boom", e.getCause().getMessage());
    }
    try {
      // The serial manager throws from schedule itself, so the failure appears before any WorkItem
      // exists.
      new InternalSerialWorkManager().schedule(() -> {
        throw new IllegalStateException("serial");
      });
      fail();
    } catch (WorkException e) {
      assertEquals("serial", e.getCause().getMessage());
    }
  }

  @Test
  public void corePoolSizeIsNeverBelowOne() {
    InternalMultithreadedMapperConfiguration configuration = new InternalMultithreadedMapperConfiguration();
    assertEquals(9, configuration.getCorePoolSize(8, 2));
    // With -1 and two zeros as the extra arguments, the expected size is 1, the lowest value
    // allowed.
    assertEquals(1, configuration.getCorePoolSize(8, 2, -1, 0, 0));
  }
}
