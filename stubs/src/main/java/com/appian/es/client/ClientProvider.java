package com.appian.es.client;

import org.elasticsearch.client.Client;

/**
 * Stands in for the maker's search client supplier (com.appian.es.client.ClientProvider): gives
 * the client to talk to the search servers with.
 */
public interface ClientProvider {
  Client get();
}
