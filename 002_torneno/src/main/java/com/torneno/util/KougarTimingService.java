package com.torneno.util;

import java.util.Arrays;

/**
 * Times the calls made to the engine services. Each call is kept as a {@link KDataCall}.
 */
public class KougarTimingService {

  /**
   * One timed call to an engine service.
   */
  public static class KDataCall {
    private final long timestamp;
    private final String service;
    private final String method;
    private final String username;
    private final long elapsedTimeNs;
    private final Object[] parameters;

    public KDataCall(long timestamp, String service, String method, String username, long elapsedTimeNs,
        Object[] parameters) {
      this.timestamp = timestamp;
      this.service = service;
      this.method = method;
      this.username = username;
      this.elapsedTimeNs = elapsedTimeNs;
      this.parameters = parameters == null ? new Object[0] : Arrays.copyOf(parameters, parameters.length);
    }

    /**
     * When the call started, in milliseconds since the epoch.
     */
    public long getTimestamp() {
      return timestamp;
    }

    public String getService() {
      return service;
    }

    public String getMethod() {
      return method;
    }

    public String getUsername() {
      return username;
    }

    public long getElapsedTimeNs() {
      return elapsedTimeNs;
    }

    public Object[] getParameters() {
      return parameters;
    }
  }
}
