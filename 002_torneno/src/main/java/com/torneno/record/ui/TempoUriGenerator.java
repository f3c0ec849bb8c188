package com.torneno.record.ui;

/**
 * Makes the uris of records.
 */
public interface TempoUriGenerator {
}
