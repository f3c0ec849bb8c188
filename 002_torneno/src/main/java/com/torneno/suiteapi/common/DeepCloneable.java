package com.torneno.suiteapi.common;

/**
 * An object whose clone copies deeply enough that changing the copy leaves the original as it was.
 */
public interface DeepCloneable extends Cloneable {
  Object clone();
}
