/*
 * Produces opaque ids for one document image or download link, backed by two process-wide caches:
 * one maps a document id to its latest version id, the other maps a (document id, version) pair to
 * an opaque id. makeOpaqueId reads the document id and resolves a version through
 * getVersionNumber. It then returns a cached id if one exists and otherwise asks
 * PortableOpaqueUrlBuilder. getVersionNumber must run before the opaque id is cached, because it
 * sets shouldAddToCache only after looking up a cacheable system or user-photo document. The
 * static helpers let other code read, seed or evict version ids without an instance.
 */
package com.torneno.core.expr.portable.validation.opaqueid;

import com.torneno.cache.Cache;
import com.torneno.core.Constants;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableCollections;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.content.PortableVersionedContent;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OpaqueIdMakerDriverTemplateImpl implements OpaqueIdMakerDriverTemplate {
    private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;
    private final PortableContentVersionService portableContentVersionService;
    private final PortableAppianCacheFactory appianCacheFactory;
    private final SettingsProvider settingsProvider;
    private final Record imageOrDownloadLink;
    private final Map<Long, Integer> latestVersions;
    private final boolean isImage;
    /**
     * Starts false, turns true only inside getVersionNumber, and controls whether makeOpaqueId
     * stores the new id.
     */
    private boolean shouldAddToCache;

    /** Configuration key of the version id cache */
    public static final String CACHE_ID_CONFIG_KEY = "appian/cache/jcs-opaqueSystemIdCache-config.ccf";

    /** Holds a reference to the system cache instance */
    private static volatile Cache opaqueSystemIdCache = null;

    /**
     * Fetched lazily from the first caller's factory, then shared by every instance through the
     * static field. The static helpers below instead ask their given factory each time.
     */
    private Cache getVersionIdCache() {
        if (opaqueSystemIdCache == null) {
            opaqueSystemIdCache = appianCacheFactory.getCache(CACHE_ID_CONFIG_KEY);
        }
        return opaqueSystemIdCache;
    }

    /** Configuration key of the opaque id cache */
    private static final String CACHE_CONFIG_KEY = "appian/cache/jcs-opaqueSystemCache-config.ccf";

    /** Holds a reference to the system cache instance */
    private static volatile Cache opaqueSystemCache = null;

    private Cache getOpaqueIdCache() {
        if (opaqueSystemCache == null) {
            opaqueSystemCache = appianCacheFactory.getCache(CACHE_CONFIG_KEY);
        }
        return opaqueSystemCache;
    }

    public void removeVersionIdFromCache(Long documentId) {
        if (documentId != null) {
            getVersionIdCache().remove(documentId);
        }
    }

    public static void removeVersionIdFromCache(Long documentId, PortableAppianCacheFactory appianCacheFactory) {
        if (documentId != null) {
            appianCacheFactory.getCache(CACHE_ID_CONFIG_KEY).remove(documentId);
        }
    }

    /**
     * Null ids are dropped, and the cache is not called at all when none remain, so a set such as
     * {7, null} evicts only 7 in one batch call.
     */
    public static void removeVersionIdsFromCache(Set<Long> documentIds, PortableAppianCacheFactory appianCacheFactory) {
        if(documentIds != null) {
            Set<Long> idsToRemove = new HashSet<>();
            for (Long documentId : documentIds) {
                if (documentId != null) {
                    idsToRemove.add(documentId);
                }
            }
            if (!idsToRemove.isEmpty()) {
                appianCacheFactory.getCache(CACHE_ID_CONFIG_KEY).remove(idsToRemove.toArray(new Long[idsToRemove.size()]));
            }
        }
    }

    public static void addVersionIdToCache(Long documentId, Integer versionId, PortableAppianCacheFactory appianCacheFactory) {
        if (documentId != null) {
            appianCacheFactory.getCache(CACHE_ID_CONFIG_KEY)
                    .fastPut(documentId, versionId);
        }
    }

    /**
     * Returns null for a null id or when no version is cached.
     */
    public static Integer getVersionIdFromCache(Long documentId, PortableAppianCacheFactory appianCacheFactory) {
        if (documentId != null) {
            return (Integer) appianCacheFactory.getCache(CACHE_ID_CONFIG_KEY).get(documentId);
        }
        return null;
    }

    /**
     * Null keys are ignored by all three opaque id cache helpers.
     */
    void removeOpaqueIdFromCache(SystemCacheKey cacheKey) {
        if (cacheKey != null) {
            getOpaqueIdCache().remove(cacheKey);
        }
    }

    void addOpaqueIdToCache(SystemCacheKey cacheKey, String opaqueId) {
        if (cacheKey != null) {
            getOpaqueIdCache().fastPut(cacheKey, opaqueId);
        }
    }

    String getOpaqueIdFromCache(SystemCacheKey cacheKey) {
        if (cacheKey != null) {
            return (String) getOpaqueIdCache().get(cacheKey);
        }
        return null;
    }

    /**
     * Keys the opaque id cache by document id and version; either field may be null.
     */
    static final class SystemCacheKey implements Serializable {

        private Long id;
        private Integer latestVersionId;

        public SystemCacheKey(Long id, Integer latestVersionId) {
            this.id = id;
            this.latestVersionId = latestVersionId;
        }

        @Override
        public int hashCode() {
            // Adds the id to 317 times the version, treating null as 0; e.g. id 5 and version 2
            // give 5 + 634 = 639.
            int hashCode = (id != null) ? id.intValue() : 0;
            hashCode += 317 * ((latestVersionId != null) ? latestVersionId.intValue() : 0);
            return hashCode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SystemCacheKey)) {
                return false;
            }

            SystemCacheKey other = (SystemCacheKey) o;
            // The reference check short-circuits identical or both-null values. Otherwise one null
            // side means unequal, and two non-null sides compare by value.
            if (id != other.id) { // OK, is either or both is null?
                if (id == null)
                    return false;
                else if (other.id == null)
                    return false;
                else if (!(id.equals(other.id))) {
                    return false;
                }
            }
            if (latestVersionId != other.latestVersionId) { // OK, either is or both are null?
                if (latestVersionId == null)
                    return false;
                else if (other.latestVersionId == null)
                    return false;
                else if (!(latestVersionId.equals(other.latestVersionId))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "[SystemCacheKey: id=" + id + ", latestId=" + latestVersionId + "]";
        }

    }

    /*
     * UUIDs of system documents whose version ids are never cached.
     */
    private static final Set<String> NO_SYSTEM_CACHING = ImmutableCollections.setOf(new String[] {"SYSTEM_CUSTOM_BRANDING_LOGO_IMAGE",
            "SYSTEM_CUSTOM_BRANDING_FAVICON_IMAGE"});

    public OpaqueIdMakerDriverTemplateImpl(PortableContentVersionService portableContentVersionService,
                PortableOpaqueUrlBuilder portableOpaqueUrlBuilder,
                Record imageOrDownloadLink,
                Map<Long, Integer> latestVersions,
                PortableAppianCacheFactory appianCacheFactory,
                SettingsProvider settingsProvider) {
        // Defaults isImage to true.
        this(portableContentVersionService, portableOpaqueUrlBuilder, imageOrDownloadLink, latestVersions, true, appianCacheFactory, settingsProvider);
    }

    public OpaqueIdMakerDriverTemplateImpl(PortableContentVersionService portableContentVersionService,
                                           PortableOpaqueUrlBuilder portableOpaqueUrlBuilder,
                                           Record imageOrDownloadLink,
                                           Map<Long, Integer> latestVersions,
                                           boolean isImage,
                                           PortableAppianCacheFactory appianCacheFactory,
                                           SettingsProvider settingsProvider) {
        this.portableContentVersionService = portableContentVersionService;
        this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
        this.imageOrDownloadLink = imageOrDownloadLink;
        this.latestVersions = latestVersions;
        this.isImage = isImage;
        this.appianCacheFactory = appianCacheFactory;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public String makeOpaqueId() throws Exception {
        // Throws NullPointerException before any cache access when the record has no document id.
        Long id = OpaqueIdMakerDriver.documentId(imageOrDownloadLink);
        Cache opaqueIdCache = getOpaqueIdCache();
        Value version = imageOrDownloadLink.getValue("version");
        // The version is resolved first because it is half of the cache key and because it decides
        // shouldAddToCache.
        Integer versionNumber = getVersionNumber(version, id);
        SystemCacheKey systemCacheKey = new SystemCacheKey(id, versionNumber);
        String opaqueId = (String) opaqueIdCache.get(systemCacheKey);
        if (opaqueId != null) {
            return opaqueId;
        }
        opaqueId = portableOpaqueUrlBuilder.makeContentIdOpaque(id, versionNumber);
        // The new id is stored only when this instance's version lookup marked the document
        // cacheable. For other documents, the id is built again on every call that finds nothing
        // in the cache.
        if (shouldAddToCache) {
            opaqueIdCache.fastPut(systemCacheKey, opaqueId);
        }
        return opaqueId;
    }

    /**
     * Tries sources in order: the record's own "version" number, the caller's latestVersions map,
     * Constants.VERSION_CURRENT for non-images, the version id cache, and finally the content
     * service's latest version. Only the last step writes to a cache.
     */
    public Integer getVersionNumber(Value version, Long id) throws Exception {
        if (version != null && !version.isNull()) {
            // the version is given explicitly
            return ((java.lang.Number) version.getValue()).intValue();
        }

        Integer versionNumber = latestVersions != null ? latestVersions.get(id) : null;
        if (versionNumber != null) {
            return versionNumber;
        }

        // Link to current version if Document is NOT an Image
        if (!isImage) {
            return Constants.VERSION_CURRENT;
        }

        Cache versionIdCache = getVersionIdCache();
        versionNumber = (Integer) versionIdCache.get(id);
        if (versionNumber != null) {
            return versionNumber;
        } else {
            PortableVersionedContent latestVersion = portableContentVersionService.getLatestVersion(id);
            versionNumber = latestVersion.getLatestVersionId();

            String uuid = latestVersion.getUuid();
            // isSystem defines it to be a document in the System space and isUserPhoto is a document in one of the User Photo folders
            boolean isSystem = uuid.startsWith("SYSTEM");
            boolean isUserPhoto = false;
            if (!isSystem) {
                isUserPhoto = settingsProvider.isUserPhotosFolder(latestVersion.getParentId());
            }
            // Version ids are cached only for system or user-photo documents not listed in
            // NO_SYSTEM_CACHING, so the two listed branding images are looked up from the service
            // every time.
            if ((isSystem || isUserPhoto) && !NO_SYSTEM_CACHING.contains(uuid)) {
                versionIdCache.fastPut(id, versionNumber);
                shouldAddToCache = true;
            }
        }

        return versionNumber;
    }

    @Override
    public ErrorCode operationFailure() {
        return ErrorCode.OPAQUE_URL_BUILDER_ERROR_OPAQUING_CONTENT_ID;
    }

    /**
     * Chooses the attribute name under which OpaqueIdMakerDriver saves the id, and the name it
     * skips when copying old attributes.
     */
    @Override
    public OpaqueIdAttribute saveAttributeId() {
        return isImage
                ? OpaqueIdAttribute.DOCUMENT_IMAGE
                : OpaqueIdAttribute.DOCUMENT_DOWNLOAD_LINK;
    }

}
