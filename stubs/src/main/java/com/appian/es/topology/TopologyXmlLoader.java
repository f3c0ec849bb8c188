package com.appian.es.topology;

import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the maker's topology file reader (com.appian.es.topology.TopologyXmlLoader). The
 * file reads:
 * <pre>
 * &lt;topology clusterName="NAME"&gt;
 *   &lt;searchServer host="HOST" port="9300"/&gt;
 * &lt;/topology&gt;
 * </pre>
 * A missing cluster name or port takes the default one.
 */
public final class TopologyXmlLoader {
  public static final String DEFAULT_CLUSTER_NAME = "appian-search-cluster";
  public static final int DEFAULT_PORT = 9300;

  private TopologyXmlLoader() {
  }

  /**
   * One search server on this machine.
   */
  public static Topology getDefaultTopology() {
    return new Topology(DEFAULT_CLUSTER_NAME, ImmutableList.of(HostAndPort.fromParts("localhost", DEFAULT_PORT)));
  }

  /**
   * Reads a topology file and closes the stream.
   */
  public static Topology getTopology(InputStream is) {
    try {
      Document doc;
      try {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
      } finally {
        is.close();
      }
      Element root = doc.getDocumentElement();
      String clusterName = root.getAttribute("clusterName");
      List<HostAndPort> nodes = new ArrayList<HostAndPort>();
      NodeList servers = root.getElementsByTagName("searchServer");
      for (int i = 0; i < servers.getLength(); i++) {
        Element server = (Element) servers.item(i);
        String port = server.getAttribute("port");
        nodes.add(HostAndPort.fromParts(server.getAttribute("host"), port.isEmpty() ? DEFAULT_PORT : Integer.parseInt(port)));
      }
      return new Topology(clusterName.isEmpty() ? DEFAULT_CLUSTER_NAME : clusterName, nodes);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read the search server topology", e);
    }
  }
}
