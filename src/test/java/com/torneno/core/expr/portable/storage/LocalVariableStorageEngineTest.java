/*
 * Checks local variables, dictionary helpers, list and text indexing through the script engine,
 * and the piecemeal read of list values from a data protocol store. The two store tests build the
 * store as a dynamic proxy that answers only what the read needs. Several tests configure a
 * minimal evaluation environment, so the environment seen at construction is put back after each
 * test.
 */
package com.torneno.core.expr.portable.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocolStringChunker;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Test;

public class LocalVariableStorageEngineTest {
  /**
   * Captured when JUnit creates the instance for a test, before that test configures anything.
   */
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();
  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @After
  public void restoreEnvironment() {
    // When no environment existed beforehand there is nothing to put back, so the configured one
    // stays in place.
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void localVariableIsStoredAndReadBackThroughItsStorage() throws Exception {
    // Looks the engine up by the first name its factory reports instead of by a literal name.
    ScriptEngine engine = new ScriptEngineManager().getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
    // Indices count from 1, so local!x[2] is 20.
    assertEquals(20, ((Value<?>) engine.eval("a!localVariables(local!x: {10, 20, 30}, local!x[2])")).getValue());
    assertEquals("two", ((Value<?>) engine.eval("a!localVariables(local!d: {a: 1, b: \"two\"}, tostring(local!d.b))")).getValue());

    Value<?> items = (Value<?>) engine.eval("a!localVariables(local!x: {10, 20, 30}, local!x)");
    Id local = new Id(Domain.LOCAL, "x");
    // Wraps the list in bindings under the local id, then serializes and reads them back, to check
    // that the stored list survives whole.
    AppianBindings readBack = AppianBindings.deserialize(AppianBindings.serialize(new AppianBindings(local, items)));
    assertArrayEquals((Object[]) items.getValue(), (Object[]) readBack.get(local).getValue());
  }

  @Test
  public void dictionaryGivesTheDefaultForAMissingKeyAndJoinsListsByPosition() throws Exception {
    // c is absent, so the default 99 comes back, and property likewise gives 0 for z.
    assertEquals(99, eval("index({a: 1, b: 2}, \"c\", 99)"));
    assertEquals(0, eval("property({a: 1}, \"z\", 0)"));
    // Appending one dictionary to another makes a two-item list in order; prepend puts b first,
    // and insert at 2 places b after a.
    assertEquals("[a:1]; [b:2]", eval("tostring(append({a: 1}, {b: 2}))"));
    assertEquals("[b:2]; [a:1]", eval("tostring(prepend({a: 1}, {b: 2}))"));
    assertEquals("[a:1]; [b:2]", eval("tostring(insert({a: 1}, {b: 2}, 2))"));
  }

  @Test
  public void recordListInsertGivesOneRecordAValue() throws Exception {
    // Configures the system types so that type!TextField resolves in the expression.
    MinimalEvaluationEnvironment.configureWithOverrides(new DefaultThunkWithSystemCdts(), new DefaultSettingsProvider());
    // The labels read back are x, y and z, one for each value given, not the a and b the records
    // started with.
    assertArrayEquals(new String[] {"x", "y", "z"}, (Object[]) eval(
        "ins({'type!TextField'(label: \"a\"), 'type!TextField'(label: \"b\")}, \"label\", {\"x\", \"y\", \"z\"}).label"));
  }

  @Test
  public void dataProtocolBoundsListIndicesAndKeepsTheDefaultChunkLength() {
    MinimalEvaluationEnvironment.configure();
    // a store holding a list of three items, each read as absent
    WriteDataProtocol store = (WriteDataProtocol) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WriteDataProtocol.class},
        (proxy, method, args) -> "getAtomicCounter".equals(method.getName()) ? 3 : Box.empty());
    // A chunker over the store reports 8192 as its longest string.
    assertEquals(8192, new WriteDataProtocolStringChunker(store).getMaximumStringLength());
    // Asks for element 4 under key x, while three elements allow only indices 1 to 3.
    DataProtocolKey fourth = new DataProtocolKey("x").appendRequestedWideIndex(new Integer[] {4});
    try {
      // The storage of the integer-list type reads the value piece by piece from the store, and it
      // must refuse the index with a DataProtocolRuntimeException.
      Type.LIST_OF_INTEGER.getStorage().selectPiecemealValue(store, KeyPrefs.DEFAULT_KEY_PREFS, fourth, Type.LIST_OF_INTEGER, null);
      fail("index 4 of three items must be refused");
    } catch (DataProtocolRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid index [4]"));
    }
  }

  @Test
  public void dataProtocolReadsEachRequestedElementWhole() {
    MinimalEvaluationEnvironment.configure();
    DataProtocolKey x = new DataProtocolKey("x");
    Map<DataProtocolKey, Object> stored = new HashMap<>();
    String[] words = {"one", "two", "three"};
    for (int i = 1; i <= words.length; i++) {
      // Each element i has a synthetic t key that holds its type and an element key that holds its
      // word.
      stored.put(x.appendIndex(i).appendSynthetic("t"), Type.STRING);
      stored.put(x.appendIndex(i), words[i - 1]);
    }
    // a store holding a list of three words, each stored whole under its element key
    WriteDataProtocol store = (WriteDataProtocol) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WriteDataProtocol.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAtomicCounter": return 3;
            case "containsKey": return stored.containsKey(args[0]);
            case "select": return stored.containsKey(args[0]) ? Box.of(stored.get(args[0])) : Box.empty();
            // Other methods are forwarded to their default implementation on the interface, run
            // against this proxy.
            default: return InvocationHandler.invokeDefault(proxy, method, args);
          }
        });
    // Requests elements 2 and 3 of x as a list of variant, so the result holds two and three in
    // that order.
    Value<?> selected = Type.LIST_OF_VARIANT.getStorage().selectPiecemealValue(store, KeyPrefs.DEFAULT_KEY_PREFS,
        x.appendRequestedWideIndex(new Integer[] {2, 3}), Type.LIST_OF_VARIANT, null);
    Variant[] elements = (Variant[]) selected.getValue();
    assertArrayEquals(new Object[] {"two", "three"}, new Object[] {elements[0].getValue(), elements[1].getValue()});
  }

  @Test
  public void textAndListIndicesStayInPlace() throws Exception {
    // Position 2 puts X before b, and position 4, one past the end of abc, appends it.
    assertEquals("aXbcX", eval("insert(\"abc\", \"X\", {2, 4})"));
    try {
      // List indices start at 1, so 0 is refused and the index appears in the message.
      eval("a!update({1, 2, 3}, 0, 9)");
      fail("index 0 must be refused");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("An invalid index is present (0)"));
    }
  }
}
