package com.torneno.core.crypto;

/**
 * The keys a Cryptographer can be asked for, one per kind of secret; the same aliases as the
 * server's key store.
 */
public enum KeyAlias {
  PASSWORD,
  OPAQUE_URL,
  SAVE_VALUE,
  BINDINGS,
  SYSTEMWIDE_CREDENTIAL,
  REMEMBER_ME_SCS_TOKEN,
  ENCRYPTED_TEXT_FIELD,
  ENCRYPTED_FILE
}
