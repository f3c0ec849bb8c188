/*
 * Singleton accessor for record icons whose names are the RecordIconOption constants and whose
 * UUIDs use the ICON_RECORD prefix, with the map built once when INSTANCE is constructed.
 */
package com.torneno.core.expr.fn.systemicons.iconaccessor;

import com.torneno.core.expr.portable.cdt.RecordIconOption;

public final class RecordIconAccessor extends SimpleIconAccessor<RecordIconOption> {

  private static final String INDICATOR_PREFIX = "ICON_RECORD";
  private static final RecordIconAccessor INSTANCE = new RecordIconAccessor();

  public static RecordIconAccessor getInstance() {
    return INSTANCE;
  }

  private RecordIconAccessor() {
    super(RecordIconOption.class, INDICATOR_PREFIX);
  }

}
