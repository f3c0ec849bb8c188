/*
 * Immutable set of checks computed for one XSD element, turned into a Dictionary of expression
 * values for a grid row. XsdElementRecordAdapter computes the values and passes them in.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

class XsdElementGridDataAdapter {

  private final boolean nameHasValidCharacters;
  private final boolean nameIsUnique;
  private final int nameLength;
  private final boolean typeIsDeactivated;
  private final boolean typeHasActiveVersion;
  private final int typeMostRecentVersion;
  private final boolean hasValidPrimaryKeyConfiguration;

  public XsdElementGridDataAdapter(boolean nameHasValidCharacters, boolean nameIsUnique,
      int nameLength, boolean typeIsDeactivated, boolean typeHasActiveVersion,
      int typeMostRecentVersion, boolean hasValidPrimaryKeyConfiguration) {
    this.nameHasValidCharacters = nameHasValidCharacters;
    this.nameIsUnique = nameIsUnique;
    this.nameLength = nameLength;
    this.typeIsDeactivated = typeIsDeactivated;
    this.typeHasActiveVersion = typeHasActiveVersion;
    this.typeMostRecentVersion = typeMostRecentVersion;
    this.hasValidPrimaryKeyConfiguration = hasValidPrimaryKeyConfiguration;
  }

  /**
   * Keys match the field names; booleans become BOOLEAN values and counts become INTEGER values.
   */
  public Dictionary getDictionary() {
    return DictionaryBuilder.builder().
        add("nameHasValidCharacters", booleanValue(nameHasValidCharacters)).
        add("nameIsUnique", booleanValue(nameIsUnique)).
        add("nameLength", intValue(nameLength)).
        add("typeIsDeactivated", booleanValue(typeIsDeactivated)).
        add("typeHasActiveVersion", booleanValue(typeHasActiveVersion)).
        add("typeMostRecentVersion", intValue(typeMostRecentVersion)).
        add("hasValidPrimaryKeyConfiguration", booleanValue(hasValidPrimaryKeyConfiguration)).
        build();
  }

  /**
   * Booleans are stored as the BOOLEAN_TRUE or BOOLEAN_FALSE constants in a BOOLEAN-typed value,
   * not as Java booleans.
   */
  private Value<Integer> booleanValue(boolean b) {
    return Type.BOOLEAN.valueOf(b ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  private Value<Integer> intValue(int i) {
    return Type.INTEGER.valueOf(i);
  }

}
