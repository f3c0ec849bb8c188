/*
 * Holds a process model's variables and nodes as two arrays. Unlike Palette, the setters keep null
 * as given, so either getter can return null.
 */
package com.torneno.suiteapi.process;

/**
 * A process model: its variables and nodes.
 */
public class ProcessModel extends AbstractProcessModel {

  private static final long serialVersionUID = 1L;

  private ProcessVariable[] variables;
  private ProcessNode[] processNodes;

  public ProcessVariable[] getVariables() { return variables; }
  public void setVariables(ProcessVariable[] variables) { this.variables = variables; }

  public ProcessNode[] getProcessNodes() { return processNodes; }
  public void setProcessNodes(ProcessNode[] processNodes) { this.processNodes = processNodes; }
}
