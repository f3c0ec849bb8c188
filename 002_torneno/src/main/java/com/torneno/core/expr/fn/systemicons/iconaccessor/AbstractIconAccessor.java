package com.torneno.core.expr.fn.systemicons.iconaccessor;

import com.torneno.core.Constants;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Resolves icon names to content ids through name-to-UUID maps built by subclasses. Found ids are
 * cached per UUID for the life of the instance.
 */
abstract class AbstractIconAccessor implements Constants {
  
  private final static Logger LOG = Logger.getLogger(AbstractIconAccessor.class);

  private final static Integer INVALID_ICON = Integer.MIN_VALUE;
  private static final String UUID_PREFIX = "SYSTEM_CONTENT";
  private Map<String, Integer> contentUuidsToIds = Maps.newConcurrentMap();
  private Map<String, String> contentNamesToUuids;
  private boolean isInitialized;

  protected AbstractIconAccessor() {
  }

  /**
   * Runs once per instance; later calls do nothing. The map is wrapped unmodifiable, so subclasses
   * cannot change it after this point.
   */
  protected void initialize() {
    // The name -> UUID map is built here because the UUIDs depend on the prefix supplied by subclasses.
    if (!isInitialized) {
      contentNamesToUuids = Collections.unmodifiableMap(initializeNameToUuidMap());
      isInitialized = true;
    }
  }

  /**
   * Subclasses should initialize a HashMap<String, String> here, where the key is the icon name, and the value is the icon UUID.
   * 
   * @return The string-to-string icon map.
   */
  protected abstract Map<String, String> initializeNameToUuidMap();

  /**
   * Returns the string UUID filter prefix that every icon derives from for this accessor.
   * 
   * @return The UUID prefix.
   */
  protected abstract String getSpecificUuidPrefix();

  /**
   * Returns the UUID filter prefix, which includes both the static "SYSTEM_CONTENT" prefix as well as the subtype-specific static prefix.
   * 
   * - This is the prefix fragment that should be used in the construction of new UUIDs.
   * 
   * @return The full UUID prefix.
   */
  protected final String getFullUuidPrefix() {
    // For example, a specific prefix of ICON_RECORD gives SYSTEM_CONTENT_ICON_RECORD.
    return joinWithUnderscore(UUID_PREFIX, getSpecificUuidPrefix());
  }

  /**
   * Retrieve the ID of this icon content. If the content ID is invalid, returns INVALID_ICON.
   * 
   * @return The content ID.
   */
  public final Integer getContentId(String key, ServiceContext sc) {
    // Bail immediately if our key is not found in our map.
    if (!contentNamesToUuids.containsKey(key)) {
      return INVALID_ICON;
    }

    // Grab the UUID of this content.
    String uuid = contentNamesToUuids.get(key);
    if (contentUuidsToIds.containsKey(uuid)) {
      Integer id = contentUuidsToIds.get(uuid);
      if (id == null) {
        return INVALID_ICON;
      }
      return id;
    } else {
      // Only found ids go into the cache. A null id or an unresolved UUID is looked up again on
      // every call.
      BinderFacade bf = new BinderFacade(sc);
      try {
        Long id = (Long) bf.getIdFromUuid(com.torneno.ix.Type.CONTENT, uuid);
        if (id == null) {
          return INVALID_ICON;
        } else {
          // Narrowed from Long to Integer, because the expression functions return Integer.
          Integer integerId = id.intValue();
          contentUuidsToIds.put(uuid, integerId);
          return integerId;
        }
      } catch (UnresolvedException e) {
        LOG.debug("Unable to find the icon with name " + key + ".", e);
        return INVALID_ICON;
      }
    }

  }

  protected final String joinWithUnderscore(String... substrings) {
    return StringUtils.join(substrings, "_");
  }
}
