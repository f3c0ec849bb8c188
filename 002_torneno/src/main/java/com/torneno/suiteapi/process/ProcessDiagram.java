package com.torneno.suiteapi.process;

/**
 * The diagram of a running process: its variables and nodes as they run.
 */
public class ProcessDiagram extends AbstractProcessModel {

  private static final long serialVersionUID = 1L;

  private ProcessVariableInstance[] variables;
  private RuntimeProcessNode[] processNodes;

  public ProcessVariableInstance[] getVariables() { return variables; }
  public void setVariables(ProcessVariableInstance[] variables) { this.variables = variables; }

  public RuntimeProcessNode[] getProcessNodes() { return processNodes; }
  public void setProcessNodes(RuntimeProcessNode[] processNodes) { this.processNodes = processNodes; }

  /**
   * The nodes of the diagram, as getProcessNodes gives them.
   */
  public RuntimeProcessNode[] getRuntimeProcessNodes() { return getProcessNodes(); }
}
