package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.BindingsDictionaryToNestedChoiceFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

/**
 * A view model creator for parameters that intake a path for variable that is parsed in an
 * expression (and whose stamp output is, correspondingly the value of the variable at the path).
 */
public abstract class VariablePickerViewModelCreator implements ConfigPanelViewModelCreator {

  private final List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParams;
  /**
   * Set by subclasses before a view model is created; getInlineChoices passes it on unchanged.
   */
  private VariableCollection[] variableCollections;

  public VariablePickerViewModelCreator(List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParams) {
    this.acceptedAdditionalParams = Preconditions.checkNotNull(acceptedAdditionalParams);
  }

  /**
   * Retrieves the type of variables that can be selected when choosing a source for the path.
   *
   * @return a FilterType whose primary purpose is to specify which domains the choices for variable
   * selection should be populated from.
   */
  public abstract VariableBindingsSearch.FilterType getFilterType();

  /**
   * Retrieves the type id of the variable that is to be picked.
   *
   * @param params - parameters from which the filter is to be derived
   * @return an Optional of the type id (if present) of the contents of the variable via which
   * filtering is to be done.
   */
  public abstract Optional<Long> getFilterId(ViewModelCreatorParameters params);

  /**
   * Retrieves the user friendly DisplayName for the path.
   *
   * @param params - parameters from which the display value is to be derived
   * @return a String display value to show on screen
   */
  public abstract String getDisplayValue(ViewModelCreatorParameters params);

  /**
   * Retrieves the source controlled paths segments of the path
   *
   * @param params - parameters from which the initial value is to be derived
   * @return a String initial value to populate the text editor with
   */
  public abstract String getInitialValue(ViewModelCreatorParameters params);

  /**
   * Retrieves the flag to indicate if the configuration panel should exclude
   * types that do not match the type corresponding to the FilterType were it
   * a switch.
   * @return a boolean where true indicates the variable picker should list
   * all types except for those filtered out and false indicates that the
   * variable picker should only list type kinds corresponding to the filter.
   */
  public abstract boolean getExcludeDomain();

  /**
   * Retrieves the flag to indicate if the configuration panel should allow a text bar of custom input
   * @return a boolean where true indicates the variable picker should allow custom text input
   *         and false indicates that the variable picker should not (default/most fns)
   */
  public abstract boolean isTextLiteral();

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params)
  throws
  ScriptException
  {
    Preconditions.checkNotNull(params.getCurrentParseModel(), "Current parse model cannot be null");
    Preconditions.checkNotNull(params.getParentParseModel(), "Parent parse model cannot be null");
    // The path must wrap a Variant array with at least one piece, because save paths are keyed by
    // its last piece.
    Value<Variant[]> path = (Value) Preconditions.checkNotNull(params.getPath(), "Current path cannot be null");

    // getFilterType, getFilterId and getExcludeDomain are also called inside getInlineChoices.
    // Subclasses must return the same results on both calls, or the inline choices and the filter
    // fields disagree.
    return
      new VariablePickerViewModel(params.getCurrentParseModel())
        .setPath(path)
        .setSavePaths(makeSavePaths(path))
        .setVariables(getVariables(params))
        .setInlineChoices(getInlineChoices(params))
        .setTypeFilterKind(getFilterType())
        .setTypeFilter(getFilterId(params))
        .setExcludeDomain(getExcludeDomain())
        .setAsTextLiteralEnabled(isTextLiteral())
        .setDisplayValue(getDisplayValue(params))
        .setValue(getInitialValue(params));
  }

  @Override
  public List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParameters()
  {
    return acceptedAdditionalParams;
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel viewModel)
  {
    // Unlike the sort order radio button, a picked variable path can be reset.
    return true;
  }

  /**
   * An empty path throws here because the index becomes -1. For example, a path of three pieces
   * whose last piece is the integer 2 gives the key "2".
   */
  private String getLastPathPiece(Value<?> path) {
    // uses the raw last path piece, not its presentation form
    Variant[] unwrappedPath = (Variant[]) path.getRuntimeValue().getValue();
    return unwrappedPath[unwrappedPath.length-1].getRuntimeValue().getValue().toString();
  }

  protected abstract Dictionary getVariables(ViewModelCreatorParameters params);

  private NestedChoiceCollection getInlineChoices(ViewModelCreatorParameters params) {
    return new BindingsDictionaryToNestedChoiceFunction().convertToNestedChoice(variableCollections,
                                                                                getFilterType(),
                                                                                getFilterId(params),
                                                                                getExcludeDomain(),
                                                                                params.getContext().getTypeService());
  }

  /**
   * Builds a single-entry dictionary that maps the last path piece to the full path.
   */
  private Dictionary makeSavePaths(Value<Variant[]> path) {
    // keys the save path by its last path piece
    FluentDictionary savePaths = new FluentDictionary();
    String key = getLastPathPiece(path);
    savePaths.put(key, path);
    return savePaths.toValue().getValue();
  }

  void setVariableCollections(VariableCollection[] variableCollections) {
    this.variableCollections = variableCollections;
  }

  VariableCollection[] getVariableCollections() {
    return this.variableCollections;
  }
}
