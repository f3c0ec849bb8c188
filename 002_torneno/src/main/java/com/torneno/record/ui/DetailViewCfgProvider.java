package com.torneno.record.ui;

/**
 * Gives the configuration of the detail views of records.
 */
public interface DetailViewCfgProvider {
}
