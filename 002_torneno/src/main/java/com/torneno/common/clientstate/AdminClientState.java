/*
 * Client state for ADMIN mode; it starts with an empty metadata map and has no fields of its own.
 */
package com.torneno.common.clientstate;

import com.torneno.suiteapi.type.TypedValue;

import java.util.HashMap;

public class AdminClientState extends ClientState {

  public AdminClientState() {
    this.metadataFields = new HashMap<TypedValue, TypedValue>();
    this.clientMode = ClientMode.ADMIN;
  }

}
