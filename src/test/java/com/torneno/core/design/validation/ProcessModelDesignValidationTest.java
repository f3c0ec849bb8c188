/*
 * Builds small in-memory process models, each a start node flowing into an end node, and runs
 * ValidateProcessModel.validate on them with an administrator context. The tests check the
 * messages reported for a call to a missing rule, bad and duplicate variable names, a loop, a node
 * without an activity class in a lane, and the month-interval expression of a recurrence. The
 * setup in registerServices must run in a fixed order before any validation: in-memory services,
 * then the configuration objects, then the script engine and its evaluation environment.
 */
package com.torneno.core.design.validation;

import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.core.Expression;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.services.ServiceContext;
import com.torneno.services.inmemory.InMemoryServices;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.Connection;
import com.torneno.suiteapi.process.MultipleInstance;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.Recurrence;
import com.torneno.suiteapi.process.RecurringInterval;
import com.torneno.suiteapi.process.gui.Lane;
import com.torneno.type.AppianTypeLong;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessModelDesignValidationTest {

  /**
   * Set once in registerServices and shared by every test.
   */
  private static ServiceContext sc;

  @BeforeClass
  public static void registerServices() {
    // Services are registered before the configuration repository and the service locator use
    // them.
    InMemoryServices.register();
    // The webapp path is relative to the working directory, so the tests must run from the
    // directory that holds 002_torneno.
    ConfigObjectRepository.create(new String[] { "WEB-INF/conf/dataload/config.xml" }, new File("002_torneno/src/main/webapp"));
    // the host starts the expression engine, which sets up its evaluation environment
    Expression.getAppianScriptEngineFactory().getScriptEngine();
    EvaluationEnvironment.configure();
    // The administrator context is taken after the services are registered.
    sc = ServiceLocator.getAdministratorServiceContext();
  }

  @AfterClass
  public static void shutdown() {
    // Shuts down the repository that registerServices created.
    ConfigObjectRepository.shutdownInstance();
  }

  @Test
  public void expressionCallingAMissingRuleIsReported() throws Exception {
    // The report lowercases the rule name, so "missingRule" appears as "missingrule", under the
    // path variables@total@expression.
    List<String> messages = validate(variable("total", "=rule!missingRule(1)"));
    assertTrue(messages.toString(), messages.contains(
        "Invalid expression: variables@total@expression@Rule(s) not found: missingrule"));
  }

  @Test
  public void badAndDuplicateVariableNamesAreReported() throws Exception {
    // "Amount" and "amount" clash because the names are compared without case; the duplicate is
    // reported in lower case. "_hidden" breaks the rule against a leading underscore.
    List<String> messages = validate(variable("_hidden", null), variable("Amount", null), variable("amount", null));
    assertTrue(messages.toString(), messages.contains(
        "Process variable name is invalid; cannot start with underscore, or match reserved words."));
    assertTrue(messages.toString(), messages.contains(
        "Process variable names are not case-sensitive and must be unique. Duplicate process variable names found: amount."));
  }

  @Test
  public void nodesInALoopAreReported() throws Exception {
    ProcessModel pm = model();
    ProcessNode end = pm.getProcessNodes()[1];
    // With schema id 3 instead of 2, the end node stops counting as an end event. Its connection
    // back to node 0 closes the loop 0 → 1 → 0, so both messages are expected.
    end.getActivityClass().setAcSchemaId(3L);
    end.setConnections(new Connection[] { connection(1L, 0L) });
    List<String> messages = Arrays.asList(ValidateProcessModel.validate(sc, pm, null, false, true));
    assertTrue(messages.toString(), messages.contains("Flow error: Two or more nodes are in a loop and will not be started."));
    assertTrue(messages.toString(), messages.contains("There must be at least one end event."));
  }

  @Test
  public void nodeWithoutActivityClassInALaneIsReported() throws Exception {
    Lane lane = new Lane();
    // A lane with lane assignment turned off.
    lane.setIsLaneAssignment(false);
    ProcessModel pm = model();
    pm.setLanes(new Lane[] { lane });
    for (ProcessNode node : pm.getProcessNodes()) {
      // Lane 0 is the index of the only lane in the array.
      node.setLane(0L);
    }
    // The end node loses its activity class, which triggers the "Invalid ActivityClass" message.
    pm.getProcessNodes()[1].setActivityClass(null);
    List<String> messages = Arrays.asList(ValidateProcessModel.validate(sc, pm, null, false, true));
    assertTrue(messages.toString(), messages.contains("Invalid ActivityClass"));
  }

  @Test
  public void monthIntervalExpressionOfAWeekdayBasedMonthlyRepeatIsChecked() throws Exception {
    RecurringInterval.Monthly monthly = new RecurringInterval.Monthly();
    monthly.setWeekdayBased(true);
    monthly.setWeekType(1);
    monthly.setDayOfWeek(2);
    // Only this month-interval expression calls the missing rule, so a matching message shows the
    // validator reached it through the start node's multiple-instance recurrence.
    monthly.setMonthIntervalExpr("=rule!missingRule(1)");
    RecurringInterval interval = new RecurringInterval();
    interval.setIntervalType(3);
    interval.setTimeExpr("=time(9, 0, 0)");
    interval.setMonthly(monthly);
    Recurrence recurrence = new Recurrence();
    recurrence.setTimeZoneId("GMT");
    recurrence.setRecurringInterval(interval);
    MultipleInstance mni = new MultipleInstance();
    mni.setRecurrence(recurrence);
    ProcessModel pm = model();
    // The recurrence is attached to the start node.
    pm.getProcessNodes()[0].setMultipleInstance(mni);
    List<String> messages = Arrays.asList(ValidateProcessModel.validate(sc, pm, null, false, true));
    // The check only looks for the substring, because the message's path prefix is not asserted.
    assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("Rule(s) not found: missingrule")));
  }

  private static List<String> validate(ProcessVariable... variables) throws Exception {
    ProcessModel pm = model();
    // This replaces the empty variable array that model sets.
    pm.setVariables(variables);
    return Arrays.asList(ValidateProcessModel.validate(sc, pm, null, false, true));
  }

  /** A start event flowing into an end event. */
  private static ProcessModel model() {
    ProcessModel pm = new ProcessModel();
    // An empty array, not null, means the model has no variables.
    pm.setVariables(new ProcessVariable[0]);
    ProcessNode start = node(0L, 1L);
    // Connections name their nodes by GUI id: 0 is the start node and 1 is the end node.
    start.setConnections(new Connection[] { connection(0L, 1L) });
    pm.setProcessNodes(new ProcessNode[] { start, node(1L, 2L) });
    return pm;
  }

  private static ProcessNode node(long guiId, long acSchemaId) {
    ActivityClass ac = new ActivityClass();
    ac.setAcSchemaId(acSchemaId);
    ac.setUnattended(1L);
    ac.setParameters(new ActivityClassParameter[0]);
    ProcessNode node = new ProcessNode();
    node.setGuiId(guiId);
    node.setFriendlyName(new LocaleString("node " + guiId));
    node.setActivityClass(ac);
    return node;
  }

  private static Connection connection(long from, long to) {
    Connection connection = new Connection();
    connection.setStartNodeGuiId(from);
    connection.setEndNodeGuiId(to);
    return connection;
  }

  private static ProcessVariable variable(String name, String expression) {
    ProcessVariable pv = new ProcessVariable();
    pv.setName(name);
    // Each variable is an integer; a null expression gives it no default expression.
    pv.setInstanceType(AppianTypeLong.INTEGER);
    pv.setExpression(expression);
    return pv;
  }
}
