package com.torneno.ix;

/**
 * The kinds of object that import and export move between systems, and that an object's uuid is
 * resolved for.
 */
public enum Type {
  CONTENT,
  DATATYPE
}
