package com.torneno.type.cdt;

import com.torneno.type.ExtendedDataTypeProvider;

/**
 * Holds the type service through which the system types of this package are resolved. The web
 * application sets it when it starts.
 */
public final class ObjectFactory {

  private static volatile ExtendedDataTypeProvider datatypeProvider;

  private ObjectFactory() {
  }

  public static void setDatatypeProvider(ExtendedDataTypeProvider provider) {
    datatypeProvider = provider;
  }

  public static ExtendedDataTypeProvider getDatatypeProvider() {
    return datatypeProvider;
  }
}
