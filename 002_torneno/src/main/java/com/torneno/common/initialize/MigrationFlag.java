/*
 * Records how far a named migration has progressed, as a content item holding a VERSION attribute
 * under one shared root folder. The static block finds that folder by uuid and creates it if it is
 * missing. If creating it fails, loading the class fails with IllegalStateException. Each instance
 * finds its item by listing the root folder's children filtered by name, and it uses only the
 * first match. hasMigrationOccurred compares a step with the stored version, setMigrationOccurred
 * creates the item or overwrites its version, and unSetMigrationOccurred deletes it.
 */
package com.torneno.common.initialize;

import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;

/**
 * Migration flag stored in content, used to record which migration steps have already run.
 * Flag has a name and a version. A version is considered migrated once the stored version
 * is greater than or equal to it.
 */
public class MigrationFlag {
  public static final Long MIGRATION_FLAG_ROOT_ID;

  private static final String FOLDER_NAME = "Migration Flags";
  private static final String VERSION_ATTR = "VERSION";

  private final String name;
  private final ContentService contentService;
  private final ContentFilter filter;

  static {
    ContentService contentService = ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext());
    Long migrationFlagRootId = contentService.getIdByUuid("MIGRATION_FLAGS_ROOT_FOLDER");
    if (migrationFlagRootId == null) {
      Folder rootFolder = new MigrationFlagFolder();
      rootFolder.setName(FOLDER_NAME);
      rootFolder.setUuid("MIGRATION_FLAGS_ROOT_FOLDER");
      try {
        migrationFlagRootId = contentService.create(rootFolder, ContentConstants.UNIQUE_NONE);
      } catch (Exception e) {
        throw new IllegalStateException("Could not create Migration Folder.", e);
      }
    }
    // Set once per class load; every flag item is created under this folder.
    MIGRATION_FLAG_ROOT_ID = migrationFlagRootId;
  }

  public MigrationFlag(ContentService contentService, String name) {
    this.name = name;
    this.contentService = contentService;

    this.filter = new ContentFilter(255);
    // The name filter makes the child lookup return only items with this flag's name.
    this.filter.setName(name);
  }

  public MigrationFlag(String name) {
    this(ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext()), name);
  }

  private Content getMigrationFlagContent() throws AppianException {
    Content[] children = contentService.getChildren(MIGRATION_FLAG_ROOT_ID, filter, 0);
    if (children.length == 0) {
      // No item yet means no step has been recorded.
      return null;
    }
    return children[0];
  }

  public boolean hasMigrationOccurred(int version) throws AppianException {
    Content content = getMigrationFlagContent();
    if (content == null) {
      return false;
    }
    Integer contentVersion = (Integer) content.getAttributes().get(VERSION_ATTR);
    if (contentVersion == null) {
      // An item without a VERSION attribute also counts as not migrated.
      return false;
    }
    // A step is done if the stored version is at least that step. For example, with 2 stored,
    // steps 1 and 2 return true and step 3 returns false.
    return version <= contentVersion;
  }

  public void setMigrationOccurred(int version) throws AppianException {
    Content contentFlag = getMigrationFlagContent();
    if (contentFlag == null) {
      contentFlag = new MigrationFlagContent(name, version);
      // The first call creates the item with the given name and version as a child of the root
      // folder.
      contentService.create(contentFlag, ContentConstants.UNIQUE_NONE);
    } else {
      // Later calls overwrite the version without comparing it. Setting 1 after 3 stores 1, so
      // steps 2 and 3 then read as not done.
      contentFlag.getAttributes().put(VERSION_ATTR, version);
      contentService.updateFields(contentFlag, new Integer[]{ ContentConstants.COLUMN_ATTRIBUTES }, ContentConstants.UNIQUE_NONE);
    }
  }

  public void unSetMigrationOccurred() throws AppianException {
    // avoid NPE with null check
    Content flag = getMigrationFlagContent();
    if (flag != null) {
      // Deleting the item resets every step of this flag to not done.
      contentService.delete(flag.getId(), false);
    }
  }

  private static class MigrationFlagFolder extends Folder {
    MigrationFlagFolder() {
      super(4);
    }
  }

  private static class MigrationFlagContent extends Content {

    public MigrationFlagContent(String name, Integer version) {
      super(8);
      setName(name);
      getAttributes().put(VERSION_ATTR, version);
      setParent(MigrationFlag.MIGRATION_FLAG_ROOT_ID);
      // security flags of the flag content
      setSecurity(129);
    }

  }
}
