package com.torneno.ix.binding;

import com.torneno.ix.Type;

/**
 * Thrown when no object of a type has the uuid being resolved.
 */
public class UnresolvedException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnresolvedException(Type type, String uuid) {
    super("No " + type + " object has the uuid " + uuid);
  }
}
