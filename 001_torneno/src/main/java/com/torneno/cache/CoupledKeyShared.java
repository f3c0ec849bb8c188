package com.torneno.cache;

/**
 * A coupled key that reads its key from a keys holder shared by all the keys of one entry.
 */
public final class CoupledKeyShared extends CoupledKey {
  private static final long serialVersionUID = 1L;

  private final CoupledElements keys;

  public CoupledKeyShared(int keyType, CoupledElements keys) {
    super(keyType);
    this.keys = keys;
  }

  @Override
  public Object getKey() {
    return keys.getElement(getKeyType());
  }

  public CoupledElements getKeys() {
    return keys;
  }
}
