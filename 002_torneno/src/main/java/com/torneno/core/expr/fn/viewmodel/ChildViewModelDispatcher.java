/*
 * Shared singleton dispatcher that builds config panel view models by calling
 * createConfigPanelViewModel on the first of four fixed creators that handles the model type. It
 * passes no fallback, so an unmatched type throws IllegalArgumentException from the base dispatch.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Class to dispatch panel (forms) view model creation requests.
 */
public final class ChildViewModelDispatcher extends BaseViewModelDispatcher<ConfigPanelViewModelCreator, Value> {

  private static final ChildViewModelDispatcher INSTANCE = new ChildViewModelDispatcher();
  private final List<ConfigPanelViewModelCreator> creatorList;

  private ChildViewModelDispatcher() {
    // Tried in this order, so the value save-into creator gets first claim and the expression
    // creator is tried last.
    creatorList = Lists.newArrayList(new ValueSaveIntoViewModelCreator(), NavigationLinkViewModelCreator.getInstance(),
          LiteralViewModelCreator.getInstance(), ExpressionViewModelCreator.getInstance());
  }

  public static ChildViewModelDispatcher getInstance() {
      return INSTANCE;
  }

  @Override
  protected Value dispatch(ConfigPanelViewModelCreator viewModelCreator, EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws
      ScriptException {
    return viewModelCreator.createConfigPanelViewModel(evalPath, context, params);
  }

  @Override
  protected List<ConfigPanelViewModelCreator> generateCreatorList() {
    return creatorList;
  }
}
