package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;

import java.io.Serializable;

/**
 * Utility class to hold the tuple of keys for type types
 */
public final class CoupledKeysForType extends CoupledElements implements Serializable {

  /**
   * Fixed so serialized instances stay readable. Changing it breaks deserialization of stored
   * keys.
   */
  private static final long serialVersionUID = 1L;

    /** key to retrieve the type id from the key set of a coupled value */
  public static final int KEY_ID = 0;

  /** key to retrieve the qname from the key set of a coupled value */
  public static final int KEY_QNAME = 1;

  /** key to retrieve the external type id from the key set of a coupled value */
  public static final int KEY_EXTERNAL_TYPE_ID = 2;

  /** the number of key types defined by this class */
  public static final int COUNT_OF_KEY_TYPES = 3;

  /**
   * Constructs a new CoupledKeysForType object with the specified entries in the given array.
   *
   * @param keys the values
   */
  public CoupledKeysForType(Serializable... keys) {
    // Slot count is always COUNT_OF_KEY_TYPES. Keys are given in index order: id, qname, external
    // type id.
    super(COUNT_OF_KEY_TYPES, keys);
  }

  /**
   * Delegates to the base class. The parameter type limits callers to CoupledKey elements; keyType
   * should be one of the KEY_ constants.
   */
  public boolean addCoupledElement(int keyType, CoupledKey coupledKey) {
    return super.addCoupledElement(keyType, coupledKey);
  }

  @Override
  public CoupledElements merge(CoupledElements other) {
    // The merge target is a new empty instance, so the result is independent of both inputs.
    return super.merge(other, new CoupledKeysForType());
  }

  @Override
  public String getElementName(int coupledType) {
    // An index outside 0..2 yields KEY_UNKNOWN instead of throwing.
    switch (coupledType) {
      case KEY_ID:
        return "KEY_ID";
      case KEY_QNAME:
        return "KEY_QNAME";
      case KEY_EXTERNAL_TYPE_ID:
        return "KEY_EXTERNAL_TYPE_ID";
      default:
        return "KEY_UNKNOWN";
    }
  }

}
