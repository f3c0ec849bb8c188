package com.torneno.record.data;

/**
 * Makes the providers of the bindings of records.
 */
public interface RecordBindingProviderFactory {

  class RecordBindingProviderFactoryImpl implements RecordBindingProviderFactory {
    private final RecordService recordService;

    public RecordBindingProviderFactoryImpl(RecordService recordService) {
      this.recordService = recordService;
    }
  }
}
