package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A process model together with the errors found publishing it.
 */
public class ProcessModelWithErrors implements Serializable {

  private static final long serialVersionUID = 1L;
}
