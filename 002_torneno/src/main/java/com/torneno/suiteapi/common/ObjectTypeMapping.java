package com.torneno.suiteapi.common;

/**
 * The kinds of object a LocalObject names. People (groups, users, e-mail addresses), process
 * objects and collaboration objects (documents, folders) each number from their own base.
 */
public final class ObjectTypeMapping {

  private static final int PERSONALIZATION_BASE = 4096;
  private static final int BPM_BASE = 8192;
  private static final int COLLABORATION_BASE = 12288;

  public static final int TYPE_GROUP = PERSONALIZATION_BASE;
  public static final int TYPE_USER = PERSONALIZATION_BASE + 1;
  public static final int TYPE_EMAIL_ADDRESS = PERSONALIZATION_BASE + 2;

  public static final int TYPE_BPM_PROCESS_MODEL = BPM_BASE;
  public static final int TYPE_BPM_PROCESS = BPM_BASE + 1;

  public static final int TYPE_DOCUMENT = COLLABORATION_BASE;
  public static final int TYPE_FOLDER = COLLABORATION_BASE + 1;

  private ObjectTypeMapping() {
  }
}
