/*
 * Pairs the interface with a nested implementation built from a RecordService and a
 * RelatedActionsProviderFactory. Both must exist before it, since the constructor takes them.
 */
package com.torneno.record;

import com.torneno.record.data.RecordService;
import com.torneno.record.data.RelatedActionsProviderFactory;

/**
 * Gives the related actions of a record type.
 */
public interface RelatedActionsProviderByType {

  class RelatedActionsProviderByTypeImpl implements RelatedActionsProviderByType {
    private final RecordService recordService;
    private final RelatedActionsProviderFactory relatedActionsProviderFactory;

    /**
     * Stores both arguments as given, without checking for null.
     */
    public RelatedActionsProviderByTypeImpl(RecordService recordService, RelatedActionsProviderFactory relatedActionsProviderFactory) {
      this.recordService = recordService;
      this.relatedActionsProviderFactory = relatedActionsProviderFactory;
    }
  }
}
