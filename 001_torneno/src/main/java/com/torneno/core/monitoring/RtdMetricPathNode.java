/*
 * Immutable value for one step of a metric path: a bundle key plus an optional replacement
 * argument and sort order. Nodes are built directly, derived with withArgument or
 * withArgumentAndSort, or read back from a dictionary. They serialise either to an
 * ImmutableDictionary or to expression text using the same three keys. equals and hashCode cover
 * all three fields, so nodes work as set members and map keys.
 */
package com.torneno.core.monitoring;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * Represents a piece of the path for a launched metric. E.g. Month vs. Year, Team A vs. Team B.
 * The resourceBundle fields facilitate turning keys into user-friendly representations.
 */
public class RtdMetricPathNode {
  private final String resourceBundleKey;
  private final String resourceBundleReplacementArgument;
  private final Integer sortOrder;

  public static final String PATH_NODE_RESOURCE_BUNDLE_KEY = "bundleKey";
  public static final String PATH_NODE_REPLACEMENT_ARG_KEY = "replacementArg";
  public static final String PATH_NODE_SORT_ORDER_KEY = "sortOrder";


  /**
   * The placeholders take already-formatted text, so quoted strings or fn!null() must be supplied
   * by the caller.
   */
  public static final String EXPRESSION_TEMPLATE = "{\"bundleKey\":%s,\"replacementArg\":%s,\"sortOrder\":%s}";
  public RtdMetricPathNode(String resourceBundleKey) {
    this(resourceBundleKey, null, null);
  }
  
  /**
   * Keeps the bundle key, sets the argument and clears any sort order to null.
   */
  public RtdMetricPathNode withArgument(String resourceBundleReplacementArgument) {
    return withArgumentAndSort(resourceBundleReplacementArgument, null);
  }

  /**
   * Returns a new node; this node is left unchanged.
   */
  public RtdMetricPathNode withArgumentAndSort(String resourceBundleReplacementArgument, Integer sortOrder) {
    return new RtdMetricPathNode(getResourceBundleKey(), resourceBundleReplacementArgument, sortOrder);
  }

  public RtdMetricPathNode(String resourceBundleKey, String resourceBundleReplacementArgument, Integer sortOrder) {
    this.resourceBundleKey = resourceBundleKey;
    this.resourceBundleReplacementArgument = resourceBundleReplacementArgument;
    this.sortOrder = sortOrder;
  }

  /**
   * A null dictionary gives a node with all three fields null. Otherwise the key and argument
   * entries are expected to be present, since toString is called on them directly.
   */
  public RtdMetricPathNode(ImmutableDictionary breadcrumb) {
    if (breadcrumb != null) {
      this.resourceBundleKey = breadcrumb.getValue(PATH_NODE_RESOURCE_BUNDLE_KEY).toString();
      this.resourceBundleReplacementArgument = breadcrumb.getValue(PATH_NODE_REPLACEMENT_ARG_KEY).toString();
      Value breadcrumbSortOrder = breadcrumb.getValue(PATH_NODE_SORT_ORDER_KEY);
      // A null sort-order value stays null instead of becoming 0.
      this.sortOrder = Value.isNull(breadcrumbSortOrder) ? null : breadcrumbSortOrder.intValue();
    } else {
      this.resourceBundleKey = null;
      this.resourceBundleReplacementArgument = null;
      this.sortOrder = null;
    }
  }

  public static ImmutableList<RtdMetricPathNode> path(RtdMetricPathNode... node) {
    // Guava's copyOf rejects null elements, so every node passed must be non-null.
    return ImmutableList.copyOf(node);
  }

  public Integer getSortOrder() {
    return sortOrder;
  }

  public String getResourceBundleKey() {
    return resourceBundleKey;
  }

  public String labelWithSortOrder(String label) {
    // With label "Month" and sort order 2 this gives "Month2"; with no sort order the label is
    // returned as is.
    return (sortOrder == null) ? label : label + sortOrder;
  }

  public String getResourceBundleReplacementArgument() {
    return resourceBundleReplacementArgument;
  }
  
  /**
   * Null fields are passed to valueOf as they are, so a dictionary built here can be read back by
   * the dictionary constructor.
   */
  public ImmutableDictionary asImmutableDictionary() {
    return new ImmutableDictionary(
        new String[] {
            PATH_NODE_RESOURCE_BUNDLE_KEY,
            PATH_NODE_REPLACEMENT_ARG_KEY,
            PATH_NODE_SORT_ORDER_KEY
        },
        new Value[] {
            Type.STRING.valueOf(resourceBundleKey),
            Type.STRING.valueOf(resourceBundleReplacementArgument),
            Type.INTEGER.valueOf(sortOrder)
        }
    );
  }
  
  public String toExpression() {
    String bundleKeyStr = "\"" + escapeForExpression(resourceBundleKey) + "\"";
    String replacementArgStr = resourceBundleReplacementArgument == null ? "fn!null()" : "\"" + escapeForExpression(resourceBundleReplacementArgument) + "\"";
    // For key "month", no argument and sort order 1, the result is
    // {"bundleKey":"month","replacementArg":fn!null(),"sortOrder":1}.
    String sortOrderStr = sortOrder == null ? "fn!null()" : sortOrder.toString();
    
    return String.format(EXPRESSION_TEMPLATE, bundleKeyStr, replacementArgStr, sortOrderStr);
  }

  private static String escapeForExpression(String text) {
    if (text == null) {
      return null;
    }
    // Embedded double quotes are doubled to fit inside a double-quoted literal, so say "hi"
    // becomes say ""hi"".
    return text.replace("\"", "\"\"");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes rather than using instanceof means a subclass instance never equals a
    // plain node.
    if (o == null || getClass() != o.getClass()) return false;
    RtdMetricPathNode that = (RtdMetricPathNode) o;
    return Objects.equals(resourceBundleKey, that.resourceBundleKey)
        && Objects.equals(resourceBundleReplacementArgument, that.resourceBundleReplacementArgument)
        && Objects.equals(sortOrder, that.sortOrder);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceBundleKey, resourceBundleReplacementArgument, sortOrder);
  }
}
