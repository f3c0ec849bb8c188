/*
 * Holds seven precomputed validation facts about one XSD element and turns them into a dictionary
 * for the datatype designer grid. Instances are created by XsdElementRecordAdapter.getGridData and
 * never change after construction. getDictionary can be called any number of times and builds a
 * new dictionary each time.
 */
package com.torneno.core.expr.fn.dtd;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;

class XsdElementGridDataAdapter {

  private final boolean nameHasValidCharacters;
  private final boolean nameIsUnique;
  private final int nameLength;
  private final boolean typeIsDeactivated;
  private final boolean typeHasActiveVersion;
  private final int typeMostRecentVersion;
  private final boolean hasValidPrimaryKeyConfiguration;

  public XsdElementGridDataAdapter(boolean nameHasValidCharacters, boolean nameIsUnique, int nameLength, boolean typeIsDeactivated,
      boolean typeHasActiveVersion, int typeMostRecentVersion, boolean hasValidPrimaryKeyConfiguration) {
    this.nameHasValidCharacters = nameHasValidCharacters;
    this.nameIsUnique = nameIsUnique;
    this.nameLength = nameLength;
    this.typeIsDeactivated = typeIsDeactivated;
    this.typeHasActiveVersion = typeHasActiveVersion;
    this.typeMostRecentVersion = typeMostRecentVersion;
    this.hasValidPrimaryKeyConfiguration = hasValidPrimaryKeyConfiguration;
  }

  /**
   * Each key matches its field name; booleans become BOOLEAN values and counts become INTEGER
   * values.
   */
  public Dictionary getDictionary() {
    return DictionaryBuilder.builder()
        .add("nameHasValidCharacters", booleanValue(nameHasValidCharacters))
        .add("nameIsUnique", booleanValue(nameIsUnique))
        .add("nameLength", intValue(nameLength))
        .add("typeIsDeactivated", booleanValue(typeIsDeactivated))
        .add("typeHasActiveVersion", booleanValue(typeHasActiveVersion))
        .add("typeMostRecentVersion", intValue(typeMostRecentVersion))
        .add("hasValidPrimaryKeyConfiguration", booleanValue(hasValidPrimaryKeyConfiguration))
        .build();
  }

  /**
   * Booleans are carried as integer-backed values, mapped through the BOOLEAN_TRUE and
   * BOOLEAN_FALSE constants rather than stored as a Java boolean.
   */
  private Value<Integer> booleanValue(boolean b) {
    return Type.BOOLEAN.valueOf(b ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }

  private Value<Integer> intValue(int i) {
    return Type.INTEGER.valueOf(i);
  }

}
