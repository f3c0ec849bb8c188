package com.torneno.type;

/**
 * An object that has a name.
 */
public interface Name {
  String getName();
}
