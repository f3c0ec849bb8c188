/*
 * Watches connectivity to the JMS TransientTopic every 2.5 seconds. message records an
 * acknowledgement time in static fields, and timeout measures the seconds since then. At 5 seconds
 * timeout sends a heartbeat to the topic; as the gap grows it logs at info and then warn. At 60
 * seconds or more it clears the rule repository, at most once per 60 seconds. heartbeat reports a
 * failure once until a later success, and it cancels the timer when no JNDI initial context exists
 * or messaging has shut down.
 */
package com.torneno.core.timer.timers;

import com.torneno.core.expr.rule.Repository;
import com.torneno.core.persist.TransientTopic;
import com.torneno.core.timer.AppianTimer;

import java.util.Arrays;

import javax.naming.NoInitialContextException;

import org.apache.log4j.Logger;

/**
 * Timer which sends a heartbeat at a regular interval to verify connectivity to
 * the JMS TransientTopic. 
 */
public class TransientTopicHeartbeat extends AppianTimer {

  private static final Logger LOG = Logger.getLogger(TransientTopicHeartbeat.class);
 
  private static final int    TIMER_VERSION               = 1;

  public static final String  TIMER_ID                    = "com.appian.jms/heartbeat";

  private static final long   INTERVAL_DURATION_MS        = 2500;     //2.5s
  
  private static final String TRANSIENT_TOPIC_NAME        = "TransientTopic";
  
  private static final long   ACK_START_SENDING_HEARTBEAT_SECONDS = 5;  // Start sending heartbeats
  private static final long   ACK_INFO_THRESHOLD_SECONDS  = 10;         // Seconds before info message
  private static final long   ACK_WARN_THRESHOLD_SECONDS  = 30;         // Seconds before warning
  private static final long   ACK_ERROR_THRESHOLD_SECONDS = 60;         // Seconds before errors
  private static final long   ACK_CLEAR_CACHE_SECONDS     = 60;         // Seconds before rule repository clearing
  private static final long   ACK_CLEAR_CACHE_RECURRENCE_SECONDS = 60;  // Minimum seconds between rule repository clearings
  
  /**
   * Indexed by the THRESHOLD_ constants below; the two 60-second entries are equal, so sorting
   * leaves the listed order unchanged.
   */
  private static final long[] THRESHOLDS                  = new long[] { 
      ACK_START_SENDING_HEARTBEAT_SECONDS, 
      ACK_INFO_THRESHOLD_SECONDS, 
      ACK_WARN_THRESHOLD_SECONDS, 
      ACK_ERROR_THRESHOLD_SECONDS, 
      ACK_CLEAR_CACHE_SECONDS };
  
  private static final int    THRESHOLD_HEARTBEAT         = 0;
  private static final int    THRESHOLD_INFO              = 1;
  private static final int    THRESHOLD_WARN              = 2;
  private static final int    THRESHOLD_ERROR             = 3;
  private static final int    THRESHOLD_CLEAR             = 4;
  
  private static final String HEARTBEAT                   = "heartbeat";

  /**
   * Static, so shared by every instance; 0 means no acknowledgement yet, which makes the first
   * timeout see a gap far above 60 seconds, so a heartbeat is sent and the cache is cleared at
   * once, logged without a seconds count.
   */
  private static long         lastAck                     = 0;
  private static long         lastClear                   = 0;

  private static volatile boolean successful_heatbeat;
  static {
    init();
    successful_heatbeat = true;
  }

  public TransientTopicHeartbeat() {
    super(TIMER_ID, TIMER_VERSION, INTERVAL_DURATION_MS, INTERVAL_DURATION_MS);
  }

  private static void init() {
    assert THRESHOLDS != null;
    assert THRESHOLDS.length == 5;
    Arrays.sort(THRESHOLDS);
  }
  
  /* 
   * Sends a single heartbeat to the TransientTopic.
   */
  public void heartbeat() {
    try {
      TransientTopic.put(HEARTBEAT, null);
      if (!successful_heatbeat) {
        if (LOG.isInfoEnabled()) LOG.info("Successfully restarted heartbeat to JMS " + TRANSIENT_TOPIC_NAME);
      }
      successful_heatbeat = true;
    } catch (NoInitialContextException e) {
      if (isCanceled()) {
        return;
      } else {
        // Without a JNDI initial context the topic cannot be reached, so the timer stops for good
        // and logs only at debug.
        cancel();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME + " due to no initial context, canceling timer.", e);
        }
      }
    } catch (Exception e) {
      if (isCanceled()) {
        return;
      } else {

        String exceptionName = e.getClass().getName();
        // Matched by class name rather than by a catch clause; a messaging shutdown cancels the
        // timer instead of logging repeated failures.
        if ("org.jboss.jms.exception.MessagingShutdownException".equals(exceptionName)) {
          LOG.info("Shutting down timer due to JBoss shutdown of messaging.");
          successful_heatbeat = false;
          cancel();
          return;
        }

        // The flag limits error logging to the first failure of an outage; later failures log at
        // debug until a successful put logs the restart at info.
        if (successful_heatbeat) {
          LOG.error("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME + ", will not issue this log message again unless success intervenes", e);
          successful_heatbeat = false;
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Could not send heartbeat to JMS " + TRANSIENT_TOPIC_NAME, e);
          }
        }
      }
    }
  }
  
  private boolean success = true;  // Whether the last heartbeat attempt succeeded

  @Override
  public void timeout() throws Exception {
    long now = System.currentTimeMillis();
    // Whole seconds since the last acknowledgement: with an ack at time t, the timeout at t+12.5s
    // gives 12, so a heartbeat is sent and the info line ends "in 12 seconds"; from 30 it warns
    // instead.
    long secs = (now - lastAck) / 1000;

    // The last acknowledgement lies in the future (clock change); skip this round
    if (secs < 0) {
      return;
    }

    // Send a heartbeat once no acknowledgement has arrived for long enough.
    if (secs >= THRESHOLDS[THRESHOLD_HEARTBEAT]) {
      try {
        heartbeat();
        success = true;
      } catch (Exception e) {
        if (!success) {
          throw e; // Rethrown only on the second consecutive failure
        }
        success = false;
      }
    }
    
    // Only one level applies per round, checked highest first; at 60 seconds or more nothing is
    // logged here, and checkToClearCache logs at error only in a round where it clears.
    if (secs >= THRESHOLDS[THRESHOLD_CLEAR]) {
      checkToClearCache(now);
    } else if (secs >= THRESHOLDS[THRESHOLD_ERROR]) {
      LOG.error(logMessage(secs, lastAck));
    } else if (secs >= THRESHOLDS[THRESHOLD_WARN]) {
      LOG.warn(logMessage(secs, lastAck));
    } else if (secs >= THRESHOLDS[THRESHOLD_INFO]) {
      if (LOG.isInfoEnabled()) LOG.info(logMessage(secs, lastAck));
    }
  }

  // Only clear the rule repository cache once every 60 seconds
  private void checkToClearCache(long now) {
    // message resets lastClear together with lastAck, so the first clear comes 60 seconds after
    // the last acknowledgement; while none arrives, each later clear waits at least another 60
    // seconds from the previous one.
    long secs = (now - lastClear) / 1000;
    if (secs < ACK_CLEAR_CACHE_RECURRENCE_SECONDS) {
      return;
    }
    LOG.error(logMessage(secs, lastAck) + ", forcing rules cache to be cleared now.");
    lastClear = now;
    Repository.clear();
  }

  private static final String logMessage(long seconds, long last) {
    StringBuilder sb = new StringBuilder("No acknowledgement from ");
    sb.append(TRANSIENT_TOPIC_NAME);
    // With no acknowledgement yet the count would be measured from time 0, so it is left out of
    // the message.
    if (last != 0) {
      sb.append(" in " + seconds + " seconds");
    }
    return sb.toString();
  }

  @Override
  public void message(final Object message) {
    // Any message, whatever its content, counts as an acknowledgement and restarts both the log
    // escalation and the cache clearing clock.
    long now = System.currentTimeMillis();
    lastAck = now;
    lastClear = now;   
  }
}
