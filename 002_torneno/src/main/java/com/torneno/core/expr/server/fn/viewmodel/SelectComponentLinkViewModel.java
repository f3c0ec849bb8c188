package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.google.common.base.Preconditions;

/**
 * Config panel view model for picking a suggested component link: the base class builds the shared
 * entries, build0 adds the suggestion category's value under "suggestions", and the UI rule name
 * selects the view that renders it.
 */
final class SelectComponentLinkViewModel extends BaseConfigPanelViewModel<SelectComponentLinkViewModel> {

  private static final String SUGGESTIONS_KEY = "suggestions";

  private SuggestionCategory suggestionCategory;

  public SelectComponentLinkViewModel(ParseModel parseModel, SuggestionCategory suggestionCategory) {
    super(parseModel);
    // A null category throws NullPointerException here, so build0 can call toValue without a
    // check.
    this.suggestionCategory = Preconditions.checkNotNull(suggestionCategory);
  }

  @Override
  protected String getUiRule() {
    return "expd_designView_selectComponentLinkView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary viewModel) {
    return viewModel.put(SUGGESTIONS_KEY, suggestionCategory.toValue())
                    .toValue();
  }
}
