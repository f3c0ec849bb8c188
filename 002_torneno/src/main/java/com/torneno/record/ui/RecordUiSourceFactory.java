package com.torneno.record.ui;

/**
 * Makes the sources of record interfaces.
 */
public interface RecordUiSourceFactory {
}
