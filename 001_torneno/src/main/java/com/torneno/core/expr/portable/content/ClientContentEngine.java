package com.torneno.core.expr.portable.content;

import com.torneno.core.Constants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressFBWarnings(value = { "PREDICTABLE_RANDOM" }, justification = "Random values are not used in a security context")
public class ClientContentEngine {

  private final Map<String, List<Integer>> formToDocIds = new HashMap<>();
  private final Map<Integer, Map<String, Object>> docIdToFileMetadata = new HashMap<>();
  // Maps content ID to a map from version to opaque ID.
  private final Map<Long, Map<Integer, String>> docIdToVersionMap = new HashMap<>();

  private static final int MAX_DOC_ID_GENERATION_ATTEMPTS = 10;

  public final Map<String, Object> getFileMetadata(int docId) {
    return docIdToFileMetadata.get(docId);
  }

  @SuppressFBWarnings("PREDICTABLE_RANDOM")
  private Random random = new Random();

  public void addOpaqueIdMapping(Long contentId, Integer contentVersion, String opaqueId) {
    Map<Integer, String> versionMap = docIdToVersionMap.computeIfAbsent(contentId, k -> new HashMap<>());
    versionMap.put(contentVersion, opaqueId);
  }

  public String getOpaqueId(Long contentId, Integer version) {
    Map<Integer, String> document = docIdToVersionMap.get(contentId);
    if (document == null) {
      return null;
    }
    // A null version looks up Constants.VERSION_CURRENT. An unknown content ID gives null.
    return document.get(version == null ? Constants.VERSION_CURRENT : version);
  }

  /**
   * Store form data file metadata map under a newly generated document ID.
   *
   * @param offlineFormUuid the unique identifier for the form
   * @param fileMetaData the file metadata
   * @return the document ID for the content
   */
  public int storeFormFileMetadata(String offlineFormUuid, Map<String, Object> fileMetaData) {
    int docId = generateDocId();
    storeFormFileMetadata(offlineFormUuid, docId, fileMetaData);
    return docId;
  }

  /**
   * Store form data file metadata content under the given document IDs, which must not already exist.
   *
   * @param offlineFormUuid the unique identifier for the form
   * @param fileMetadataMap map of document IDs to file metadata content
   */
  public void storeFormFileMetadataContent(String offlineFormUuid, Map<Integer, Map<String, Object>> fileMetadataMap) {
    fileMetadataMap.forEach((docId, map) -> {
      // Each entry is checked as it is stored, so entries processed before a clashing ID remain
      // stored when the exception is thrown.
      if (docIdToFileMetadata.containsKey(docId)) {
        throw new IllegalStateException("Unable to import file metadata for document with ID " + docId
            + ": a document with this ID already exists");
      }
      storeFormFileMetadata(offlineFormUuid, docId, map);
    });
  }

  /**
   * Adds the given set of file metadata under the given form and document ID.
   *
   * @param offlineFormUuid the unique identifier for the form
   * @param docId the document ID for the attachment data
   * @param fileMetaData the attachment metadata
   */
  private void storeFormFileMetadata(String offlineFormUuid, Integer docId, Map<String, Object> fileMetaData) {
    formToDocIds.computeIfAbsent(offlineFormUuid, key -> new ArrayList<>()).add(docId);
    docIdToFileMetadata.put(docId, fileMetaData);
  }

  /**
   * Clear all file metadata for the given form UUID.
   */
  public void clearStoredFileMetadataForForm(String offlineFormUuid) {
    // Only documents listed under this form are removed. Opaque ID mappings are left untouched.
    List<Integer> idsForForm = formToDocIds.remove(offlineFormUuid);
    if (idsForForm == null) {
      return;
    }
    for (Integer docId: idsForForm) {
      docIdToFileMetadata.remove(docId);
    }
  }

  public List getFormDocIds(String offlineFormUuid) {
    // Returns the stored list itself, not a copy, or null for an unknown form.
    return formToDocIds.get(offlineFormUuid);
  }

  /**
   * Clears all data for all active forms.
   */
  public void clearAllFileMetadata() {
    formToDocIds.clear();
    docIdToFileMetadata.clear();
    // Unlike clearing a single form, this also drops the opaque ID mappings.
    docIdToVersionMap.clear();
  }

  /**
   * Set the random generator to be used when generating document IDs for files.
   * @param random A random generator
   */
  public void setRandomGenerator(Random random) {
    // Replacing the generator, for example with a seeded Random, makes the generated document IDs
    // repeatable.
    this.random = random;
  }

  private int generateDocId() {
    int tryCount = 0;
    do {
      // nextInt(Integer.MAX_VALUE) yields 0..Integer.MAX_VALUE-1, so IDs are never negative. Only
      // clashes with stored metadata are retried, and after MAX_DOC_ID_GENERATION_ATTEMPTS clashes
      // the method throws.
      int docId = random.nextInt(Integer.MAX_VALUE);
      if (!docIdToFileMetadata.containsKey(docId)) {
        return docId;
      }
    } while (++tryCount != MAX_DOC_ID_GENERATION_ATTEMPTS);
    throw new RuntimeException("Unable to generate new document ID after "
        + MAX_DOC_ID_GENERATION_ATTEMPTS + " tries");
  }
}
