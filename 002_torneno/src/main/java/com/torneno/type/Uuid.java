package com.torneno.type;

/**
 * An object that has a universally unique id.
 *
 * @param <U> the class of the uuid
 */
public interface Uuid<U> {
  U getUuid();
}
