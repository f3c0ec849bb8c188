package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;

import java.io.Serializable;

/**
 * utility class to hold the tuple of keys for rule types
 *
 */
public class CoupledKeysForRule extends CoupledElements implements Serializable {

  /**
   * Fixed so serialized instances stay readable. Changing it breaks deserialization of previously
   * stored keys.
   */
  private static final long serialVersionUID = 1L;

  /** key to retrieve the uuid from the key set of a coupled value */
  public static final int KEY_UUID = 0;

  /** key to retrieve the name from the key set of a coupled value */
  public static final int KEY_NAME = 1;

  /** key to retrieve the id of content from the key set of a coupled value */
  public static final int KEY_CONTENT_ID = 2;

  /** the number of key types defined by this class */
  public static final int COUNT_OF_KEY_RULES = 3;

  /**
   * Constructs a new CoupledKeysForRule object with the specified entries in the given array.
   *
   * @param keys the values
   */
  public CoupledKeysForRule(Serializable... keys) {
    // Slot count is always COUNT_OF_KEY_RULES. Keys are given in index order: UUID, name, content
    // id.
    super(COUNT_OF_KEY_RULES, keys);
  }

  @Override
  public CoupledElements merge(CoupledElements other) {
    // Merges into a fresh, empty instance, so neither operand is used as the target.
    return super.merge(other, new CoupledKeysForRule());
  }

  @Override
  public String getElementName(int coupledType) {
    // Used for display. An index outside 0..2 yields KEY_UNKNOWN rather than an exception.
    switch (coupledType) {
      case KEY_UUID:
        return "KEY_UUID";
      case KEY_NAME:
        return "KEY_NAME";
      case KEY_CONTENT_ID:
        return "KEY_CONTENT_ID";
      default:
        return "KEY_UNKNOWN";
    }
  }
}
