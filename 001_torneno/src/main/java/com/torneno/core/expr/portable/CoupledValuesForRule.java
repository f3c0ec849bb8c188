package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledValue;

import java.io.Serializable;

/**
 * Holds the rule and its id as one coupled tuple. Slot indices are VALUE_RULE and VALUE_ID.
 */
public final class CoupledValuesForRule extends CoupledElements implements Serializable {

  /**
   * Fixed so serialized instances stay readable across builds.
   */
  private static final long serialVersionUID = 1L;

  /** value to retrieve the rule from the value set of a coupled value */
  public static final int VALUE_RULE = 0;
  
  /** value to retrieve the id from the value set of a coupled value */
  public static final int VALUE_ID = 1;

  /** the number of value types defined by this class */
  public static final int COUNT_OF_VALUE_TYPES = 2;


  /**
   * Constructs a new CoupledValuesForRule object with the specified entries in the given array.
   * 
   * @param value the values
   */
  public CoupledValuesForRule(CoupledValue... value) {
    // Exactly COUNT_OF_VALUE_TYPES slots. Values are given in index order: rule, then id.
    super(COUNT_OF_VALUE_TYPES, value);
  }

  public boolean addCoupledElement(int keyType, CoupledValue coupledKey) {
    return super.addCoupledElement(keyType, coupledKey);
  }

  @Override
  public CoupledElements merge(CoupledElements other) {
    // Merges into a fresh empty instance, so neither input is modified as the target.
    return super.merge(other, new CoupledValuesForRule());
  }

  @Override
  public String getElementName(int coupledType) {
    // An unknown index yields VALUE_UNKNOWN rather than an exception.
    switch (coupledType) {
      case VALUE_RULE:
        return "VALUE_RULE";
      case VALUE_ID:
        return "VALUE_ID";
      default:
        return "VALUE_UNKNOWN";
    }
  }

  @Override
  public String toString() {
    // Lists every slot in index order, with absent slots shown as [unspecified]. With only the
    // rule set, the output is [VALUE_RULE:<rule>, [unspecified]].
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (int i = 0, length = getCountOfElementTypes(); i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      if (isElementTypePresent(i)) {
        sb.append(getElementName(i)).append(':').append(getElement(i));
      } else {
        sb.append("[unspecified]");
      }
    }
    sb.append(']');
    return sb.toString();
  }
}
