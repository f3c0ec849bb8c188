package com.torneno.common;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.InitWork;
import com.torneno.ra.workpoller.InvalidTokenException;
import com.torneno.ra.workpoller.InvalidWorkItemException;
import com.torneno.ra.workpoller.WorkItem;
import com.torneno.ra.workpoller.WorkPoller;
import com.torneno.ra.workpoller.WorkService;
import com.torneno.ra.workpoller.WorkServiceImpl;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;

import org.apache.log4j.Logger;

/**
 * <p>
 * The purpose of this class is to allow its clients to process the pending work items that remain on the work queue.
 * </p>
 */
public final class ProcessWorkQueue {

  /**
   * Maximum number of work items requested from the poller in one bulk accept call.
   */
  private static final int PROCESS_WORK_QUEUE_COUNT = 16;
  private static final Logger LOG = Logger.getLogger(ProcessWorkQueue.class);
  private static final String ACCESS_KEY = "init";
  /**
   * While only asynchronous work is active, the drain waits in 250 ms steps. The tenth empty poll
   * ends it, so one engine drain sleeps at most 9 times (2250 ms).
   */
  private static final long SLEEP_TO_ALLOW_ASYNCH_ACTIVITY_MS = 250L;
  private static final int MAX_SLEEP_TO_ALLOW_ASYNCH_ACTIVITY = 10;

  private ProcessWorkQueue() {
  }

  /**
   * Processes the work items that are on the Design and Collaboration work queues and returns the number of work items
   * that were processed.
   * <p>
   * This method attempts to process the work queues twice, so that work items queued while processing the first pass
   * are also executed.
   * </p>
   *
   * <p>
   * However, two passes are not an absolute guarantee. The processing of the work queue may cause more work items to
   * be generated an indefinite number of times.
   * </p>
   */
  public static int process() {
    int count = 0;
    // Each pass drains Design before Collaboration, and the second pass picks up items queued by
    // the first. The result adds up all four drains.
    for (int i = 0; i < 2; i++) {
      count += processDesign();
      count += processCollab();
    }
    return count;
  }

  /**
   * Get a work poller for the provided {@link ServerNames}.
   *
   * @param engine The engine to poll.
   * @return A {@link WorkPoller} for the provided {@link ServerNames}.
   */
  public static WorkPoller getWorkPoller(final ServerNames engine) {
    return getWorkPoller(engine, ACCESS_KEY);
  }

  /**
   * Get a work poller for the provided {@link ServerNames} with the provided access key.
   *
   * @param engine The engine to poll.
   * @param accessKey The access key to use. {@link #getWorkPoller(ServerNames)} uses "init".
   * @return A {@link WorkPoller} for the provided {@link ServerNames} with the given access key.
   */
  public static WorkPoller getWorkPoller(final ServerNames engine, final String accessKey) {
    return new WorkPoller(engine, accessKey);
  }

  /**
   * Process the work on the Design Engine and returns the number of work items that were processed.
   */
  public static int processDesign() {
    return process(ServerNames.ProcessDesign);
  }

  /**
   * Process the work on the Collaboration Engine and returns the number of work items that were processed.
   */
  public static int processCollab() {
    return process(ServerNames.Collaboration);
  }

  private static int process(final ServerNames engine) {
    return process(getWorkPoller(engine));
  }

  /**
   * Drains one engine's queue in batches until it is empty or a failure stops it. The count also
   * includes items whose request was null and items that failed with an invalid item or token.
   */
  private static int process(WorkPoller workPoller) {
    WorkItem[] workItems;
    int count = 0;
    // Never reset, so the wait budget covers the whole drain rather than each empty poll.
    int sleepCount = 0;
    while (true) {
      try {
        while (true) {
          InitWork initWork = workPoller.acceptWorkBulkInit(PROCESS_WORK_QUEUE_COUNT);
          workItems = initWork.getWorkItems();
          if (workItems == null || workItems.length == 0) {
            // If there are no non-asynch work items, we wait for asynch work items to finish until the number
            // of waits has passed our configured max.
            if (initWork.getAsynchronousActive() <= 0 || ++sleepCount >= MAX_SLEEP_TO_ALLOW_ASYNCH_ACTIVITY) {
              return count;
            } else {
              try {
                Thread.sleep(SLEEP_TO_ALLOW_ASYNCH_ACTIVITY_MS);
              } catch (InterruptedException e) {
                // Keep the interrupt status and end this drain
                Thread.currentThread().interrupt();
                return count;
              }
            }
          } else {
            break;
          }
        }
      } catch (Exception e) {
        // Any failure to accept work ends this drain and returns the items counted so far.
        LOG.error("Could not accept work during work queue initialization", e);
        return count;
      }

      for (WorkItem workItem : workItems) {
        WorkService workService;
        try {
          workService = WorkServiceImpl.getService(workItem.retrieveServerName());
        } catch (Exception e) {
          // Without a WorkService the whole drain stops, and the rest of this batch is left
          // unprocessed.
          LOG.error("Could not process work item during work queue initialization, due to inability to get WorkService", e);
          return count;
        }

        try {
          // Counted before the null check, so an item with no request still adds one.
          count++;
          UnattendedRequest request = workItem.getRequest();
          if (request == null) {
            continue;
          }

          ContinuationResponse response = request.execute();
          workItem.setResponse(response);
          workItem.setRequest(null);

          workService.completeWork(workItem);
        } catch (InvalidWorkItemException | InvalidTokenException e) {
          // These two errors skip only the current item; any other exception leaves this method.
          LOG.error("Could not process work item during work queue initialization", e);
        }
      }
    }
  }
}
