/*
 * Holds the settings of a variable picker in the config panel and turns them into a dictionary for
 * the expd_variablePickerView UI rule. The creator fills every field through chainable setters
 * that return this. build0 then writes each field under a fixed key. It substitutes a typed null
 * list when there are no inline choices and adds the type filter key only when a filter id is
 * present.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.type.cdt.NestedChoice;

import java.util.Optional;

/**
 * A view model for picking local and rule variables with optional
 * support for text literals.
 */
final class VariablePickerViewModel extends BaseConfigPanelViewModel<VariablePickerViewModel> {
  private static final String VALUE_KEY = "value";
  private static final String SAVE_PATHS_KEY = "savePaths";
  private static final String VARIABLES_KEY = "variables";
  private static final String DISPLAY_VALUE_KEY = "displayValue";
  private static final String INLINE_NESTED_CHOICES_KEY = "inlineChoices";
  private static final String TYPE_FILTER_KIND_KEY = "typeFilterKind";
  private static final String TYPE_FILTER_KEY = "typeFilter";
  private static final String EXCLUDE_DOMAIN_KEY = "excludeDomain";
  private static final String TEXT_LITERAL_KEY = "isTextLiteral";

  /**
   * Created on first use by getNullNestedChoiceList and then reused by every instance.
   */
  private static Value<?> nullNestedChoiceList;

  private Dictionary savePaths;
  private Dictionary variables;
  /**
   * The value and display value default to the empty string, so build0 writes "" if their setters
   * are never called.
   */
  private String value = "";
  private String displayValue = "";
  private NestedChoiceCollection inlineChoices;
  private String typeFilterKind;
  /**
   * Has no default, and build0 calls isPresent on it, so setTypeFilter must run before build0.
   */
  private Optional<Long> typeFilter;
  private boolean excludeDomain;
  private boolean textLiteral;

  public VariablePickerViewModel(ParseModel parseModel) {
    super(parseModel);
  }

  public VariablePickerViewModel setSavePaths(Dictionary savePaths) {
    this.savePaths = savePaths;
    return this;
  }

  /**
   * @param variables - the variables dictionary to offer in the picker
   * @return this view model
   */
  public VariablePickerViewModel setVariables(Dictionary variables) {
    this.variables = variables;
    return this;
  }

  public VariablePickerViewModel setValue(String value) {
    this.value = value;
    return this;
  }

  public VariablePickerViewModel setDisplayValue(String displayValue) {
    this.displayValue = displayValue;
    return this;
  }

  public VariablePickerViewModel setInlineChoices(NestedChoiceCollection inlineChoices) {
    this.inlineChoices = inlineChoices;
    return this;
  }

  private static Value getNullNestedChoiceList() {
    if (nullNestedChoiceList == null) {
      // A null value whose type is a list of NestedChoice, so the inlineChoices key keeps a list
      // type even when empty.
      nullNestedChoiceList = Type.getType(NestedChoice.QNAME).listOf().nullValue();
    }

    return nullNestedChoiceList;
  }

  public VariablePickerViewModel setTypeFilterKind(VariableBindingsSearch.FilterType typeFilterKind) {
    // Stores the enum's toString form; the argument must not be null.
    this.typeFilterKind = typeFilterKind.toString();
    return this;
  }

  public VariablePickerViewModel setTypeFilter(Optional<Long> typeFilter) {
    this.typeFilter = typeFilter;
    return this;
  }

  public VariablePickerViewModel setExcludeDomain(boolean excludeDomain) {
    this.excludeDomain = excludeDomain;
    return this;
  }

  public VariablePickerViewModel setAsTextLiteralEnabled(boolean enabled) {
    this.textLiteral = enabled;
    return this;
  }

  @Override
  protected String getUiRule() {
    return "expd_variablePickerView";
  }

  /**
   * Builds the view model dictionary, adding the type filter only when one is present.
   *
   * @return A dictionary now ready to be added to other dictionaries
   */
  @Override
  public Value<Dictionary> build0(FluentDictionary builder) {
    FluentDictionary viewModel = builder.put(VALUE_KEY, Type.STRING.valueOf(value))
        .put(SAVE_PATHS_KEY, Type.DICTIONARY.valueOf(savePaths))
        .put(VARIABLES_KEY, Type.DICTIONARY.valueOf(variables))
        .put(DISPLAY_VALUE_KEY, Type.STRING.valueOf(displayValue))
        .put(INLINE_NESTED_CHOICES_KEY, inlineChoices == null ? getNullNestedChoiceList() : inlineChoices.toValue())
        .put(TYPE_FILTER_KIND_KEY, Type.STRING.valueOf(typeFilterKind))
        .put(TEXT_LITERAL_KEY, Type.getBooleanValue(this.textLiteral))
        .put(EXCLUDE_DOMAIN_KEY, Type.getBooleanValue(excludeDomain));
    if (typeFilter.isPresent()) {
      // The Long id is narrowed with intValue and stored as an INTEGER. When there is no filter
      // id, the typeFilter key is left out entirely.
      return viewModel.put(TYPE_FILTER_KEY, Type.INTEGER.valueOf(typeFilter.get().intValue()))
          .toValue();
    } else {
      return viewModel.toValue();
    }
  }
}
