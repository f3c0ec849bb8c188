package com.torneno.ix.binding;

/**
 * The fixed texts of breadcrumbs, which tell where in a design object (mostly a process model) a
 * reference or an error sits.
 */
public enum BreadcrumbText {
  alertRecipients("Alert Recipients"),
  condition("Condition"),
  data("Data"),
  displayName("Display Name"),
  exception("Exception"),
  multipleInstances("Multiple Instances"),
  pmDeadline("Deadline"),
  pmDisplayName("Process Display Name"),
  pmEscalation("Escalation"),
  pmFormElement("Form Element"),
  pmNode("Node"),
  pmNodeAssignment("Assignment"),
  pmNodeEvent("Event"),
  pmNodeForm("Form"),
  pmNodeGateway("Gateway"),
  pmNodeInput("Input"),
  pmNodeOutput("Output"),
  pmNodeUiExpressionForm("Interface"),
  pmRulesInExprs("Rules in Expressions"),
  pmSchedulingRepeat("Scheduling: Repeat"),
  pmSchedulingStart("Scheduling: Start"),
  pmStartForm("Start Form"),
  pmTaskDisplayName("Task Display Name"),
  pmTrigger("Trigger"),
  pmVariable("Variable");

  private final String text;

  private BreadcrumbText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
