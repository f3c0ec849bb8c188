package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * The design of a node of a process model as its tasks are made from it.
 */
public class TaskDesignProperties implements Serializable {

  private static final long serialVersionUID = 1L;
}
