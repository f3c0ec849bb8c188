package com.torneno.core.persist;

import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A JMS destination of the application server, found by its JNDI name, and sessions to send to it
 * over a connection from the server's connection factory (bound as
 * java:comp/env/jms/ConnectionFactory).
 */
public class JMS {
  static final String CONNECTION_FACTORY_NAME = "java:comp/env/jms/ConnectionFactory";

  private final String destinationName;
  private Connection connection;
  private Destination destination;

  public JMS(String destinationName) {
    this.destinationName = destinationName;
  }

  /**
   * A new session, without transaction and acknowledged automatically, on the shared connection.
   */
  public synchronized Session getSession() throws NamingException, JMSException {
    if (connection == null) {
      ConnectionFactory factory = (ConnectionFactory) new InitialContext().lookup(CONNECTION_FACTORY_NAME);
      connection = factory.createConnection();
    }
    return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  public Destination getDestination() throws NamingException, InvalidJMSDestinationException {
    return getDestination(false);
  }

  /**
   * The destination, looked up again when refresh is set or when it has not been found yet.
   */
  public synchronized Destination getDestination(boolean refresh) throws NamingException, InvalidJMSDestinationException {
    if (destination == null || refresh) {
      Object found = new InitialContext().lookup(destinationName);
      if (!(found instanceof Destination)) {
        throw new InvalidJMSDestinationException(destinationName + " does not name a JMS destination");
      }
      destination = (Destination) found;
    }
    return destination;
  }
}
