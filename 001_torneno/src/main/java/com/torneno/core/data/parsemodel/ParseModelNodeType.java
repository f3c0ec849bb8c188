/*
 * Names the five parse model node kinds, using lowercase strings as their text form. fromName
 * matches these strings without regard to case and throws for unknown names.
 */
package com.torneno.core.data.parsemodel;

public enum ParseModelNodeType {
  POSITIONAL("positional"),
  KEYWORDED("keyworded"),
  LITERAL("literal"),
  ID("id"),
  EXPRESSION("expression");

  private final String name;

  ParseModelNodeType(String name) {
    this.name = name;
  }

  public final String value() {
    return name;
  }

  public static ParseModelNodeType fromName(String name) {
    ParseModelNodeType[] nodeTypes = ParseModelNodeType.values();
    for (ParseModelNodeType nodeType: nodeTypes) {
      if (nodeType.name.equalsIgnoreCase(name)) {
        return nodeType;
      }
    }
    throw new IllegalArgumentException("Unable to find ParseModelNodeType value matching " + name);
  }

  @Override
  public String toString() {
    return name;
  }
}
