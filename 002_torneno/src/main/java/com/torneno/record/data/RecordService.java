/*
 * Pairs the interface with a nested implementation that keeps five collaborators. Two are this
 * program's factories: RecordDataSourceFactory and ListViewDataSourceFactory, and the second
 * itself takes the first, so both exist before this. RecordBindingProviderFactoryImpl and
 * RelatedActionsProviderByTypeImpl take a RecordService in turn.
 */
package com.torneno.record.data;

import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.refs.RecordReferenceConverter;

/**
 * Reads records.
 */
public interface RecordService {

  class RecordServiceImpl implements RecordService {
    private final RecordTypeService recordTypeService;
    private final TypeService typeService;
    private final RecordDataSourceFactory recordDataSourceFactory;
    private final ListViewDataSourceFactory listViewDataSourceFactory;
    private final RecordReferenceConverter recordReferenceConverter;

    /**
     * Stores each argument as given, without checking for null.
     */
    public RecordServiceImpl(RecordTypeService recordTypeService, TypeService typeService, RecordDataSourceFactory recordDataSourceFactory, ListViewDataSourceFactory listViewDataSourceFactory, RecordReferenceConverter recordReferenceConverter) {
      this.recordTypeService = recordTypeService;
      this.typeService = typeService;
      this.recordDataSourceFactory = recordDataSourceFactory;
      this.listViewDataSourceFactory = listViewDataSourceFactory;
      this.recordReferenceConverter = recordReferenceConverter;
    }
  }
}
