/*
 * Pairs the interface with a nested implementation built from a TypeService, a
 * ServiceContextProvider and a RecordDataSourceFactory. The last must be built first, and
 * RecordServiceImpl then takes this factory.
 */
package com.torneno.record.data;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;

/**
 * Makes the data sources of record list views.
 */
public interface ListViewDataSourceFactory {

  class ListViewDataSourceFactoryImpl implements ListViewDataSourceFactory {
    private final TypeService typeService;
    private final ServiceContextProvider serviceContextProvider;
    private final RecordDataSourceFactory recordDataSourceFactory;

    public ListViewDataSourceFactoryImpl(TypeService typeService, ServiceContextProvider serviceContextProvider, RecordDataSourceFactory recordDataSourceFactory) {
      this.typeService = typeService;
      this.serviceContextProvider = serviceContextProvider;
      this.recordDataSourceFactory = recordDataSourceFactory;
    }
  }
}
