/*
 * Per-item strategies that the looping functions hand to evaluateList. After the predicate runs on
 * an item, a handler receives the item and the predicate's result and returns an Output telling
 * the loop to collect a value, skip, pipe it onward, or stop with a final result. The handlers
 * hold no fields, so one static instance of each is shared. TRUE and FALSE here are script
 * booleans, unlike the doubles in BooleanLoopingFunction.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions provided in this class all implement the Functions.ListItemHandler interface.
 * Each decides, per list item, whether to collect, skip, pipe or return a result.
 */
final class Functions {

  private Functions() {
  }

  interface ListItemHandler {
    /**
     * The third parameter is named pipe here, but every implementation treats it as true on the
     * list's last item.
     */
    Output apply(Value<?> partialInput, Value<?> partialOutput, boolean pipe, State localVars);
  }

  /**
   * The default behaviour of a 'map' is to return the result of the predicate function on each element of the list.
   */
  public static ListItemHandler MAP = new MapFunction();

  /**
   * A 'reduce' pipes each partial result into the next iteration and returns the result
   * of the last iteration.
   */
  public static ListItemHandler REDUCE = new ReduceFunction();

  public static ListItemHandler SELECT = new SelectFunction();
  public static ListItemHandler REJECT = new RejectFunction();
  public static ListItemHandler ALL = new AllFunction();
  public static ListItemHandler ANY = new AnyFunction();
  public static ListItemHandler NONE = new NoneFunction();

  static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);

  /**
   * State is a thin HashMap wrapper offered to handlers for scratch values; a missing key gives
   * null.
   */
  static final class State {
    private final Map<String, Object> delegate;

    public State() {
      this.delegate = new HashMap<String, Object>();
    }

    public void put(String k, Object v) {
      this.delegate.put(k, v);
    }

    public Object get(String k) {
      return this.delegate.get(k);
    }
  }

  static class MapFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      return Output.collect(partialOutput);
    }
  }

  static class ReduceFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // For a three-item list, the first two results are piped forward and the third becomes the
      // result.
      return lastIteration? Output.result(partialOutput): Output.pipe(partialOutput);
    }
  }

  static class SelectFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // This collects the input item, not the predicate result.
      return isTrue(partialOutput)? Output.collect(partialInput): Output.skip();
    }
  }

  static class RejectFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // This is the inverse of SelectFunction, so a null or false predicate result keeps the item.
      return isTrue(partialOutput)? Output.skip(): Output.collect(partialInput);
    }
  }

  static class AllFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // For example, results true, false, true stop at the second item with FALSE. Only when every
      // result is true does the last item yield TRUE.
      return !isTrue(partialOutput)? Output.result(FALSE): (lastIteration? Output.result(TRUE): Output.skip());
    }
  }

  static class AnyFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // The first true result stops the loop with TRUE. FALSE needs every result up to the last
      // item to be false or null.
      return isTrue(partialOutput)? Output.result(TRUE): (lastIteration? Output.result(FALSE): Output.skip());
    }
  }

  static class NoneFunction implements ListItemHandler {
    @Override
    public Output apply(Value<?> partialInput, Value<?> partialOutput, boolean lastIteration, State localState) {
      // These are the same tests as AnyFunction with the outcomes swapped, so the first true
      // result gives FALSE.
      return isTrue(partialOutput)? Output.result(FALSE): (lastIteration? Output.result(TRUE): Output.skip());
    }
  }

  static boolean isTrue(Value<?> partialOutput) {
    // A null result counts as false, so it never stops any() early and always ends all() with
    // FALSE.
    return partialOutput != null && partialOutput.booleanValue();
  }

}
