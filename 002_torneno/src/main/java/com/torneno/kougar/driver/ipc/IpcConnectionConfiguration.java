package com.torneno.kougar.driver.ipc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One engine of a server in the topology: its name (such as forums or process-design), the port
 * it takes connections on (0 when none is given) and, when it keeps its data outside the default
 * folder, its data folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IpcConnectionConfiguration {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "port")
  private int port;

  @XmlAttribute(name = "dir")
  private String dir;

  public String getName() {
    return name;
  }

  public int getPort() {
    return port;
  }

  public String getDir() {
    return dir;
  }
}
