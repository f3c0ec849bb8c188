package com.appian.dl.repo.es;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.es.client.ClientManager;
import com.torneno.suiteapi.type.Datatype;

import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.ImmutableSettings;

/**
 * Stands in for the maker's search server repository (com.appian.dl.repo.es.CdtRepoEsImpl): the
 * documents live in one index of the search server.
 */
public class CdtRepoEsImpl implements CdtRepo {
  private final String indexName;
  private final int numShards;
  private final ClientManager clientManager;

  public CdtRepoEsImpl(String indexName, int numShards, ClientManager clientManager) {
    this.indexName = indexName;
    this.numShards = numShards;
    this.clientManager = clientManager;
  }

  /**
   * Creates the index with its number of shards when the search server does not have it yet.
   */
  @Override
  public void initialize(Schema<Datatype> schema) {
    IndicesAdminClient indices = clientManager.get().admin().indices();
    if (!indices.prepareExists(indexName).get().isExists()) {
      indices.prepareCreate(indexName)
          .setSettings(ImmutableSettings.builder().put("number_of_shards", numShards).build())
          .get();
    }
  }

  public String getIndexName() {
    return indexName;
  }
}
