package com.torneno.suiteapi.process.events;

/**
 * An event that starts something: its rules (for a rule trigger) and the expressions that save a
 * received message's values (for a message trigger).
 */
public class EventTrigger extends Event {

  private static final long serialVersionUID = 1L;

  private Rule[] rules;
  private String[] outputs;

  public Rule[] getRules() { return rules; }
  public void setRules(Rule[] rules) { this.rules = rules; }

  public String[] getOutputs() { return outputs; }
  public void setOutputs(String[] outputs) { this.outputs = outputs; }
}
