/*
 * Seeds a DefaultThunk's type provider with the system XSD datatypes and optional extra types; the
 * parent constructor then adds the built-in types.
 */
package com.torneno.environments.core;

import com.torneno.core.type.PortableDatatype;

import java.util.ArrayList;
import java.util.List;

/**
 * A default thunk with the XSD and Appian system types available
 */
public class DefaultThunkWithSystemCdts extends DefaultThunk {

  public DefaultThunkWithSystemCdts() {
    super(new BasicThunkTypeProvider(combineDatatypeLists(null)));
  }

  public DefaultThunkWithSystemCdts(List<PortableDatatype> additionalTypes) {
    super(new BasicThunkTypeProvider(combineDatatypeLists(additionalTypes)));
  }

  private static List<PortableDatatype> combineDatatypeLists(List<PortableDatatype> additionalTypes) {
    List<PortableDatatype> types = new ArrayList<>();
    // System types are added first, and the provider keeps the first datatype seen for each id, so
    // an extra type that reuses a system id is ignored.
    types.addAll(new SystemTypesXsdProvider().getXsdDatatypes());
    if (additionalTypes != null) {
      types.addAll(additionalTypes);
    }
    return types;
  }
}
