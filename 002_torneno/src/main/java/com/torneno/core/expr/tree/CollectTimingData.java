/*
 * Times the evaluation of an expression and records the result. It takes a key and an expression,
 * evaluates the expression while measuring elapsed time, logs "key, milliseconds" at info level,
 * and returns the expression's value unchanged. Durations are kept in a dictionary stored as a
 * context attribute under TIMINGDATA_ATTRIBUTE_KEY. Each call rebuilds that dictionary, adding to
 * the total of an existing key or appending a new key at the end. Evaluation with pre-evaluated
 * values always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ObjectArrays;

import org.apache.log4j.Logger;

public final class CollectTimingData extends SpecialFunction {

  public static final String FN_NAME = "collecttimingdata_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  private static final Logger LOG = Logger.getLogger(CollectTimingData.class);
  /**
   * Context attribute name under which the key-to-milliseconds dictionary is stored between calls.
   */
  public static final String TIMINGDATA_ATTRIBUTE_KEY = "timingdatamap";
  /**
   * Characters a cleaned key may keep; every other character is removed.
   */
  private static final String ALLOWED_KEY_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789";

  public CollectTimingData() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public CollectTimingData(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private CollectTimingData(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected CollectTimingData defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new CollectTimingData(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Exactly two arguments: the key first, then the expression to time.
    ParameterCountException.checkBackwardsCompatible(body, 2, 2);

    Tree expr = body[1];
    Tree key = body[0];

    // The key is evaluated before the timer starts, so its cost is not counted; its raw value's
    // toString becomes the log key.
    Value keyValue = key.eval(evalPath, context);
    String logKey = keyValue.getValue()
        .toString();
    // Spaces are turned into underscores before filtering so they survive it; "load data!" becomes
    // "load_data!" and then "load_data".
    logKey = logKey.replace(" ", "_");
    logKey = logKey.replaceAll("[^" + ALLOWED_KEY_CHARACTERS + "]", "");

    // System.nanoTime is meant for measuring elapsed time, so only the difference between the two
    // readings is used.
    long start = System.nanoTime();
    Value result = expr.eval(evalPath, context);
    long end = System.nanoTime();

    // Integer division truncates, so 1,999,999 ns counts as 1 ms.
    long durationMillis = nanosToMillis((end - start));
    LOG.info(logKey + ", " + durationMillis);
    storeTimingData(logKey, new Long(durationMillis).intValue(), context);

    return result;
  }

  private long nanosToMillis(long nanos) {
    return nanos / 1000000;
  }

  private void storeTimingData(String logKey, Integer durationMillis, AppianScriptContext context) {
    Dictionary existing = null;
    Dictionary toStore = null;
    Value<Integer> durationMillisVariant = new Variant(Type.INTEGER.valueOf(durationMillis));

    // A missing attribute raises InvalidVariableException, which leaves existing null so a fresh
    // one-entry dictionary is built.
    try {
      Value v = (Value) context.getAttribute(TIMINGDATA_ATTRIBUTE_KEY);
      existing = (Dictionary) v.getValue();
    } catch (InvalidVariableException e) {
      //Attribute doesn't exist, continue on
    }

    boolean alreadyContainsKey = false; //only log a new key if it hasn't already been logged.

    if (null == existing) {
      toStore = new Dictionary(new String[] { logKey }, new Value[] { durationMillisVariant });
    } else {
      String[] keys = existing.getKeys();
      Object[] values = new Object[keys.length]; // Array of Objects for the varargs parameter in ObjectArrays.concat
      for (int i = 0; i < keys.length; i++) {
        if (logKey.equals(keys[i])) {
          // A key that is already present gets its stored integer added to the new duration, e.g.
          // 40 stored plus 25 gives 65.
          values[i] = new Variant(Value.valueOf(Integer.valueOf(durationMillis + ((Integer) existing.getValue(keys[i])
              .getValue()))));
          alreadyContainsKey = true;
        } else {
          values[i] = Value.valueOf(existing.getValue(keys[i]));
        }//If key is already logged, add the value to the timing, otherwise use the existing value
      }

      if (!alreadyContainsKey) {
        // A new key and its duration are appended together, keeping keys and values aligned by
        // index.
        keys = (String[]) ObjectArrays.concat(keys, logKey);
        values = ObjectArrays.concat(values, durationMillisVariant);
      }

      toStore = new Dictionary(keys, values);
    }

    // The attribute is replaced with a newly built dictionary rather than the old one being
    // changed.
    context.setAttribute(TIMINGDATA_ATTRIBUTE_KEY, toStore);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the 'collecttimingdata' function with pre-evaluated parameters");
  }
}
