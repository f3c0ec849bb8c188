package com.torneno.common.monitoring;

public class MetricsUtil {
  protected static final long UNSPECIFIED = -1L;
  protected static final String EMPTY_METRIC_VALUE = "";
  protected static final long MEGABYTE = 1024L * 1024L;

  protected static long toMegabytes(long bytes) {
    // The only value that should remain unaltered is UNSPECIFIED (-1) which
    // indicates a call to collect has not updated this metric.
    return (bytes != UNSPECIFIED) ? (bytes / MEGABYTE) : bytes;
  }

  protected static double roundToThreeDecimals(double value) {
    // Rounds half up at the third decimal, so 1.23456 becomes 1.235 and 0.9996 becomes 1.0.
    return Math.round(value * 1000) / 1000.0;
  }

}
