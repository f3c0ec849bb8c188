/*
 * Evaluates an expression string against bindings that the caller groups by domain. eval reads the
 * expression and an optional default domain, builds the bindings in getExplicitBindings, and
 * passes them to eval0, which parses the expression and evaluates it in a fresh context under the
 * top-level context with cast overrides cleared. Binding arguments that are not context references
 * are first stored under synthetic ids in the caller's bindings, numbered by a counter held on the
 * top-level context. Every id added is removed, and the counter decremented, after evaluation or
 * when building the bindings fails. Each binding becomes a context reference into the argument's
 * data, so the expression reads that data by reference.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.StringInterner;
import com.torneno.exceptions.InsufficientResourceException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EvalWithContextAppianInternal extends Function {

  public static final String FN_NAME = "evalwithcontext_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Counter attribute on the top-level context; because it is shared, a nested call made while
   * outer synthetic ids are still bound numbers its ids after them: the outer call takes "0", and
   * an inner call takes "1".
   */
  private static final Id CTXREF_ID_COUNT = new Id(Domain.CT, "contextIdCount");

  /**
   * Together with BINDING_VALUE, a binding shaped as a map with exactly these two keys is read as
   * a declared type plus a value.
   */
  private static final String BINDING_TYPE = "#type";
  private static final String BINDING_VALUE = "#value";
  /**
   * Arguments from this index on are read as extra binding dictionaries alongside the second
   * argument; with the one-to-three argument check used here there are none unless checkArguments
   * is overridden.
   */
  private static final int ADDITIONAL_BINDINGS_INDEX = 11;

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  @Override
  public boolean isSystemOnly() {
    return false;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    checkArguments(value);
    // The first argument is the expression in display form.
    String expressionString = Type.STRING.castStorage(value[0].dereference(), context);
    Expression expression = Expression.fromDisplayForm(expressionString);

    Domain defaultDomain;
    // The third argument, when present and not null, names the default domain; otherwise
    // Domain.DEFAULT is used.
    if (value.length > 2 && !Value.isNull(value[2])) {
      defaultDomain = Domain.getDomain(Type.STRING.castStorage(value[2].dereference(), context));
    } else {
      defaultDomain = Domain.DEFAULT;
    }

    // Stays null if getExplicitBindings throws, so the finally block cleans up only after a
    // successful build; a failed build cleans up in its own catch.
    EvalWithContextBindings evalWithContextBindings = null;
    try {
      evalWithContextBindings = getExplicitBindings(value, defaultDomain, context);
      return eval0(getEvalPath(evalPath), expression, defaultDomain, evalWithContextBindings.getExplicitBindings(),
              context, value);
    } catch (InsufficientResourceException e) {
      throw new ExpressionRuntimeException(e);
    } finally {
      if (evalWithContextBindings != null) {
        // Clean up bindings of any synthetic variables we introduced
        removeSyntheticIds(context, evalWithContextBindings.getSyntheticIds());
      }
    }
  }

  protected EvalPath getEvalPath(EvalPath evalPath) {
    // Clears the inside-system-rule flag and disables async; subclasses override this to change
    // the evaluation path.
    return evalPath.clearInsideSystemRule().disableAsync();
  }

  protected void checkArguments(Value[] value) {
    // Accepts the expression, then optional bindings and optional default domain.
    check(value, 1, 3);
  }

  protected Value eval0(EvalPath evalPath, Expression expression, Domain defaultDomain,
                        AppianBindings parentBindings, AppianScriptContext parentContext, Value[] rawArguments) throws ScriptException {
    Parse parse = parse(expression, parentContext.getExpressionEnvironment());

    // The parent is the top-level context rather than the caller's, so caller variables reach the
    // expression only through the explicit bindings. Cast overrides bound by enclosing functions
    // are cleared, and the path segment encoder is taken from the caller.
    AppianScriptContext evalContext = AppianScriptContextBuilder.init()
      .parent(parentContext.getAppianTopParent())
      .bindings(parentBindings)
      .domain(defaultDomain)
      .clearCastOverrides()
      .evalPathSegmentEncoder(parentContext)
      .build();

    return parse.eval(evalPath, evalContext, false, false);
  }

  /*
   * Parse an expression.
   */
  private static Parse parse(Expression uiExpression, ExpressionEnvironment expressionEnvironment) {
    Parse parse;
    try {
      parse = ParseFactory.create(uiExpression, expressionEnvironment);
    } catch (Exception e) {
      // Any parse failure becomes a syntax-error runtime exception carrying the original message.
      throw new ExpressionRuntimeException(e, ErrorCode.EE_SYNTAX_ERROR, new Object[] {e.getMessage()});
    }
    return parse;
  }

  /*
   * Builds a new {@link AppianBindings} structure from the passed bindings arguments.
   */
  private EvalWithContextBindings getExplicitBindings(Value[] value, Domain defaultDomain, AppianScriptContext context) {
    // Stub up a new set of bindings
    AppianBindings explicitBindings = new AppianBindings(defaultDomain);
    List<Id> syntheticIds = new ArrayList<>();

    // If there are no explicitBindings to process for us, then stop processing and return the stubbed bindings.
    if (value.length < 2) {
      // With only an expression, the result is empty bindings in the default domain and no
      // synthetic ids.
      return new EvalWithContextBindings(explicitBindings, syntheticIds);
    }

    // Grab the main argument and any additional arguments to process
    List<Value> allBindings = new ArrayList<>();
    allBindings.add(value[1]);
    if (value.length > ADDITIONAL_BINDINGS_INDEX) {
      for (int i = ADDITIONAL_BINDINGS_INDEX; i < value.length; i++) {
        allBindings.add(value[i]);
      }
    }

    // Store away references that will let us register a synthetic variable
    AppianBindings bindings = context.getBindings();
    AppianScriptContextTop topContext = context.getAppianTopParent();
    Set<String> registeredDomains = new HashSet<>();
    // loop through bindings and group them by domain
    try {
    // Each binding argument is either already a context reference or a plain value that gets
    // wrapped in one below.
    for (Value explicitBindingsValue : allBindings) {
      // if we don't have contextreferences but rather typedvalues/values
      if (!Type.CONTEXT_REFERENCE.equals(explicitBindingsValue.getType())) {
        // Create a synthetic id to wrap the typedvalues, numbered by the context reference id count
        Value counter = topContext.getAttributeOrNull(CTXREF_ID_COUNT);
        // With no counter yet, numbering starts at 0.
        if (counter == null) {
          counter = Type.INTEGER.valueOf(Integer.valueOf(0));
        }
        // The counter value becomes the name of an id in the synthetic domain.
        Id syntheticId = new Id(Domain.SYN, StringInterner.get(counter.intValue()));
        syntheticIds.add(syntheticId);
        // Bind the synthetic id to a variable that has the typedvalues.
        bindings.set(syntheticId, explicitBindingsValue.clone());
        // Create a context reference to this variable, so that when it is inevitably dereferenced, it
        // will dereference to the typedvalue of the same synthetic binding
        ContextReference cxtRef = new ContextReference(new IdReferable(syntheticId, context), context, true);
        // Override the previous value so that this is wrapped in a context reference rather than the typedvalues
        explicitBindingsValue = Type.CONTEXT_REFERENCE.valueOf(cxtRef);

        // Update the contextreferenceidcount by 1
        topContext.setAttribute(CTXREF_ID_COUNT, Type.INTEGER.valueOf(Integer.valueOf(counter.intValue() + 1)));
      }
      // this thing should be a context reference then
      ContextReference explicitBindingsCtxRef = (ContextReference) explicitBindingsValue.getValue();
      // Get to the base reference
      Referable baseReferable = explicitBindingsCtxRef.getReferable();
      // and get the bindings contained therein
      FieldAddressable domainToBindings = Type.DICTIONARY.castStorage(explicitBindingsCtxRef.dereference(), context);
      if (domainToBindings == null || domainToBindings.isNull()) {
        continue;
      }
      // Now add these bindings to a whole new AppianBindings container
      KeysOptimized keys = domainToBindings.keys();
      Iterator iterator = keys.iterator();
      while (iterator.hasNext()) {
        String domainKey = (String) iterator.next();

        // A domain may appear only once across all binding arguments: two arguments that both
        // carry "local" throw here, and the catch below removes the synthetic ids.
        if (registeredDomains.contains(domainKey)) {
          throw new IllegalArgumentException("The domain " + domainKey + " has already been registered.");
        }
        // Recorded before the null-entry check, so a domain with a null entry still blocks later
        // duplicates.
        registeredDomains.add(domainKey);
        Domain domain = Domain.getDomain(domainKey);

        Value entryValue = domainToBindings.getValue(domainKey);
        if (entryValue == null || entryValue.isNull()) {
          continue;
        }

        Value domainValue = Type.STRING.valueOf(domainKey);
        AppianBindings bindingsByDomain = new AppianBindings();
        Dictionary bindingsByDomainValue = Type.DICTIONARY.castStorage(entryValue, context);
        String[] bindingNames = bindingsByDomainValue.getKeys();
        for (String bindingName : bindingNames) {
          Value binding = bindingsByDomainValue.get(bindingName);
          Type bindingType;
          Value[] bindingPath;

          // For binding "x" in domain "local", the type-and-value form takes its type from "#type"
          // and the path ["local", "x", "#value"]; the plain form takes the value's own type, or
          // NULL for null, and the path ["local", "x"].
          if (isTypeAndValueBinding(binding)) {
            ImmutableDictionary typeAndValue = (ImmutableDictionary) binding.getValue();
            bindingType = Type.TYPE.castStorage(typeAndValue.get(BINDING_TYPE), context);
            bindingPath = new Value[] {
                domainValue,
                Type.STRING.valueOf(bindingName),
                Type.STRING.valueOf(BINDING_VALUE),
            };
          } else {
            bindingType = binding != null && !binding.isNull() ? binding.getType() : Type.NULL;
            bindingPath = new Value[] {
                domainValue,
                Type.STRING.valueOf(bindingName)
            };
          }
          // The reference is built from the argument's base referable plus the path, pointing into
          // the argument's data instead of copying it.
          Referable bindingRef = Select.SelectReferable.composeReferable(baseReferable, bindingPath);

          // Cast lock only if the bindingType is not Null
          boolean lockCast = !Type.NULL.equals(bindingType);
          ContextReference ctxRef = new ContextReference(bindingRef, context, bindingType, lockCast);
          bindingsByDomain.set(domain, bindingName, Type.CONTEXT_REFERENCE.valueOf(ctxRef));
        }
        // Bindings of each domain are merged into the single result container.
        explicitBindings.putAll(bindingsByDomain);
      }
    }
    } catch (RuntimeException e) {
      // Remove the synthetic variables registered so far before the error leaves this method
      removeSyntheticIds(context, syntheticIds);
      // Synthetic ids registered before the failure are removed first, so the bindings and counter
      // return to their earlier state.
      throw e;
    }
    return new EvalWithContextBindings(explicitBindings, syntheticIds);
  }

  /**
   * Removes each id from the caller's bindings and decrements the counter once per id; if the
   * counter attribute is gone, only the bindings are removed.
   */
  private static void removeSyntheticIds(AppianScriptContext context, List<Id> syntheticIds) {
    AppianBindings bindings = context.getBindings();
    AppianScriptContextTop topContext = context.getAppianTopParent();
    for (Id id : syntheticIds) {
      bindings.removeWithoutReturningResult(id);
      Value counter = topContext.getAttributeOrNull(CTXREF_ID_COUNT);
      if (counter != null) {
        topContext.setAttribute(CTXREF_ID_COUNT, Type.INTEGER.valueOf(Integer.valueOf(counter.intValue() - 1)));
      }
    }
  }

  /**
   * True only for a MAP whose value has exactly two field keys, "#type" and "#value".
   */
  private static boolean isTypeAndValueBinding(Value binding) {
    if (binding == null || !Type.MAP.equals(binding.getType())) {
      return false;
    }
    ImmutableDictionary tv = (ImmutableDictionary) binding.getValue();
    if (tv == null) {
      return false;
    }
    List<String> fieldKeys = tv.getFieldKeys();
    if (fieldKeys.size() != 2) {
      return false;
    }
    int count = 0;
    for (String key : fieldKeys) {
      if (BINDING_TYPE.equals(key) || BINDING_VALUE.equals(key)) {
        count++;
      }
    }
    return count == 2;
  }

  @Override
  public final boolean supportsReferences() {
    return true;
  }

  private static class EvalWithContextBindings {
    AppianBindings explicitBindings;
    List<Id> syntheticIds;

    EvalWithContextBindings(AppianBindings explicitBindings, List<Id> syntheticIds) {
      this.explicitBindings = explicitBindings;
      this.syntheticIds = syntheticIds;
    }

    AppianBindings getExplicitBindings() {
      return explicitBindings;
    }

    List<Id> getSyntheticIds() {
      return syntheticIds;
    }
  }
}
