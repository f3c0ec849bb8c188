package com.torneno.core.data;

/**
 * A data class of the engine's own types. asParameter gives the form in which the value is handed
 * to services outside the engine.
 */
public interface CoreData {
  Object asParameter();
}
