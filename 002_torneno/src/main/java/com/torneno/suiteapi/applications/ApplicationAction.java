package com.torneno.suiteapi.applications;

import java.io.Serializable;

/**
 * An action of an application: a process model its users may start, named by the model's uuid.
 */
public class ApplicationAction implements Serializable {

  private static final long serialVersionUID = 1L;

  private String processModelUuid;

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  public void setProcessModelUuid(String processModelUuid) {
    this.processModelUuid = processModelUuid;
  }
}
