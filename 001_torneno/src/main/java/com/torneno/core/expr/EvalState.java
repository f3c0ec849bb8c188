package com.torneno.core.expr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * A util to store and manage various types of evaluation states.
 *
 * The internal storage is an unmodifiable map. All operations are immutable -- they return a copy of the internal
 * storage or a new instance of the class instead of mutating any internal state.
 *
 * When you need to modify the state, always assign the return value of put to new value, e.g.:
 *
 *    state = state.put(key, value);
 *
 * Keys are created only through the static methods generateKey and generateNameKey. Keys from generateKey are
 * compared by reference; keys from generateNameKey are compared by name.
 */
public final class EvalState
{

  public interface Key<T>
  {
  }

  /**
   * equals and hashCode are not overridden, so keys compare by reference. Two generateKey calls
   * with the same name give two different keys.
   */
  private static class BaseKey<T> implements Key<T>
  {

    private final String name;

    BaseKey(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }

  }

  /**
   * These keys are equal only to keys of the exact same class that have the same name.
   */
  private static class NameKey<T> extends BaseKey<T>
  {
    NameKey(String name)
    {
      super(name);
    }

    @Override
    public int hashCode()
    {
      return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == this)
      {
        return true;
      }
      else if (obj == null || obj.getClass() != getClass())
      {
        return false;
      }
      else
      {
        return toString().equals(((NameKey<?>) obj).toString());
      }
    }
  }

  public static <T> Key<T> generateKey(String name)
  {
    return new BaseKey<>(name);
  }

  public static <T> Key<T> generateNameKey(String name)
  {
    return new NameKey<>(name);
  }

  /**
   * of() returns this shared instance for every empty map.
   */
  public static final EvalState EMPTY = new EvalState(new HashMap<>());

  private final Map<Key<?>, Object> map;

  private EvalState(Map<Key<?>, Object> map)
  {
    // The map is wrapped, not copied. Every caller passes a fresh map that it does not keep.
    this.map = Collections.unmodifiableMap(map);
  }

  private static EvalState of(Map<Key<?>, Object> map)
  {
    return map.isEmpty() ? EMPTY : new EvalState(map);
  }

  /**
   * This is a mutable copy, so changing it never affects this state.
   */
  public Map<Key<?>, Object> asMap()
  {
    return new HashMap<>(map);
  }

  public Map<Key<?>, Object> asUnmodifiableMap()
  {
    return map;
  }

  public EvalState modify(Consumer<Map<Key<?>, Object>> f)
  {
    Map<Key<?>, Object> newMap = asMap();
    f.accept(newMap);
    // When the consumer changed nothing, the same instance comes back, so a no-op can be detected
    // with ==.
    if (map.equals(newMap))
    {
      return this;
    }
    // The map is copied again so the consumer cannot keep a reference to the map this state holds.
    return EvalState.of(new HashMap<>(newMap));
  }

  public <T> EvalState modify(Key<T> key, T defaultValue, UnaryOperator<T> f)
  {
    @SuppressWarnings("unchecked")
    T currentValue = (T) map.getOrDefault(key, defaultValue);
    T newValue = f.apply(currentValue);
    return put(key, newValue);
  }

  public <T> EvalState modify(Key<T> key, UnaryOperator<T> f)
  {
    return modify(key, null, f);
  }

  public <T> EvalState put(Key<T> key, T value)
  {
    // A null value removes the key, so the map never holds null values. get() therefore cannot
    // tell an absent key from a null value.
    if (value == null)
    {
      return remove(key);
    }
    else if (value.equals(map.get(key)))
    {
      return this;
    }
    Map<Key<?>, Object> newMap = asMap();
    newMap.put(key, value);
    return EvalState.of(newMap);
  }

  public EvalState remove(Key<?>... keys)
  {
    // The copy is made only when the first present key is found. If no key is present, this
    // instance is returned.
    Map<Key<?>, Object> newMap = null;
    for (Key<?> key : keys)
    {
      if (map.containsKey(key))
      {
        if (newMap == null)
        {
          newMap = asMap();
        }
        newMap.remove(key);
      }
    }
    return newMap == null ? this : EvalState.of(newMap);
  }

  public <T> Optional<T> get(Key<T> key)
  {
    @SuppressWarnings("unchecked")
    T value = (T) map.get(key);
    return Optional.ofNullable(value);
  }

  public <T> T getOrNull(Key<T> key)
  {
    @SuppressWarnings("unchecked")
    T value = (T) map.get(key);
    return value;
  }

  public boolean checkFlag(Key<Boolean> key)
  {
    // An absent flag reads as false.
    return (Boolean) map.getOrDefault(key, Boolean.FALSE);
  }

  public EvalState setFlag(Key<Boolean> key)
  {
    return put(key, true);
  }

  /**
   * For each key, this mirrors the source state. A key absent in the source is removed here, and
   * otherwise the source value overwrites this one. If nothing differs, this instance is returned.
   */
  public EvalState copy(EvalState source, Key<?>... keys)
  {
    Map<Key<?>, Object> newMap = asMap();

    boolean dirty = false;

    for (Key<?> key : keys)
    {
      Object otherValue = source.map.get(key);
      if (otherValue == null)
      {
        if (map.containsKey(key))
        {
          newMap.remove(key);
          dirty = true;
        }
      }
      else if (!otherValue.equals(newMap.get(key)))
      {
        newMap.put(key, otherValue);
        dirty = true;
      }
    }

    if (!dirty)
    {
      return this;
    }
    else
    {
      return of(newMap);
    }

  }

  @Override
  public String toString()
  {
    return map.toString();
  }

}
