package com.torneno.common.search;

import com.torneno.common.lucene.LuceneQueryData;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Search index operations keyed by entity name. Objects passed to the single-entity overloads are
 * indexed or purged without an explicit entity name.
 */
public interface SearchEngine {

  /**
   * Configure the search engine to work with a set of entities.
   * @param entityNames
   */
  void initialize(Collection<String> entityNames);

  /**
   * Clean up state before the engine is discarded/shutdown.
   */
  void close();

  /**
   * @param entity - add/update the index entry
   */
  void index(Object entity) throws SearchEngineException;

  /**
   * @param entityName
   * @param entities - objects to add/update in the index
   */
  void index(String entityName, List<?> entities) throws SearchEngineException;

  /**
   * @param entity - remove the object from the index
   */
  void purge(Object entity) throws SearchEngineException;

  /**
   * @param entityName
   * @param identifiers - keys to purge from index
   */
  void purge(String entityName, Collection<? extends Serializable> identifiers) throws SearchEngineException;

  /**
   * Drops an entire index.
   * @param entityName - the entity name of the index being dropped
   */
  void drop(String entityName) throws SearchEngineException;

  /**
   * Drops all provided indexes.
   * @param entityNames - a list of the entityNames to be dropped
   */
  void drop(Collection<String> entityNames) throws SearchEngineException;

  /**
   * Force changes to be committed to the index.
   * @param entityName - the entity name of the indexes being committed
   */
  void commitChanges(String entityName) throws SearchEngineException;

  /**
   * Force changes to be committed to the index.
   * @param entityNames - a list of entity names for which to commit changes
   */
  void commitChanges(Collection<String> entityNames) throws SearchEngineException;

  /**
   * Return the size of the index.
   * @param entityName - the entity name of the index
   */
  long getIndexSize(String entityName) throws SearchEngineException;

  /**
   *
   * @param entityNames - a list of entity names whose total index sizes will be summed.
   */
  long getIndexSize(Collection<String> entityNames) throws SearchEngineException;

  /**
   * Runs a query string against the index of one entity and returns string results. Facets may be
   * null, as allowed by SearchResult.
   */
  SearchResult<String> search(String entityName, LuceneQueryData queryData, String query) throws SearchEngineException;

}
