/*
 * Finds design objects that still reference deactivated, non-system data types and records one row
 * per reference plus a summary count. collect fetches the deactivated type ids and asks the
 * relationships service for the dependent objects. It then loads both the referenced type versions
 * and their latest versions in pages of 1000, and walks each object's relationships in breadcrumb
 * order. Each reference is compared against its type's latest version to decide compatibility, and
 * references whose latest type has latest-version mode on for the object's kind are left out. The
 * result list is never cleared, so a second collect call appends the same rows again.
 */
package com.torneno.common.monitoring;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.Relationship;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.ExtendedTypeService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TypesOutdatedRefsCollector {

    private static final Logger LOG = Logger.getLogger(TypesOutdatedRefsCollector.class);
    /**
     * Upper bound on ids per type-service call; both loaders slice their id arrays into chunks of
     * this size.
     */
    private static final int PAGING_SIZE = 1000;

    private final ExtendedTypeService ets;
    private final ObjectRelationshipsService ors;
    /**
     * Built here from the same type service rather than passed in.
     */
    private final TypesOutdatedRefsHelper helper;
    private final OpaqueUrlBuilder opaqueUrlBuilder;

    /**
     * Filled by collect and handed out directly by getTypesOutdatedRefsMetrics, so callers see the
     * live list rather than a copy.
     */
    private final List<TypesOutdatedRefs> typesOutdatedRefs;
    private final TypesOutdatedRefsSummary typesOutdatedRefsSummary;

    public TypesOutdatedRefsCollector(ExtendedTypeService ets, ObjectRelationshipsService ors, OpaqueUrlBuilder opaqueUrlBuilder) {
        this.ets = Preconditions.checkNotNull(ets);
        this.ors = Preconditions.checkNotNull(ors);
        this.helper = new TypesOutdatedRefsHelper(ets);
        this.opaqueUrlBuilder = Preconditions.checkNotNull(opaqueUrlBuilder);

        this.typesOutdatedRefs = Lists.newArrayList();
        this.typesOutdatedRefsSummary = new TypesOutdatedRefsSummary();
    }

    public void collect() {
        Long[] deactivatedTypeIds = ets.getAllDeactivatedNonSystemTypeIds();

        // The filter set is built from the deactivated ids; the relationship ids of the returned
        // objects are then treated as datatype ids below.
        Set<ObjectDependencies> ods = ors.getDependenciesFilteredByTypeIdReferences(Sets.newHashSet(deactivatedTypeIds));
        ImmutableMap<Long, Datatype> dtIdToDatatype = getReferencedDatatypes(ods);
        // Both maps are keyed by referenced datatype id, so one relationship id can look up both
        // the referenced version and its latest version.
        ImmutableMap<Long, Datatype> dtIdToLatestDatatype = getLatestDatatypes(dtIdToDatatype.values());
        ImmutableMap<String, Dictionary> objectUuidToObjectProperties = helper.getObjectProperties(ods);
        SuiteConfiguration config = (SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        String baseUri = config.getBaseUri();

        for (ObjectDependencies od : ods) {
            // The object name and preferred editor are read without a null check, so the helper
            // must return properties for every object uuid in ods.
            Dictionary objectProperties = objectUuidToObjectProperties.get(od.getUuid());

            String designObjectName = objectProperties.get(ObjectPropertyName.NAME.getParameterName()).toString();
            String designObjectUrl = getDesignObjectUrl(od, objectProperties, baseUri);
            String preferredEditor = objectProperties.get(ObjectPropertyName.PREFERRED_EDITOR.getParameterName()).toString();
            // Free-form rules are labelled Interface or Expression Rule according to their
            // preferred editor; other kinds use the IaType name.
            String designObjectType = IaType.FREEFORM_RULE.equals(od.getType())
                    ? getRuleType(preferredEditor) :
                        od.getType().getName();

            // Set when any relationship of this object is incompatible and not covered by
            // latest-version mode, so each object adds at most one to the summary however many
            // references qualify.
            boolean addToSummary = false;
            for (Relationship rel : sortRelations(od.getRelationships())) {
                Datatype dt = dtIdToDatatype.get(rel.getId());
                String location = rel.getBreadcrumbs().toString();
                Datatype latestDt = dtIdToLatestDatatype.get(rel.getId());
                // A missing latest version counts as compatible. Example: if the latest version
                // only adds a field, the older one is compatible; if it drops or retypes a field,
                // it is not.
                boolean isCompatible = (latestDt == null || isCompatibleDatatype(dt, latestDt));
                boolean isLatestVersionMode = isLatestVersionMode(latestDt, od.getType());
                if(!isCompatible && !isLatestVersionMode) {
                    addToSummary = true;
                }
                // Rows are kept for compatible and incompatible references alike; only references
                // covered by latest-version mode for this object kind are skipped.
                if (!isLatestVersionMode) {
                    typesOutdatedRefs.add(new TypesOutdatedRefs(dt, designObjectType, designObjectName, od.getUuid(), designObjectUrl, location, isCompatible));
                }
            }
            if (addToSummary) {
                typesOutdatedRefsSummary.increment(od, preferredEditor);
            }
        }
    }

    /**
     * Maps the object kind to the datatype's matching flag; only rules, data stores and process
     * models have such a flag, so other kinds and a missing latest type give false.
     */
    private boolean isLatestVersionMode(Datatype datatype, IaType type) {
        // no latest version was found for the type
        if (datatype == null) {
            return false;
        }
        switch(type) {
        case FREEFORM_RULE:
           return datatype.isLatestVersionModeOnForRules();
        case DATA_STORE:
            return datatype.isLatestVersionModeOnForDataStores();
        case PROCESS_MODEL:
            return datatype.isLatestVersionModeOnForProcessModels();
        default:
            return false;
        }
    }

    /**
     * Copies the set into a list ordered by breadcrumbs, ignoring case, so the rows for one object
     * come out ordered by location.
     */
    @VisibleForTesting
    static List<Relationship> sortRelations(Set<Relationship> relationSet) {
        List<Relationship> relations = Lists.newArrayList(relationSet);
        Collections.sort(relations, Comparator.comparing(Relationship::getBreadcrumbs, Breadcrumbs.CASE_INSENSITIVE_ORDER));
        return relations;
    }

    /**
     * Determines if a datatype is compatible with the most recent version of the datatype
     *
     * A datatype is considered compatible with the latest version based on two rules:
     * 1. Every field of the datatype must exist on the latest version of the datatype, with the exact same type
     * 2. The datatype must not have more fields than the latest version of the datatype
     * If a datatype meets both these rules, it is considered compatible. If the properties are out of order, that doesn't matter.
     *
     * @param dt The datatype
     * @param latestDt The most recent version of the datatype
     * @return True if the properties of the datatype are compatible with the most recently saved version of the datatype's properties
     */
    @VisibleForTesting
    static boolean isCompatibleDatatype(Datatype dt, Datatype latestDt) {
        // A null on either side is incompatible; collect itself never passes a null latest version
        // because it tests for null first.
        if (dt == null || latestDt == null) {
            return false;
        } else if (dt.equals(latestDt)) {
            return true;
        } else {
            // Example: fields a:Text and b:Number against a latest version with b:Number, a:Text
            // and c:Date are compatible; against a:Text and b:Text they are not.
            NamedTypedValue[] properties = dt.getInstanceProperties();
            NamedTypedValue[] latestProperties = latestDt.getInstanceProperties();

            // if the latest datatype has fewer properties, can't be compatible
            if (properties.length > latestProperties.length) {
                return false;
            } else {
                // build a map from property name to property
                Map<String, NamedTypedValue> nameTolatestPropertyMap = new HashMap<>(latestProperties.length);
                for (NamedTypedValue latestProperty : latestProperties) {
                    nameTolatestPropertyMap.put(latestProperty.getName(), latestProperty);
                }

                // if a property doesn't exist or doesn't match up correctly, mark as incompatible
                for (NamedTypedValue property : properties) {
                    NamedTypedValue latestProperty = nameTolatestPropertyMap.get(property.getName());
                    // Matching is by name only, which is why property order is ignored; if the
                    // latest version repeats a name, the later entry wins in the map.
                    if (latestProperty == null || !latestProperty.getInstanceType().equals(property.getInstanceType())) {
                        return false;
                    }
                }

                // if we made it here, all properties exist on the latest version of the datatype and are of the same type
                return true;
            }
        }
    }

    /**
     * Fetches the deduplicated ids page by page and keys each result by the returned Datatype's
     * own id, so an id with no returned Datatype gets no entry and later lookups return null.
     */
    private ImmutableMap<Long, Datatype> getReferencedDatatypes(Set<ObjectDependencies> ods) {
        Long[] dtIds = getReferencedDatatypeIds(ods);
        ImmutableMap.Builder<Long, Datatype> dtIdToDatatypeBuilder = ImmutableMap.builder();

        for (int from = 0; from < dtIds.length; from += PAGING_SIZE) {
            // Example: 2500 ids give slices [0,1000), [1000,2000) and [2000,2500); the last slice
            // is clipped to the array length.
            int to = from + PAGING_SIZE < dtIds.length ? from + PAGING_SIZE : dtIds.length;
            Long[] batchIds = Arrays.copyOfRange(dtIds, from, to);
            Datatype[] dts = ets.getTypes(batchIds);
            for (Datatype dt : dts) {
                dtIdToDatatypeBuilder.put(dt.getId(), dt);
            }
        }
        return dtIdToDatatypeBuilder.build();
    }

    /**
     * Receives every referenced datatype from getReferencedDatatypes, not only deactivated ones,
     * and maps each id to its latest version.
     */
    private ImmutableMap<Long, Datatype> getLatestDatatypes(Collection<Datatype> deactivatedTypes) {
        Long[] deactivatedTypeIds = deactivatedTypes.stream().map(datatype -> datatype.getId()).toArray(Long[]::new);
        ImmutableMap.Builder<Long, Datatype> dtIdToDatatypeBuilder = ImmutableMap.builder();

        for (int from = 0; from < deactivatedTypeIds.length; from += PAGING_SIZE) {
            int to = from + PAGING_SIZE < deactivatedTypeIds.length ? from + PAGING_SIZE : deactivatedTypeIds.length;
            Datatype[] batchLatestTypes = ets.getLastVersionOfTypes(Arrays.copyOfRange(deactivatedTypeIds, from, to));
            for (int i = 0; i < batchLatestTypes.length; i++) {
                if (batchLatestTypes[i] != null) {
                    // Relies on the service returning results aligned with the requested slice:
                    // element i belongs to the id at from + i. Null elements mean no latest
                    // version, are left out of the map, and collect then treats those references
                    // as compatible.
                    dtIdToDatatypeBuilder.put(deactivatedTypeIds[from+i], batchLatestTypes[i]);
                }
            }
        }
        return dtIdToDatatypeBuilder.build();
    }

    /**
     * A set collapses ids shared by several objects or relationships, so each type is loaded once.
     */
    private Long[] getReferencedDatatypeIds(Set<ObjectDependencies> ods) {
        Set<Long> dtIds = Sets.newHashSet();
        for (ObjectDependencies od : ods) {
            for (Relationship rel : od.getRelationships()) {
                dtIds.add(rel.getId());
            }
        }

        return dtIds.toArray(new Long[dtIds.size()]);
    }

    /**
     * Process models get a plain /model/ path built from their id; rules, record types,
     * applications and data types get an opaque /design/ path; every other kind gets an empty
     * string.
     */
    private String getDesignObjectUrl(ObjectDependencies od, Dictionary objectProperties, String baseUri) {
        ContentUuidWithType.ContentType contentType;
        switch (od.getType()) {
        case FREEFORM_RULE:
            String preferredEditor = objectProperties.get(ObjectPropertyName.PREFERRED_EDITOR.getParameterName()).toString();
            contentType = "interface".equals(preferredEditor) ? ContentUuidWithType.ContentType.INTERFACE : ContentUuidWithType.ContentType.RULE;
            break;
        case PROCESS_MODEL:
            Variant pmIdVariant = (Variant) objectProperties.get(ObjectPropertyName.ID.getParameterName());
            // The ID property is a Variant whose value is itself a Variant, so two unwraps are
            // needed to reach the raw id.
            String pmId = ((Variant) pmIdVariant.getValue()).getValue().toString();
            return baseUri + "/model/" + pmId;
        case RECORD_TYPE:
            contentType = ContentUuidWithType.ContentType.RECORD;
            break;
        case APPLICATION:
            contentType = ContentUuidWithType.ContentType.APPLICATION;
            break;
        case DATA_TYPE:
            contentType = ContentUuidWithType.ContentType.DATATYPE;
            break;
        default:
            return "";
        }

        String uuid = od.getUuid();
        try {
            Variant versionVariant = (Variant) objectProperties.get(ObjectPropertyName.VERSION.getParameterName());
            // A null version Variant becomes -1 and is still passed into the content id.
            Integer version = versionVariant.isNull() ? -1 : versionVariant.intValue();
            ContentUuidWithType contentId = new ContentUuidWithType(contentType, uuid, version);
            String opaqueId = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(contentId);
            return new StringBuilder().append(baseUri).append("/").append("design").append("/").append(opaqueId).toString();
        } catch (Exception e) {
            LOG.debug("Could not make URL for content object: uuid=" + uuid, e);
            return "";
        }
    }

    private String getRuleType(String preferredEditor) {
        if ("interface".equals(preferredEditor)) {
            return "Interface";
        } else {
            return "Expression Rule";
        }
    }

    public List<TypesOutdatedRefs> getTypesOutdatedRefsMetrics() {
        return typesOutdatedRefs;
    }

    public TypesOutdatedRefsSummary getTypesOutdatedRefsSummaryMetrics() {
        return typesOutdatedRefsSummary;
    }
}
