/*
 * Evaluates an expression string against bindings supplied as arguments. eval reads the expression
 * (argument 0) and an optional default domain (argument 2). It turns argument 1 and any arguments
 * from index 5 on into bindings, delegates to the overridable eval0, and in a finally block
 * removes any synthetic bindings it created. Each binding argument is a dictionary of domain to
 * name to value. Every entry becomes a ContextReference into that dictionary, so writes made by
 * the evaluated expression go back to the caller's data. Non-reference arguments are first stored
 * under synthetic ids, numbered by a counter kept on the top-level context.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.tree.Select;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.sail.UiSource;
import com.torneno.type.cdt.LinkLike;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class EvalWithContextAppianInternal extends Function {
  public static final String FN_NAME = "evalwithcontext_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Counter attribute on the top context that numbers synthetic ids. It is incremented for each
   * synthetic binding and decremented in eval's finally, so nested calls get distinct ids while a
   * call is active.
   */
  private static final Id CTXREF_ID_COUNT = new Id(Domain.CT, "contextIdCount");
  /**
   * A binding given as a dictionary with exactly these two keys declares its type under #type and
   * its value under #value.
   */
  private static final String BINDING_TYPE = "#type";
  private static final String BINDING_VALUE = "#value";

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(final EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    checkArguments(value);
    // Shared across all binding arguments of one call, so a domain key repeated in any two
    // arguments is rejected.
    Set<String> registeredDomains = Sets.newHashSet();
    String expression = Type.STRING.castStorage(value[0].dereference(), context);
    Domain defaultDomain;
    // Argument 2, when present, names the default domain; otherwise Domain.DEFAULT is used.
    if (value.length > 2) {
      defaultDomain = Domain.getDomain(Type.STRING.castStorage(value[2].dereference(), context));
    } else {
      defaultDomain = Domain.DEFAULT;
    }
    List<Id> syntheticIds = Lists.newArrayList();
    try {
      AppianBindings explicitBindings = getExplicitBindings(evalPath, value, defaultDomain, syntheticIds, context, registeredDomains);
      return eval0(evalPath, expression, defaultDomain, explicitBindings, context, value);
    } finally {
      // Runs even when evaluation throws. Each synthetic id is removed from the caller's bindings
      // and the counter drops by one per id. For example, a counter at 3 with two synthetic ids (3
      // and 4) returns to 3.
      AppianBindings bindings = context.getBindings();
      AppianScriptContextTop topContext = context.getAppianTopParent();
      for (Id id : syntheticIds) {
        bindings.remove(id);
        Value counter = topContext.getAttributeOrNull(CTXREF_ID_COUNT);
        if (counter != null) {
          topContext.setAttribute(CTXREF_ID_COUNT, Type.INTEGER.valueOf(counter.intValue() - 1));
        }
      }
    }
  }

  /**
   * Accepts one to three arguments here; subclasses override this to allow more.
   */
  protected void checkArguments(Value[] value) {
    check(value, 1, 3);
  }

  /**
   * The default hook evaluates the expression directly in a child context; subclasses replace it.
   */
  protected Value eval0(final EvalPath evalPath, String expression, Domain defaultDomain, AppianBindings parentBindings,
      AppianScriptContext parentContext, Value[] rawArguments) throws ScriptException {
    ExpressionUiSource uiSource = new ExpressionUiSource(evalPath, expression, parentBindings, defaultDomain);
    return uiSource.eval(parentContext);
  }

  /**
   * Used only to parse and evaluate. Most UiSource members throw UnsupportedOperationException, so
   * it cannot act as a full interface source.
   */
  private static class ExpressionUiSource extends UiSource {
    private final EvalPath evalPath;
    private final String uiExpression;
    private final AppianBindings parentBindings;
    private final Domain defaultDomain;

    public ExpressionUiSource(EvalPath evalPath, String uiExpression, AppianBindings initialBindings, Domain defaultDomain) {
      super(new SaveRequestEvent.Action[0], defaultDomain, null, null);
      this.evalPath = evalPath;
      this.uiExpression = uiExpression;
      this.parentBindings = initialBindings;
      this.defaultDomain = defaultDomain;
    }

    public Value<?> eval(AppianScriptContext parentContext) throws ScriptException {
      Parse parse = parse(parentBindings, null, uiExpression);
      SignalRegistry registry = parentContext.getSignalRegistry();
      // The child context inherits from the caller, sees only the explicit bindings and default
      // domain, registers save-into targets with the caller's signal registry, and drops cast
      // overrides.
      AppianScriptContext evalContext = AppianScriptContextBuilder.init()
          .parent(parentContext)
          .bindings(parentBindings)
          .domain(defaultDomain)
          .saveIntoRegistrationListener(registry)
          .clearCastOverrides()
          .build();
      // Evaluates at the caller's evalPath, so paths produced inside are nested under the caller's
      // position.
      return parse.eval(getInitialEvalPath(), evalContext, false, false);
    }

    protected EvalPath getInitialEvalPath() {
      return evalPath;
    }

    protected boolean checkForMissingBindingsBeforeParsing() {
      return true;
    }

    protected String getDesignerUiExpression() {
      throw new UnsupportedOperationException();
    }

    protected AppianBindings getInitialBindings0() {
      throw new UnsupportedOperationException();
    }

    protected List<LinkLike> getHypermediaControls(String baseUri) {
      throw new UnsupportedOperationException();
    }

    public LegacyDesignerForm.FormFormats getFormFormats() {
      throw new UnsupportedOperationException();
    }

    public String getEncryptionSalt() {
      throw new UnsupportedOperationException();
    }


    public String getPerformanceLogName() {
      return "ExpressionUiSource";
    }
  }

  private AppianBindings getExplicitBindings(final EvalPath evalPath, Value[] value, Domain defaultDomain,
      List<Id> syntheticIds, AppianScriptContext context, Set<String> registeredDomains) {
    AppianBindings explicitBindings = new AppianBindings(defaultDomain);
    // With only the expression argument, no bindings are built.
    if (value.length < 2) {
      return explicitBindings;
    }
    // Binding arguments are index 1 and everything from index 5 on. Index 2 holds the domain, and
    // indexes 3 and 4 are read by the isolated-UI subclass.
    List<Value> allBindings = Lists.newArrayList(new Value[] { value[1] });
    if (value.length > 5) {
      for (int foo = 5; foo < value.length; foo++) {
        allBindings.add(value[foo]);
      }
    }
    AppianBindings bindings = context.getBindings();
    AppianScriptContextTop topContext = context.getAppianTopParent();
    for (Value explicitBindingsValue : allBindings) {
      // A non-reference value is cloned into the caller's bindings under a new synthetic id and
      // wrapped in a ContextReference to it, so the rest of the loop handles every argument as a
      // reference.
      if (!Type.CONTEXT_REFERENCE.equals(explicitBindingsValue.getType())) {
        Value counter = topContext.getAttributeOrNull(CTXREF_ID_COUNT);
        if (counter == null) {
          counter = Type.INTEGER.valueOf(0);
        }
        Id syntheticId = new Id(Domain.SYN, String.valueOf(counter.intValue()));
        syntheticIds.add(syntheticId);
        bindings.put(syntheticId, explicitBindingsValue.clone());
        ContextReference cxtRef = new ContextReference(new IdReferable(syntheticId, context), context, true);
        explicitBindingsValue = Type.CONTEXT_REFERENCE.valueOf(cxtRef);
        topContext.setAttribute(CTXREF_ID_COUNT, Type.INTEGER.valueOf(counter.intValue() + 1));
      }
      ContextReference explicitBindingsCtxRef = (ContextReference) explicitBindingsValue.getValue();
      Referable baseReferable = explicitBindingsCtxRef.getReferable();
      // A null or empty-valued argument adds no bindings and registers no domains.
      FieldAddressable domainToBindings = Type.DICTIONARY.castStorage(explicitBindingsCtxRef.dereference(), context);
      if (domainToBindings == null || domainToBindings.isNull()) {
        continue;
      }

      String[] fieldKeys = domainToBindings.getFieldKeys();
      int fieldCount = domainToBindings.getFieldCount();
      for (int i = 0; i < fieldCount; i++) {
        String domainKey = fieldKeys[i];
        // Throws IllegalArgumentException if the domain key was already used by this argument or
        // an earlier one.
        if (registeredDomains.contains(domainKey)) {
          throw new IllegalArgumentException("The domain " + domainKey + " has already been registered.");
        }
        registeredDomains.add(domainKey);
        Domain domain = Domain.getDomain(domainKey);
        Value entryValue = (Value) domainToBindings.getAtIndex(i);
        // A null entry still registers its domain key but contributes no bindings.
        if (entryValue == null || entryValue.isNull()) {
          continue;
        }
        Value domainValue = Type.STRING.valueOf(domainKey);
        AppianBindings bindingsByDomain = new AppianBindings();
        Dictionary bindingsByDomainValue = Type.DICTIONARY.castStorage(entryValue, context);
        String[] bindingNames = bindingsByDomainValue.getKeys();
        for (String bindingName : bindingNames) {
          Value binding = (Value) bindingsByDomainValue.get(bindingName);
          Type bindingType;
          Value[] bindingPath;
          // For a type-and-value binding, the type comes from #type and the reference points at
          // #value. Otherwise the value's own type is used, or NULL for a missing value.
          if (isTypeAndValueBinding(binding)) {
            Dictionary typeAndValue = (Dictionary) binding.getValue();
            bindingType = Type.TYPE.castStorage((Value) typeAndValue.get(BINDING_TYPE), context);
            bindingPath = new Value[] { domainValue, Type.STRING.valueOf(bindingName), Type.STRING.valueOf(BINDING_VALUE) };
          } else {
            bindingType = (binding == null || binding.isNull()) ? Type.NULL : binding.getType();
            bindingPath = new Value[] { domainValue, Type.STRING.valueOf(bindingName) };
          }
          // Extends the argument's base referable with the path, for example [local, x] or [local,
          // x, #value]. The resulting reference therefore reads and writes that exact entry in the
          // caller's dictionary.
          Referable bindingRef = Select.SelectReferable.composeReferable(baseReferable, bindingPath);
          // Casting is locked to the binding's type unless that type is NULL, so untyped null
          // bindings can accept any value.
          boolean lockCast = !Type.NULL.equals(bindingType);
          ContextReference ctxRef = new ContextReference(bindingRef, context, bindingType, lockCast);
          bindingsByDomain.put(domain, bindingName, Type.CONTEXT_REFERENCE.valueOf(ctxRef));
        }
        explicitBindings.putAll(bindingsByDomain);
      }
    }

    return explicitBindings;
  }

  private static boolean isTypeAndValueBinding(Value binding) {
    // True only for a non-null dictionary with exactly two field keys, both of which are #type and
    // #value. For example, {#type, #value} passes and {#type, #value, x} fails on the key count.
    if (binding == null || !Type.DICTIONARY.equals(binding.getType())) {
      return false;
    }
    Dictionary tv = (Dictionary) binding.getValue();
    if (tv == null) {
      return false;
    }
    String[] fieldKeys = tv.getFieldKeys();
    if (fieldKeys.length != 2) {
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
}
