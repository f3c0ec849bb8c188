/*
 * Follows a chain of context references by a chosen number of steps. No index means follow as far
 * as possible, zero keeps the reference, a positive index counts hops from the start and a
 * negative index counts back from the end of the chain. eval handles the trivial cases and hands
 * the rest to the two index helpers, which both turn each step's result into a Value through
 * dereferenceToValue.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

public class Dereference extends Function {

  public static final String FN_NAME = "dereference";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public String[] getKeywords() {
    return new String[] { "value", "index" };
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 2);
    Value arg = value[0];
    // Anything that is not a context reference is returned untouched, whatever index is given.
    if (!Type.CONTEXT_REFERENCE.equals(arg.getType())) {
      return arg;
    }

    // The index is dereferenced before casting, so it may itself be passed as a reference.
    Integer times = value.length > 1 ?
      Type.INTEGER.castStorage(value[1].dereference().getRuntimeValue(), context) :
      null;
    // The integer null sentinel is treated like an omitted index, which means full dereferencing.
    times = Constants.INTEGER_NULL_OBJECT.equals(times) ? null : times;

    ContextReference x = (ContextReference) arg.getValue();
    // A reference that holds no object yields a typed null, not an error.
    if (x == null) {
      return Type.NULL.nullValue();
    }

    // null will deference as many times as possible, fully dereferencing down
    if (times == null) {
      return arg.dereference();
    }

    // index 0 is the reference itself, so nothing needs to be dereferenced
    if (times == 0) {
      return arg;
    }
    if (times > 0) {
      return dereferenceByPositiveIndex(x, times);
    }
    return dereferenceByNegativeIndex(arg, times);
  }

  private Value dereferenceByPositiveIndex(ContextReference arg, int times) {
    Object result = arg.dereference(times);
    return dereferenceToValue(result);
  }

  /**
   * Walks the chain one step at a time while the current value still holds a reference, keeping
   * only the last -negativeIndex references in the bounded queue, so its head is the reference
   * that many steps from the end. For r1 -> r2 -> r3 -> plain value, the loop adds r1, r2 and r3,
   * and the counter ends at 3. Index -1 returns r3, index -2 returns r2 and index -4 throws.
   */
  private Value dereferenceByNegativeIndex(Value arg, int negativeIndex) {
    int currentDereferenceIndex = 0;
    Deque<Value> q = new LengthLimitedQueue<>(-negativeIndex);
    // The walk is capped at 100000 steps.
    while (currentDereferenceIndex++ < 100000 && arg.getValue() instanceof ContextReference) {
      q.addLast(arg);
      arg = dereferenceToValue(arg.getValue());
    }
    // The failing loop check also increments the counter: take that step back.
    currentDereferenceIndex--;
    // A chain shorter than the requested depth leaves too few entries in the queue, so this check
    // makes that case an error instead of returning the wrong link.
    if (currentDereferenceIndex + negativeIndex >= 0) {
      return q.peekFirst();
    }
    throw new FunctionException("Unable to index into reference chain by " + negativeIndex + ". Maximum reference chain depth is " + currentDereferenceIndex);
  }

  /**
   * A Value is returned as it is, a Referable is unwrapped through getValue, null becomes a typed
   * null, and any other object type throws.
   */
  private Value dereferenceToValue(Object result) {
    if (result instanceof Value) {
      return (Value) result;
    }
    if (result instanceof Referable) {
      return ((Referable) result).getValue();
    }
    if (result == null) {
      return Type.NULL.nullValue();
    }
    throw new FunctionException("Unable to dereference object of type " + result.getClass().getSimpleName());
  }

  /**
   * Every insert method drops elements from the head once the size passes maxCapacity, so it keeps
   * the newest tail-appended items. An element added with addFirst at full capacity is itself the
   * one dropped.
   */
  private final static class LengthLimitedQueue <E> extends LinkedList<E> {
    private final int maxCapacity;

    private LengthLimitedQueue(int maxCapacity) {
      this.maxCapacity = maxCapacity;
    }

    @Override
    public void addFirst(E e) {
      super.addFirst(e);
      truncateIfNecessary();
    }

    @Override
    public boolean add(E e) {
      boolean result = super.add(e);
      truncateIfNecessary();
      return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      boolean result = super.addAll(index, c);
      truncateIfNecessary();
      return result;
    }

    @Override
    public void add(int index, E element) {
      super.add(index, element);
      truncateIfNecessary();
    }

    @Override
    public void addLast(E e) {
      super.addLast(e);
      truncateIfNecessary();
    }

    private void truncateIfNecessary() {
      // A zero or negative surplus removes nothing, and otherwise exactly the surplus is polled
      // from the head.
      int totalToRemove = size() - maxCapacity;
      for(int i = 0; (totalToRemove > 0) && (i < totalToRemove); i++) {
        pollFirst();
      }
    }
  }
}
