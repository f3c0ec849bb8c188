package com.torneno.common.monitoring;

import java.io.File;

/**
 * A monitored folder of the engines: the logs, the archived processes, or an engine gateway's
 * folder, for which the number of KDB files is counted too (-1 when the folder is missing).
 */
public class EngineSystemDiskPartition extends SystemDiskPartition {
  private final boolean gatewayFolder;
  private long kdbCount = -1;

  public EngineSystemDiskPartition(File file, String name) {
    this(file, name, false);
  }

  public EngineSystemDiskPartition(File file, String name, boolean gatewayFolder) {
    super(file, name);
    this.gatewayFolder = gatewayFolder;
  }

  public boolean isGatewayFolder() {
    return gatewayFolder;
  }

  public long getKdbCount() {
    return kdbCount;
  }

  public void setKdbCount(long kdbCount) {
    this.kdbCount = kdbCount;
  }
}
