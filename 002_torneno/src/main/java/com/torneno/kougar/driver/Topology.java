package com.torneno.kougar.driver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where the engines run: the servers of the installation, in order, as read from the topology
 * file, for example
 *
 * <pre>
 * &lt;topology&gt;
 *   &lt;server host="localhost"&gt;
 *     &lt;engine name="forums" port="5000"/&gt;
 *     &lt;engine name="process-design" dir="/data/design"/&gt;
 *   &lt;/server&gt;
 * &lt;/topology&gt;
 * </pre>
 */
@XmlRootElement(name = "topology")
@XmlAccessorType(XmlAccessType.FIELD)
public class Topology {
  @XmlElement(name = "server")
  private List<ServerTopology> servers = new ArrayList<ServerTopology>();

  public List<ServerTopology> getServers() {
    return servers;
  }
}
