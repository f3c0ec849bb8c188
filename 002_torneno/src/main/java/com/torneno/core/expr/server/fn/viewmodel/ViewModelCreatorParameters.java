/*
 * Bundles what a view model creator needs: the parse model navigator, the node path and selected
 * path, the evaluation path and context, a read-only flag and an optional dictionary of extra
 * values. The navigator is copied whenever it is handed out or cloned, so callers that move it do
 * not shift this object's current node. Optional values are looked up by enum key,
 * cloneAndFilterOptionalParams builds a new instance keeping only allowed keys, and the Builder
 * rebuilds an instance from an existing one.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * All of the parameters that gets passed to a ViewModelCreator.
 */
public class ViewModelCreatorParameters {

  /**
   * Each constant carries the dictionary key under which its value is stored in optionalParams.
   */
  public enum OptionalParameter {
    VARIABLES("variables"),
    RULE_NAME("ruleName"),
    SORT_FIELD_BROWSE_DATA("sortFieldBrowseData");

    private String key;

    OptionalParameter(String key){
      this.key = key;
    }

    public String getKey(){
      return this.key;
    }
  }

  private ParseModelNavigator parseModelNavigator;
  private Value<Variant[]> path;
  private Value<Variant[]> selectedPath;
  private EvalPath evalPath;
  private AppianScriptContext context;
  private boolean readOnly;
  private Value<Dictionary> optionalParams;

  /**
   * Navigator, eval path and context must be non-null or a NullPointerException is thrown; path,
   * selectedPath and optionalParams may be null.
   */
  public ViewModelCreatorParameters(ParseModelNavigator parseModelNavigator, Value<Variant[]> path, Value<Variant[]> selectedPath, EvalPath evalPath,
      AppianScriptContext context, boolean readOnly, Value<Dictionary> optionalParams) {
    this.parseModelNavigator = Preconditions.checkNotNull(parseModelNavigator);
    this.path = path;
    this.selectedPath = selectedPath;
    this.evalPath = Preconditions.checkNotNull(evalPath);
    this.context = Preconditions.checkNotNull(context);
    this.readOnly = readOnly;
    this.optionalParams = optionalParams;
  }

  public ParseModelNavigator getParseModelNavigator() {
    // Returns a fresh navigator built from the held one, so navigating it leaves
    // getCurrentParseModel unchanged.
    return ParseModelNavigator.newInstance(parseModelNavigator);
  }

  public ParseModel getRootParseModel() {
    return parseModelNavigator.getNavigationRoot();
  }

  public ParseModel getCurrentParseModel() {
    return parseModelNavigator.getCurrent();
  }

  public ParseModel getParentParseModel() {
    if (parseModelNavigator.isAtRoot()) {
      // there is no parent at the root
      return null;
    }
    // A copy is moved up one level so the held navigator still points at the current node.
    ParseModelNavigator copy = ParseModelNavigator.newInstance(parseModelNavigator);
    copy.navigateUp(1);
    return copy.getCurrent();
  }

  public Value<Variant[]> getPath() {
    return path;
  }

  public boolean getReadOnly() {
    return readOnly;
  }

  /* This gets ALL optional params */
  public Value<Dictionary> getOptionalParams() {
    return optionalParams;
  }

  public Value<Variant[]> getSelectedPath() {
    return selectedPath;
  }

  public EvalPath getEvalPath() {
    return evalPath;
  }

  public AppianScriptContext getContext() {
    return context;
  }

  /**
   * Returns false when optionalParams is null or the key maps to a null Value; getOptionalParam
   * needs optionalParams non-null, so this check guards it.
   */
  public boolean hasOptionalParam(OptionalParameter param) {
    if(optionalParams == null) {
      return false;
    }
    return !Value.isNull(getOptionalParam(param));
  }

  /**
   * Requires optionalParams to be non-null; for example VARIABLES reads the entry under
   * "variables".
   */
  public Value<?> getOptionalParam(OptionalParameter param) {
    return optionalParams.getValue().getValue(param.getKey());
  }

  /**
   * Returns a typed null dictionary value instead of null when the parameter is absent; the cast
   * to a dictionary value is unchecked.
   */
  public Value<Dictionary> getVariableBindings(OptionalParameter optionalParameter) {
    if(hasOptionalParam(optionalParameter)) {
      return (Value<Dictionary>) getOptionalParam(optionalParameter);
    }

    return Type.DICTIONARY.nullValue();
  }

  /**
   * An absent parameter yields an empty array rather than null.
   */
  public VariableCollection[] getVariableCollectionsFromBindings(OptionalParameter optionalParameter) {
    if (hasOptionalParam(optionalParameter)) {
      return VariableCollection.generateVariableCollections(getOptionalParam(optionalParameter));
    }
    return new VariableCollection[0];
  }

  /**
   * Returns a clone of this object with {@link ViewModelCreatorParameters#optionalParams} modified to include only the
   * OptionalParameters decided by the ViewModelCreator via allowedParameters.
   * <p>
   * This fails silently if the values are not in the initial params.
   */
  public ViewModelCreatorParameters cloneAndFilterOptionalParams(List<OptionalParameter> allowedParameters) {
    // Only keys both allowed and present are copied: allowed [VARIABLES, RULE_NAME] over
    // {"variables": x, "sortFieldBrowseData": y} yields {"variables": x}. A null allowed list or
    // null params gives an empty dictionary, not null.
    FluentDictionary filtered = new FluentDictionary();
    // Null optionalParams behave like an empty dictionary.
    final Dictionary params = optionalParams == null ? null : getOptionalParams().getValue();

    if (allowedParameters != null && params != null) {
      for (OptionalParameter parameter : allowedParameters) {
        final String key = parameter.getKey();
        if (params.containsKey(key)) {
          filtered.put(key, params.getValue(key));
        }
      }
    }

    // The clone gets its own navigator copy but shares the path, selected path, eval path and
    // context references.
    return new ViewModelCreatorParameters(getParseModelNavigator(), getPath(), selectedPath, getEvalPath(), getContext(), getReadOnly(),
        filtered.toValue());
  }

  /**
   * Selected only when a non-null path equals the selected path by Value equality.
   */
  public boolean isSelected() {
    if (path == null) {
      return false;
    }

    return path.equals(selectedPath);
  }

  /**
   * build goes through the constructor, so the same non-null checks apply when building.
   */
  public static final class Builder {

    private ParseModelNavigator parseModelNavigator;
    private Value<Variant[]> path;
    private Value<Variant[]> selectedPath;
    private EvalPath evalPath;
    private AppianScriptContext context;
    private boolean readOnly;
    private Value<Dictionary> optionalParams;

    /**
     * Creates a builder, sets all values from an existing ViewModelCreatorParameters instance.
     */
    public static Builder fromExisting(ViewModelCreatorParameters existing) {
      // Uses getParseModelNavigator, so the builder receives its own navigator copy.
      return new Builder().setParseModelNavigator(existing.getParseModelNavigator()).setPath(existing.getPath())
          .setSelectedPath(existing.getSelectedPath()).setEvalPath(existing.getEvalPath()).setContext(existing.getContext())
          .setReadOnly(existing.getReadOnly()).setOptionalParams(existing.getOptionalParams());
    }

    private Builder() {
    }

    public Builder setParseModelNavigator(ParseModelNavigator parseModelNavigator) {
      this.parseModelNavigator = parseModelNavigator;
      return this;
    }

    public Builder setPath(Value<Variant[]> path) {
      this.path = path;
      return this;
    }

    public Builder setSelectedPath(Value<Variant[]> selectedPath) {
      this.selectedPath = selectedPath;
      return this;
    }

    public Builder setEvalPath(EvalPath evalPath) {
      this.evalPath = evalPath;
      return this;
    }

    public Builder setContext(AppianScriptContext context) {
      this.context = context;
      return this;
    }

    public Builder setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
      return this;
    }

    public Builder setOptionalParams(Value<Dictionary> optionalParams) {
      this.optionalParams = optionalParams;
      return this;
    }

    public ViewModelCreatorParameters build() {
      return new ViewModelCreatorParameters(parseModelNavigator, path, selectedPath, evalPath, context, readOnly, optionalParams);
    }
  }

}
