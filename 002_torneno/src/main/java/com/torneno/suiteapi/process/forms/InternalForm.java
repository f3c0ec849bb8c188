package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * A form of the product itself, whose elements are bound to process variables.
 */
public class InternalForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private FormElementBinding[] formElementBindings;

  public FormElementBinding[] getFormElementBindings() { return formElementBindings; }
  public void setFormElementBindings(FormElementBinding[] formElementBindings) { this.formElementBindings = formElementBindings; }
}
