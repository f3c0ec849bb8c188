package com.torneno.core.expr;

/**
 * Callback notified when a local variable is assigned.
 */
public interface LocalVariablesAssignmentHandler {
  /**
   * Receives the assigned variable's details together with its Id.
   */
  void onLocalVariableAssignment(LocalVariableInfo localVariableInfo, Id varId);
}
