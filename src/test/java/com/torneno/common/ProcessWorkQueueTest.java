/*
 * Checks that draining the process design queue takes every queued item and runs each present
 * request in queue order. An item with a null request is passed over without stopping the drain.
 * The test loads the service's private queue by reflection, then checks the returned count, the
 * names the requests recorded and that the queue ends empty.
 */
package com.torneno.common;

import static org.junit.Assert.assertEquals;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.WorkItem;
import com.torneno.ra.workpoller.WorkServiceImpl;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class ProcessWorkQueueTest {

  @Test
  public void drainPassesOverItemsWithoutRequestAndRunsTheRest() throws Exception {
    final List<String> ran = new ArrayList<String>();
    List<WorkItem> items = new ArrayList<WorkItem>();
    // The null name yields an item whose request is null; each other name yields a request that
    // appends that name to ran.
    for (final String name : new String[] {"A", null, "C", "D"}) {
      items.add(new WorkItem(ServerNames.ProcessDesign, name == null ? null : new UnattendedRequest() {
        @Override
        public ContinuationResponse execute() {
          ran.add(name);
          return null;
        }
      }));
    }
    // The engine fills its queue; here the test puts the items on it.
    Field queued = WorkServiceImpl.class.getDeclaredField("queued");
    queued.setAccessible(true);
    @SuppressWarnings("unchecked")
    Deque<WorkItem> queue = (Deque<WorkItem>) queued.get(WorkServiceImpl.getService(ServerNames.ProcessDesign));
    queue.addAll(items);

    // Four items were queued, so the count includes the one without a request; ran holding A, C, D
    // shows order kept and the null skipped.
    assertEquals(4, ProcessWorkQueue.processDesign());
    assertEquals(Arrays.asList("A", "C", "D"), ran);
    assertEquals(0, queue.size());
  }
}
