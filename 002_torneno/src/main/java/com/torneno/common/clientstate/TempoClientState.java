/*
 * Client state for TEMPO mode; it starts with an empty metadata map and has no fields of its own.
 */
package com.torneno.common.clientstate;

import com.torneno.suiteapi.type.TypedValue;

import java.util.HashMap;

public class TempoClientState extends ClientState {

  public TempoClientState() {
    this.metadataFields = new HashMap<TypedValue, TypedValue>();
    this.clientMode = ClientMode.TEMPO;
  }

}
