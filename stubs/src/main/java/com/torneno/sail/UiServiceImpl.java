package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.UiConfigConstants;
import com.torneno.core.util.FluentRecord;
import com.torneno.forms.LegacyFormService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.UiConfig;

/**
 * Stand-in for the interface server, which is not rebuilt here: it evaluates an interface's
 * expression and hands back its value, so the functions that embed interfaces run.
 */
public class UiServiceImpl implements UiService {
  private static final String UI_FIELD = "ui";

  private final ServiceContextProvider svcCtxProvider;
  private final TypeService typeService;
  private final LegacyFormService legacyFormService;
  private final UiStateSerializerFactory uiStateSerializerFactory;
  private final TransactionalEvaluator transactionalEvaluator;

  public UiServiceImpl(ServiceContextProvider svcCtxProvider, TypeService typeService, LegacyFormService legacyFormService, UiStateSerializerFactory uiStateSerializerFactory, TransactionalEvaluator transactionalEvaluator) {
    this.svcCtxProvider = svcCtxProvider;
    this.typeService = typeService;
    this.legacyFormService = legacyFormService;
    this.uiStateSerializerFactory = uiStateSerializerFactory;
    this.transactionalEvaluator = transactionalEvaluator;
  }

  /**
   * The interface is evaluated in a context of its own, which tells the source's listener of the
   * external side effects it runs. The updates of uiConfig are the save requests the source's
   * initial eval path carries, so evaluating at that path applies them.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Value<Record> reevaluateUiAsValue(UiSource uiSource, UiConfig uiConfig) {
    AppianBindings bindings = uiStateSerializerFactory.getUiState().restore(uiSource);
    AppianScriptContext parentContext = uiSource.getParentContext();
    AppianScriptContext uiContext = AppianScriptContextBuilder.init()
        .serviceContext(svcCtxProvider.get())
        .expressionEnvironment(parentContext.getExpressionEnvironment())
        .bindings(bindings)
        .domain(uiSource.getDefaultDomain())
        .evalPathSegmentEncoder(parentContext)
        .externalSideEffectListeners(uiSource.getExternalSideEffectListener())
        .build();
    Parse parse;
    try {
      parse = ParseFactory.create(uiSource.getDesignerUiExpression(), uiContext.getExpressionEnvironment());
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e, ErrorCode.EE_SYNTAX_ERROR, new Object[] {e.getMessage()});
    }
    Value<?> ui = parse.eval(uiSource.getInitialEvalPath(), uiContext, false, false);
    return (Value<Record>) FluentRecord.create(Type.getType(UiConfigConstants.QNAME)).put(UI_FIELD, ui).toValue();
  }
}
