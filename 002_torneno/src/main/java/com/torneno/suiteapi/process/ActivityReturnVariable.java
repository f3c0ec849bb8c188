package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * An output of an activity run: named by the key of the output parameter it fills, typed as it,
 * holding the value the activity produced.
 */
public class ActivityReturnVariable extends NamedTypedValue {

  private static final long serialVersionUID = 1L;

  private Long acpSchemaId;

  public ActivityReturnVariable() {
  }

  /**
   * An empty return variable for the given output parameter.
   */
  public ActivityReturnVariable(ActivityClassParameterSchema schema) {
    super(schema.getKey(), schema.getInstanceType());
    this.acpSchemaId = schema.getId();
  }

  public Long getAcpSchemaId() { return acpSchemaId; }
  public void setAcpSchemaId(Long acpSchemaId) { this.acpSchemaId = acpSchemaId; }
}
