/*
 * Holds the settings that say how a variable's value tree is computed and when it refreshes, built
 * through Builder and wrapped as a VARIABLE_CONFIG value. builder(source) copies an existing
 * config so one setting can be changed and a new config built. The constructor removes any
 * previous-value reference from the implicit dependencies, folding it into usesPreviousValue, and
 * precomputes hasDependencies from the filtered lists. nullValue returns one shared config built
 * from an empty builder.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class VariableConfig
{
  public static class Builder
  {
    /**
     * Shared empty default, so dependency lists that are never set are empty rather than null.
     */
    private static final List<ContextReference> EMPTY_LIST = Collections.emptyList();

    private Tree valueTree;
    private boolean refreshAlways;
    private Tree refreshIntervalTree;
    private Integer refreshIntervalSeconds;
    private boolean refreshAlwaysExceptSaveMode;
    private boolean refreshAfterReferencedVarChanged;
    private List<ContextReference> implicitDependencies = EMPTY_LIST;
    private List<ContextReference> explicitDependencies = EMPTY_LIST;
    private Set<RefreshVariable.RefreshAfterOption> refreshAfterDependencies = Collections.emptySet();
    private List<ContextReference> hiddenDependencies = EMPTY_LIST;
    private boolean isAsyncVariable;
    /**
     * The Builder has no setter for this; it is only carried over by builder(source).
     */
    private boolean usesPreviousValue;

    public Builder valueTree(Tree valueTree)
    {
      this.valueTree = valueTree;
      return this;
    }

    public Builder refreshAlways(boolean refreshAlways)
    {
      this.refreshAlways = refreshAlways;
      return this;
    }

    public Builder refreshIntervalTree(Tree refreshIntervalTree)
    {
      this.refreshIntervalTree = refreshIntervalTree;
      return this;
    }

    public Builder refreshIntervalSeconds(Integer refreshIntervalSeconds)
    {
      this.refreshIntervalSeconds = refreshIntervalSeconds;
      return this;
    }

    public Builder refreshAlwaysExceptSaveMode(boolean refreshAlwaysExceptSaveMode)
    {
      this.refreshAlwaysExceptSaveMode = refreshAlwaysExceptSaveMode;
      return this;
    }

    public Builder implicitDependencies(List<ContextReference> implicitDependencies)
    {
      // Wraps the given list in an unmodifiable view, so later changes to the caller's list still
      // show through; a null list throws NullPointerException at this point.
      this.implicitDependencies = Collections.unmodifiableList(implicitDependencies);
      return this;
    }

    public Builder explicitDependencies(List<ContextReference> explicitDependencies)
    {
      this.explicitDependencies = Collections.unmodifiableList(explicitDependencies);
      return this;
    }

    public Builder hiddenDependencies(List<ContextReference> hiddenDependencies) {
      this.hiddenDependencies = Collections.unmodifiableList(hiddenDependencies);
      return this;
    }

    public Builder refreshAfterDependencies(Set<RefreshVariable.RefreshAfterOption> refreshAfterDependencies)
    {
      // Same view wrapping as the dependency lists, applied to the set of refresh-after options.
      this.refreshAfterDependencies = Collections.unmodifiableSet(refreshAfterDependencies);
      return this;
    }

    public Builder refreshAfterReferencedVarChange(boolean refreshAfterReferencedVarChanged)
    {
      this.refreshAfterReferencedVarChanged = refreshAfterReferencedVarChanged;
      return this;
    }

    /**
     * Takes no argument, so the flag can be turned on but never back off through the builder.
     */
    public Builder isAsyncVariable() {
      this.isAsyncVariable = true;
      return this;
    }

    public Value<VariableConfig> buildValue()
    {
      // Each call builds a new config from the builder's current state, so one builder can produce
      // several configs.
      return Type.VARIABLE_CONFIG.valueOf(new VariableConfig(this));
    }
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public static Builder builder(VariableConfig source)
  {
    Builder builder = new Builder();
    builder.explicitDependencies = source.explicitDependencies;
    builder.implicitDependencies = source.implicitDependencies;
    builder.hiddenDependencies = source.hiddenDependencies;
    builder.refreshAfterDependencies = source.refreshAfterDependencies;
    builder.valueTree = source.valueTree;
    builder.refreshAlways = source.refreshAlways;
    builder.refreshIntervalTree = source.refreshIntervalTree;
    builder.refreshIntervalSeconds = source.refreshIntervalSeconds;
    builder.refreshAlwaysExceptSaveMode = source.refreshAlwaysExceptSaveMode;
    builder.refreshAfterReferencedVarChanged = source.refreshAfterReferencedVarChange;
    // Copying the flag matters: the source's implicit list has already lost its previous-value
    // reference, so refiltering alone would not set it again.
    builder.usesPreviousValue  = source.usesPreviousValue;
    builder.isAsyncVariable = source.isAsyncVariable;

    return builder;
  }

  /**
   * All flags false, trees and interval null and every collection empty, so hasDependencies is
   * false for this instance.
   */
  private static final VariableConfig NULL_VALUE = new VariableConfig(builder());

  private final Tree valueTree;
  private final boolean refreshAlways;
  private final Tree refreshIntervalTree;
  private final Integer refreshIntervalSeconds;
  private final boolean refreshAlwaysExceptSaveMode;
  private final boolean refreshAfterReferencedVarChange;
  private final List<ContextReference> implicitDependencies;
  private final List<ContextReference> explicitDependencies;
  private final Set<RefreshVariable.RefreshAfterOption> refreshAfterDependencies;
  private final List<ContextReference> hiddenDependencies;
  private final boolean hasDependencies;
  /**
   * Not final because removeAndRememberPreviousValueUsage sets it while the constructor filters
   * the implicit dependencies.
   */
  private boolean usesPreviousValue;
  private final boolean isAsyncVariable;

  public static VariableConfig nullValue()
  {
    return NULL_VALUE;
  }

  private VariableConfig(Builder builder)
  {
    this.valueTree = builder.valueTree;
    this.refreshAlways = builder.refreshAlways;
    this.refreshIntervalTree = builder.refreshIntervalTree;
    this.refreshIntervalSeconds = builder.refreshIntervalSeconds;
    this.refreshAlwaysExceptSaveMode = builder.refreshAlwaysExceptSaveMode;
    // Builds a new list without previous-value references; for example [a, previous, b] becomes
    // [a, b] and usesPreviousValue becomes true.
    this.implicitDependencies = builder.implicitDependencies.stream()
      .filter(ref -> removeAndRememberPreviousValueUsage(ref))
      .collect(Collectors.toList());
    // Keeps a flag set by the filter and adds one carried over from a copied config.
    this.usesPreviousValue = this.usesPreviousValue || builder.usesPreviousValue;
    this.explicitDependencies = builder.explicitDependencies;
    this.hiddenDependencies = builder.hiddenDependencies;
    this.refreshAfterDependencies = builder.refreshAfterDependencies;
    this.refreshAfterReferencedVarChange = builder.refreshAfterReferencedVarChanged;
    // Reads the filtered implicit list, so a config whose only dependency was the previous value
    // reports no dependencies.
    this.hasDependencies = !implicitDependencies.isEmpty() ||
      !explicitDependencies.isEmpty() || !refreshAfterDependencies.isEmpty() || !hiddenDependencies.isEmpty();
    this.isAsyncVariable = builder.isAsyncVariable;

  }

  public Tree getValueTree()
  {
    return valueTree;
  }

  public boolean getRefreshAlways()
  {
    return refreshAlways;
  }

  public Tree getRefreshIntervalTree()
  {
    return refreshIntervalTree;
  }

  public Integer getRefreshIntervalSeconds()
  {
    return refreshIntervalSeconds;
  }

  public boolean getRefreshAlwaysExceptSaveMode()
  {
    return refreshAlwaysExceptSaveMode;
  }

  public boolean getRefreshAfterReferencedVarchange()
  {
    return refreshAfterReferencedVarChange;
  }

  /**
   * Refreshing on save follows the same flag as refreshing after a referenced variable changes.
   */
  public boolean shouldRefreshOnSave() {
      return getRefreshAfterReferencedVarchange();
  }

  public List<ContextReference> getImplicitDependencies()
  {
    return implicitDependencies;
  }

  public List<ContextReference> getExplicitDependencies()
  {
    return explicitDependencies;
  }

  public Set<RefreshVariable.RefreshAfterOption> getRefreshAfterDependencies()
  {
    return refreshAfterDependencies;
  }

  public List<ContextReference> getHiddenDependencies()
  {
    return hiddenDependencies;
  }

  public boolean hasDependencies()
  {
    return hasDependencies;
  }

  public boolean usesPreviousValue() {
    return usesPreviousValue;
  }

  public boolean isAsyncVariable() { return isAsyncVariable; }

  /**
   * Filter predicate that drops references to the previous value and records whether one was seen.
   */
  private boolean removeAndRememberPreviousValueUsage(ContextReference ref)
  {
    // A reference counts as the previous value only when its referable's id equals
    // FV_PREVIOUS_VALUE_ID.
    final boolean isPreviousValue = RefreshVariable.FV_PREVIOUS_VALUE_ID.equals(ref.getReferable().getId());
    this.usesPreviousValue = this.usesPreviousValue || isPreviousValue;
    return !isPreviousValue;
  }

  @Override
  public String toString()
  {
    // refreshAlways is printed under the label refreshMode.
    return "VariableConfig{" +
      "valueTree=" + valueTree +
      ", refreshMode=" + refreshAlways +
      ", refreshIntervalTree=" + refreshIntervalTree +
      ", refreshIntervalSeconds=" + refreshIntervalSeconds +
      ", refreshAlwaysExceptSaveMode=" + refreshAlwaysExceptSaveMode +
      ", explicitDependencies=" + explicitDependencies +
      ", implicitDependencies=" + implicitDependencies +
      ", hiddenDependencies=" + hiddenDependencies +
      ", refreshAfterDependencies=" + refreshAfterDependencies +
      ", usesPreviousValue=" + usesPreviousValue +
      ", refreshAfterReferencedVarChanged" + refreshAfterReferencedVarChange +
      ", isAsyncVariable" + isAsyncVariable +
      '}';
  }

  @Override
  public boolean equals(Object other)
  {
    // A null argument fails instanceof and returns false.
    if (!(other instanceof VariableConfig)) return false;

    VariableConfig v = (VariableConfig) other;
    return isAsyncVariable == v.isAsyncVariable &&
      Objects.equals(refreshIntervalSeconds, v.refreshIntervalSeconds) &&
      refreshAlways == v.refreshAlways &&
      refreshAlwaysExceptSaveMode == v.refreshAlwaysExceptSaveMode &&
      refreshAfterReferencedVarChange == v.refreshAfterReferencedVarChange &&
      hiddenDependencies.equals(v.hiddenDependencies) &&
      refreshAfterDependencies.equals(v.refreshAfterDependencies) &&
      explicitDependencies.equals(v.explicitDependencies) &&
      implicitDependencies.equals(v.implicitDependencies) &&
      Objects.equals(valueTree, v.valueTree) &&
      Objects.equals(refreshIntervalTree, v.refreshIntervalTree) &&
      usesPreviousValue == v.usesPreviousValue;
  }

  @Override
  public int hashCode()
  {
    // Hashes every field that equals compares except refreshAfterReferencedVarChange; every hashed
    // field is compared in equals, so equal configs still hash alike.
    return Objects.hash(valueTree, isAsyncVariable, refreshAlways, refreshIntervalTree, refreshIntervalSeconds, refreshAlwaysExceptSaveMode, explicitDependencies, implicitDependencies, refreshAfterDependencies, hiddenDependencies, usesPreviousValue);
  }
}
