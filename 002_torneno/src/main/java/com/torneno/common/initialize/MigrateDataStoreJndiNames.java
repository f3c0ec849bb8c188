/*
 * Runs once, guarded by the "DataStoreJndi" migration flag at version 1, to rewrite the data
 * source key of published data store configurations. finish pages through all children and
 * versions under the data store config root, 100 per page in ascending id order. Each non-draft
 * config whose key JndiHelper reports as invalid gets the fixed key, and only the attributes
 * column of that version is written back. The flag is set only after the last page, so an
 * exception before then leaves it unset.
 */
package com.torneno.common.initialize;

import com.torneno.common.JndiHelper;
import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.content.DataStoreConfigContent;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;

import org.apache.log4j.Logger;

public class MigrateDataStoreJndiNames extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(MigrateDataStoreJndiNames.class);

  private static final int PAGE_SIZE = 100;
  private static final Integer[] UPDATE_FIELDS = new Integer[] {Content.COLUMN_ATTRIBUTES};

  /**
   * These fields are resolved when the object is constructed, using the administrator service
   * context.
   */
  private final ServiceContext adminServiceContext = ServiceLocator.getAdministratorServiceContext();
  private final ContentService contentService = ServiceLocator.getContentService(adminServiceContext);
  private final long containerId = DataStoreConfigRepositoryContentImpl.DATA_STORE_CONFIGS_CONTENT_ROOT_ID;
  private final ContentFilter filter = new ContentFilter(64, 100000);

  static final String MIGRATION_FLAG_NAME = "DataStoreJndi";
  public static final int JBOSS7_JNDI_ABSOLUTE_MIGRATION = 1;

  /**
   * Paging offset kept on the instance; it starts at 0 and each nextPage call advances it by
   * PAGE_SIZE.
   */
  private int index;

  @Override
  public void finish() throws Exception {
    MigrationFlag flag = new MigrationFlag(MIGRATION_FLAG_NAME);
    if(!flag.hasMigrationOccurred(JBOSS7_JNDI_ABSOLUTE_MIGRATION)) {
      // Paging ends at the first page with no results, so one empty page is always fetched after
      // the last full or partial one.
      for(ResultPage page = nextPage(); page.getNumResults() > 0; page = nextPage()) {
        for(Object resultObject : page.getResults()) {
          DataStoreConfigContent configContent = (DataStoreConfigContent) resultObject;
          PersistedDataStoreConfig config = configContent.getDataStoreConfig();

          // Only published configurations have a datasource key
          String existingDataSourceKey = config.getDataSourceKey();
          if(!config.isDraft() && JndiHelper.invalidDataSourceKey(existingDataSourceKey)) {
            // Existing datasource did not use the proper context
            String newDataSourceKey = JndiHelper.fixDataSourceKey(existingDataSourceKey);
            if(LOG.isDebugEnabled()) {
              LOG.debug("Existing data store [id=" + config.getId()
                        + "; uuid=" + config.getUuid()
                        + "] found using invalid JNDI name [" + existingDataSourceKey
                        + "]; modifying the datasource JNDI name to [" + newDataSourceKey + "].");
            }

            config.setDataSourceKey(newDataSourceKey);
            // UPDATE_FIELDS limits the write to the attributes column, and the version id targets
            // the exact version that was read.
            contentService.updateVersionFields(configContent, configContent.getVersionId(), UPDATE_FIELDS, Content.UNIQUE_NONE);
          }
        }
      }
      // Set flag so this only runs once.
      flag.setMigrationOccurred(JBOSS7_JNDI_ABSOLUTE_MIGRATION);
    }
  }

  private ResultPage nextPage() throws Exception {
    ResultPage next = contentService.getAllChildrenAndVersionsPaging(containerId, filter, index, PAGE_SIZE,
                                    ContentConstants.COLUMN_ID, Constants.SORT_ORDER_ASCENDING);
    index += PAGE_SIZE;
    return next;
  }
}
