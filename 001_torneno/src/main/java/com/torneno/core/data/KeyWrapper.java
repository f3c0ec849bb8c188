/*
 * Wraps a string key in its lower-cased form, so equals and hashCode ignore case: "Name" and
 * "NAME" compare equal.
 */
package com.torneno.core.data;

import com.torneno.core.util.PortablePreconditions;

import java.io.Serializable;

/**
 * Wrapper for String keys which provides ignore case equality semantics.
 */
public final class KeyWrapper implements Serializable {

  static final long serialVersionUID = 3L;

  private final String foldedKey;

  private KeyWrapper(String key) {
    // toLowerCase uses the default locale, so the folding can differ between locales.
    foldedKey = PortablePreconditions.checkNotNull(key).toLowerCase();
  }

  public static KeyWrapper of(String key) {
    return new KeyWrapper(key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      final KeyWrapper that = (KeyWrapper) o;
      // Equal folded strings always share a hash, so a hash mismatch lets equals return early.
      if (hashCode() != that.hashCode()) {
        return false;
      } else {
        return foldedKey.equals(that.foldedKey);
      }
    }
  }

  @Override
  public int hashCode() {
    return foldedKey.hashCode();
  }

  @Override
  public String toString() {
    return foldedKey;
  }
}
