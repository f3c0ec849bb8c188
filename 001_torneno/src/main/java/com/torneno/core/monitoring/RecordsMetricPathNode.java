/*
 * Immutable value for one step of a path, made of a resource bundle key, an optional replacement
 * argument and an optional sort order. Nodes are built directly, derived from another node through
 * the withArgument methods, or read back from a dictionary. They are written out either as a
 * dictionary with the keys bundleKey, replacementArg and sortOrder, or as expression text of the
 * same shape. path gathers nodes into an immutable list. Equality and hashing use all three
 * fields.
 */
package com.torneno.core.monitoring;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * Represents a path item for RecordsMetric.
 * each node contains the raw resource bundle keys and specific args designating one
 * element in the full path to the RecordsMetric.
 */
public class RecordsMetricPathNode {

  private final String resourceBundleKey;
  private final String resourceBundleReplacementArgument;
  private final Integer sortOrder;

  public static final String PATH_NODE_RESOURCE_BUNDLE_KEY = "bundleKey";

  public static final String PATH_NODE_REPLACEMENT_ARG_KEY = "replacementArg";

  public static final String PATH_NODE_SORT_ORDER_KEY = "sortOrder";

  /**
   * The three placeholders receive their text unchanged, so string values must already carry their
   * quotes, as toExpression adds them.
   */
  public static final String EXPRESSION_TEMPLATE = "{\"" + PATH_NODE_RESOURCE_BUNDLE_KEY
      + "\":%s,\"" + PATH_NODE_REPLACEMENT_ARG_KEY + "\":%s,\"" + PATH_NODE_SORT_ORDER_KEY
      + "\":%s}";

  public RecordsMetricPathNode(String resourceBundleKey) {
    this(resourceBundleKey, null, null);
  }

  /**
   * Keeps the key, sets the argument and clears the sort order, even if this node had one.
   */
  public RecordsMetricPathNode withArgument(String resourceBundleReplacementArgument) {
    return withArgumentAndSort(resourceBundleReplacementArgument, null);
  }

  public RecordsMetricPathNode withArgumentAndSort(String resourceBundleReplacementArgument,
      Integer sortOrder) {
    // Returns a new node and leaves this one unchanged.
    return new RecordsMetricPathNode(getResourceBundleKey(), resourceBundleReplacementArgument,
        sortOrder);
  }

  public RecordsMetricPathNode(String resourceBundleKey, String resourceBundleReplacementArgument,
      Integer sortOrder) {
    this.resourceBundleKey = resourceBundleKey;
    this.resourceBundleReplacementArgument = resourceBundleReplacementArgument;
    this.sortOrder = sortOrder;
  }

  public RecordsMetricPathNode(ImmutableDictionary breadcrumb) {
    // A null dictionary yields a node whose three fields are all null.
    if (breadcrumb != null) {
      this.resourceBundleKey = breadcrumb.getValue(PATH_NODE_RESOURCE_BUNDLE_KEY).toString();
      // Only the sort order is checked for a null value. The two strings come straight from each
      // value's toString.
      this.resourceBundleReplacementArgument = breadcrumb.getValue(PATH_NODE_REPLACEMENT_ARG_KEY).toString();
      Value breadcrumbSortOrder = breadcrumb.getValue(PATH_NODE_SORT_ORDER_KEY);
      this.sortOrder = Value.isNull(breadcrumbSortOrder) ? null : Integer.valueOf(breadcrumbSortOrder.intValue());
    } else {
      this.resourceBundleKey = null;
      this.resourceBundleReplacementArgument = null;
      this.sortOrder = null;
    }
  }

  /**
   * helper method to construct a list of nodes.
   *
   * @param node nodes to create path
   * @return immutable list of nodes
   */
  public static ImmutableList<RecordsMetricPathNode> path(RecordsMetricPathNode... node) {
    // Guava's ImmutableList.copyOf throws NullPointerException if any node in the array is null.
    return ImmutableList.copyOf(node);
  }

  public Integer getSortOrder() {
    return sortOrder;
  }

  public String getResourceBundleKey() {
    return resourceBundleKey;
  }

  public String labelWithSortOrder(String label) {
    // Appends the number directly to the label, so "Row" with sort order 3 gives "Row3". With no
    // sort order, the label is returned unchanged.
    return (sortOrder == null) ? label : label + sortOrder;
  }

  public String getResourceBundleReplacementArgument() {
    return resourceBundleReplacementArgument;
  }

  public ImmutableDictionary asImmutableDictionary() {
    // Uses the same three keys that the dictionary constructor reads, with keys and values in
    // matching order.
    return new ImmutableDictionary(
        new String[] { PATH_NODE_RESOURCE_BUNDLE_KEY, PATH_NODE_REPLACEMENT_ARG_KEY, PATH_NODE_SORT_ORDER_KEY },
        new Value[] { Type.STRING.valueOf(resourceBundleKey), Type.STRING.valueOf(resourceBundleReplacementArgument), Type.INTEGER.valueOf(sortOrder) });
  }

  public String toExpression() {
    // The key is wrapped in quotes without escaping, so a null key becomes the quoted text "null".
    String bundleKeyStr = "\"" + resourceBundleKey + "\"";
    String replacementArgStr =
        (resourceBundleReplacementArgument == null) ? "fn!null()" : "\"" + resourceBundleReplacementArgument + "\"";
    String sortOrderStr = (sortOrder == null) ? "fn!null()" : sortOrder.toString();
    // For example, key "a", no argument and sort order 2 give
    // {"bundleKey":"a","replacementArg":fn!null(),"sortOrder":2}.
    return String.format(EXPRESSION_TEMPLATE, bundleKeyStr, replacementArgStr, sortOrderStr);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, so a subclass instance never equals a base-class node even when all
    // three fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RecordsMetricPathNode that = (RecordsMetricPathNode) o;
    return Objects.equals(resourceBundleKey, that.resourceBundleKey) &&
        Objects.equals(resourceBundleReplacementArgument, that.resourceBundleReplacementArgument) &&
        Objects.equals(sortOrder, that.sortOrder);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceBundleKey, resourceBundleReplacementArgument, sortOrder);
  }
}
