package com.torneno.suiteapi.process.forms;

import com.torneno.suiteapi.process.TypedVariable;

import java.io.Serializable;

/**
 * A field of a dynamic form: its label, instructions and value (text or expressions starting with
 * "="), the process variable it is mapped to, and whether it is required.
 */
public class FormElement implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String label;
  private String instructions;
  private String value;
  private TypedVariable[] expressions;
  private String mappedTo;
  private boolean required;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }

  public String getInstructions() { return instructions; }
  public void setInstructions(String instructions) { this.instructions = instructions; }

  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }

  public TypedVariable[] getExpressions() { return expressions; }
  public void setExpressions(TypedVariable[] expressions) { this.expressions = expressions; }

  public String getMappedTo() { return mappedTo; }
  public void setMappedTo(String mappedTo) { this.mappedTo = mappedTo; }

  public boolean getRequired() { return required; }
  public void setRequired(boolean required) { this.required = required; }
}
