package com.torneno.type;

/**
 * An object that has an id.
 *
 * @param <I> the class of the id
 */
public interface Id<I> {
  I getId();
}
