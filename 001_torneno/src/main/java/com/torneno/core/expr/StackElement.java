/*
 * Immutable record of one evaluation stack frame: name, lambda flag, line, uuid and system flag.
 * toString renders them compactly.
 */
package com.torneno.core.expr;

/**
 * A data model for saving interesting stuff about stack elements of evaluations.
 */
public final class StackElement {

  private static final String NULL_NAME = "[null name]";

  private final String name;
  private final boolean lambda;
  private final int line;
  private final String uuid;
  private final boolean system;

  public StackElement(String name, boolean lambda, int line, String uuid, boolean system) {
    // A null name, or a null Id in the other constructor, becomes the placeholder, so name is
    // never null.
    this.name = (name != null) ? name : NULL_NAME;
    this.lambda = lambda;
    this.line = line;
    this.uuid = uuid;
    this.system = system;
  }

  public StackElement(Id id, boolean lambda, int line, String uuid, boolean system) {
    this((id != null) ? id.toString() : NULL_NAME, lambda, line, uuid, system);
  }

  public String getName() {
    return name;
  }

  public boolean isLambda() {
    return lambda;
  }

  public int getLine() {
    return line;
  }

  public String getUuid() {
    return uuid;
  }

  public boolean isSystem() {
    return system;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name);
    if (lambda) {
      sb.append("[lambda]");
    }
    if (line >= 0) {
      sb.append(':').append(line);
    }
    if (uuid != null && uuid.length() > 0) {
      sb.append(" (").append(uuid).append(")");
    }
    return sb.toString();
  }
}
