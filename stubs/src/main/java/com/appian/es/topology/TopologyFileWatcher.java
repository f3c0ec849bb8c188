package com.appian.es.topology;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stands in for the maker's topology file watcher (com.appian.es.topology.TopologyFileWatcher):
 * a daemon thread reads the topology file again whenever it changes and reports the changed
 * nodes.
 */
public abstract class TopologyFileWatcher {
  private static final long CHECK_INTERVAL_MS = 5000;

  private final File topologyFile;
  private Topology topology;
  private long lastModified;

  public TopologyFileWatcher(File topologyFile, Topology topology) {
    this.topologyFile = topologyFile;
    this.topology = topology;
    this.lastModified = topologyFile.lastModified();
  }

  /**
   * Called in the watcher's thread when the file names other nodes than before.
   */
  protected abstract void onTopologyChange(Topology newTopology, TopologyDiff topologyDiff);

  public void start() {
    Thread t = new Thread("Search server topology watcher - " + topologyFile.getName()) {
      @Override
      public void run() {
        while (!isInterrupted()) {
          try {
            Thread.sleep(CHECK_INTERVAL_MS);
            checkForChange();
          } catch (InterruptedException e) {
            return;
          } catch (RuntimeException | IOException e) {
            // An unreadable file is read again at its next change.
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  void checkForChange() throws IOException {
    long modified = topologyFile.lastModified();
    if (modified == lastModified) {
      return;
    }
    lastModified = modified;
    Topology newTopology = TopologyXmlLoader.getTopology(new FileInputStream(topologyFile));
    TopologyDiff diff = new TopologyDiff(topology, newTopology);
    topology = newTopology;
    if (!diff.isEmpty()) {
      onTopologyChange(newTopology, diff);
    }
  }
}
