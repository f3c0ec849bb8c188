/*
 * Client state for SITES mode, holding the site and page URL stubs as string TypedValues under the
 * ClientMetadataField keys, or a metadata map supplied by the caller.
 */
package com.torneno.common.clientstate;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.util.HashMap;
import java.util.Map;

public class SitesClientState extends ClientState {

  public SitesClientState(String siteUrlStub, String pageUrlStub) {
    metadataFields = new HashMap<TypedValue, TypedValue>();
    metadataFields.put(ClientMetadataField.SITE_URL_STUB.getMapKey(), TypedValues.tvString(siteUrlStub));
    metadataFields.put(ClientMetadataField.SITE_PAGE_URL_STUB.getMapKey(), TypedValues.tvString(pageUrlStub));

    this.clientMode = ClientMode.SITES;
  }

  public SitesClientState(Map<TypedValue, TypedValue> metadataFields) {
    // Keeps the caller's map by reference and leaves the clientMode field unset, while the
    // getClientMode() override below still reports SITES to equals and hashCode.
    this.metadataFields = metadataFields;
  }

  @Override
public ClientMode getClientMode(){
    return ClientMode.SITES;
  }
}
