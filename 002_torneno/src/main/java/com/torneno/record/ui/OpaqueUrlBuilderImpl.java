/*
 * Turns task, process model and content ids into opaque url text and back. Each id is written as a
 * kind tag, a colon and the id's text, then encrypted url safe with the cryptographer of the
 * opaque url key. Decrypting checks the tag, so text made for one kind is refused as another.
 * Content ids carry a version, and a null version is written as the text null and read back as
 * null.
 */
package com.torneno.record.ui;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;

/**
 * Makes ids opaque by encrypting a tagged text form of them, url safe, with the key for opaque
 * urls. Making an id transparent decrypts the text and checks its tag.
 */
public class OpaqueUrlBuilderImpl implements OpaqueUrlBuilder {

  /**
   * A content uuid may hold this separator, so the uuid is written last and its split is capped at
   * three parts.
   */
  private static final String SEPARATOR = ":";
  private static final String TASK = "t";
  private static final String PROCESS_MODEL = "pm";
  private static final String CONTENT = "c";
  private static final String CONTENT_UUID = "cu";

  /**
   * A content id with the version asked for.
   */
  public static final class ContentIdentifierTuple {
    public final Long contentId;
    public final Integer versionId;

    public ContentIdentifierTuple(Long contentId, Integer versionId) {
      this.contentId = contentId;
      this.versionId = versionId;
    }
  }

  private final KeyStoreConfig keyStoreConfig;

  public OpaqueUrlBuilderImpl(KeyStoreConfig keyStoreConfig) {
    this.keyStoreConfig = keyStoreConfig;
  }

  @Override
  public String makeTaskIdOpaque(long taskId) throws Exception {
    return encrypt(TASK, String.valueOf(taskId));
  }

  @Override
  public String makeProcessModelIdOpaque(Long processModelId) throws Exception {
    return encrypt(PROCESS_MODEL, String.valueOf(processModelId));
  }

  @Override
  public String makeContentIdOpaque(Long contentId, Integer contentVersion) throws Exception {
    return encrypt(CONTENT, contentId + SEPARATOR + contentVersion);
  }

  @Override
  public ContentIdentifierTuple makeContentUrlTransparent(String opaqueId) throws Exception {
    String[] parts = decrypt(CONTENT, opaqueId).split(SEPARATOR, 2);
    // Example: id 42 with no version is encrypted from c:42:null; decrypting leaves 42:null, which
    // is read back as id 42 and a null version.
    return new ContentIdentifierTuple(Long.valueOf(parts[0]), "null".equals(parts[1]) ? null : Integer.valueOf(parts[1]));
  }

  @Override
  public String makeContentUuidWithTypeOpaque(ContentUuidWithType contentUuidWithType) throws Exception {
    return encrypt(CONTENT_UUID, contentUuidWithType.getContentType().name() + SEPARATOR + contentUuidWithType.getVersionId()
        + SEPARATOR + contentUuidWithType.getContentUuid());
  }

  @Override
  public ContentUuidWithType makeContentUuidWithTypeTransparent(String opaqueId) throws Exception {
    // The uuid comes last, so a uuid holding the separator is kept whole.
    String[] parts = decrypt(CONTENT_UUID, opaqueId).split(SEPARATOR, 3);
    return new ContentUuidWithType(ContentUuidWithType.ContentType.valueOf(parts[0]), parts[2],
        "null".equals(parts[1]) ? null : Integer.valueOf(parts[1]));
  }

  private String encrypt(String tag, String id) throws Exception {
    return getCryptographer().encrypt(tag + SEPARATOR + id, true);
  }

  private String decrypt(String tag, String opaqueId) throws Exception {
    String text = getCryptographer().decrypt(opaqueId, true);
    // Example: the text cu:RULE:3:abc passes for the cu tag but not for the c tag, since it does
    // not start with c and a colon.
    if (!text.startsWith(tag + SEPARATOR)) {
      throw new IllegalArgumentException("Not an opaque id of this kind: " + opaqueId);
    }
    return text.substring(tag.length() + SEPARATOR.length());
  }

  private Cryptographer getCryptographer() {
    // The cryptographer is asked for on each call rather than kept in a field.
    return keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.OPAQUE_URL);
  }
}
