package com.torneno.suiteapi.process;

import com.torneno.suiteapi.process.forms.FormConfigMap;

import java.io.Serializable;

/**
 * The activity a node runs (a smart service, an event, a gateway...): its schema id and local id,
 * its parameters (those of the schema and custom ones), whether it runs unattended (1) or is
 * attended (0), its forms, and the expressions its outputs are saved through.
 */
public class ActivityClass implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long acSchemaId;
  private String localId;
  private Long unattended;
  private ActivityClassParameter[] parameters;
  private ActivityClassParameter[] customParameters;
  private String[] outputExpressions;
  private FormConfigMap formConfigMap;

  public Long getAcSchemaId() { return acSchemaId; }
  public void setAcSchemaId(Long acSchemaId) { this.acSchemaId = acSchemaId; }

  public String getLocalId() { return localId; }
  public void setLocalId(String localId) { this.localId = localId; }

  public Long getUnattended() { return unattended; }
  public void setUnattended(Long unattended) { this.unattended = unattended; }

  public ActivityClassParameter[] getParameters() { return parameters; }
  public void setParameters(ActivityClassParameter[] parameters) { this.parameters = parameters; }

  public ActivityClassParameter[] getCustomParameters() { return customParameters; }
  public void setCustomParameters(ActivityClassParameter[] customParameters) { this.customParameters = customParameters; }

  public String[] getOutputExpressions() { return outputExpressions; }
  public void setOutputExpressions(String[] outputExpressions) { this.outputExpressions = outputExpressions; }

  public FormConfigMap getFormConfigMap() { return formConfigMap; }
  public void setFormConfigMap(FormConfigMap formConfigMap) { this.formConfigMap = formConfigMap; }
}
