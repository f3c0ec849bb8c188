/*
 * Keeps one Lucene index per entity name and exposes indexing, deletion, commit, size and search
 * through the SearchEngine contract. Each object becomes a Lucene Document through a bridge looked
 * up by its exact runtime class, and writes replace any earlier document with the same id-field
 * value. Writes and commits acquire a writer from the per-entity IndexWriterManager and release it
 * in a finally block. Reads acquire a searcher from the per-entity SearcherManager the same way.
 * Adds and deletes reach searches only after commitChanges commits the writer and asks the manager
 * to refresh its searcher.
 */
package com.torneno.common.lucene;

import com.appian.core.collections.Maps2;
import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineException;
import com.torneno.common.search.SearchResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.util.Version;

public class SearchEngineLuceneImpl implements SearchEngine {

  private final LuceneManager luceneManager;
  /**
   * Entity name to the document field holding its id; that field builds the delete term that turns
   * indexing into a replace.
   */
  private final Map<String, String> entityNameToIdProp;
  /**
   * Keyed by exact class, so an instance of a subclass finds a bridge only if the subclass has its
   * own entry.
   */
  private final Map<Class<?>, LuceneBridge> indexedClassToLuceneBridge;

  public SearchEngineLuceneImpl(String indexerBaseDir, Version luceneVersion, Analyzer luceneAnalyzer,
      boolean unlockSearchIndexWhenUnused, Set<EntityMetadata> indexedEntityMds,
      Map<Class<?>, LuceneBridge> indexedClassToLuceneBridge) {
    this.luceneManager = new LuceneManager(indexerBaseDir, luceneVersion, luceneAnalyzer, unlockSearchIndexWhenUnused);
    // Each metadata entry gives one key (its entity name) and one value (its id property name),
    // and the result is immutable.
    this.entityNameToIdProp = Maps2.newImmutableMap(indexedEntityMds, EntityMetadata.selectEntityName,
        EntityMetadata.selectIdPropName);
    // Stored by reference, so later changes the caller makes to this map affect bridge lookups.
    this.indexedClassToLuceneBridge = indexedClassToLuceneBridge;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + this.luceneManager + "]";
  }

  @Override
  public void initialize(Collection<String> entityNames) {
    try {
      for (String entityName : entityNames) {
        // The loop stops at the first IOException, so entities earlier in the collection remain
        // initialized.
        this.luceneManager.initialize(entityName);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    try {
      this.luceneManager.close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private void addEntityDataToDoc(Object entity, Document doc) {
    Class<?> entityClass = entity.getClass();
    // Get the correct lucene bridge from the map
    @SuppressWarnings("unchecked")
    LuceneBridge<Object> bridge = indexedClassToLuceneBridge.get(entityClass);
    // The bridge writes the entity data into the document's fields
    bridge.set(entity, doc);
  }


  @Override
  public void index(Object obj) throws SearchEngineException {
    // The entity name is the fully qualified class name, e.g. an object of class com.example.Task
    // uses "com.example.Task", which must match the id-map and index keys.
    String entityName = obj.getClass().getName();
    try {

      String idProp = this.entityNameToIdProp.get(entityName);

      IndexWriterManager indexWriterManager = this.luceneManager.getIndexWriterManager(entityName);
      IndexWriter indexWriter = indexWriterManager.acquire();
      try {
        indexHelper(indexWriter, obj, idProp);
      } finally {
        // Released in finally so the writer goes back to its manager even when building or writing
        // the document fails.
        indexWriterManager.release();
      }

    } catch (Exception e) {
      throw new SearchEngineException("Error trying to add object to index. entityName=" + entityName + ", obj=" + obj, e);
    }
  }

  @Override
  public void index(String entityName, List<?> objects) throws SearchEngineException {
    try {
      String idProp = this.entityNameToIdProp.get(entityName);

      IndexWriterManager indexWriterManager = this.luceneManager.getIndexWriterManager(entityName);
      IndexWriter indexWriter = indexWriterManager.acquire();
      try {
        for (Object obj : objects) {
          // If one object fails, documents already passed to the writer stay buffered and become
          // visible at the next commit.
          indexHelper(indexWriter, obj, idProp);
        }
      } finally {
        indexWriterManager.release();
      }

    } catch (Exception e) {
      throw new SearchEngineException("Error trying to add objects to index. entityName=" + entityName + ", objects=" + objects, e);
    }
  }

  /**
   * Replaces by id: bridge fills the document, the first value of the id field builds the delete
   * term, then the document is added. With idProp "id" and value "42", term id:42 is deleted and
   * the new document added. The delete is issued before the add on the same writer, so the new
   * document is not removed by its own term.
   */
  private void indexHelper(IndexWriter writer, Object obj, String idProp) throws IOException {
    Document doc = new Document();
    addEntityDataToDoc(obj, doc);
    writer.deleteDocuments(new Term(idProp, doc.getValues(idProp)[0]));
    writer.addDocument(doc);
  }

  @Override
  public void purge(Object obj) throws SearchEngineException {
    // The document is built only to read its id value; this happens outside the try, so bridge
    // failures propagate without being wrapped.
    Document doc = new Document();
    addEntityDataToDoc(obj, doc);
    String entityName = obj.getClass().getName();
    try {
      IndexWriterManager indexWriterManager = luceneManager.getIndexWriterManager(entityName);
      String idProp = this.entityNameToIdProp.get(entityName);
      IndexWriter indexWriter = indexWriterManager.acquire();
      try {
        // Uses the same term shape as indexHelper, so it matches documents written by index.
        indexWriter.deleteDocuments(new Term(idProp, doc.getValues(idProp)[0]));
      } finally {
        indexWriterManager.release();
      }
    } catch (Exception e) {
      throw new SearchEngineException("Error trying to remove object from index. entityName=" + entityName + ", doc=" + doc, e);
    }
  }

  @Override
  public void purge(String entityName, Collection<? extends Serializable> ids) throws SearchEngineException {
    try {
      IndexWriterManager indexWriterManager = this.luceneManager.getIndexWriterManager(entityName);
      IndexWriter indexWriter = indexWriterManager.acquire();
      try {
        for (Serializable id : ids) {
          String idProp = this.entityNameToIdProp.get(entityName);
          // Ids become terms through toString, so they must match the string the bridge wrote; a
          // Long 42 deletes term value "42".
          String idLuceneValue = id.toString();
          indexWriter.deleteDocuments(new Term(idProp, idLuceneValue));
        }
      } finally {
        indexWriterManager.release();
      }
    } catch (Exception e) {
      throw new SearchEngineException("Error trying to remove objects from index. entityName=" + entityName + ", ids=" + ids, e);
    }
  }

  @Override
  public void drop(String entityName) throws SearchEngineException {
    try {
      this.luceneManager.dropIndex(entityName);
    } catch (Exception e) {
      throw new SearchEngineException("Error trying to remove all objects for entity from index. entityName=" + entityName, e);
    }
  }

  @Override
  public void drop(Collection<String> entityNames) throws SearchEngineException {
    for (String entityName : entityNames) {
      // Stops at the first failing entity; entities dropped before it stay dropped.
      drop(entityName);
    }
  }

  @Override
  public void commitChanges(String entityName) throws SearchEngineException {
    try {
      IndexWriterManager mgr = this.luceneManager.getIndexWriterManager(entityName);
      IndexWriter indexWriter = mgr.acquire();
      try {
        // Commit makes the buffered adds and deletes durable before the searcher refresh below.
        indexWriter.commit();
      } finally {
        mgr.release();
      }

      // Refreshing after the writer is released lets searchers acquired afterwards see the
      // committed changes.
      this.luceneManager.maybeRefreshSearcherManager(entityName);
    } catch (Exception e) {
      throw new SearchEngineException("Error trying to commit changes. entityName=" + entityName, e);
    }
  }

  @Override
  public void commitChanges(Collection<String> entityNames) throws SearchEngineException {
    for (String entityName : entityNames) {
      commitChanges(entityName);
    }
  }

  @Override
  public long getIndexSize(String entityName) throws SearchEngineException {
    try {
      SearcherManager searcherManager = this.luceneManager.getSearcherManager(entityName);
      IndexSearcher searcher = searcherManager.acquire();
      try {
        IndexReader reader = searcher.getIndexReader();
        // numDocs counts live documents in the searcher's current view, so deleted and
        // not-yet-refreshed documents are not included.
        long numDocs = reader.numDocs();
        return numDocs;
      } finally {
        searcherManager.release(searcher);
      }
    } catch (Exception e) {
      throw new SearchEngineException("Error trying to get the index size. entityName=" + entityName, e);
    }
  }

  @Override
  public long getIndexSize(Collection<String> entityNames) throws SearchEngineException {
    long total = 0;
    for (String entityName : entityNames) {
      // Sums per-entity counts; the first failing entity ends the loop with an exception and no
      // partial total.
      total += getIndexSize(entityName);
    }

    return total;
  }

  @Override
  public SearchResult<String> search(String entityName, LuceneQueryData queryData, String targetFieldName) throws SearchEngineException {
    // A batch size of zero returns an empty result without acquiring any searcher.
    if (queryData.getBatchSize() == 0) {
      return SearchResult.emptyResult();
    }

    try {
      SearcherManager mgr = luceneManager.getSearcherManager(entityName);
      IndexSearcher searcher = mgr.acquire();
      try {
        return Queries.search(searcher, queryData, targetFieldName);
      } finally {
        mgr.release(searcher);
      }
    } catch (IOException e) {
      throw new SearchEngineException("Error executing query for \"" + entityName + "\": " + queryData.toString(), e);
    }
  }

}
