/*
 * Keeps one cached FSDirectory, IndexWriterManager and SearcherManager per index key, each index
 * living in a subdirectory named by the key under the base search path. Asking for either manager
 * first gets or opens the key's directory and writes an empty index there if none exists, so a
 * searcher can always be opened. The writer and searcher managers of a key share that one
 * directory instance. dropIndex closes a key's entries and overwrites the index with an empty one.
 * close shuts everything down in the order searchers, writers, directories. All cache access is
 * synchronized on this instance.
 */
package com.torneno.common.lucene;

import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

class LuceneManager implements Closeable {
  private static final Logger LOG = Logger.getLogger(LuceneManager.class);
  private final String searchIndexDirPath;
  private final Version luceneVersion;
  private final Analyzer luceneAnalyzer;
  /**
   * One open directory per key; getIndexWriterManager and getSearcherManager both take it from
   * here, so a key never has two directory instances open at once.
   */
  @VisibleForTesting
  final Map<String, FSDirectory> directories;
  @VisibleForTesting
  final Map<String, IndexWriterManager> indexWriterManagers;
  @VisibleForTesting
  final Map<String, SearcherManager> searcherManagers;
  /**
   * Passed to every IndexWriterManager created here; it also makes each cached getSearcherManager
   * lookup refresh first.
   */
  private final boolean unlockSearchIndexWhenUnused;
  /**
   * Guarded by this; set only once close has closed every cached entry.
   */
  private boolean isClosed;

  public LuceneManager(String searchIndexDirectoryPath, Version luceneVersion, Analyzer luceneAnalyzer, boolean unlockSearchIndexWhenUnused) {
    directories = new HashMap<String, FSDirectory>();
    indexWriterManagers = new HashMap<String, IndexWriterManager>();
    searcherManagers = new HashMap<String, SearcherManager>();
    searchIndexDirPath = searchIndexDirectoryPath;
    this.luceneVersion = luceneVersion;
    this.luceneAnalyzer = luceneAnalyzer;
    this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;
    this.isClosed = false;
  }

  /**
   * Runs on every public entry point except close and isIndexLocked, and throws once close has
   * completed.
   */
  private void checkNotClosed() {
    synchronized (this) {
      if (isClosed) {
        throw new IllegalStateException("Attempt to use LuceneManager after already closed: " + this);
      }
    }
  }

  // Initialize an index for future re-use. After this method finishes it should be certain not only that the
  // index is open and ready, but that SearcherManager and IndexWriterManager objects are cached.
  public void initialize(String indexKey) throws IOException {
    synchronized (this) {
      checkNotClosed();

      IndexWriterManager iwm = getIndexWriterManager(indexKey);
      // An acquire must always be matched by a release, as must the searcher taken from the
      // SearcherManager below.
      iwm.acquire();
      iwm.release();

      SearcherManager sm = getSearcherManager(indexKey);
      IndexSearcher is = sm.acquire();
      sm.release(is);
    }
  }

  /**
   * The check runs before the lock is taken, so a close racing with this call can still slip
   * through until the lock is held.
   */
  public SearcherManager getSearcherManager(String indexKey) throws IOException {
    checkNotClosed();
    synchronized (this) {
      SearcherManager sm = searcherManagers.get(indexKey);
      if (sm != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("[" + indexKey + "] Got cached SearcherManager.");
        }
        // With the flag set, callers get a manager that has already been asked to pick up the
        // latest commit; otherwise refreshing is left to maybeRefreshSearcherManager.
        if (unlockSearchIndexWhenUnused) {
          sm.maybeRefresh();
        }
        return sm;
      }

      LOG.debug("[" + indexKey + "] No cached SearcherManager.");
      Directory dir = getDirectory(indexKey);
      // Opening a SearcherManager on a directory with no commit fails, hence the empty index.
      ensureIndexExists(indexKey, dir);

      LOG.debug("[" + indexKey + "] Creating new SearcherManager and adding to cache.");
      // A null SearcherFactory yields plain default IndexSearchers.
      sm = new SearcherManager(dir, null);
      searcherManagers.put(indexKey, sm);

      return sm;
    }
  }

  public IndexWriterManager getIndexWriterManager(String indexKey) throws IOException {
    checkNotClosed();
    synchronized (this) {
      IndexWriterManager iwm = indexWriterManagers.get(indexKey);
      if (iwm != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("[" + indexKey + "] Got cached IndexWriterManager.");
        }
        return iwm;
      }

      LOG.debug("[" + indexKey + "] No cached IndexWriterManager.");
      FSDirectory dir = getDirectory(indexKey);
      ensureIndexExists(indexKey, dir);

      LOG.debug("[" + indexKey + "] Creating new IndexWriterManager and adding to cache.");
      iwm = new IndexWriterManager(dir, luceneVersion, luceneAnalyzer, unlockSearchIndexWhenUnused);
      indexWriterManagers.put(indexKey, iwm);

      return iwm;
    }
  }

  // When the index does not exist, a new empty one is created with this manager's Lucene version and analyzer.
  private void ensureIndexExists(String indexKey, Directory dir) throws CorruptIndexException, LockObtainFailedException, IOException {
    LOG.debug("[" + indexKey + "] Checking if index exists.");
    if (!DirectoryReader.indexExists(dir)) {
      createEmptyIndex(indexKey, dir);
    }
  }

  /**
   * An open-and-close with OpenMode.CREATE commits an index with no documents, which also wipes an
   * existing index; dropIndex relies on that.
   */
  private void createEmptyIndex(String indexKey, Directory dir) throws CorruptIndexException, LockObtainFailedException, IOException {
    LOG.debug("[" + indexKey + "] Creating empty index.");
    // CREATE will create a new (empty) index or overwrite an existing one.
    // CREATE_OR_APPEND will just use the existing index if there is one (even if it's corrupt).
    IndexWriterConfig iwc = new IndexWriterConfig(luceneVersion, luceneAnalyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    IndexWriter iw = new IndexWriter(dir, iwc);
    LOG.debug("[" + indexKey + "] Empty index created. Closing IndexWriter.");
    // Closing commits the empty index and releases the write lock, so the managers can open it
    // afterwards.
    iw.close();
  }

  /**
   * Searchers close before the writer and both before the directory, so nothing is left reading or
   * writing it. The directory is closed and not cached again, so the next getSearcherManager("a")
   * after dropIndex("a") rebuilds all three entries.
   */
  public void dropIndex(String indexKey) throws IOException {
    checkNotClosed();
    synchronized (this) {
      SearcherManager sm = searcherManagers.remove(indexKey);
      if (sm != null) {
        LOG.debug("[" + indexKey + "] Closing SearcherManager.");
        sm.close();
      }

      IndexWriterManager iwm = indexWriterManagers.remove(indexKey);
      if (iwm != null) {
        LOG.debug("[" + indexKey + "] Closing IndexWriterManager.");
        iwm.close();
      }

      FSDirectory dir = directories.remove(indexKey);
      // A key never opened by this manager still gets its index emptied through a freshly opened
      // directory.
      if (dir == null) {
        LOG.debug("[" + indexKey + "] Opening Directory.");
        File indexDirFile = getDirectoryFile(indexKey);
        dir = openDirectory(indexDirFile);
      }

      try {
        createEmptyIndex(indexKey, dir);
      } finally {
        LOG.debug("[" + indexKey + "] Closing Directory.");
        dir.close();
      }
    }
  }

  /**
   * Not checked against close; after close the cache is empty, so every key reports false.
   */
  public boolean isIndexLocked(String indexKey) throws IOException {
    Directory dir;
    synchronized (this) {
      dir = directories.get(indexKey);
    }
    // Without a cached Directory this manager has not opened the index, so it is reported as unlocked.
    if (dir == null) {
      return false;
    }
    return IndexWriter.isLocked(dir);
  }

  /**
   * The lookup is locked but the refresh runs outside the lock, so a slow reopen does not block
   * other callers. With no cached SearcherManager it does nothing and does not create one.
   */
  public void maybeRefreshSearcherManager(String indexKey) throws IOException {
    checkNotClosed();
    SearcherManager sm;
    synchronized (this) {
      sm = searcherManagers.get(indexKey);
    }
    if (sm == null) {
      return;
    }
    sm.maybeRefresh();
  }

  @Override
  public void close() throws CorruptIndexException, IOException {
    synchronized (this) {
      for (Iterator<Map.Entry<String, SearcherManager>> smIter = searcherManagers.entrySet().iterator(); smIter.hasNext();) {
        Map.Entry<String, SearcherManager> entry = smIter.next();
        String indexKey = entry.getKey();
        SearcherManager mgr = entry.getValue();
        LOG.debug("[" + indexKey + "] Closing SearcherManager.");
        mgr.close();
        // Make sure we don't close anything in Map twice if there is an exception somewhere in the middle
        smIter.remove();
      }
      for (Iterator<Map.Entry<String, IndexWriterManager>> iwIter = indexWriterManagers.entrySet().iterator(); iwIter.hasNext();) {
        Map.Entry<String, IndexWriterManager> entry = iwIter.next();
        String indexKey = entry.getKey();
        IndexWriterManager mgr = entry.getValue();
        LOG.debug("[" + indexKey + "] Closing IndexWriterManager.");
        mgr.close();
        iwIter.remove();
      }
      for (Iterator<Map.Entry<String, FSDirectory>> dirIter = directories.entrySet().iterator(); dirIter.hasNext();) {
        Map.Entry<String, FSDirectory> entry = dirIter.next();
        String indexKey = entry.getKey();
        Directory dir = entry.getValue();
        LOG.debug("[" + indexKey + "] Closing Directory.");
        dir.close();
        dirIter.remove();
      }
      // Reached only when every close above succeeded; if one throws, the flag stays false and the
      // maps keep just the unclosed entries, so close can be retried.
      isClosed = true;
    }
  }

  /**
   * Opens the directory only on a cache miss and caches it for later calls.
   */
  private FSDirectory getDirectory(String indexKey) throws IOException {
    checkNotClosed();
    synchronized (this) {
      FSDirectory dir = directories.get(indexKey);
      if (dir != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("[" + indexKey + "] Got cached Directory.");
        }
        return dir;
      }

      LOG.debug("[" + indexKey + "] No cached Directory.");
      File indexDirFile = getDirectoryFile(indexKey);

      LOG.debug("[" + indexKey + "] Creating new Directory and adding to cache. indexDirPath=" + indexDirFile.getCanonicalPath());
      dir = openDirectory(indexDirFile);
      directories.put(indexKey, dir);
      return dir;
    }
  }

  /**
   * Overridable hook; for example, base path "base" and key "users" give base/users.
   */
  protected File getDirectoryFile(String indexKey) throws IOException {
    return new File(searchIndexDirPath, indexKey);
  }

  /**
   * Overridable hook used for both cached and dropIndex-only directories.
   */
  protected FSDirectory openDirectory(File indexDirFile) throws IOException {
    return FSDirectory.open(indexDirFile);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("LuceneManager[");
    if (isClosed) {
      sb.append("CLOSED, ");
    }
    sb.append("searchIndexDirPath=").append(searchIndexDirPath);
    sb.append(", unlockSearchIndexWhenUnused=").append(unlockSearchIndexWhenUnused);
    sb.append("]");
    return sb.toString();
  }
}
