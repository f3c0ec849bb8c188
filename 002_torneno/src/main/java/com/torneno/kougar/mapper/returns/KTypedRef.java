package com.torneno.kougar.mapper.returns;

/**
 * An object named in an engine reply: its type id and uuid.
 */
public class KTypedRef {
  private final Long type;
  private final String uuid;

  public KTypedRef(Long type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public Long getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }
}
