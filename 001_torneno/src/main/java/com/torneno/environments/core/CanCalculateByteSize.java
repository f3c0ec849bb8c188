package com.torneno.environments.core;

/**
 * An object that can tell about how many bytes it takes up.
 */
public interface CanCalculateByteSize {
  int getSizeInBytes();
}
