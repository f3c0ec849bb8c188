package com.torneno.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * {@link Grouping} allows values to be associated with a group-by key
 * Each group-by key can be associated with multiple values
 * This is similar to Multimap<GroupByKey, ValueToGroupByKey> from guava
 * @param <GroupByKey> The group-by key, e.g. all values in the same call to the database
 * @param <ValueForGroupByKey> The value for the group-by key, e.g. a record in the database associated with a call to the database
 */
public final class Grouping<GroupByKey, ValueForGroupByKey> {

  /**
   * LinkedHashMap keeps keys in first-insertion order, so keySet(), values() and apply() all
   * iterate in the same order and values() lines up with keySet().
   */
  private final Map<GroupByKey, List<ValueForGroupByKey>> valuesGroupByKey;

  public Grouping() {
    this.valuesGroupByKey = new LinkedHashMap<GroupByKey, List<ValueForGroupByKey>>();
  }

  /**
   * Pairs elements by index, so key i gets value i. Repeated keys collect their values in list
   * order: keys [a,b,a] with values [1,2,3] give a->[1,3], b->[2]. Differing sizes throw
   * IllegalArgumentException before anything is added.
   */
  public Grouping(List<GroupByKey> listOfGroupByKey, List<ValueForGroupByKey> listOfValueForGroupByKey) {
    this();
    if (listOfGroupByKey.size() != listOfValueForGroupByKey.size()) {
      throw new IllegalArgumentException("Sizes must match, but listOfGroupByKey.size()=" + listOfGroupByKey.size()
          + " and listOfValueForGroupByKey.size()=" + listOfValueForGroupByKey.size());
    }
    int size = listOfGroupByKey.size();
    for (int i = 0; i < size; i++) {
      this.add(listOfGroupByKey.get(i), listOfValueForGroupByKey.get(i));
    }
  }

  /**
   * Array form of the list constructor, with the same index pairing and size check.
   */
  public Grouping(GroupByKey[] arrayOfGroupByKey, ValueForGroupByKey[] arrayOfValueForGroupByKey) {
    this();
    if (arrayOfGroupByKey.length != arrayOfValueForGroupByKey.length) {
      throw new IllegalArgumentException("Sizes must match, but arrayOfGroupByKey.length=" + arrayOfGroupByKey.length
          + " and arrayOfValueForGroupByKey.length=" + arrayOfValueForGroupByKey.length);
    }
    int size = arrayOfGroupByKey.length;
    for (int i = 0; i < size; i++) {
      this.add(arrayOfGroupByKey[i], arrayOfValueForGroupByKey[i]);
    }
  }

  /**
   * Add value for group-by key
   * @param groupByKey
   * @param valueForGroupByKey
   * @return Count of values for group-by key after add
   */
  public int add(GroupByKey groupByKey, ValueForGroupByKey valueForGroupByKey) {
    // Returns the count for this key after the add, e.g. 1 for the first value.
    List<ValueForGroupByKey> existingList = valuesGroupByKey.get(groupByKey);
    if (existingList != null) {
      existingList.add(valueForGroupByKey);
      return existingList.size();
    } else {
      List<ValueForGroupByKey> initialList = newValueForGroupByKeyList();
      initialList.add(valueForGroupByKey);
      valuesGroupByKey.put(groupByKey, initialList);
      return initialList.size();
    }
  }

  /**
   * Add values for group-by key
   * @param groupByKey
   * @param valueForGroupByKey
   * @return Count of values for group-by key after add
   */
  public int addAll(GroupByKey groupByKey, Collection<? extends ValueForGroupByKey> valueForGroupByKey) {
    List<ValueForGroupByKey> existingList = valuesGroupByKey.get(groupByKey);
    if (existingList != null) {
      existingList.addAll(valueForGroupByKey);
      return existingList.size();
    } else {
      // An empty collection still registers the key with an empty list, so the key shows in
      // keySet() and countOfGroupByKeys() rises.
      List<ValueForGroupByKey> initialList = newValueForGroupByKeyList();
      initialList.addAll(valueForGroupByKey);
      valuesGroupByKey.put(groupByKey, initialList);
      return initialList.size();
    }
  }

  /**
   * Add values for group-by key
   * @param groupByKey
   * @param valueForGroupByKey
   * @return Count of values for group-by key after add
   */
  public int addAll(GroupByKey groupByKey, ValueForGroupByKey[] valueForGroupByKey) {
    List<ValueForGroupByKey> existingList = valuesGroupByKey.get(groupByKey);
    if (existingList != null) {
      for (ValueForGroupByKey e : valueForGroupByKey) {
        existingList.add(e);
      }
      return existingList.size();
    } else {
      // An empty array also registers the key with an empty list.
      List<ValueForGroupByKey> initialList = newValueForGroupByKeyList();
      for (ValueForGroupByKey e : valueForGroupByKey) {
        initialList.add(e);
      }
      valuesGroupByKey.put(groupByKey, initialList);
      return initialList.size();
    }
  }

  /**
   * Called once per new key; subclasses can override it to choose the list type.
   */
  protected List<ValueForGroupByKey> newValueForGroupByKeyList() {
    return new ArrayList<ValueForGroupByKey>();
  }

  public void clear() {
    valuesGroupByKey.clear();
  }

  public void apply(BiConsumer<GroupByKey, List<ValueForGroupByKey>> biConsumer) {
    for (Map.Entry<GroupByKey, List<ValueForGroupByKey>> entry : valuesGroupByKey.entrySet()) {
      GroupByKey groupByKey = entry.getKey();
      List<ValueForGroupByKey> values = entry.getValue();
      // Consumers get read-only views of the live lists and cannot add to them.
      biConsumer.accept(groupByKey, java.util.Collections.unmodifiableList(values));
    }
  }

  /**
   * Unmodifiable set of group-by key
   * @return an unmodifiable set of group-by keys
   */
  public Set<GroupByKey> keySet() {
    // This is a view, so it reflects later adds and clear().
    return Collections.unmodifiableSet(valuesGroupByKey.keySet());
  }

  /**
   * Unmodifiable list of values
   * The inner list of values corresponds to the group-by keys as returned by {@link #keySet()}
   * @return An unmodifiable list of list of values
   */
  public List<List<ValueForGroupByKey>> values() {
    // The outer list is built at call time, but each inner list is a view, so later adds to an
    // existing key show up in it.
    List<List<ValueForGroupByKey>> listOfLists = new ArrayList<List<ValueForGroupByKey>>();
    for (List<ValueForGroupByKey> list : valuesGroupByKey.values()) {
      // Make each list unmodifiable
      listOfLists.add(Collections.unmodifiableList(list));
    }
    // Return unmodifiable list of unmodifiable lists (of values for group-by keys)
    return Collections.unmodifiableList(listOfLists);
  }

  public int countOfGroupByKeys() {
    return valuesGroupByKey.size();
  }

  public int countOfValueForGroupByKey(GroupByKey groupByKey) {
    List<ValueForGroupByKey> listOfValueForGroupByKey = valuesGroupByKey.get(groupByKey);
    // Unknown keys count as 0 rather than failing.
    return (listOfValueForGroupByKey != null ? listOfValueForGroupByKey.size() : 0);
  }

  public boolean isEmpty() {
    return valuesGroupByKey.isEmpty();
  }

  @Override
  public String toString() {
    return valuesGroupByKey.toString();
  }

  @Override
  public int hashCode() {
    return valuesGroupByKey.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof Grouping)) {
      return false;
    }

    Grouping<?, ?> other = (Grouping<?, ?>) o;
    // Map equality ignores key order but compares each value list in order. Instances of any
    // Grouping subclass can compare equal.
    return this.valuesGroupByKey.equals(other.valuesGroupByKey);
  }
}
