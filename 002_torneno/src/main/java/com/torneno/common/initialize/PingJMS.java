/*
 * When constructed, sends one "ping" message to the transient topic with the local host as its
 * source. If the "nft.topic" system property is set, it then runs a load test. The property is
 * read as an iteration count, or failing that as a [hours:]minutes:seconds duration. Messages are
 * sent that many times, or until the duration runs out, and then one end message follows. The log
 * shows how many were sent and how long it took. Errors while sending are logged and not thrown.
 */
package com.torneno.common.initialize;

import com.torneno.core.persist.TransientTopic;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * Helper class to ping the JMS transient cache for testing, debugging and monitoring purposes.
 * If the system property "nft.topic" is set, a load test is also sent to the transient topic,
 * either as an iteration count or as a duration in [hours:]minutes:seconds.
 * </p>
 */
public class PingJMS {
  private static final Logger LOG = Logger.getLogger(PingJMS.class);

  private static final String PING = "ping";
  private static final String NFT = "nft";
  private static final String NFT_END = "nft_end";

  public PingJMS() {
    pingJMS();
    String nft_topic = System.getProperty("nft.topic");
    if (nft_topic!=null)
      nft_topic(nft_topic);
  }

  private static void pingJMS () {
    try {
      InetAddress sourceAddress = InetAddress.getLocalHost();
      // InetAddress.toString gives "hostname/address" text.
      String source = (sourceAddress!=null) ? sourceAddress.toString() : "unknown host";

      Map map = new HashMap();
      map.put(PING, source);

      LOG.info("Sending ping to JMS from " + source);
      TransientTopic.put(PING, map);
    } catch (Exception e) {
      LOG.error("Could not send ping to JMS: " + e);
    }

  }

  private static void nft_topic (String param) {
    if (param==null)
      return;

    int count = -1;
    int totalSeconds = -1;
    try {
      count = Integer.parseInt(param);
    } catch (Exception e) {
      // A value that is not an integer is read as a duration. For example, "1:30" gives
      // 0*3600+1*60+30 = 90 seconds, and "1:02:03" gives 3723. Empty parts count as 0, so ":30" is
      // 30 seconds. A part that is not an integer throws NumberFormatException from here, and this
      // method does not catch it.
      int index = param.indexOf(':');
      if (index>=0) {
        int index2 = param.indexOf(':', index+1);
        String hours = "0";
        String minutes, seconds;
        if (index2>=0){
          hours = param.substring(0, index);
          minutes = param.substring(index+1, index2);
          seconds = param.substring(index2+1);
        } else {
          minutes = param.substring(0, index);
          seconds = param.substring(index+1);
        }
        hours = hours.trim();
        if (hours.length()==0)
          hours = "0";
        minutes = minutes.trim();
        if (minutes.length()==0)
          minutes = "0";
        seconds = seconds.trim();
        if (seconds.length()==0)
          seconds = "0";
        totalSeconds = (Integer.parseInt(hours) * 3600) + (Integer.parseInt(minutes) * 60) + Integer.parseInt(seconds);
      }
    }
    // Both still -1 means the value had no colon and was not an integer. A negative count such as
    // "-5" is also rejected here.
    if (count < 0 && totalSeconds < 0) {
      LOG.info("Cannot measure NFT; expect parameter to be either iterationCount as integer or [hours:]minutes:seconds");
      return;
    }

    try {
      InetAddress sourceAddress = InetAddress.getLocalHost();
      Date now = new Date();
      String source =
        ((sourceAddress!=null) ? sourceAddress.toString() : "unknown host") + "_" + now;

      Map ping_counter = new HashMap();
      Map end = new HashMap();
      ping_counter.put(NFT, source);
      end.put(NFT, source);

      LOG.info("Initiating NFT test from " + source);
      long startms = System.currentTimeMillis();
      // A count of 0 sends no counted messages, only the end message.
      if (count >= 0) {
        for (int i = 0; i<count; i++) {
          TransientTopic.put(NFT, ping_counter);
        }
      } else if (totalSeconds >= 0) {
        // In duration mode, count is reset from -1 so that it tallies the messages actually sent.
        count = 0;
        long finalms = System.currentTimeMillis() + (totalSeconds*1000);
        while (System.currentTimeMillis() < finalms) {
          TransientTopic.put(NFT, ping_counter);
          count++;
        }
      }
      // The end message carries the same source string as the counted messages.
      TransientTopic.put(NFT_END, end);
      long endms = System.currentTimeMillis();
      LOG.info("Sent " + count + " NFT messages to TransientTopic in " +
            (endms - startms) + "ms");
    } catch (Exception e) {
      LOG.error("Could not test nft_topic", e);
    }

  }

}
