/*
 * Contract for things backed by a Value: reading it with or without null casting, optionally
 * through a given number of reference levels, writing it back, and exposing its Id and owning
 * AppianScriptContext.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * Things that can be referenced, backed by a value.
 */
public interface Referable {  
  public Object dereference(int referenceLevels);  
  public Value dereference();
  public Value dereferenceNoNullCast();
  public Object dereferenceNoNullCast(int referenceLevels);
  public Value getValue();
  public Value getValueNoNullCast();
  public Value setValue(Value value);
  
  public Value setValueNoExternalWrites(Value value, Optional<Value[]> auxiliary);

  public Id getId();
  public AppianScriptContext getContext();
}
