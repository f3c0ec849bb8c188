/*
 * Builds the ClientState subclass for a mode, optionally from a Dictionary whose keys and values
 * are first converted to string TypedValues. Only SITES keeps the supplied metadata; every other
 * mode starts with an empty map.
 */
package com.torneno.common.clientstate;

import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.util.HashMap;
import java.util.Map;

public abstract class ClientStateFactory {

  public static ClientState getClientState(ClientMode clientMode, Dictionary metadataFields) {
    Map<TypedValue, TypedValue> metadataMap = new HashMap<TypedValue, TypedValue>();
    Object[] keys = metadataFields.getFieldKeys().toArray();
    for (Object key : keys) {
      // Each key and value passes through toString(), so a null value returned by get throws
      // NullPointerException here.
      metadataMap.put(TypedValues.tvString(key.toString()), TypedValues.tvString(metadataFields.get(key).toString()));
    }
    
    return getClientState(clientMode, metadataMap);
  }
  
  public static ClientState getClientState(ClientMode clientMode, Map<TypedValue, TypedValue> metadataFields) {
	  
    // A null mode throws NullPointerException from the switch; the default branch returns null.
    switch (clientMode) {
      case EMBEDDED:
        return new EmbeddedClientState();
      case TEMPO:
        return new TempoClientState();
      case SITES:
        return new SitesClientState(metadataFields);
      case ADMIN:
        return new AdminClientState();
      case TEST:
        return new TestClientState();
      case DESIGN:
        return new DesignClientState();
      default:
        return null;
    }
  }
}
