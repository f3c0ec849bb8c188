package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One server of the {@link Topology}: its host name or address and the engines it runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerTopology {
  @XmlAttribute(name = "host")
  private String host;

  @XmlElement(name = "engine")
  private List<IpcConnectionConfiguration> engines = new ArrayList<IpcConnectionConfiguration>();

  public String getHost() {
    return host;
  }

  public List<IpcConnectionConfiguration> getEngines() {
    return engines;
  }
}
