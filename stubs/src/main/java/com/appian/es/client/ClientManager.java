package com.appian.es.client;

import java.io.Closeable;

import org.elasticsearch.client.Client;

/**
 * Stands in for the maker's search client holder (com.appian.es.client.ClientManager): hands out
 * one search server client and closes it.
 */
public interface ClientManager extends ClientProvider, Closeable {
  @Override
  Client get();
}
