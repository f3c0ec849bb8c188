package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

final class Functions {

  /** 
   * Function contract to process each individual itemFromList.
   */
  static interface ListItemHandler {    
    /** 
     * @param itemFromList is the element itemFromList the 'list' argument.
     * @param predicate is the result of evaluating the predicate(itemFromList) function.
     * @return an indication if the higher order function should continue or terminate, and the optional itemFromList
     * collection for the collect-based functions (map, filter, etc...). 
     */
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state);
  }

  /** Mutable state shared across the iterations of a looping function. */
  static final class State { 
    private final Map<String, Object> delegate = new HashMap<String, Object>();
    public void put(String k, Object v) {
      this.delegate.put(k, v);
    }
    public Object get(String k) {
      return this.delegate.get(k);
    }
  }

  static class MapFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return Output.collect(predicate);
    }
  }

  static class ReduceFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return lastIteration ? Output.result(predicate) : Output.pipe(predicate);
    }
  }

  static class SelectFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return isTrue(predicate) ? Output.collect(itemFromList) : Output.skip();
    }
  }

  static class RejectFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return isTrue(predicate) ? Output.skip() : Output.collect(itemFromList);
    }
  }
  
  static boolean isTrue(Value<?> predicate) {
    // The predicate both must include a non null value and the value must be true
    return predicate != null && predicate.booleanValue();
  }

  static class AllFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return !isTrue(predicate)  ? Output.result(FALSE) 
          : lastIteration ? Output.result(TRUE) 
              : Output.skip();
    }
  }

  static class AnyFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return isTrue(predicate) ? Output.result(TRUE) 
          : lastIteration ? Output.result(FALSE) 
              : Output.skip();
    }
  }

  static class NoneFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> itemFromList, Value<?> predicate, boolean lastIteration, State state) {
      return isTrue(predicate) ? Output.result(FALSE) 
          : lastIteration ? Output.result(TRUE) 
              : Output.skip();
    }
  }


  // @formatter:off
  public static ListItemHandler MAP     = new MapFunction(); 
  public static ListItemHandler REDUCE  = new ReduceFunction();
  public static ListItemHandler SELECT  = new SelectFunction();
  public static ListItemHandler REJECT  = new RejectFunction();
  public static ListItemHandler ALL     = new AllFunction();
  public static ListItemHandler ANY     = new AnyFunction();
  public static ListItemHandler NONE    = new NoneFunction();
  
  static final Value<Integer> TRUE  = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
  static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
  // @formatter:on
}
