/*
 * Holds, for one activity run, the properties of the process model, the process and the task it
 * runs in. Each is set and read on its own through plain accessors, and nothing here ties the
 * three together or checks them.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * The properties of the process model, the process and the task an activity runs in.
 */
public class ActivityProperties implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * All three references start null until their setters run, and the setters store what they are
   * given as is, without copying or checking.
   */
  private ProcessModelProperties processModelProperties;
  private ProcessProperties processProperties;
  private TaskProperties taskProperties;

  public ProcessModelProperties getProcessModelProperties() { return processModelProperties; }
  public void setProcessModelProperties(ProcessModelProperties processModelProperties) {
    this.processModelProperties = processModelProperties;
  }

  public ProcessProperties getProcessProperties() { return processProperties; }
  public void setProcessProperties(ProcessProperties processProperties) { this.processProperties = processProperties; }

  public TaskProperties getTaskProperties() { return taskProperties; }
  public void setTaskProperties(TaskProperties taskProperties) { this.taskProperties = taskProperties; }
}
