/*
 * Pairs the interface with a nested implementation that keeps four services given to its
 * constructor. Both ListViewDataSourceFactoryImpl and RecordServiceImpl take a
 * RecordDataSourceFactory, so it has to be built before either of them.
 */
package com.torneno.record.data;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.type.ExtendedTypeService;

/**
 * Makes the data sources of records.
 */
public interface RecordDataSourceFactory {

  class RecordDataSourceFactoryImpl implements RecordDataSourceFactory {
    private final ServiceContextProvider serviceContextProvider;
    private final LegacyServiceProvider legacyServiceProvider;
    private final ExtendedTypeService extendedTypeService;
    private final ProcessDesignService processDesignService;

    /**
     * Stores each argument as given, without checking for null.
     */
    public RecordDataSourceFactoryImpl(ServiceContextProvider serviceContextProvider, LegacyServiceProvider legacyServiceProvider, ExtendedTypeService extendedTypeService, ProcessDesignService processDesignService) {
      this.serviceContextProvider = serviceContextProvider;
      this.legacyServiceProvider = legacyServiceProvider;
      this.extendedTypeService = extendedTypeService;
      this.processDesignService = processDesignService;
    }
  }
}
