/*
 * Evaluates an interface expression as a separate, isolated UI evaluation through a UiService,
 * then returns the resulting UI component marked with the isolated-UI dynamic attribute. The
 * parent's eval builds the explicit bindings, then calls eval0 here. eval0 wraps the expression in
 * an ExpressionUiSource. When an interface name is given, the source also carries a smart-service
 * error recorder that writes errors into a context reference. The source gathers the pending save
 * requests that belong to this evaluation into a UiConfig, the service re-evaluates against it,
 * and processResult unwraps the ui field of the returned record.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveFailedEvent;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.DismissalEvent;
import com.torneno.core.expr.fn.convert.Traversal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.reaction.smartservicebridge.SmartServiceReactionErrorRecorder;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.sail.EmbeddedUiSource;
import com.torneno.sail.StatelessUiState;
import com.torneno.sail.TransactionalEvaluator;
import com.torneno.sail.UiService;
import com.torneno.sail.UiServiceImpl;
import com.torneno.sail.UiStateSerializerFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.LinkLike;
import com.torneno.type.cdt.UiConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Reuses the parent's argument parsing and synthetic-binding cleanup and swaps in a different
 * evaluation hook and argument check.
 */
public class EvalIsolatedUiAppianInternal extends EvalWithContextAppianInternal {
  public static final String FN_NAME = "evalisolatedui_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);


  /**
   * rawArguments is the full argument array: index 3 optionally holds an interface name and index
   * 4 a context reference that receives smart-service errors.
   */
  @Override
  protected final Value eval0(
      EvalPath evalPath,
      Expression expression,
      Domain defaultDomain,
      AppianBindings parentBindings,
      AppianScriptContext parentContext,
      Value[] rawArguments) {
    ExpressionUiSource uiSource;
    // With three or fewer arguments there is no interface name, so no error recorder is built and
    // interfaceName stays null.
    if (rawArguments.length > 3) {
      String interfaceName = Type.STRING.castStorage(rawArguments[3].dereference(), parentContext);
      ContextReference smartServiceErrorsTarget = getSmartServiceErrorsTarget(rawArguments);
      // The recorder exists only when argument 4 is a non-null context reference. Each batch of
      // errors is written through setValue with the current save request and the local side-effect
      // listener, so it lands in the caller's variable like any other save.
      SmartServiceReactionErrorRecorder smartServiceReactionErrorRecorder =
          smartServiceErrorsTarget == null
          ? null
          : new SmartServiceReactionErrorRecorder(
              errors -> smartServiceErrorsTarget.setValue(asValue(errors), evalPath.getCurrentSaveRequestNotNull(),
                  evalPath.getLocalSideEffectListener(), evalPath.getSaveRequest()));
      uiSource = new ExpressionUiSource(evalPath, expression.getDisplayExpression(), parentBindings, defaultDomain,
          parentContext, interfaceName, smartServiceReactionErrorRecorder);
    } else {
      uiSource = new ExpressionUiSource(evalPath, expression.getDisplayExpression(), parentBindings, defaultDomain,
          parentContext);
    }
    uiSource.fallbackToFullEvaluation();
    ServiceContextProvider scp = new ServiceContextProviderStaticImpl(parentContext.getServiceContext());
    UiStateSerializerFactory uiStateFactory = StatelessUiState::getInstance;
    // The TransactionalEvaluator is resolved from the same service context that the
    // ServiceContextProvider wraps, so both see one context.
    TransactionalEvaluator transactionalEvaluator = parentContext
        .findServiceMatch(scp.get(), TransactionalEvaluator.class);
    UiService uiService = new UiServiceImpl(scp,
                                            parentContext.getTypeService(),
                                            null,
                                            uiStateFactory,
                                            transactionalEvaluator);
    try {
      // getEmbeddedUiConfig returns null when no save request is in progress; otherwise it returns
      // the updates that target this isolated evaluation.
      Value<Record> uiConfig = uiService.reevaluateUiAsValue(uiSource, uiSource.getEmbeddedUiConfig(evalPath));
      return processResult(uiConfig, parentContext);
    } catch (DismissalEvent e) {
      // A dismissal is signalled as a completed save before it is rethrown, so that state is
      // recorded before the event leaves this function.
      SaveCompleted.signal();
      throw e;
    }
  }

  /**
   * Returns null when there are fewer than five arguments or argument 4 is null. For example, with
   * four arguments there is no recorder. A non-null value of any type other than a context
   * reference throws IllegalArgumentException.
   */
  private ContextReference getSmartServiceErrorsTarget(Value[] rawArgs) {
    if (rawArgs.length > 4) {
      Value smartServiceErrorTargetValue = rawArgs[4];
      if (!smartServiceErrorTargetValue.isNull()) {
        if (!Type.CONTEXT_REFERENCE.equals(smartServiceErrorTargetValue.getType())) {
          throw new IllegalArgumentException(
              "Target for smart service errors must be a context reference: " + smartServiceErrorTargetValue);
        }
        return (ContextReference) smartServiceErrorTargetValue.getValue();
      }
    }
    return null;
  }

  /**
   * An empty error array becomes a null list rather than an empty one, so a reaction with no
   * errors writes null into the target.
   */
  private Value<Dictionary[]> asValue(Dictionary[] errors) {
    if (errors.length == 0) {
      return Type.LIST_OF_DICTIONARY.nullValue();
    }
    return Type.LIST_OF_DICTIONARY.valueOf(errors);
  }

  /**
   * Returns NULL for a missing config or a missing ui field. Non-UI values pass through unchanged.
   * Only UI components get the isolated-UI attribute set to true.
   */
  private Value processResult(Value<Record> uiConfig, AppianScriptContext context) {
    if (uiConfig == null || uiConfig.isNull()) {
      return Type.NULL.nullValue();
    }
    Record newUiConfigRecord = uiConfig.getValue();
    Value ui = newUiConfigRecord.getValue("ui");
    // A ui value can be wrapped in several Variant layers, so it is unwrapped until the value
    // inside is no longer a Variant.
    while (ui != null && ui.getValue() instanceof Variant) {
      ui = (Variant) ui.getValue();
    }
    if (ui == null || ui.isNull()) {
      return Type.NULL.nullValue();
    }
    if (!ui.getType().isUI()) {
      return ui;
    }
    try {
      // Type.BOOLEAN.valueOf(1) is the true value written at the attribute path from Traversal.
      // Any failure is rethrown as IllegalStateException naming that path and the component.
      ui = ui.update(context, Type.BOOLEAN.valueOf(1), Traversal.getIsolatedUiDynamicAttribute());
    } catch (Exception e) {
      throw new IllegalStateException(
          String.format("Could not set %s attribute in UI component %s",
              Arrays.toString(Traversal.getIsolatedUiDynamicAttribute()), ui), e);
    }
    return ui;
  }

  @Override
  protected void checkArguments(Value[] value) {
    check(value, 1);
  }

  @VisibleForTesting
  static class ExpressionUiSource extends EmbeddedUiSource {
    private final String uiExpression;
    private final AppianBindings parentBindings;
    private final String interfaceName;
    private final SmartServiceReactionErrorRecorder smartServiceReactionErrorRecorder;

    public ExpressionUiSource(EvalPath evalPath, String uiExpression, AppianBindings parentBindings, Domain defaultDomain,
                       AppianScriptContext parentContext) {
      this(evalPath, uiExpression, parentBindings, defaultDomain, parentContext, null, null);
    }

    public ExpressionUiSource(EvalPath evalPath, String uiExpression, AppianBindings parentBindings, Domain defaultDomain,
                       AppianScriptContext parentContext, String interfaceName, SmartServiceReactionErrorRecorder smartServiceReactionErrorRecorder) {
      super(evalPath, new SaveRequestEvent.Action[] { SUBMIT }, defaultDomain,
          parentContext);
      this.uiExpression = uiExpression;
      this.parentBindings = parentBindings;
      this.interfaceName = interfaceName;
      this.smartServiceReactionErrorRecorder = smartServiceReactionErrorRecorder;
    }

    /**
     * Exposes the error recorder as the external side-effect listener, or empty when there is
     * none.
     */
    protected Optional<ExternalSideEffectListener> getExternalSideEffectListener() {
      return Optional.ofNullable(smartServiceReactionErrorRecorder);
    }
  
    /**
     * Returns null with no current save request. Otherwise it starts at the current request in the
     * batch and collects the contiguous run whose trap ids start with this evaluation's coded
     * path. For example, with batch [a, b, c, d] and current request b, if b and c match and d
     * does not, the updates are [b, c]. If b itself does not match, the list is empty.
     */
    UiConfig getEmbeddedUiConfig(EvalPath evalPath) {
      SaveRequest currentUpdate = evalPath.getSaveRequest();
      if (currentUpdate == null)
        return null;
      List<SaveRequest> updates = new ArrayList<>();
  
      /*
       * collect the updates on the current batch, starting with the one that spawned this expression eval, for as
       * long as their paths start with the initial eval path of this expression eval (meaning the updates of the
       * nested expression eval)
       */
      List<SaveRequest> currentParentBatch = evalPath.getCurrentSaveRequestBatch();
      for (int i = indexOf(currentParentBatch, currentUpdate); i < currentParentBatch.size(); i++) {
        SaveRequest saveRequest = currentParentBatch.get(i);
        // The loop stops at the first non-matching request, so later matching requests after a gap
        // are not included.
        if (!isEvalIsolatedUpdate(saveRequest, evalPath.toCodedString(parentContext)))
          break;
        updates.add(saveRequest);
      }
  
      UiConfig uiConfig = new UiConfig(parentContext.getTypeService());
      uiConfig.setUpdates(new TypedValue(AppianTypeLong.LIST_OF_DEFERRED, updates));
      return uiConfig;
    }

    private static boolean isEvalIsolatedUpdate(SaveRequest update, String evalIsolatedCodedPath) {
      // An update belongs to this evaluation when its trap id starts with the coded path of the
      // isolated evaluation.
      Object evalPathOrBinding = update.getTrapId();
      // Updates that save into a binding have no trap id (coded eval path) and never belong to
      // this evaluation.
      if (evalPathOrBinding == null)
        return false;
  
      return update.doesTrapIdStartWith(evalIsolatedCodedPath);
    }
  
    /**
     * Matches by identity (==), not equals, so only the exact request object counts. An absent
     * target throws IllegalStateException instead of returning -1.
     */
    private static int indexOf(List<SaveRequest> updates, SaveRequest target) {
      Preconditions.checkNotNull(updates);
      for (int i = 0; i < updates.size(); i++) {
        if (updates.get(i) == target)
          return i;
      }
      throw new IllegalStateException(String.format("Couldn't find update [%s] on current batch [%s]", target,
          updates));
    }

    protected String getDesignerUiExpression() {
      return uiExpression;
    }

    protected AppianBindings getParentBindings() {
      return parentBindings;
    }

    protected boolean checkForMissingBindingsBeforeParsing() {
      return true;
    }

    protected List<LinkLike> getHypermediaControls(String baseUri) {
      return Collections.emptyList();
    }

    public LegacyDesignerForm.FormFormats getFormFormats() {
      return LegacyDesignerForm.FormFormats.UNFORMATTED;
    }

    /*
     * marks the failure as handled in the case the error occurred outside the eval isolated
     */
    protected void onSaveFailed(SaveFailedEvent event, AppianScriptContext context) {
      if (failureEventOccurredOutside(event)) {
        event.markAsHandled();
      }
    }

    private boolean failureEventOccurredOutside(SaveFailedEvent event) {
      boolean prefixMatches = ((EvalPath) event.getSource()).startsWith(getInitialEvalPath());
      return !prefixMatches;
    }

    protected String getProfilerUiExpression() {
      // Builds the profiler expression with interfaceName inserted by String.format. Without a
      // name, String.format inserts the text "null".
      return String.format(
          "a!profiler_main(" +
          "  metrics: flow!metrics.b[1].p[1].b[1].p[1].b[1]," +
          "  name: \"%s\"," +
          "  type: \"interface\"," +
          "  showHistoricalTrends: fn!true()" +
          ")", interfaceName);
    }

    protected String getPerformanceLogName() {
      // Concatenation gives "ExpressionUiSource/null" when the source was built without an
      // interface name.
      return "ExpressionUiSource/" + interfaceName;
    }
  }
}
