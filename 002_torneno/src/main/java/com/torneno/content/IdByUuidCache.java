package com.torneno.content;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the ids of content objects by their unique identifier once the content service has
 * found them. Identifiers not found are asked for again next time.
 */
public final class IdByUuidCache {
  private static final Map<String, Long> IDS = new ConcurrentHashMap<String, Long>();

  private IdByUuidCache() {
  }

  /**
   * The id of the content object with the uuid, or null when there is none.
   */
  public static Long getIdByUuidFromCache(ContentService contentService, String uuid) {
    Long id = IDS.get(uuid);
    if (id == null) {
      id = contentService.getIdByUuid(uuid);
      if (id != null) {
        IDS.put(uuid, id);
      }
    }
    return id;
  }

  public static Long getIdByUuidFromCache(ServiceContext serviceContext, String uuid) {
    return getIdByUuidFromCache(ServiceLocator.getContentService(serviceContext), uuid);
  }
}
