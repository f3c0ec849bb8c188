/*
 * Publishes one JMS MapMessage per put call to the topic bound at a fixed JNDI name. The message
 * carries the caller's type string, optionally a source host and a per-process sequence number,
 * and each map entry written with the matching MapMessage setter; other serializable values are
 * sent as serialized bytes. A bad key or value throws before anything is sent. If the producer
 * cannot be created, the destination is looked up once more. The session is closed on every path,
 * and a transacted session is committed after sending.
 */
package com.torneno.core.persist;

import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/* for publishing a JMS MapMessage to a JMS Topic */
public class TransientTopic {
  private static final Logger LOG = Logger.getLogger(TransientTopic.class);

  private static final String TRANSIENT_TOPIC_DESTINATION_NAME = "java:comp/env/jms/TransientTopic";
  private static final String MAP_KEY_TOPIC_TYPE = "topic/type";

  private static JMS jms = new JMS(TRANSIENT_TOPIC_DESTINATION_NAME);

  public static final String MAP_KEY_SOURCE = "counter/source";

  public static final String MAP_KEY_COUNT = "counter/count";

  /**
   * Shared by all callers; incrementAndGet makes the first counted message carry 1 and the next 2,
   * even under concurrent puts.
   */
  private static final AtomicLong counter = new AtomicLong(0);

  private static String SOURCE = null;

  static {
    init();
  }

  private static void init() {
    try {
      // InetAddress.toString gives the host name and address joined by a slash; "unknown" is used
      // if the local host cannot be resolved.
      SOURCE = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) {
      LOG.error("Could not initialize source for TransientTopic", e);
      SOURCE = "unknown";
    }
  }

  /**
   * Same as put with addCounter false, so no source or count entries are added.
   */
  public static void put(String type, Map map) throws NamingException, JMSException, InvalidJMSDestinationException, IOException {
    put(type, map, false);
  }

  public static void put(String type, Map map, boolean addCounter) throws NamingException, JMSException, InvalidJMSDestinationException,
      IOException {

    Session session = jms.getSession();
    try {
      MapMessage mapMessage = session.createMapMessage();
      mapMessage.setString(MAP_KEY_TOPIC_TYPE, type);
      if (addCounter) {
        long count = counter.incrementAndGet();
        mapMessage.setString(MAP_KEY_SOURCE, SOURCE);
        mapMessage.setLong(MAP_KEY_COUNT, count);
      }

      if (map != null) {
        Set<Map.Entry<?,?>> setOfEntries = map.entrySet();

        for (Map.Entry<?,?> e : setOfEntries) {
          Object key = e.getKey();
          String keyString = null;
          // Non-String keys are written under their String.valueOf form; for example, an Integer
          // key 7 becomes "7".
          if (key instanceof String) {
            keyString = (String) key;
          } else if (key == null) {
            throw new IllegalArgumentException("Cannot have null key in map put into TransientTopic");
          } else {
            keyString = String.valueOf(key);
          }

          Object value = e.getValue();
          boolean unset = false;

          // Only the six boxed primitive number types have setters here; other Number subclasses,
          // such as BigDecimal, fall through to serialization below.
          if (value instanceof Number) {
            if (value instanceof Integer) {
              mapMessage.setInt(keyString, (Integer) value);
            } else if (value instanceof Double) {
              mapMessage.setDouble(keyString, (Double) value);
            } else if (value instanceof Long) {
              mapMessage.setLong(keyString, (Long) value);
            } else if (value instanceof Byte) {
              mapMessage.setByte(keyString, (Byte) value);
            } else if (value instanceof Short) {
              mapMessage.setShort(keyString, (Short) value);
            } else if (value instanceof Float) {
              mapMessage.setFloat(keyString, (Float) value);
            } else {
              unset = true;
            }
          } else if (value instanceof String) {
            mapMessage.setString(keyString, (String) value);
          } else if (value instanceof byte[]) {
            mapMessage.setBytes(keyString, (byte[])value);
          } else if (value instanceof Boolean) {
            mapMessage.setBoolean(keyString, (Boolean) value);
          } else if (value instanceof Character) {
            mapMessage.setChar(keyString, (Character) value);
          } else {
            unset = true;
          }

          // Values without a direct MapMessage setter are sent in serialized form
          if (unset) {
            // Such an object is written with ObjectOutputStream and stored with setBytes under the
            // same key; a BigDecimal takes this path, for example.
            if (value instanceof Serializable || value instanceof Externalizable) {
              byte[] bytes = objectAsByteArray(value);

              mapMessage.setBytes(keyString, bytes);
            } else if (value == null) {
              // A null value matches none of the instanceof checks and lands here; the outer
              // finally still closes the session, and nothing is sent.
              throw new NullPointerException("Cannot put key of '" + keyString + "' with null value");
            } else {
              throw new IllegalArgumentException("Cannot put key of '" + keyString + "' with value of class '" + value.getClass() + "'");
            }
          }
        }
      }

      Destination topic = null;
      try {
        topic = jms.getDestination();
      } catch (Exception e) {
        // Naming failures are rethrown; any other exception is logged, and topic keeps its initial
        // null for the producer step.
        if (e instanceof NamingException)
          throw (NamingException) e;
        LOG.error("Unexpected exception obtaining topic", e);
      }
      // A failure to create the producer is not fatal; it is retried below
      MessageProducer producer = null;
      try {
        producer = session.createProducer(topic);
      } catch (JMSException jmse) {

      }

      if (producer == null) {
        // Retry with a freshly looked up destination
        try {
          topic = jms.getDestination(true);
        } catch (Exception e) {
          if (e instanceof NamingException) {
            throw (NamingException) e;
          }
          LOG.error("Unexpected exception obtaining topic", e);
        }

        // Unlike the first attempt, a JMSException here propagates to the caller.
        producer = session.createProducer(topic);
      }

      try {
        // The producer is closed even if send fails, and the commit below runs only after a
        // successful send.
        producer.send(mapMessage);
      } finally {
        producer.close();
      }

      // A transacted session holds the sent message until commit, so without this step the send
      // would not take effect.
      if (session.getTransacted()) {
        session.commit();
      }
    } finally {
      if (session != null)
        session.close();
    }
  }

  /**
   * Creates a stream of bytes representing the serialized form of the given object.
   * 
   * @param o {@code Object} being serialized.
   * @return Stream of bytes representing the serialized form of the given object.
   * @throws IOException If serialization encountered a problem.
   */
  private static byte[] objectAsByteArray(Object o) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    // Closing the object stream flushes its buffered data into bout before toByteArray reads it.
    out.writeObject(o);
    out.close();
    bout.close();
    return bout.toByteArray();
  }
}
