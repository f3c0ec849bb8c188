/*
 * Keeps a concurrent map from eval-path hash codes to SLOW or FAST categories. The two-list
 * constructor loads the map, and getDynamicResourceBoundCateogriesAsValue exports it back as the
 * same pair of integer lists. update and getExistingDynamicResourceBoundCategory change and read
 * that same map.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicResourceBoundCategory {

  private static final String SLOW = ResourceBoundCategory.SLOW.name();
  private static final String FAST = ResourceBoundCategory.FAST.name();
  private static final String[] KEYS = new String[]{SLOW, FAST};
  
  private final Map<Integer, ResourceBoundCategory> categories = new ConcurrentHashMap<>();
  
  public DynamicResourceBoundCategory() {
    
  }
  
  /**
   * A null list counts as empty. Fast entries are put after slow ones, so a hash code found in
   * both lists ends up FAST.
   */
  public DynamicResourceBoundCategory(Value<Integer[]> slowCategories, Value<Integer[]> fastCategories) {
    Integer[] slow = Value.isNull(slowCategories) ? new Integer[0] : slowCategories.getValue();
    Integer[] fast = Value.isNull(fastCategories) ? new Integer[0] : fastCategories.getValue();
    for (int i : slow) {
      categories.put(i, ResourceBoundCategory.SLOW);
    }
    for (int i : fast) {
      categories.put(i, ResourceBoundCategory.FAST);
    }
  }
  
  /**
   * Returns [slow, fast] in the order the constructor takes them. Any category other than SLOW
   * goes to the fast list, and the order within each list follows map iteration.
   */
  public Value[] getDynamicResourceBoundCateogriesAsValue() {
    ArrayList<Integer> slow = new ArrayList<>();
    ArrayList<Integer> fast = new ArrayList<>();
    for (Map.Entry<Integer, ResourceBoundCategory> category : categories.entrySet()) {
      if (ResourceBoundCategory.SLOW.equals(category.getValue())) {
        slow.add(category.getKey());
      } else {
        fast.add(category.getKey());
      }
    }
    return new Value[] {
      Type.LIST_OF_INTEGER.valueOf(slow.toArray(new Integer[0])),
      Type.LIST_OF_INTEGER.valueOf(fast.toArray(new Integer[0]))
    };
  }

  public void update(int evalPathHashCode, ResourceBoundCategory category) {
    // ConcurrentHashMap rejects null values, so a null category removes the entry instead.
    if (category == null) {
      categories.remove(evalPathHashCode);
    } else {
      categories.put(evalPathHashCode, category);
    }
  }

  public Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int evalPathHashCode) {
    ResourceBoundCategory resource = categories.get(evalPathHashCode);
    if (resource == null) {
      return Optional.empty();
    }
    return Optional.of(resource);
  }
}
