package com.torneno.suiteapi.process;

/**
 * An escalation of a node of a running process.
 */
public class EscalationInstance extends AbstractEscalation {

  private static final long serialVersionUID = 1L;
}
