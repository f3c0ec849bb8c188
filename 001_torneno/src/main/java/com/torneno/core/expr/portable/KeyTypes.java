package com.torneno.core.expr.portable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable pairing of keys and their types, aligned by position. The hash is computed once, and
 * equals uses it as a first filter.
 */
public final class KeyTypes {

  /**
   * The keys, in the same order as keyTypesList.
   */
  private final KeysOptimized keys;

  private final List<Type> keyTypesList;

  /**
   * The hash code for this sequence.
   */
  private final int hashCode;


  /**
   * Private constructor. Use the of method
   * 
   * @param keyTypesArg types of the keys
   * @param keysArg the keys
   */
  private KeyTypes(final Type[] keyTypesArg,
      final KeysOptimized keysArg) {
    this.keys = keysArg;
    // A null or empty types array is accepted only when there are no keys.
    if (keyTypesArg == null || keyTypesArg.length == 0) {
      if (keysArg.size() != 0) {
        throw new IllegalArgumentException("keys [" + keysArg.size() + "] and keyTypes [0] "
            + "lengths must match");
      }
      this.keyTypesList = Collections.unmodifiableList(new ArrayList<Type>());
    }
    else {
      if (keysArg.size() != keyTypesArg.length) {
        throw new IllegalArgumentException("keys [" + keysArg.size() + "] and keyTypes ["
            + keyTypesArg.length + "] lengths must match");
      }
      // Arrays.asList wraps the caller's array without copying, so later writes to that array show
      // through this list.
      this.keyTypesList = Collections.unmodifiableList(Arrays.asList(keyTypesArg));
    }

    // hc gives 0 for both null and an empty array, so those hash alike. Keys contribute through
    // their case- and order-dependent hash.
    this.hashCode = hc(keyTypesArg) + 7
        * keysArg.caseOrderDependentHashCode;
  }

  /**
   * Factory method to construct the KeyTypes object.
   * 
   * @param instanceOfType instanceOf type (to get the keys and types of its instance properties)
   * @param keysConfig configuration for the keys
   */
  public static KeyTypes of(final Type instanceOfType,
      final KeysConfig keysConfig) {

    final PropertyDescriptor[] existingProperties = instanceOfType.getInstanceProperties();
    // Types with no instance properties all share the single empty instance.
    if (existingProperties == null || existingProperties.length == 0) {
      return EMPTY_KEY_TYPES_SET;
    }

    final int length = existingProperties.length;

    final String[] keys = new String[length];
    final Type[] keyTypes = new Type[length];
    for (int zz = 0; zz < length; zz++) {
      final PropertyDescriptor existingProperty = existingProperties[zz];
      if (existingProperty != null) {
        keys[zz] = existingProperties[zz].getName();
        keyTypes[zz] = existingProperties[zz].getType();
      }
    }

    return of(keyTypes,
        KeysOptimized.of(keys,
            keysConfig));
  }


  /**
   * Factory method to construct the KeyTypes object.
   * 
   * @param keyTypes types of the keys
   * @param keys the keys
   */
  public static KeyTypes of(final Type[] keyTypes,
      final KeysOptimized keys) {
    return new KeyTypes(keyTypes,
        keys);
  }

  /**
   * Factory method to construct an empty KeyTypes object.
   */
  public static KeyTypes of() {
    return EMPTY_KEY_TYPES_SET;
  }

  /**
   * Hash code of the key types.
   * 
   * @param keyTypes types of the keys
   * @return hash code
   */
  private static int hc(final Type[] keyTypes) {
    // keyTypes may be null
    if (keyTypes == null) {
      return 0;
    }
    int hashCode = keyTypes.length;
    for (int i = 0, length = keyTypes.length;
        i < length;
        i++) {
      // For example, two types hashing to 5 and 9 give ((2 × 23) + 5) × 23 + 9 = 1182.
      hashCode *= 23;
      hashCode += Objects.hashCode(keyTypes[i]);
    }
    return hashCode;
  }

  public List<Type> getKeyTypesList() {
    return keyTypesList;
  }

  public Type[] getKeyTypes() {
    // Returns a fresh array on each call, so callers may modify it without affecting this object.
    return this.keyTypesList.toArray(new Type[] {});
  }

  public final Type getType(final int index) {
    return this.keyTypesList.get(index);
  }

  public KeysOptimized keySet() {
    return this.keys;
  }

  public int size() {
    return this.keyTypesList.size();
  }

  @Override
  public int hashCode() {
    return this.hashCode;
  }

  @Override
  public boolean equals(final Object other) {
    return (other == this) || (other instanceof KeyTypes
        && this.equalsKeyTypesSet((KeyTypes) other));
  }


  private boolean equalsKeyTypesSet(final KeyTypes otherKeyTypesSet) {
    // The stored hash filters cheaply. Keys and then each type are compared only when it matches.
    if (this.hashCode != otherKeyTypesSet.hashCode) {
      return false;
    }
    final int size = this.size();
    if (size != otherKeyTypesSet.size()) {
      return false;
    }
    if (!this.keys.equals(otherKeyTypesSet.keys)) {
      return false;
    }
    final List<Type> otherKeyTypes = otherKeyTypesSet.getKeyTypesList();

    for (int zz = 0; zz < size; zz++) {
      if (!Objects.equals(this.keyTypesList.get(zz), otherKeyTypes.get(zz))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Its hash is 7 × the empty keys' hash, since hc of an empty array is 0.
   */
  private static final KeyTypes EMPTY_KEY_TYPES_SET = of(new Type[] {},
      KeysOptimized.EMPTY_KEYS);
}
