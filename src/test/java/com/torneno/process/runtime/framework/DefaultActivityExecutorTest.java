/*
 * Defines two small smart services that double an amount passed through a setter and expose it
 * through getResult. The metadata helper builds one INTEGER input and one return variable named
 * "result". With these, the test drives DefaultActivityExecutor: validate returns null when the
 * inputs fit, and execute sets the inputs, runs the service and reads the outputs. Failing
 * validation is checked for an unknown input name and for null given to a primitive setter. A Long
 * input given to a short setter is also covered.
 */
package com.torneno.process.runtime.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassParameterSchema;
import com.torneno.suiteapi.process.ActivityReturnVariable;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;

import org.junit.Test;

public class DefaultActivityExecutorTest {

  public static class Doubler extends AppianSmartService {
    private int amount;
    private long result;

    public void setAmount(int amount) { this.amount = amount; }

    public long getResult() { return result; }

    @Override
    public void run() {
      // Multiplying by 2L makes this long arithmetic, so doubling a large int cannot overflow.
      result = 2L * amount;
    }
  }

  /**
   * Same as Doubler, except the setter takes a short, so the executor has to narrow the numeric
   * input.
   */
  public static class ShortDoubler extends AppianSmartService {
    private short amount;
    private long result;

    public void setAmount(short amount) { this.amount = amount; }

    public long getResult() { return result; }

    @Override
    public void run() {
      result = 2L * amount;
    }
  }

  /**
   * The return variable's name "result" is what getResult is read through.
   */
  private static ActivityExecutionMetadata metadata(String inputName, Object value) {
    ActivityExecutionMetadata metadata = new ActivityExecutionMetadata();
    metadata.setParameters(new ActivityClassParameter[] {
        new ActivityClassParameter(new NamedTypedValue(inputName, AppianTypeLong.INTEGER, value))});
    metadata.setReturnVariables(new ActivityReturnVariable[] {
        new ActivityReturnVariable(new ActivityClassParameterSchema(2L, "result", AppianTypeLong.INTEGER, false))});
    return metadata;
  }

  @Test
  public void setsInputsRunsAndReadsOutputs() throws Exception {
    // The upper-case name "AMOUNT" still validates against setAmount, so name matching does not
    // depend on case here.
    DefaultActivityExecutor executor = new DefaultActivityExecutor(metadata("AMOUNT", 21L), Doubler.class, null, null);
    assertNull(executor.validate());
    ActivityReturnVariable[] outputs = executor.execute();
    assertEquals("result", outputs[0].getName());
    // 21 doubled is 42, and it comes back as a Long.
    assertEquals(42L, outputs[0].getValue());
  }

  @Test
  public void reportsUnknownInputAndNullPrimitive() throws Exception {
    // "other" matches no setter, so validate reports it by name instead of returning null.
    assertTrue(new DefaultActivityExecutor(metadata("other", 1L), Doubler.class, null, null).validate()
        .contains("no input named other"));
    // A null value cannot go to setAmount(int), so validate refuses it.
    assertTrue(new DefaultActivityExecutor(metadata("amount", null), Doubler.class, null, null).validate()
        .contains("must not be null"));
  }

  @Test
  public void convertsANumberInputForAShortSetter() throws Exception {
    // The Long 21 is converted to a short for setAmount(short), and run still gives 42.
    DefaultActivityExecutor executor = new DefaultActivityExecutor(metadata("amount", 21L), ShortDoubler.class, null, null);
    assertNull(executor.validate());
    assertEquals(42L, executor.execute()[0].getValue());
  }
}
