/*
 * Declares no constants; the class exists only as an uninstantiable holder.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

public final class SmartServiceBridgeConstants {

  private SmartServiceBridgeConstants() {
    // Not instantiable
  }

}
