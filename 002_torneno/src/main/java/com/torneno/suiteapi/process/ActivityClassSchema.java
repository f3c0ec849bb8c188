package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * The declaration of an activity class (smart service): its ids, the Java class that runs it, its
 * helper, whether it runs unattended, and its parameters.
 */
public class ActivityClassSchema implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String localId;
  private String name;
  private String javaClassName;
  private String helperClass;
  private Long unattended;
  private ActivityClassParameterSchema[] parameters = new ActivityClassParameterSchema[0];

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getLocalId() { return localId; }
  public void setLocalId(String localId) { this.localId = localId; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getJavaClassName() { return javaClassName; }
  public void setJavaClassName(String javaClassName) { this.javaClassName = javaClassName; }

  public String getHelperClass() { return helperClass; }
  public void setHelperClass(String helperClass) { this.helperClass = helperClass; }

  /**
   * Whether the activity runs unattended (non-zero) or is a task for a user (zero).
   */
  public Long getUnattended() { return unattended; }
  public void setUnattended(Long unattended) { this.unattended = unattended; }

  public ActivityClassParameterSchema[] getParameters() { return parameters; }
  public void setParameters(ActivityClassParameterSchema[] parameters) {
    this.parameters = parameters == null ? new ActivityClassParameterSchema[0] : parameters;
  }
}
