/*
 * Builds the config panel view models for a keyworded node as a flat list of its children's view
 * models. The children come from the inherited parent creator, and an inherited update pass with
 * the caller's locale runs before they are returned.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.collect.Lists;

import java.util.List;

public class KeywordedViewModelCreator extends ConfigPanelParentViewModelCreator {

  public KeywordedViewModelCreator(
      final ViewModelDispatcher<BaseConfigPanelViewModel> viewModelDispatcher) {
    super(viewModelDispatcher);
  }

  @Override
  public boolean handles(final ViewModelCreatorParameters params,
      final ParseModelNodeType handledParseModelType) {
    return handledParseModelType == ParseModelNodeType.KEYWORDED;
  }

  @Override
  public List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParameters() {
    // Accepts every optional parameter the parameters class defines, so none are filtered out for
    // keyworded nodes.
    return Lists.newArrayList(ViewModelCreatorParameters.OptionalParameter.values());
  }

  /**
   * Entry point used without an existing parameters object. It builds one from the navigator, eval
   * path, context, read-only flag and optional dictionary, with typed null lists for the two
   * variant-list arguments. It then wraps the resulting view models into one list value.
   */
  public Value getKeywordedViewModel(
      final EvalPath evalPath, final AppianScriptContext context,
      final ParseModelNavigator parseModelNavigator, final boolean readOnly,
      final Value<Dictionary> optionalParams) throws ScriptException {
    ViewModelCreatorParameters params = new ViewModelCreatorParameters(parseModelNavigator, Type.LIST_OF_VARIANT.nullValue(), Type.LIST_OF_VARIANT.nullValue(), evalPath, context, readOnly, optionalParams);
    return ViewModelCreatorHelper.convertToListValue(createConfigPanelViewModel(params));
  }

  @Override
  public List<? extends ConfigPanelViewModel> createConfigPanelViewModel(final ViewModelCreatorParameters params)
      throws ScriptException {
    List<BaseConfigPanelViewModel> childViewModels = createChildViewModels(params);
    updateChildConfigPaneViewModels(params.getCurrentParseModel(), childViewModels, params.getContext().getLocale());
    return childViewModels;
  }
}
