/*
 * Wraps a design view config panel with an "always show" checkbox, an if-expression and a
 * read-only flag, and can hold a secondary config view model. build0 writes these flags and the
 * expression, and embeds the secondary model's own built dictionary, or a null dictionary when
 * there is none. toString indents the nested model's text under its own.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Provides a wrapper for design view config view models with an "always show" checkbox
 * and an ifExpression field.
 */
public class ConditionalDisplayViewModel extends BaseConfigPanelViewModel<ConditionalDisplayViewModel> {
  private static final String ALWAYS_SHOW_KEY	      = "alwaysShow";
  private static final String SECONDARY_VIEW_MODEL_KEY = "secondaryViewModel";
  private static final String EXPRESSION_KEY          = "expression";
  private static final String READ_ONLY_KEY           = "readOnly";

  private boolean     alwaysShow;
  private Optional<BaseConfigPanelViewModel> secondaryViewModel;
  private String      expression;
  private boolean     readOnly;

  public ConditionalDisplayViewModel(boolean alwaysShow, BaseConfigPanelViewModel secondaryViewModel, String expression, boolean readOnly, ParseModel parseModel) {
    super(parseModel);
    // A secondary model is required only when alwaysShow is false. For example, (false, null)
    // throws IllegalArgumentException, while (true, null) is accepted and later builds a null
    // secondary dictionary.
    Preconditions.checkArgument(alwaysShow || secondaryViewModel != null, "If alwaysShow is false, then a secondaryViewModel must not be null");

    this.alwaysShow = alwaysShow;
    this.secondaryViewModel = Optional.ofNullable(secondaryViewModel);
    this.expression = expression;
    this.readOnly = readOnly;
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary viewModel) {
    return viewModel
          .put(ALWAYS_SHOW_KEY, alwaysShow ? Value.TRUE : Value.FALSE)
          .put(SECONDARY_VIEW_MODEL_KEY,  secondaryViewModel.isPresent() ? secondaryViewModel.get().build() : Type.DICTIONARY.nullValue())
          .put(EXPRESSION_KEY,            Type.STRING.valueOf(expression))
          .put(READ_ONLY_KEY,             readOnly ? Value.TRUE : Value.FALSE)
          .toValue();
  }

  @Override
  protected String getUiRule() {
    return "designView_conditionalDisplayView";
  }

  @Override
  public String toString() {
    return new StringBuilder(super.toString())
        .append(System.lineSeparator()).append("alwaysShow: " + alwaysShow + System.lineSeparator())
        .append("secondaryViewModel: " + secondaryViewModelToString() + System.lineSeparator())
        .append("expression: " + expression + System.lineSeparator())
        .append("readOnly: " + readOnly)
        .toString();
  }

  /**
   * Puts a tab after every line separator in the nested text so its lines sit indented under the
   * "secondaryViewModel:" entry. "< Empty >" is shown when there is no nested model.
   */
  private String secondaryViewModelToString() {
    return secondaryViewModel.isPresent()
        ? secondaryViewModel.get().toString().replace(System.lineSeparator(), System.lineSeparator() + "\t")
        : "< Empty >";
  }
}
