package com.torneno.core.expr.portable.environment;

/**
 * Makes short random ids, for places where a full uuid is longer than needed.
 */
public interface ShortUuidGenerator {
  String getShortUuid();
}
