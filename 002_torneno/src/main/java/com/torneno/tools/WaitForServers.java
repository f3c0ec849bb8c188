/*
 * Blocks the calling thread until every server in a topology read from the classpath can be
 * reached. The constructor loads the topology once, preferring the custom resource over the
 * default one, and leaves the field null when neither resource exists. await then walks the
 * servers in order. For each server it first polls until the host name resolves, then polls a TCP
 * connect on each engine port above zero. A later server is not checked until every earlier one
 * passes. After each failed attempt it sleeps one second, with no limit on attempts, so it returns
 * only when all checks pass or throws InterruptedException if the thread is interrupted while
 * sleeping.
 */
package com.torneno.tools;

import com.torneno.kougar.driver.ServerTopology;
import com.torneno.kougar.driver.Topology;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.util.JAXBUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Waits until the servers of the topology (the classpath resource /appian-topology.xml, else
 * /appian-local-topology.xml) can be reached: each server's host resolves and each of its engines
 * that has a port takes connections there. Without a topology there is nothing to wait for.
 */
public class WaitForServers {
  private static final Logger LOG = Logger.getLogger(WaitForServers.class);
  private static final String CUSTOM_TOPOLOGY_CONFIGURATION_FILE = "/appian-topology.xml";
  private static final String DEFAULT_TOPOLOGY_CONFIGURATION_FILE = "/appian-local-topology.xml";
  private static final long RETRY_INTERVAL_MS = 1000L;
  private static final int CONNECT_TIMEOUT_MS = 1000;

  private final Topology topology;

  public WaitForServers() {
    this.topology = loadTopology();
  }

  private static Topology loadTopology() {
    InputStream in = WaitForServers.class.getResourceAsStream(CUSTOM_TOPOLOGY_CONFIGURATION_FILE);
    if (in == null) {
      in = WaitForServers.class.getResourceAsStream(DEFAULT_TOPOLOGY_CONFIGURATION_FILE);
    }
    if (in == null) {
      return null;
    }
    // Closing in finally releases the stream even when unmarshalling throws; a close failure is
    // only logged, so it never replaces the result or the unmarshal exception.
    try {
      return JAXBUtils.unmarshal(in, Topology.class);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        LOG.debug("Could not close the topology file", e);
      }
    }
  }

  /**
   * Returns once every server is reachable, checking again every second.
   */
  public void await() throws InterruptedException {
    if (topology == null) {
      LOG.info("No topology found; not waiting for any server.");
      return;
    }
    for (ServerTopology server : topology.getServers()) {
      awaitHost(server.getHost());
      for (IpcConnectionConfiguration engine : server.getEngines()) {
        // An engine with port zero or below gets no connect check, only the host resolution above.
        if (engine.getPort() > 0) {
          awaitPort(server.getHost(), engine.getPort(), engine.getName());
        }
      }
      LOG.info("Server " + server.getHost() + " is reachable.");
    }
  }

  private static void awaitHost(String host) throws InterruptedException {
    while (true) {
      try {
        InetAddress.getByName(host);
        return;
      } catch (IOException e) {
        LOG.info("Waiting for the host " + host + " to resolve: " + e.getMessage());
      }
      // The sleep sits outside the try, so an interrupt escapes as InterruptedException and ends
      // the whole wait.
      Thread.sleep(RETRY_INTERVAL_MS);
    }
  }

  private static void awaitPort(String host, int port, String engineName) throws InterruptedException {
    while (true) {
      // A fresh socket per attempt, closed right away, since only whether connect succeeds
      // matters; a refused or timed-out attempt takes up to one second before the one-second
      // sleep, so a retry cycle lasts about one to two seconds.
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        return;
      } catch (IOException e) {
        LOG.info("Waiting for the engine " + engineName + " at " + host + ":" + port + ": " + e.getMessage());
      }
      Thread.sleep(RETRY_INTERVAL_MS);
    }
  }
}
