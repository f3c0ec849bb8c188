package com.torneno.common.lucene;

import com.torneno.common.search.EntityMetadata;

import org.apache.lucene.document.Document;

/**
 * A bridge that translates between a Java object and a Lucene {@code Document}. Specific implementations are responsible for determining what fields will be
 * used to index and search on a particular object type (e.g. {@code Product} or {@code Folder}).
 * 
 */
public interface LuceneBridge<T> {

  /**
   * 
   * Uses an object and attempts to persist its properties to the Lucene document
   * 
   * @param o Object to be persisted in Lucene
   * @param document Lucene Document container where values are persisted
   */
  void set(T o, Document document);

  /**
   * @return an instance of {@link EntityMetadata} to describe the objects managed by this bridge
   */
  EntityMetadata getEntityMetadata();
}
