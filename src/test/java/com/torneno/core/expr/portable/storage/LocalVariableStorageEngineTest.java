package com.torneno.core.expr.portable.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class LocalVariableStorageEngineTest {

  @Test
  public void localVariableIsStoredAndReadBackThroughItsStorage() throws Exception {
    ScriptEngine engine = new ScriptEngineManager().getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
    assertEquals(20, ((Value<?>) engine.eval("a!localVariables(local!x: {10, 20, 30}, local!x[2])")).getValue());
    assertEquals("two", ((Value<?>) engine.eval("a!localVariables(local!d: {a: 1, b: \"two\"}, tostring(local!d.b))")).getValue());

    Value<?> items = (Value<?>) engine.eval("a!localVariables(local!x: {10, 20, 30}, local!x)");
    Id local = new Id(Domain.LOCAL, "x");
    AppianBindings readBack = AppianBindings.deserialize(AppianBindings.serialize(new AppianBindings(local, items)));
    assertArrayEquals((Object[]) items.getValue(), (Object[]) readBack.get(local).getValue());
  }
}
