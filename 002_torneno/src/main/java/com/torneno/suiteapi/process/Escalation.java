package com.torneno.suiteapi.process;

/**
 * An escalation of a node of a process model.
 */
public class Escalation extends AbstractEscalation {

  private static final long serialVersionUID = 1L;
}
