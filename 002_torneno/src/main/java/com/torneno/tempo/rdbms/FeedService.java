/*
 * An empty interface that FeedServiceImpl implements; it declares no methods.
 */
package com.torneno.tempo.rdbms;

public interface FeedService {
}
