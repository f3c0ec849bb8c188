/*
 * Runs one expression with a temporary in-memory credentials store in place of the real one, and
 * reports the outcome instead of throwing. Its three arguments come in as unevaluated trees and
 * are evaluated in order. body[0] gives a dictionary whose "user" and "system" entries hold string
 * maps, and body[1] gives the system key; together they build the store. The store is registered
 * for both store interfaces in a child of the caller's context, and body[2] is evaluated there.
 * Its value comes back in a dictionary with success, errorMessage and value entries, and only
 * failures while evaluating body[2] are caught.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.external.SecureCredentialsStoreInternal;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

/**
 * Extends SpecialFunction so that eval0 receives the argument trees rather than values, which lets
 * body[2] be evaluated in a context the function builds itself.
 */
public final class EvalWithTempScsAppianInternal extends SpecialFunction {
  public static final String FN_NAME = "evalwithtempscs_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Stands in for the value entry when body[2] produced no result or its evaluation threw.
   */
  private static final Value<Object> NULL_VALUE = Type.NULL.valueOf(null);

  /**
   * Entry names looked up in the dictionary from the first argument.
   */
  private static final String DICTIONARY_KEY_USER = "user";
  private static final String DICTIONARY_KEY_SYSTEM = "system";

  /**
   * The no-argument form uses the function name as source text and an empty argument list.
   */
  public EvalWithTempScsAppianInternal() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalWithTempScsAppianInternal(final TokenText source, final Id id, final Args args) {
    this(null, null, source, id, args);
  }

  /**
   * The public constructors pass null for the lexical path and context, and defer0 is the only
   * place that supplies real ones.
   */
  private EvalWithTempScsAppianInternal(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Id id,
      final Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Returns a copy bound to the given lexical path and context that keeps this instance's source,
   * id and args.
   */
  @Override
  protected EvalWithTempScsAppianInternal defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new EvalWithTempScsAppianInternal(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return evalInner(evalPath, context, body);
  }

  private Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // The casts here sit outside the try below, so a first argument that is not a dictionary makes
    // the whole call throw rather than returning success=false.
    final Dictionary values = (Dictionary) body[0].eval(evalPath, context).dereference().getValue();
    // These entries may be absent; dictionaryToMap turns a null Variant into an empty map.
    final Variant userValues = (Variant) values.get(DICTIONARY_KEY_USER);
    final Variant systemValues = (Variant) values.get(DICTIONARY_KEY_SYSTEM);
    final String systemKey = (String) body[1].eval(evalPath, context).dereference().getValue();

    final SecureCredentialsStoreInMemoryImpl tempScs = new SecureCredentialsStoreInMemoryImpl(systemKey, dictionaryToMap(systemValues), dictionaryToMap(userValues));
    // The child context uses the caller's context as its parent, and the overrides are set only on
    // the child, so only body[2] sees the temporary store.
    final AppianScriptContext ctxWithOverrides = AppianScriptContextBuilder.init()
        .parent(context)
        .build();
    // The store implements both interfaces, so a lookup through either one finds the same
    // temporary instance.
    ctxWithOverrides.overrideServiceMatch(SecureCredentialsStore.class, tempScs);
    ctxWithOverrides.overrideServiceMatch(SecureCredentialsStoreInternal.class, tempScs);

    Optional<Value> result = Optional.absent();
    boolean success = false;
    Optional<String> errorMessage = Optional.absent();
    try {
      // result is assigned before the boolean cast, so if the cast throws, the returned dictionary
      // still carries the value along with success=false and the error message.
      result = Optional.fromNullable(body[2].eval(evalPath, ctxWithOverrides).dereference());
      // success is true only when the result casts to BOOLEAN_TRUE; an absent result is replaced
      // by false before the cast, giving success=false with no error message.
      success = Type.BOOLEAN.castStorage((result.or(Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE))), ctxWithOverrides).equals(Constants.BOOLEAN_TRUE);
    } catch (Exception e) {
      // Any Exception from body[2] is turned into its message, which can be null and then leaves
      // errorMessage null.
      errorMessage = Optional.fromNullable(e.getMessage());
    }
    return Type.DICTIONARY.valueOf(resultDictionary(success, errorMessage.orNull(), result.or(NULL_VALUE)));
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Pre-evaluated arguments are rejected because the point is to evaluate body[2] under the
    // overridden context.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters").inFunction(new Id(FN_NAME));
  }

  /**
   * Copies each dictionary entry into a new HashMap, casting every value to String; a non-string
   * value throws ClassCastException.
   */
  private java.util.Map<String, String> dictionaryToMap(Variant variant) {
    final java.util.Map<String, String> map = Maps.newHashMap();
    if (variant != null) {
      Dictionary dictionary = (Dictionary) variant.getValue();
      for (String key : dictionary.getKeys()) {
        Variant valueVariant = (Variant) dictionary.get(key);
        map.put(key, (String) valueVariant.getValue());
      }
    }
    return map;
  }

  /**
   * Builds the three-key result dictionary in the order success, errorMessage, value, with success
   * stored as BOOLEAN_TRUE or BOOLEAN_FALSE.
   */
  private Dictionary resultDictionary(boolean success, String errorMessage, Value value) {
    final String[] keys = new String[] { "success", "errorMessage", "value" };
    Integer successValue = success ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    final Value[] values = new Value[] { Type.BOOLEAN.valueOf(successValue), Type.STRING.valueOf(errorMessage), value };
    return new Dictionary(keys, values);
  }

  /**
   * Simple in-memory implementation of the {@link SecureCredentialsStore} interface used to provide <strong>transient
   * values which are not secured</strong>.
   *
   * <p/>
   * The methods of this implementation compare the configured system key with the system key passed to them
   * and throw an exception if they differ.
   */
  private static class SecureCredentialsStoreInMemoryImpl implements SecureCredentialsStore, SecureCredentialsStoreInternal {
    /**
     * Both getters compare against this key before returning anything.
     */
    private final String configuredSystemKey;
    private final java.util.Map<String, String> systemSecuredValues;
    private final java.util.Map<String, String> userSecuredValues;

    private SecureCredentialsStoreInMemoryImpl(String systemKey, java.util.Map<String, String> systemSecuredValues, java.util.Map<String, String> userSecuredValues) {
      this.configuredSystemKey = systemKey;
      this.systemSecuredValues = systemSecuredValues;
      this.userSecuredValues = userSecuredValues;
    }

    @Override
    public java.util.Map<String, String> getSystemSecuredValues(final String systemKey) throws InsufficientPrivilegesException, ObjectNotFoundException {
      // A caller asking with a different key gets ObjectNotFoundException carrying both the
      // configured and the supplied key, not an empty map.
      if (!configuredSystemKey.equals(systemKey)) {
        throw new ObjectNotFoundException(systemKey, ErrorCode.EXTERNAL_SYSTEM_TEST_CONNECTION_INVALID_KEY_ERROR, configuredSystemKey, systemKey);
      }
      // Returns the map built in the constructor itself, so every caller shares one instance.
      return systemSecuredValues;
    }

    @Override
    public java.util.Map<String, String> getUserSecuredValues(final String systemKey) throws InsufficientPrivilegesException, ObjectNotFoundException {
      if (!configuredSystemKey.equals(systemKey)) {
        throw new ObjectNotFoundException(systemKey, ErrorCode.EXTERNAL_SYSTEM_TEST_CONNECTION_INVALID_KEY_ERROR, configuredSystemKey, systemKey);
      }
      return userSecuredValues;
    }

  }
}
