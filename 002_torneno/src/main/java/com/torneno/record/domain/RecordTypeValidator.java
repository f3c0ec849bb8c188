package com.torneno.record.domain;

/**
 * Checks record types before the record type service keeps them.
 */
public class RecordTypeValidator {
}
