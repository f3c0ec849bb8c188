/*
 * An empty implementation of the record uri generator interface.
 */
package com.torneno.record.ui;

public class TempoUriGeneratorImpl implements TempoUriGenerator {
}
