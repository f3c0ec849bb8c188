/*
 * Keeps a dynamic form's elements in one array, read and replaced whole through its accessors, and
 * possibly null.
 */
package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * A form built from form elements.
 */
public class DynamicForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private FormElement[] elements;

  public FormElement[] getElements() { return elements; }
  public void setElements(FormElement[] elements) { this.elements = elements; }
}
