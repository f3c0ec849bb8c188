package com.torneno.core.expr.portable;

/**
 * Looks up a type by its id, for functions that receive type ids as values.
 */
public interface TypeRetriever {

  /**
   * @throws com.torneno.suiteapi.type.exceptions.InvalidTypeException if there is no such type
   */
  Type<?> getType(long typeId);
}
