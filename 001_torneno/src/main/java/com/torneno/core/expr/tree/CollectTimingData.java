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
import com.torneno.core.util.PortableArrayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special function for collecting timing data of an expression.
 * Logs the execution time of each call and keeps in the context
 * a map with associations of different keys and their total execution wall clock time.
 */
public final class CollectTimingData extends PublicSpecialFunction {

  public static final String FN_NAME =
      "collecttimingdata_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  private static final Logger LOG = LoggerFactory.getLogger(CollectTimingData.class);
  public static final  String TIMINGDATA_ATTRIBUTE_KEY = "timingdatamap";
  private static final String ALLOWED_KEY_CHARACTERS =
      "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789";

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new CollectTimingData();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new CollectTimingData(source, id, args);
      }

    };
  }

  public CollectTimingData() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public CollectTimingData(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private CollectTimingData(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected CollectTimingData(CollectTimingData copy, Type castType) {
    super(copy, castType);
  }

  private CollectTimingData(CollectTimingData copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public CollectTimingData withChildren(Tree[] body) {
    return new CollectTimingData(this, body);
  }

  @Override
  public CollectTimingData withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new CollectTimingData(this, castType);
  }

  @Override
  protected CollectTimingData defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new CollectTimingData(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Called with the first parameter being the key,
   * and the second being the expression to be evaluated;
   * for example: collectTimingData("importantData",computeExpensiveData())
   *
   * @param evalPath Path/breadcrumbs to this evaluation.
   * @param context Context contains reference to rule engine
   * @param body body[0] is the key, body[1] the expression to be evaluated
   * @return The value of the evaluated expression
   */
  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {

    // Exactly two arguments: the key, then the expression to time.
    ParameterCountException.checkBackwardsCompatible(body, 2, 2);

    Tree expr = body[1];
    Tree key = body[0];
    // The key and the expression are both evaluated with this call's own eval path, not with
    // per-argument positions.
    Value keyValue = key.eval(evalPath, context);
    String logKey = keyValue.getValue().toString();
    // Filter phrase prefix down to legal syntax
    logKey = logKey.replace(" ", "_");
    logKey = logKey.replaceAll("[^" + ALLOWED_KEY_CHARACTERS + "]", "");

    // Only the expression is timed, not the key. If it throws, nothing is logged or stored.
    long start = System.nanoTime();
    Value result = expr.eval(evalPath, context);
    long end = System.nanoTime();

    // Integer division truncates: 1,999,999 ns is recorded as 1 ms.
    long durationMillis = nanosToMillis(end - start);

    LOG.info(logKey + ", " + durationMillis);

    // The duration is narrowed to int for storage.
    storeTimingData(logKey, (int) durationMillis, context);

    return result;
  }

  private long nanosToMillis(long nanos) {
    return nanos / 1000000;
  }

  /**
   * stored in the timingdata attribute a map with the total execution
   * wall clock time of each key.
   */
  private void storeTimingData(String logKey, Integer durationMillis, AppianScriptContext context) {
    Dictionary existing = null;
    Dictionary toStore = null;
    Value<Integer> durationMillisVariant = new Variant(Type.INTEGER.valueOf(durationMillis));
    Value v;

    try {

      v = (Value) context.getAttribute(TIMINGDATA_ATTRIBUTE_KEY);
      existing = (Dictionary) v.getValue();

    } catch (InvalidVariableException e) {
    }

    // if no value is present.
    boolean alreadyContainsKey = false;
    if (null == existing) {

      toStore = new Dictionary(new String[] { logKey }, new Value[] { durationMillisVariant });

    } else {

      String[] keys = existing.getKeys();
      Object[] values = new Object[keys.length];
      for (int i = 0; i < keys.length; i++) {

        if (logKey.equals(keys[i])) {

          values[i] = new Variant(Value.valueOf(
              Integer.valueOf(durationMillis + (Integer) existing.getValue(keys[i]).getValue())));

          alreadyContainsKey = true;

        } else {
          values[i] = Value.valueOf(existing.getValue(keys[i]));
        }
      }

      if (!alreadyContainsKey) {

        // A new key is appended at the end, so keys keep the order in which they were first seen.
        keys = PortableArrayUtils.appendElementInto(keys, logKey, new String[keys.length + 1]);
        values = PortableArrayUtils.appendElementInto(values, durationMillisVariant,
            new Value[values.length + 1]);
      }

      toStore = new Dictionary(keys, values);
    }
    context.setAttribute(TIMINGDATA_ATTRIBUTE_KEY, toStore);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the 'collecttimingdata' function with pre-evaluated parameters");
  }

}
