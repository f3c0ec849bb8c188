package com.torneno.common;

/**
 * Closing restores the mode captured at creation, so nested try-with-resources blocks unwind in
 * reverse order.
 */
public final class ServerSynchronizationUtils implements AutoCloseable {
  private final ServerSynchronizationMode serverSynchronizationMode;

  private ServerSynchronizationUtils(ServerSynchronizationMode serverSynchronizationMode) {
    this.serverSynchronizationMode = serverSynchronizationMode;
  }

  /**
   * Creates a new instance of {@link ServerSynchronizationUtils} in {@link ServerSynchronizationMode#ONLY_ONCE} mode.
   * The previous mode will be set back if using try-with-resources. Otherwise, use {@link ServerSynchronizationUtils#close()}.
   * If the current mode is {@link ServerSynchronizationMode#NEVER}, it is kept.
   * <p>
   * Example usage:
   * </p>
   * <pre>
   * ...
   * logic performed on server synchronized before synchronizing work queue
   * try (ServerSynchronizationUtils serverSyncUtils = ServerSynchronizationUtils.onlyOnce()) {
   *   syncFunction(); // the function contains the logic that needs to be synchronized once
   * }
   * logic performed on server synchronized after synchronizing work queue
   * ...
   * </pre>
   *
   * @return the new {@link ServerSynchronizationUtils}
   */
  public static ServerSynchronizationUtils onlyOnce() {
    // The mode is captured before it is changed, and close() puts it back.
    ServerSynchronizationUtils serverSynchronizationUtils = new ServerSynchronizationUtils(getServerSynchronizationMode());
    // NEVER is left as it is, so a nested onlyOnce() cannot turn synchronization back on inside a
    // never() block.
    if (getServerSynchronizationMode() != ServerSynchronizationMode.NEVER) {
      setServerSynchronizationMode(ServerSynchronizationMode.ONLY_ONCE);
    }
    return serverSynchronizationUtils;
  }

  /**
   * Creates a new instance of {@link ServerSynchronizationUtils} in {@link ServerSynchronizationMode#NEVER} mode.
   * The previous mode will be set back if using try-with-resources. Otherwise, use {@link ServerSynchronizationUtils#close()}.
   * <p>
   * Example usage:
   * </p>
   * <pre>
   * ...
   * logic performed on server synchronized before synchronizing work queue
   * try (ServerSynchronizationUtils serverSyncUtils = ServerSynchronizationUtils.never()) {
   *   syncFunction(); // the function contains the logic that never needs to be synchronized
   * }
   * logic performed on server synchronized after synchronizing work queue
   * ...
   * </pre>
   *
   * @return the new {@link ServerSynchronizationUtils}
   */
  public static ServerSynchronizationUtils never() {
    ServerSynchronizationUtils serverSynchronizationUtils = new ServerSynchronizationUtils(getServerSynchronizationMode());
    setServerSynchronizationMode(ServerSynchronizationMode.NEVER);
    return serverSynchronizationUtils;
  }

  /**
   * Restores the previous mode; useful in conjunction with try-with-resources
   */
  @Override
  public void close() {
    setServerSynchronizationMode(serverSynchronizationMode);
  }

  public enum ServerSynchronizationMode {
    /**
     * Synchronize on every call
     */
    ALWAYS,

    /**
     * Synchronize on the first call only, then switch to {@link ServerSynchronizationMode#NEVER}
     */
    ONLY_ONCE,

    /**
     * Never Synchronize
     */
    NEVER,
  };

  /**
   * The mode is kept per thread. Every thread starts in ALWAYS, and setting a mode on one thread
   * does not affect others.
   */
  private static final ThreadLocal<ServerSynchronizationMode> serverSynchronizationModeState = new ThreadLocal<ServerSynchronizationMode>() {
    @Override protected ServerSynchronizationMode initialValue() { return ServerSynchronizationMode.ALWAYS; }
  };

  public static void setServerSynchronizationMode(ServerSynchronizationMode state) {
    serverSynchronizationModeState.set(state);
  }

  public static ServerSynchronizationMode getServerSynchronizationMode() {
    return serverSynchronizationModeState.get();
  }

  /**
   * Synchronizes the server; same as {@link ServerSynchronizationUtils#synchronize()}
   *
   * @return whether the synchronization actually occurred or not
   */
  public static boolean designWaitForRulePropagation() {
    return synchronize();
  }


  /**
   * Synchronizes the server; same as {@link ServerSynchronizationUtils#synchronize()}
   *
   * @deprecated Use {@link ServerSynchronizationUtils#synchronize()} instead
   *
   * @return whether the synchronization actually occurred or not
   */
  @Deprecated
  public static boolean waitForTypesPropagation() {
    return synchronize();
  }

  /**
   * Checks for the current synchronization mode before synchronizing (e.g. processing other work items on the work queue)
   *
   * @return whether the synchronization actually occurred or not
   */
  public static boolean synchronize() {
    ServerSynchronizationMode state = getServerSynchronizationMode();
    if (state == ServerSynchronizationMode.NEVER) {
      return false;
    }
    if (state == ServerSynchronizationMode.ONLY_ONCE) {
      // Switched to NEVER before processing, so further synchronize() calls on this thread do
      // nothing, including any reached while the work queue runs.
      setServerSynchronizationMode(ServerSynchronizationMode.NEVER);
    }
    // True only if at least one work item was counted across both engines.
    return ProcessWorkQueue.process() > 0;
  }
}
