package com.torneno.exprdesigner;

/**
 * The changes the expression designer makes to a parse model, each known to the client by its
 * name.
 */
public enum UpdateParseModelOperation {
  ADD_ABOVE("addAbove"),
  ADD_BELOW("addBelow"),
  CUT_PASTE_ABOVE("cutPasteAbove"),
  CUT_PASTE_BELOW("cutPasteBelow"),
  DELETE("delete"),
  MOVE_DOWN("moveDown"),
  MOVE_UP("moveUp"),
  REPLACE("replace"),
  UPDATE("update");

  private final String name;

  UpdateParseModelOperation(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The operation with the given name, in any case; an unknown name throws
   * IllegalArgumentException.
   */
  public static UpdateParseModelOperation fromName(String name) {
    for (UpdateParseModelOperation operation : values()) {
      if (operation.name.equalsIgnoreCase(name)) {
        return operation;
      }
    }
    throw new IllegalArgumentException("Unknown parse model operation: " + name);
  }
}
