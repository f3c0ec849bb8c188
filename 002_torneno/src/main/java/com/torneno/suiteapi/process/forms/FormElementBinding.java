package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * Binds an element of an internal form to a process variable.
 */
public class FormElementBinding implements Serializable {

  private static final long serialVersionUID = 1L;

  private String elementName;
  private String variableKey;

  public String getElementName() { return elementName; }
  public void setElementName(String elementName) { this.elementName = elementName; }

  public String getVariableKey() { return variableKey; }
  public void setVariableKey(String variableKey) { this.variableKey = variableKey; }

}
