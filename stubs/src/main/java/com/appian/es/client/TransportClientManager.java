package com.appian.es.client;

import java.net.InetSocketAddress;
import java.util.Set;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

/**
 * Stands in for the maker's transport client holder (com.appian.es.client.TransportClientManager):
 * an Elasticsearch TransportClient joined to the given search servers. The client is made when it
 * is first asked for; if that fails, the next request tries again.
 */
public class TransportClientManager implements ClientManager {
  private final Settings settings;
  private final Set<InetSocketAddress> addresses;
  private TransportClient client;

  /**
   * @param sniff whether the client also finds the other nodes of the cluster by itself
   */
  public TransportClientManager(Settings settings, boolean sniff, Set<InetSocketAddress> addresses) {
    this.settings = ImmutableSettings.builder().put(settings).put("client.transport.sniff", sniff).build();
    this.addresses = addresses;
  }

  @Override
  public synchronized TransportClient get() {
    if (client == null) {
      TransportClient newClient = new TransportClient(settings);
      for (InetSocketAddress address : addresses) {
        newClient.addTransportAddress(new InetSocketTransportAddress(address));
      }
      client = newClient;
    }
    return client;
  }

  @Override
  public synchronized void close() {
    if (client != null) {
      client.close();
      client = null;
    }
  }
}
