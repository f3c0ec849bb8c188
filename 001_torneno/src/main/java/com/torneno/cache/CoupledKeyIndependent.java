package com.torneno.cache;

/**
 * A coupled key holding its key on its own, as used to look an entry up.
 */
public final class CoupledKeyIndependent extends CoupledKey {
  private static final long serialVersionUID = 1L;

  private final Object key;

  public CoupledKeyIndependent(int keyType, Object key) {
    super(keyType);
    this.key = key;
  }

  @Override
  public Object getKey() {
    return key;
  }
}
