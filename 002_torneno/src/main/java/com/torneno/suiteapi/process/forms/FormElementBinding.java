package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * Binds an element of an internal form to a process variable.
 */
public class FormElementBinding implements Serializable {

  private static final long serialVersionUID = 1L;
}
