/*
 * Shares one lazily opened Lucene IndexWriter on a file-system directory among callers by
 * reference counting. acquire opens the writer if none is open and increments the count; release
 * decrements it and, only when unlockSearchIndexWhenUnused is set, closes the writer at zero so a
 * later acquire reopens it. close shuts the writer whatever the count and marks the manager
 * closed, after which acquire and release throw IllegalStateException. The count and writer are
 * read and changed only inside synchronized methods.
 */
package com.torneno.common.lucene;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

public class IndexWriterManager implements Closeable {
    private final static Logger LOG = Logger.getLogger(IndexWriterManager.class);

    private final Directory dir;

    private final String canonicalIndexDirPath;

    private final Version luceneVersion;

    private final Analyzer luceneAnalyzer;

    private final boolean unlockSearchIndexWhenUnused;

    /**
     * Number of acquire calls not yet matched by release; release never takes it below zero.
     */
    private int referenceCount;

    /**
     * Null until the first acquire, and null again after release or close shuts the writer.
     */
    private IndexWriter indexWriter;

    private boolean isClosed;

    IndexWriterManager(FSDirectory dir, Version luceneVersion, Analyzer luceneAnalyzer,
                                 boolean unlockSearchIndexWhenUnused) throws IOException {
        this.dir = dir;
        // Resolved once so that log lines and toString show an absolute path; resolving it can
        // make the constructor throw IOException.
        this.canonicalIndexDirPath = dir.getDirectory().getCanonicalPath();
        this.luceneVersion  = luceneVersion;
        this.luceneAnalyzer = luceneAnalyzer;
        this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;
        referenceCount = 0;
        isClosed = false;
    }

    public boolean isUnlockSearchIndexWhenUnused() {
        return unlockSearchIndexWhenUnused;
    }

    public synchronized IndexWriter acquire() throws CorruptIndexException,
        LockObtainFailedException, IOException {
        checkNotClosed();
        if(indexWriter == null) {
            logMessage("Opening IndexWriter at " + canonicalIndexDirPath);
            IndexWriterConfig iwCfg = new IndexWriterConfig(luceneVersion, luceneAnalyzer);
            indexWriter = new IndexWriter(dir, iwCfg);
            LOG.info("Opened IndexWriter at " + canonicalIndexDirPath);
        }
        referenceCount++;
        return indexWriter;
    }

    public synchronized void release() throws CorruptIndexException, IOException {
        checkNotClosed();
        if(referenceCount > 0) referenceCount--;
        // With the flag off, the writer stays open between uses until close. With it on, two
        // acquires then two releases take the count 2, 1, 0, and the writer is closed at zero,
        // which frees the directory's write lock until the next acquire.
        if(unlockSearchIndexWhenUnused && referenceCount == 0) {
            logMessage("Closing IndexWriter at " + canonicalIndexDirPath);
            indexWriter.close();
            indexWriter = null;
            LOG.info("Closed IndexWriter at " + canonicalIndexDirPath);
        }
    }

    @Override
    public synchronized void close() throws CorruptIndexException, IOException {
        if(indexWriter != null) {
            // Holders are not waited for, so any of them still using the returned writer will find
            // it closed.
            if(referenceCount > 0) {
                LOG.warn("Close invoked on IndexWriter that's still in use: " +
                    canonicalIndexDirPath);
            }
            logMessage("Closing IndexWriter at " + canonicalIndexDirPath);
            indexWriter.close();
            indexWriter = null;
            LOG.info("Closed IndexWriter at " + canonicalIndexDirPath);
        }
        isClosed = true;
    }

    private void checkNotClosed() {
        if(isClosed) {
            throw new IllegalStateException("Attempt to use IndexWriterManager " +
                "after already closed: " + this);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IndexWriterManager[");
        if(isClosed) {
            sb.append("CLOSED, ");
        }
        sb.append("dirPath=").append(canonicalIndexDirPath);
        sb.append(", dirClass=").append(dir.getClass().getName());
        sb.append(", unlockSearchIndexWhenUnused=").append(unlockSearchIndexWhenUnused);
        sb.append(", referenceCount=").append(referenceCount);
        sb.append(", indexWriter=").append(indexWriter);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Carries the caller's stack into debug log entries; it is never thrown.
     */
    private static class StackTrace extends Exception {}

    private static void logMessage(String message) {
        // At DEBUG the message is logged with a StackTrace so the output shows which call path
        // opened or closed the writer; at INFO only the message is logged.
        if(LOG.isDebugEnabled()) {
            LOG.debug(message, new StackTrace());
        }
        else if(LOG.isInfoEnabled()) {
            LOG.info(message);
        }
    }
}
