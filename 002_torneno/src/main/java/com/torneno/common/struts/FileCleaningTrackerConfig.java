package com.torneno.common.struts;

import com.torneno.common.config.ConfigObject;

import org.apache.commons.io.FileCleaningTracker;

/**
 * Holds the tracker that deletes the temporary files of uploads once they are no longer used; it
 * stops when the config object shuts down.
 */
public class FileCleaningTrackerConfig extends ConfigObject {
  private final FileCleaningTracker instance = new FileCleaningTracker();

  public FileCleaningTracker getInstance() {
    return instance;
  }

  @Override
  protected void shutdown() throws Exception {
    instance.exitWhenFinished();
    super.shutdown();
  }
}
