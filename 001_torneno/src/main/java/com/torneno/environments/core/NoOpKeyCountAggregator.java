/*
 * Ignores every key and returns itself, so calls can be chained.
 */
package com.torneno.environments.core;

public class NoOpKeyCountAggregator implements KeyCountAggregator {

    @Override
    public KeyCountAggregator count(final String key) {
        return this;
    }
}
