/*
 * Base holder for a client's mode and a metadata map keyed and valued by TypedValue, which
 * subclasses fill in their constructors. Metadata is read through the ClientMetadataField enum
 * keys. Equality and hashing combine getClientMode() with the map, so a subclass that overrides
 * the getter is compared by what the getter returns rather than by the field.
 */
package com.torneno.common.clientstate;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;
import com.google.common.base.Objects;

import java.util.Map;

public abstract class ClientState {

  protected Map<TypedValue, TypedValue> metadataFields;
  protected ClientMode clientMode;

  public static final String METADATA_SAIL_BINDING_NAME = "clientMetadataMap";

  public ClientState() {
  }

  public ClientMode getClientMode() {
    return clientMode;
  }

  /**
   * Returns the live field rather than a copy, so changes made through it also change equals and
   * hashCode results.
   */
  public Map<TypedValue, TypedValue> getMetadataMap() {
    return metadataFields;
  }

  public String getClientMetadata(ClientMetadataField metadataFieldKey) {
    TypedValue metadataField = metadataFields.get(metadataFieldKey.getMapKey());
    // Gives null when the key is absent, otherwise the string form of the stored value.
    return metadataField == null ? null : metadataField.getValue().toString();
  }

  public enum ClientMetadataField {
    SITE_URL_STUB("siteUrlStub"),
    SITE_PAGE_URL_STUB("sitePageUrlStub");

    TypedValue mapKey;

    private ClientMetadataField(String val) {
      this.mapKey = TypedValues.tvString(val);
    }

    public TypedValue getMapKey() {
      return mapKey;
    }
  }

  @Override
public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (!(other instanceof ClientState)) {
      return false;
    }
    ClientState otherClientState = (ClientState) other;
    // two clientStates can only be equal if their clientModes also match up.
    if (this.getClientMode() == ((ClientState) other).getClientMode()) {
      // A null map equals only another null map.
      if (this.metadataFields == null) {
        return this.metadataFields == otherClientState.getMetadataMap();
      } else {
        return this.metadataFields.equals(otherClientState.getMetadataMap());
      }

    } else {
      return false;
    }
  }

  @Override
public int hashCode() {
    return Objects.hashCode(this.getClientMode(), metadataFields);
  }

}
