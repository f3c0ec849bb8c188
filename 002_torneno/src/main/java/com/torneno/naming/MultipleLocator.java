package com.torneno.naming;

/**
 * Splits the global id of an object kept by an engine of several servers: its lowest bits hold the
 * number of the server that owns it, the bits above hold its id on that server.
 */
public final class MultipleLocator {
  private MultipleLocator() {
  }

  /**
   * The number of the server that owns the object, held in the lowest significantBits bits.
   */
  public static int getServerId(int complexId, int significantBits) {
    return complexId & ((1 << significantBits) - 1);
  }

  /**
   * The id of the object on the server that owns it.
   */
  public static int getEngineLocalId(int complexId, int significantBits) {
    return complexId >>> significantBits;
  }
}
