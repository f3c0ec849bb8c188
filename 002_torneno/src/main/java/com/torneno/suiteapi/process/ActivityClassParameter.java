package com.torneno.suiteapi.process;

import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * A parameter of a node's activity class (smart service): a named, typed value with the settings
 * the designer gave it. A parameter of a bean type holds its properties as an array of parameters
 * in its value; those are its children.
 */
public class ActivityClassParameter extends NamedTypedValue
    implements PortableNamedTypedValueWithChildren, Cloneable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String localId;
  private Long acpSchemaId;
  private String key;
  private String prompt;
  private String comment;
  private Long nullable;
  private Long mutable;
  private boolean inputToAc;
  private boolean hiddenFromDesigner;
  private String enumeration;
  private String customDisplayReference;
  private String expression;
  private Object[] interiorExpressions;
  private String assignToProcessVariable;

  public ActivityClassParameter() {
  }

  /**
   * A parameter with the name, type and value of the given one; its key is its name.
   */
  public ActivityClassParameter(NamedTypedValue namedTypedValue) {
    super(namedTypedValue.getName(), namedTypedValue.getInstanceType(), namedTypedValue.getValue());
    this.key = namedTypedValue.getName();
  }

  /**
   * The parameter's type (its instance type).
   */
  public Long getType() {
    return getInstanceType();
  }

  /**
   * The property parameters of a bean parameter: its value when that is an array of parameters,
   * else null.
   */
  @Override
  public PortableNamedTypedValueWithChildren[] children() {
    Object value = getValue();
    return value instanceof PortableNamedTypedValueWithChildren[] ? (PortableNamedTypedValueWithChildren[]) value : null;
  }

  /**
   * A copy whose value, when it holds parameters (one or an array), holds copies of them.
   */
  @Override
  public ActivityClassParameter clone() {
    try {
      ActivityClassParameter copy = (ActivityClassParameter) super.clone();
      copy.setValue(cloneValue(getValue()));
      if (interiorExpressions != null) {
        copy.interiorExpressions = interiorExpressions.clone();
      }
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object cloneValue(Object value) {
    if (value instanceof ActivityClassParameter) {
      return ((ActivityClassParameter) value).clone();
    }
    if (value instanceof ActivityClassParameter[]) {
      ActivityClassParameter[] array = ((ActivityClassParameter[]) value).clone();
      for (int i = 0; i < array.length; i++) {
        array[i] = array[i] == null ? null : array[i].clone();
      }
      return array;
    }
    return value;
  }

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getLocalId() { return localId; }
  public void setLocalId(String localId) { this.localId = localId; }

  /**
   * The id of the schema parameter this parameter fills; 0 or null for a custom parameter.
   */
  public Long getAcpSchemaId() { return acpSchemaId; }
  public void setAcpSchemaId(Long acpSchemaId) { this.acpSchemaId = acpSchemaId; }

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }

  public String getPrompt() { return prompt; }
  public void setPrompt(String prompt) { this.prompt = prompt; }

  public String getComment() { return comment; }
  public void setComment(String comment) { this.comment = comment; }

  /**
   * Non-zero when the parameter may be null.
   */
  public Long getNullable() { return nullable; }
  public void setNullable(Long nullable) { this.nullable = nullable; }

  /**
   * Non-zero when the parameter's value may be changed.
   */
  public Long getMutable() { return mutable; }
  public void setMutable(Long mutable) { this.mutable = mutable; }

  /**
   * True for an input of the activity, false for an output.
   */
  public boolean getInputToAc() { return inputToAc; }
  public void setInputToAc(boolean inputToAc) { this.inputToAc = inputToAc; }

  public boolean getHiddenFromDesigner() { return hiddenFromDesigner; }
  public void setHiddenFromDesigner(boolean hiddenFromDesigner) { this.hiddenFromDesigner = hiddenFromDesigner; }

  public String getEnumeration() { return enumeration; }
  public void setEnumeration(String enumeration) { this.enumeration = enumeration; }

  public String getCustomDisplayReference() { return customDisplayReference; }
  public void setCustomDisplayReference(String customDisplayReference) { this.customDisplayReference = customDisplayReference; }

  /**
   * The expression that gives an input its value.
   */
  public String getExpression() { return expression; }
  public void setExpression(String expression) { this.expression = expression; }

  /**
   * The expressions of the parts of a bean or list value, nested as the value is.
   */
  public Object[] getInteriorExpressions() { return interiorExpressions; }
  public void setInteriorExpressions(Object[] interiorExpressions) { this.interiorExpressions = interiorExpressions; }

  /**
   * The process variable an output is saved into.
   */
  public String getAssignToProcessVariable() { return assignToProcessVariable; }
  public void setAssignToProcessVariable(String assignToProcessVariable) { this.assignToProcessVariable = assignToProcessVariable; }
}
