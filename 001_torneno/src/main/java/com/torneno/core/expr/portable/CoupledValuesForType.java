package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledValue;

import java.io.Serializable;

/**
 *  Utility class to hold the tuple of values for named types
 */
public final class CoupledValuesForType extends CoupledElements implements Serializable {

  /**
   * Fixed so serialized instances stay readable. Changing it breaks deserialization of stored
   * values.
   */
  private static final long serialVersionUID = 1L;

  /** value to retrieve the type from the value set of a coupled value */
  public static final int VALUE_TYPE = 0;

  /** value to check to see if the value set instances of this type are values of a datatype (as opposed to typeof datatype) */
  public static final int VALUE_DATATYPE = 1;

  /** value to retrieve a property of the typeof datatype */
  public static final int VALUE_DATATYPE_PROPERTIES = 2;

  /** value to retrieve a property of instances of a datatype type */
  public static final int VALUE_INSTANCE_PROPERTIES = 3;

  /** value to retrieve the latestTypeId of a particular type */
  public static final int VALUE_LATEST_TYPE_ID = 4;

  /** value to retrieve the latestVersionTypeId of a particular type */
  public static final int VALUE_LATEST_VERSION_TYPE_ID = 5;

  /** the number of value types defined by this class */
  public static final int COUNT_OF_VALUE_TYPES = 6;


  /**
   * Constructs a new CoupledValuesForType object with the specified entries in the given array.
   *
   * @param value the values
   */
  public CoupledValuesForType(CoupledValue... value) {
    // Exactly COUNT_OF_VALUE_TYPES (6) slots. Values are given in index order from VALUE_TYPE to
    // VALUE_LATEST_VERSION_TYPE_ID.
    super(COUNT_OF_VALUE_TYPES, value);
  }

  /**
   * Delegates to the base class, accepting only CoupledValue elements. keyType should be one of
   * the VALUE_ constants, 0..5.
   */
  public boolean addCoupledElement(int keyType, CoupledValue coupledKey) {
    return super.addCoupledElement(keyType, coupledKey);
  }

  @Override
  public CoupledElements merge(CoupledElements other) {
    // The merge target is a new empty instance of this class, so the merged result keeps six
    // slots.
    return super.merge(other, new CoupledValuesForType());
  }

  @Override
  public String getElementName(int coupledType) {
    // Names must stay in step with the constants above. An index outside 0..5 yields
    // VALUE_UNKNOWN.
    switch (coupledType) {
      case VALUE_TYPE:
        return "VALUE_TYPE";
      case VALUE_DATATYPE:
        return "VALUE_DATATYPE";
      case VALUE_DATATYPE_PROPERTIES:
        return "VALUE_DATATYPE_PROPERTIES";
      case VALUE_INSTANCE_PROPERTIES:
        return "VALUE_INSTANCE_PROPERTIES";
      case VALUE_LATEST_TYPE_ID:
        return "VALUE_LATEST_TYPE_ID";
      case VALUE_LATEST_VERSION_TYPE_ID:
        return "VALUE_LATEST_VERSION_TYPE_ID";
      default:
        return "VALUE_UNKNOWN";
    }
  }

  @Override
  public String toString() {
    // Prints all six slots in index order, marking absent ones [unspecified]. For example, with
    // only VALUE_TYPE set, the output is the type entry followed by five [unspecified] markers.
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
