package com.torneno.common.mapreduce.lib.map;

/**
 * Runs map work on the WorkManager of the application server.
 */
public final class MultithreadedMapper {
  private MultithreadedMapper() {
  }

  /**
   * Finds the application server's WorkManager at web application startup. Its JNDI names resolve
   * only in the server's own threads, so the lookup is made there once and kept.
   */
  public static void initAppServerWorkManager() {
    WorkManagerRetriever.getWorkManager();
  }
}
