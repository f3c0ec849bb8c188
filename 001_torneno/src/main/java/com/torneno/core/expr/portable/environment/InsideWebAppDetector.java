package com.torneno.core.expr.portable.environment;

/**
 * Tells whether the engine runs inside the application server, where rules are cached.
 */
public interface InsideWebAppDetector {
  boolean isWithinApplicationServer();
}
