/*
 * Turns text references to record-related objects into LiteralObjectReference nodes, from either a
 * stored form or an Id. These objects are record types, fields with their metadata, properties and
 * search-result snippets, relationships, actions and user filters. Both entry points return null
 * at once for types outside RECORD_REFERENCE_TYPES. They then take a transformer provider from the
 * injected factory and dispatch on the reference type to a helper that gathers the uuids and calls
 * one of the private create methods. Stored forms arrive decoded into a DecodedObjectProperty,
 * while Ids are split into segments and their uuids read by position or after key words such as
 * "fields", "ui", "properties" and "searchResults". Missing uuids go to the illegal-states
 * observer, and each created reference records its build time on the metrics observer.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder.DecodedObjectProperty;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric;
import com.torneno.core.expr.monitoring.LiteralObjectReferenceMetricsObserver;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.portable.reference.PortableRecordRelationshipDataSupplier;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import static com.torneno.core.expr.monitoring.ExpressionsMonitor.elapsedInSecondsSinceNanoStart;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_RECORD_ACTION_CREATION_TIME;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_RECORD_FIELD_CREATION_TIME;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_RECORD_FIELD_SNIPPET_CREATION_TIME;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_RECORD_RELATIONSHIP_CREATION_TIME;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_RECORD_TYPE_CREATION_TIME;
import static com.torneno.core.expr.monitoring.LiteralObjectReferenceMetric.LITERAL_USER_FILTER_CREATION_TIME;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.NESTED_RECORD_FIELD_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_ACTION_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_FIELD_METADATA_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_FIELD_PROPERTIES_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_FIELD_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_RELATIONSHIP_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_SEARCH_RESULTS_OPTION;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_SEARCH_RESULTS_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RECORD_TYPE_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.RELATED_RECORD_FIELD_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.USER_FILTER_REFERENCE;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.isRecordFieldAdditionalDataReference;
import static com.torneno.core.expr.portable.reference.LiteralObjectReferenceType.isRecordSearchResultOption;
import static com.torneno.core.expr.portable.string.Strings.isNullOrEmpty;
import static java.lang.String.format;
import static java.util.Arrays.asList;

/**
 * Unsupported types, stored forms that fail validation, missing uuids and Ids outside the
 * record-type domain are reported by returning null rather than by throwing; the public create
 * methods skip parsing and build references straight from uuids.
 */
public class RecordReferenceResolver implements LiteralObjectReferenceResolver {

    /**
     * Consulted only when a relationship reference is built, to fetch the data supplier that
     * reference carries.
     */
    private final RecordDataSupplierProvider recordDataSupplierProvider;
    /**
     * Receives creation times, in seconds since each dispatch began, keyed by one
     * LiteralObjectReferenceMetric per reference kind.
     */
    private final LiteralObjectReferenceMetricsObserver metricsObserver;
    /**
     * Receives CREATE_LITERAL_REFERENCE_EXCEPTION events whose message names the stored form or Id
     * key and which uuid was missing.
     */
    private final IllegalStatesMetricsObserver illegalStatesObserver;

    /**
     * Both resolve methods return null for any type not in this set, before decoding anything.
     * RECORD_FIELD_METADATA_REFERENCE and RECORD_FIELD_PROPERTIES_REFERENCE have no case of their
     * own in the dispatch switches and are reached through the default branch. A type added here
     * without a matching branch there therefore resolves to null.
     */
    private final Set<LiteralObjectReferenceType> RECORD_REFERENCE_TYPES = ImmutableSet.of(
        RECORD_TYPE_REFERENCE,
        RECORD_FIELD_REFERENCE,
        RECORD_FIELD_METADATA_REFERENCE,
        RECORD_RELATIONSHIP_REFERENCE,
        RECORD_ACTION_REFERENCE,
        USER_FILTER_REFERENCE,
        RELATED_RECORD_FIELD_REFERENCE,
        NESTED_RECORD_FIELD_REFERENCE,
        RECORD_FIELD_PROPERTIES_REFERENCE,
        RECORD_SEARCH_RESULTS_REFERENCE,
        RECORD_SEARCH_RESULTS_OPTION
    );

    /**
     * Supplies the transformer provider for each resolution: forStoredForm for decoded stored
     * forms, forId for Ids, and forUnknownRecordType for the public create methods.
     */
    private final LiteralObjectReferenceTransformerProviderFactory literalObjectReferenceTransformerProviderFactory;

    public RecordReferenceResolver(
        RecordDataSupplierProvider recordDataSupplierProvider,
        LiteralObjectReferenceMetricsObserver metricsObserver,
        IllegalStatesMetricsObserver illegalStatesObserver,
        LiteralObjectReferenceTransformerProviderFactory literalObjectReferenceTransformerProviderFactory) {
        this.recordDataSupplierProvider = recordDataSupplierProvider;
        this.metricsObserver = metricsObserver;
        this.illegalStatesObserver = illegalStatesObserver;
        this.literalObjectReferenceTransformerProviderFactory = literalObjectReferenceTransformerProviderFactory;
    }

    /**
     * The type check runs before decoding, so getDecodedObjectPropertyFromStoredForm only ever
     * sees record reference types. The illegal-state check runs before the provider is built, so a
     * stored form without a record type uuid never reaches the factory. The same holds for a
     * nested property without its property uuid. Both rejecting cases return null.
     */
    @Override
    public LiteralObjectReference resolveFromStoredForm(TokenText source, String storedForm) {
        LiteralObjectReferenceType referenceType = LiteralObjectReferenceType.fromStoredForm(storedForm);

        // Don't attempt to resolve if we have a different literal object type
        if (!RECORD_REFERENCE_TYPES.contains(referenceType)) {
            return null;
        }

        // The decoded property carries the record type uuid as its object uuid, and the field,
        // action, filter or relationship uuid as its property uuid. The metadata, properties or
        // snippet id sits in the metadata uuid, next to the relationship path; the switch in
        // createRecordReferenceFromStoredForm maps these onto create arguments.
        DecodedObjectProperty decodedObjectProperty = referenceType.getDecodedObjectPropertyFromStoredForm(storedForm);

        if (storedFormHasIllegalState(storedForm, decodedObjectProperty, referenceType)) {
            return null;
        }

        LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider = literalObjectReferenceTransformerProviderFactory.forStoredForm(
            decodedObjectProperty);
        // Can still be null if the type matches no switch case and neither step of the metadata
        // and properties chain.
        return createRecordReferenceFromStoredForm(source, referenceType, decodedObjectProperty, literalObjectReferenceTransformerProvider);
    }

    /**
     * The Id's original key is split into segments, and parts[0] must hold the record type uuid. A
     * reference is built only when that uuid is found and the Id's domain is
     * Domain.RECORD_TYPE_REFERENCE; otherwise the result stays null.
     */
    @Override
    public LiteralObjectReference resolveFromIdForm(TokenText source, Id id) {
        LiteralObjectReferenceType referenceType = LiteralObjectReferenceType.fromId(id);

        // Don't attempt to resolve if we have a different literal object type
        if (!RECORD_REFERENCE_TYPES.contains(referenceType)) {
            return null;
        }

        // Split once here, and the same array is reused by every per-type helper below. Each reads
        // its uuids by position (index 2 or the last segment) or after the last occurrence of a
        // key word.
        String[] parts = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(id.getOriginalKey(), false);
        // This list stays empty when there are no relationship hops and is given only to the
        // provider factory. The per-type helpers compute it again and turn an empty list into null
        // before creating the reference.
        List<String> relationshipPath = getRelationshipPathFromParts(parts);

        LiteralObjectReference literalObjectReference = null;

        // When parts[0] holds no uuid the failure is logged here. Because the reference then stays
        // null, the check below can log a second event for the same Id if the type is one it
        // covers.
        String objectUuid = PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[0]);
        if (objectUuid != null){
            // An Id from another domain gets no event from this branch; only the null check below
            // may log it.
            if (id.getDomain().equals(Domain.RECORD_TYPE_REFERENCE)) {
                LiteralObjectReferenceTransformerProvider serverLiteralObjectReferenceTransformerProvider =
                    literalObjectReferenceTransformerProviderFactory.forId(objectUuid, relationshipPath);
                literalObjectReference = createRecordReferenceFromId(source, referenceType, parts, objectUuid, serverLiteralObjectReferenceTransformerProvider);
            }
        } else {
            illegalStatesObserver.observe(IllegalStateMetric.CREATE_LITERAL_REFERENCE_EXCEPTION,
                format("Unexpected error creating literal object reference for Id [%s]. Details: Object uuid not found", id.getOriginalKey()));
        }

        // A null here means parts[0] lacked a uuid, the domain was not the record-type one, or a
        // per-type helper found no uuid in its segment.
        if (literalObjectReference == null) {
            // Only record types, actions, user filters and types that isFieldReference accepts log
            // the property-uuid event. Any other type that comes back null is returned without an
            // event.
            boolean shouldLogIllegalMetric = referenceType == RECORD_TYPE_REFERENCE || referenceType == RECORD_ACTION_REFERENCE ||
                referenceType.isFieldReference() || referenceType == USER_FILTER_REFERENCE;

            if (shouldLogIllegalMetric) {
                illegalStatesObserver.observe(IllegalStateMetric.CREATE_LITERAL_REFERENCE_EXCEPTION,
                    format("Unexpected error creating literal object reference for Id [%s]. Details: Object property uuid not found",
                        id.getOriginalKey()));
            }
        }

        // Returned as is, null included, so the caller cannot tell the failure causes apart.
        return literalObjectReference;
    }

    /**
     * Public builders for callers that already hold the uuids. Each delegates to the private
     * overload of the same name, with the provider from forUnknownRecordType. No stored form or Id
     * is parsed, and no metric or illegal-state event is recorded.
     */
    public LiteralObjectReference createLiteralRecordTypeReference(TokenText source, String uuid) {
        return createLiteralRecordTypeReference(source, uuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType());
    }

    public LiteralObjectReference createLiteralRecordActionReference(TokenText source, String recordActionUuid, String recordTypeUuid) {
        return createLiteralRecordActionReference(source, recordActionUuid, recordTypeUuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType());
    }

    public LiteralObjectReference createLiteralUserFilterReference(TokenText source, String userFilterUuid, String recordTypeUuid) {
        return createLiteralUserFilterReference(source, userFilterUuid, recordTypeUuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType());
    }

    /**
     * relationshipPath is passed on unchanged, null included; unlike the Id helpers, nothing here
     * turns an empty list into null.
     */
    public LiteralObjectReference createLiteralRecordFieldReference(TokenText source, String recordFieldUuid, String recordTypeUuid,
                                                                    List<String> relationshipPath) {
        return createLiteralRecordFieldReference(source, recordFieldUuid, recordTypeUuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType(), relationshipPath);
    }

    public LiteralObjectReference createLiteralRecordRelationshipReference(TokenText source, String relationshipUuid, String recordTypeUuid,
                                                                           List<String> relationshipPath) {
        return createLiteralRecordRelationshipReference(source, relationshipUuid, recordTypeUuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType(), relationshipPath);
    }

    /**
     * snippetId comes first and is forwarded as the private overload's recordSnippetId, ahead of
     * the field and record type uuids.
     */
    public LiteralObjectReference createLiteralRecordSearchResultReference(TokenText source,
                                                                           String snippetId,
                                                                           String recordFieldUuid,
                                                                           String recordTypeUuid,
                                                                           List<String> relationshipPath) {
        return createLiteralRecordSearchResultReference(source, snippetId, recordFieldUuid, recordTypeUuid, literalObjectReferenceTransformerProviderFactory.forUnknownRecordType(), relationshipPath);
    }

    /**
     * Each private create method asks the given provider for the transformer of its reference kind
     * and wraps it, together with the uuids, in a new reference node. None of them checks its
     * arguments, so null uuids go straight to the transformer getter and the constructor.
     */
    private LiteralObjectReference createLiteralRecordTypeReference(TokenText source, String uuid, LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider) {
        LiteralObjectReferenceTransformer literalRecordTypeReferenceTransformer =
            literalObjectReferenceTransformerProvider.getRecordTypeReferenceTransformer(uuid);
        return new LiteralRecordTypeReference(source, uuid, literalRecordTypeReferenceTransformer);
    }

    /**
     * The action uuid comes before the record type uuid, in both the transformer getter and the
     * constructor.
     */
    private LiteralObjectReference createLiteralRecordActionReference(TokenText source, String recordActionUuid, String recordTypeUuid,
                                                                      LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider) {
        LiteralObjectReferenceTransformer literalRecordActionReferenceTransformer
            = literalObjectReferenceTransformerProvider.getRecordActionReferenceTransformer(recordActionUuid, recordTypeUuid);
        return new LiteralRecordActionReference(source, recordActionUuid, recordTypeUuid, literalRecordActionReferenceTransformer);
    }

    private LiteralObjectReference createLiteralUserFilterReference(TokenText source, String userFilterUuid, String recordTypeUuid,
                                                                    LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider) {
        LiteralObjectReferenceTransformer literalUserFilterReferenceTransformer
                = literalObjectReferenceTransformerProvider.getUserFilterReferenceTransformer(userFilterUuid, recordTypeUuid);
        return new LiteralUserFilterReference(source, userFilterUuid, recordTypeUuid, literalUserFilterReferenceTransformer);
    }

    /**
     * recordFieldUuid may be a single uuid or, for nested fields, the "@"-joined chain built by
     * getLiteralNestedFieldReference.
     */
    private LiteralObjectReference createLiteralRecordFieldReference(TokenText source, String recordFieldUuid, String recordTypeUuid,
                                                                     LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                     List<String> relationshipPath) {
        LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer =
            literalObjectReferenceTransformerProvider.getRecordFieldReferenceTransformer(recordFieldUuid, recordTypeUuid, relationshipPath);
        return new LiteralRecordFieldReference(source, recordFieldUuid, recordTypeUuid, relationshipPath, literalRecordFieldReferenceTransformer);
    }

    private LiteralObjectReference createLiteralRecordRelationshipReference(TokenText source, String recordRelationshipUuid, String recordTypeUuid,
                                                                            LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                            List<String> relationshipPath) {
        // The supplier is fetched on every call and cast, so the provider must map
        // RECORD_RELATIONSHIP_REFERENCE to a PortableRecordRelationshipDataSupplier or the cast
        // throws ClassCastException. Relationship references are the only ones given a data
        // supplier.
        PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier =
            (PortableRecordRelationshipDataSupplier)recordDataSupplierProvider.getSupplier(RECORD_RELATIONSHIP_REFERENCE);

        LiteralObjectReferenceTransformer recordRelationshipReferenceTransformer =
            literalObjectReferenceTransformerProvider.getRecordRelationshipReferenceTransformer(recordRelationshipUuid, recordTypeUuid, relationshipPath);

        return new LiteralRecordRelationshipReference(source, recordRelationshipUuid, recordTypeUuid,
            recordRelationshipDataSupplier, relationshipPath, recordRelationshipReferenceTransformer);
    }

    /**
     * The transformer getter takes the field uuid before the metadata uuid, while the constructor
     * takes the metadata uuid first. The properties variant below uses the same two orders, so
     * keep them when editing either.
     */
    private LiteralObjectReference createLiteralRecordFieldMetadataReference(TokenText source, String recordMetadataUuid, String recordFieldUuid, String recordTypeUuid,
                                                                   LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                   List<String> relationshipPath) {
        LiteralRecordFieldMetadataTransformer literalRecordFieldMetadataTransformer =
            literalObjectReferenceTransformerProvider.getRecordFieldMetadataReferenceTransformer(recordFieldUuid, recordMetadataUuid, recordTypeUuid, relationshipPath);
        return new LiteralRecordFieldMetadataReference(source, recordMetadataUuid, recordFieldUuid, recordTypeUuid, relationshipPath, literalRecordFieldMetadataTransformer);
    }

    private LiteralObjectReference createLiteralRecordFieldPropertiesReference(TokenText source, String recordMetadataUuid, String recordFieldUuid, String recordTypeUuid,
                                                                               LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                               List<String> relationshipPath) {
        LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer = literalObjectReferenceTransformerProvider.getRecordFieldPropertiesReferenceTransformer(recordFieldUuid, recordMetadataUuid, recordTypeUuid, relationshipPath);
        return new LiteralRecordFieldPropertiesReference(source, recordMetadataUuid, recordFieldUuid, recordTypeUuid, relationshipPath, literalRecordFieldReferenceTransformer);
    }

    /**
     * From the Id path, recordSnippetId and recordFieldUuid may be null, since
     * getLiteralSnippetsReference creates the reference without checking either.
     */
    private LiteralObjectReference createLiteralRecordSearchResultReference(TokenText source,
                                                                            String recordSnippetId,
                                                                            String recordFieldUuid,
                                                                            String recordTypeUuid,
                                                                            LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                            List<String> relationshipPath) {
        LiteralRecordFieldReferenceTransformer literalRecordFieldReferenceTransformer = literalObjectReferenceTransformerProvider.getRecordSearchSnippetsReferenceTransformer(recordFieldUuid, recordSnippetId, recordTypeUuid, relationshipPath);
        return new LiteralRecordFieldSnippetsReference(source, recordSnippetId, recordFieldUuid, recordTypeUuid, relationshipPath, literalRecordFieldReferenceTransformer);
    }

    /**
     * Returns an appropriate literal reference from a stored form representation of the entity,
     * or null if the reference type is not handled.
     */
    private LiteralObjectReference createRecordReferenceFromStoredForm(TokenText source, LiteralObjectReferenceType literalObjectReferenceType,
                                                                       DecodedObjectProperty decodedObjectProperty,
                                                                       LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider) {
        // Taken before the switch, so each recorded time covers the transformer lookup and the
        // node construction. In this path a metric is recorded only for non-null references,
        // through observeMetricIfReferenceIsPresent.
        long startNanos = System.nanoTime();
        switch (literalObjectReferenceType) {
            // Record type references need only the object uuid.
            case RECORD_TYPE_REFERENCE: {
                LiteralObjectReference literalRecordTypeReference = createLiteralRecordTypeReference(source, decodedObjectProperty
                    .getObjectUuid(), literalObjectReferenceTransformerProvider);
                observeMetricIfReferenceIsPresent(startNanos, literalRecordTypeReference, LITERAL_RECORD_TYPE_CREATION_TIME);
                return literalRecordTypeReference;
            }
            case RECORD_ACTION_REFERENCE: {
                // For actions, and user filters below, the property uuid is the action or filter
                // uuid and the object uuid is its record type.
                LiteralObjectReference literalRecordActionReference = createLiteralRecordActionReference(source, decodedObjectProperty
                    .getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(), literalObjectReferenceTransformerProvider);
                observeMetricIfReferenceIsPresent(startNanos, literalRecordActionReference, LITERAL_RECORD_ACTION_CREATION_TIME);
                return literalRecordActionReference;
            }
            case USER_FILTER_REFERENCE: {
                LiteralObjectReference literalUserFilterReference = createLiteralUserFilterReference(source, decodedObjectProperty
                    .getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(), literalObjectReferenceTransformerProvider);
                observeMetricIfReferenceIsPresent(startNanos, literalUserFilterReference, LITERAL_USER_FILTER_CREATION_TIME);
                return literalUserFilterReference;
            }
            // The three field reference kinds share one create method. The decoded relationship
            // path is passed exactly as decoded, with no empty-to-null conversion.
            case RECORD_FIELD_REFERENCE:
            case RELATED_RECORD_FIELD_REFERENCE:
            case NESTED_RECORD_FIELD_REFERENCE: {
                LiteralObjectReference literalRecordFieldReference = createLiteralRecordFieldReference(source, decodedObjectProperty
                    .getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(), literalObjectReferenceTransformerProvider, decodedObjectProperty
                    .getRelationshipPath());
                observeMetricIfReferenceIsPresent(startNanos, literalRecordFieldReference, LITERAL_RECORD_FIELD_CREATION_TIME);
                return literalRecordFieldReference;
            }
            case RECORD_RELATIONSHIP_REFERENCE: {
                LiteralObjectReference literalRecordRelationshipReferences = createLiteralRecordRelationshipReference(source,
                    decodedObjectProperty.getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(),
                    literalObjectReferenceTransformerProvider,
                    decodedObjectProperty.getRelationshipPath());
                observeMetricIfReferenceIsPresent(startNanos, literalRecordRelationshipReferences, LITERAL_RECORD_RELATIONSHIP_CREATION_TIME);
                return literalRecordRelationshipReferences;
            }
            // Search-result references and options build the same snippets reference, with the
            // snippet id taken from the metadata uuid slot; both record
            // LITERAL_RECORD_FIELD_SNIPPET_CREATION_TIME.
            case RECORD_SEARCH_RESULTS_REFERENCE:
            case RECORD_SEARCH_RESULTS_OPTION: {
                LiteralObjectReference literalRecordSearchResultReferences = createLiteralRecordSearchResultReference(source,
                    decodedObjectProperty.getObjectMetadataUuid(), decodedObjectProperty.getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(),
                    literalObjectReferenceTransformerProvider, decodedObjectProperty.getRelationshipPath());
                observeMetricIfReferenceIsPresent(startNanos, literalRecordSearchResultReferences, LITERAL_RECORD_FIELD_SNIPPET_CREATION_TIME);
                return literalRecordSearchResultReferences;
            }
            // Metadata, properties and any other type that reaches here pass through a chain of
            // two checks. A type matching neither yields null, with no metric and no event.
            default:
                return getRecordFieldMetadataReferenceFromStoredForm(source, literalObjectReferenceType, decodedObjectProperty, literalObjectReferenceTransformerProvider, startNanos);
        }
    }

    /**
     * First step of the default chain: RECORD_FIELD_METADATA_REFERENCE is built here, and every
     * other type is passed on to the properties check.
     */
    private LiteralObjectReference getRecordFieldMetadataReferenceFromStoredForm(final TokenText source,
                                                                                 final LiteralObjectReferenceType literalObjectReferenceType,
                                                                                 final DecodedObjectProperty decodedObjectProperty,
                                                                                 final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                                 final long startNanos) {
        if (literalObjectReferenceType == RECORD_FIELD_METADATA_REFERENCE) {
            return createLiteralRecordFieldMetadataReference(source, decodedObjectProperty,
                literalObjectReferenceTransformerProvider, startNanos);
        } else {
            return getRecordFieldPropertiesReferenceFromStoredForm(source, literalObjectReferenceType,
                decodedObjectProperty, literalObjectReferenceTransformerProvider, startNanos);
        }
    }

    /**
     * Unpacks the decoded property: metadata uuid, property uuid as the field, object uuid as the
     * record type, plus the relationship path. The build is timed under
     * LITERAL_RECORD_FIELD_CREATION_TIME, the same metric as plain field references.
     */
    private LiteralObjectReference createLiteralRecordFieldMetadataReference(final TokenText source,
                                                                             final DecodedObjectProperty decodedObjectProperty,
                                                                             final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                             final long startNanos) {
        LiteralObjectReference literalRecordFieldMetadataReference = createLiteralRecordFieldMetadataReference(source, decodedObjectProperty
            .getObjectMetadataUuid(), decodedObjectProperty.getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(),
            literalObjectReferenceTransformerProvider, decodedObjectProperty.getRelationshipPath());
        observeMetricIfReferenceIsPresent(startNanos, literalRecordFieldMetadataReference, LITERAL_RECORD_FIELD_CREATION_TIME);
        return literalRecordFieldMetadataReference;
    }

    /**
     * Last step of the default chain: only RECORD_FIELD_PROPERTIES_REFERENCE builds a reference,
     * and anything else returns null.
     */
    private LiteralObjectReference getRecordFieldPropertiesReferenceFromStoredForm(final TokenText source,
                                                                                   final LiteralObjectReferenceType literalObjectReferenceType,
                                                                                   final DecodedObjectProperty decodedObjectProperty,
                                                                                   final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                                   final long startNanos) {
        if (literalObjectReferenceType == RECORD_FIELD_PROPERTIES_REFERENCE) {
            return createLiteralRecordFieldPropertiesReference(source, decodedObjectProperty,
                literalObjectReferenceTransformerProvider, startNanos);
        } else {
            return null;
        }
    }

    /**
     * Same unpacking as the metadata overload, with the metadata uuid slot holding the properties
     * uuid; also timed under LITERAL_RECORD_FIELD_CREATION_TIME.
     */
    private LiteralObjectReference createLiteralRecordFieldPropertiesReference(final TokenText source,
                                                                               final DecodedObjectProperty decodedObjectProperty,
                                                                               final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                               final long startNanos) {
        LiteralObjectReference literalRecordFieldPropertiesReference = createLiteralRecordFieldPropertiesReference(source, decodedObjectProperty
            .getObjectMetadataUuid(), decodedObjectProperty.getObjectPropertyUuid(), decodedObjectProperty.getObjectUuid(),
            literalObjectReferenceTransformerProvider, decodedObjectProperty.getRelationshipPath());
        observeMetricIfReferenceIsPresent(startNanos, literalRecordFieldPropertiesReference, LITERAL_RECORD_FIELD_CREATION_TIME);
        return literalRecordFieldPropertiesReference;
    }


    /**
     * Returns true, after logging one event, when the stored form cannot give a reference. The
     * record type uuid is checked first. The property uuid is checked only when isNestedProperty
     * is true and the record type uuid is present, so at most one message is produced.
     * isNullOrEmpty treats null and empty strings alike.
     */
    private boolean storedFormHasIllegalState(String storedForm, DecodedObjectProperty decodedObjectProperty, LiteralObjectReferenceType referenceType) {

        boolean isInvalid = false;
        // Read only when isInvalid is true, by which point one of the branches below has set it.
        String message = "";

        if (isNullOrEmpty(decodedObjectProperty.getObjectUuid())) {
            isInvalid = true;
            message = "Record type uuid not found on literal object reference";
        } else if (referenceType.isNestedProperty()) {
            if (isNullOrEmpty(decodedObjectProperty.getObjectPropertyUuid())) {
                isInvalid = true;
                message = "Record property uuid not found";
            }
        }
        if (isInvalid) {
            illegalStatesObserver.observe(IllegalStateMetric.CREATE_LITERAL_REFERENCE_EXCEPTION,
                format("Unexpected error creating literal object reference for stored form [%s]. Details: %s", storedForm, message));
        }

        return isInvalid;
    }

    private LiteralObjectReference createRecordReferenceFromId(TokenText source, LiteralObjectReferenceType referenceType, String[] parts,
                                                               String baseRecordTypeUuid,
                                                               LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider) {
        // Id counterpart of the stored-form switch, with baseRecordTypeUuid already read from
        // parts[0]. Each case reads its remaining uuids from parts, and each helper records its
        // own metric only after it builds a reference. The record type case always builds one and
        // always records.
        long startNanos = System.nanoTime();
        switch (referenceType) {
            case RECORD_TYPE_REFERENCE: {
                LiteralObjectReference literalRecordTypeReference = createLiteralRecordTypeReference(source, baseRecordTypeUuid, literalObjectReferenceTransformerProvider);
                metricsObserver.observe(LITERAL_RECORD_TYPE_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
                return literalRecordTypeReference;
            }
            case RECORD_ACTION_REFERENCE:
                // The action uuid is read from parts[2], so the Id needs at least three segments;
                // a shorter one throws ArrayIndexOutOfBoundsException.
                return getLiteralRecordActionReference(source, parts[2], baseRecordTypeUuid,
                    literalObjectReferenceTransformerProvider, startNanos);
            // Same positional rule as actions: the filter uuid is in parts[2].
            case USER_FILTER_REFERENCE:
                return getLiteralUserFilterReference(source, parts, baseRecordTypeUuid,
                        literalObjectReferenceTransformerProvider, startNanos);
            // Plain and related fields share a helper that takes the field uuid from the last
            // segment. Nested fields differ: every segment from index 2 on adds to an "@"-joined
            // path.
            case RECORD_FIELD_REFERENCE:
            case RELATED_RECORD_FIELD_REFERENCE:
                return getLiteralRecordFieldReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                    startNanos);
            case NESTED_RECORD_FIELD_REFERENCE:
                return getLiteralNestedFieldReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                    startNanos);
            case RECORD_RELATIONSHIP_REFERENCE:
                return getLiteralRelationshipReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                    startNanos);
            case RECORD_SEARCH_RESULTS_REFERENCE:
            case RECORD_SEARCH_RESULTS_OPTION:
                return getLiteralSnippetsReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                    startNanos);
            // Metadata and properties go through the same two-step chain as the stored-form
            // switch; any other type ends as null.
            default:
                return getRecordFieldMetadataReferenceFromId(source, referenceType, parts, baseRecordTypeUuid,
                    literalObjectReferenceTransformerProvider, startNanos);
        }
    }

    /**
     * Routes RECORD_FIELD_METADATA_REFERENCE to its helper and every other type to the properties
     * check.
     */
    private LiteralObjectReference getRecordFieldMetadataReferenceFromId(final TokenText source,
                                                                         final LiteralObjectReferenceType referenceType,
                                                                         final String[] parts,
                                                                         final String baseRecordTypeUuid,
                                                                         final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                         final long startNanos) {
        if (referenceType == RECORD_FIELD_METADATA_REFERENCE) {
            return getLiteralRecordFieldMetadataReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                startNanos);
        } else {
            return getRecordFieldPropertiesReferenceFromId(source, referenceType, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                startNanos);
        }
    }

    /**
     * Final branch for Ids: RECORD_FIELD_PROPERTIES_REFERENCE gets a reference, and other types
     * get null.
     */
    private LiteralObjectReference getRecordFieldPropertiesReferenceFromId(final TokenText source,
                                                                           final LiteralObjectReferenceType referenceType,
                                                                           final String[] parts,
                                                                           final String baseRecordTypeUuid,
                                                                           final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                           final long startNanos) {
        if (referenceType == RECORD_FIELD_PROPERTIES_REFERENCE) {
            return getLiteralRecordFieldPropertiesReference(source, parts, baseRecordTypeUuid, literalObjectReferenceTransformerProvider,
                startNanos);
        } else {
            return null;
        }
    }

    /**
     * Receives only the segment parts[2]. If it holds no uuid the result is null and no metric is
     * recorded, which then makes resolveFromIdForm log the property-uuid event for action types.
     */
    private LiteralObjectReference getLiteralRecordActionReference(TokenText source, String part, String baseRecordTypeUuid,
                                                                   LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                   long startNanos) {
        LiteralObjectReference literalRecordActionReference = null;
        String recordActionUuid = PortableLiteralObjectReferenceFactory.getUuidFromSegment(part);
        if (recordActionUuid != null){
            literalRecordActionReference = createLiteralRecordActionReference(source, recordActionUuid, baseRecordTypeUuid, literalObjectReferenceTransformerProvider);
            metricsObserver.observe(LITERAL_RECORD_ACTION_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalRecordActionReference;
    }

    /**
     * Works like the action helper but takes the whole array and reads parts[2] itself.
     */
    private LiteralObjectReference getLiteralUserFilterReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                                 LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                 long startNanos) {
        LiteralObjectReference literalUserFilterReference = null;
        String userFilterUuid = PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[2]);
        if (userFilterUuid != null){
            literalUserFilterReference = createLiteralUserFilterReference(source, userFilterUuid, baseRecordTypeUuid, literalObjectReferenceTransformerProvider);
            metricsObserver.observe(LITERAL_USER_FILTER_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalUserFilterReference;
    }

    /**
     * The field uuid is the last segment. Segments between the record type and the field give the
     * relationship path, which is null rather than empty when there are none.
     */
    private LiteralObjectReference getLiteralRecordFieldReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                                  LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                  long startNanos) {
        LiteralObjectReference literalRecordFieldReference = null;
        String recordFieldUuid = PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[parts.length - 1]);
        if (recordFieldUuid != null){
            List<String> relationshipPath = getRelationshipPathFromParts(parts);
            relationshipPath = relationshipPath.isEmpty() ? null : relationshipPath;
            literalRecordFieldReference = createLiteralRecordFieldReference(source, recordFieldUuid, baseRecordTypeUuid,
                literalObjectReferenceTransformerProvider, relationshipPath);
            metricsObserver.observe(LITERAL_RECORD_FIELD_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalRecordFieldReference;
    }

    private LiteralObjectReference getLiteralNestedFieldReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                                  LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                  long startNanos) {
        // Example: with five segments, indices 2, 3 and 4 are tried; if only 2 and 4 yield uuids
        // U1 and U2, the path is "U1@U2". Segments without a uuid are skipped, not treated as
        // errors. With exactly two segments the range is empty and the method returns null.
        StringJoiner joiner = new StringJoiner("@");
        for (String part : Arrays.copyOfRange(parts, 2, parts.length)) {
            String recordFieldIdentifier = PortableLiteralObjectReferenceFactory.getUuidFromSegment(part);
            if (!isNullOrEmpty(recordFieldIdentifier)) {
                joiner.add(recordFieldIdentifier);
            }
        }
        String recordFieldPath = joiner.toString();
        // Empty output means no segment yielded a uuid, so nothing is created and no metric is
        // recorded.
        if ("".equals(recordFieldPath)) {
            // If uuids are not found on segments, we won't create the literal field
            return null;
        }

        // The joined path goes in the field uuid argument and the relationship path is null, since
        // the hops are already encoded in the joined path.
        LiteralObjectReference nestedRecordFieldReference = createLiteralRecordFieldReference(source, recordFieldPath, baseRecordTypeUuid,
            literalObjectReferenceTransformerProvider, null);
        metricsObserver.observe(LITERAL_RECORD_FIELD_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        return nestedRecordFieldReference;
    }

    /**
     * Mirrors the field helper: the relationship uuid comes from the last segment, the earlier
     * hops form the path (null if none), and the build is timed under
     * LITERAL_RECORD_RELATIONSHIP_CREATION_TIME.
     */
    private LiteralObjectReference getLiteralRelationshipReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                                   LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                   long startNanos) {
        LiteralObjectReference literalRecordRelationshipReference = null;
        String recordRelationshipUuid = PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[parts.length - 1]);
        if (recordRelationshipUuid != null){
            List<String> relationshipPath = getRelationshipPathFromParts(parts);
            relationshipPath = relationshipPath.isEmpty() ? null : relationshipPath;
            literalRecordRelationshipReference = createLiteralRecordRelationshipReference(source, recordRelationshipUuid, baseRecordTypeUuid,
                literalObjectReferenceTransformerProvider, relationshipPath);
            metricsObserver.observe(LITERAL_RECORD_RELATIONSHIP_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalRecordRelationshipReference;
    }

    /**
     * Needs both the field uuid, read just after the last "fields" key, and the metadata uuid,
     * read after a "ui" key second from the end. Example with seven segments: "fields" at 3, field
     * at 4, "ui" at 5, metadata at 6. If either layout check fails, the result is null.
     */
    private LiteralObjectReference getLiteralRecordFieldMetadataReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                                          LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                          long startNanos) {
        LiteralObjectReference literalRecordFieldReference = null;
        String recordFieldUuid = getRecordFieldUuidFromFieldPropertiesOrMetadataParts(parts);
        String recordMetadataUuid = getRecordFieldMetadataUuidFromFieldMetadataParts(parts);

        if (recordFieldUuid != null && recordMetadataUuid != null) {
            List<String> relationshipPath = getRelationshipPathFromParts(parts);
            relationshipPath = relationshipPath.isEmpty() ? null : relationshipPath;

            literalRecordFieldReference = createLiteralRecordFieldMetadataReference(source, recordMetadataUuid, recordFieldUuid, baseRecordTypeUuid,
                literalObjectReferenceTransformerProvider, relationshipPath);
            metricsObserver.observe(LITERAL_RECORD_FIELD_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalRecordFieldReference;
    }

    /**
     * Same as the metadata helper with "properties" in place of "ui": both uuids must be found, or
     * null is returned without a metric.
     */
    private LiteralObjectReference getLiteralRecordFieldPropertiesReference(final TokenText source,
                                                                            final String[] parts,
                                                                            final String baseRecordTypeUuid,
                                                                            final LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                                            final long startNanos) {
        LiteralObjectReference literalRecordFieldReference = null;
        String recordFieldUuid = getRecordFieldUuidFromFieldPropertiesOrMetadataParts(parts);
        String recordPropertiesUuid = getRecordFieldPropertiesUuidFromPropertiesParts(parts);

        if (recordFieldUuid != null && recordPropertiesUuid != null) {
            List<String> relationshipPath = getRelationshipPathFromParts(parts);
            relationshipPath = relationshipPath.isEmpty() ? null : relationshipPath;

            literalRecordFieldReference = createLiteralRecordFieldPropertiesReference(source, recordPropertiesUuid, recordFieldUuid,
                baseRecordTypeUuid, literalObjectReferenceTransformerProvider, relationshipPath);
            metricsObserver.observe(LITERAL_RECORD_FIELD_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        }
        return literalRecordFieldReference;
    }

    private LiteralObjectReference getLiteralSnippetsReference(TokenText source, String[] parts, String baseRecordTypeUuid,
                                                               LiteralObjectReferenceTransformerProvider literalObjectReferenceTransformerProvider,
                                                               long startNanos) {
        LiteralObjectReference snippetReference = null;
        // Unlike the other helpers, this one creates and times a reference even when the field
        // uuid or snippet id is null.
        String recordFieldUuid = getRecordFieldUuidFromFieldSnippets(parts);
        String snippetId = null;
        // The snippet id comes from the final segment only when "searchResults" is third from the
        // end, so the layout ends with "searchResults", field, snippet; otherwise snippetId stays
        // null.
        if (parts.length >= 3 && "searchResults".equals(parts[parts.length - 3])) {
            snippetId = PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[parts.length - 1]);
        }
        List<String> relationshipPath = getRelationshipPathFromParts(parts);
        relationshipPath = relationshipPath.isEmpty() ? null : relationshipPath;
        snippetReference = createLiteralRecordSearchResultReference(source, snippetId, recordFieldUuid, baseRecordTypeUuid,
            literalObjectReferenceTransformerProvider, relationshipPath);
        metricsObserver.observe(LITERAL_RECORD_FIELD_SNIPPET_CREATION_TIME, elapsedInSecondsSinceNanoStart(startNanos));
        return snippetReference;
    }

    /**
     * Collects the uuid of every second segment from index 2 on, stopping before the trailing
     * segments that name the target. endIndex is the count of those trailing segments, chosen by
     * the two LiteralObjectReferenceType checks on the whole array.
     */
    private static List<String> getRelationshipPathFromParts(String[] parts) {
        List<String> relationshipPath = new ArrayList<>();
        int endIndex;
        if (isRecordFieldAdditionalDataReference(parts)) {
            if (isRecordSearchResultOption(parts)) {
                // endIndex if it is a record field snippet option reference
                endIndex = 3;
            } else {
                // endIndex if it is a field metadata reference or field properties reference
                endIndex = 4;
            }
        } else {
            // endIndex if it is a simple record field reference
            endIndex = 2;
        }

        // Example: seven segments with endIndex 2 give a bound of 5, so indices 2 and 4 are read
        // and the path has two entries. Four segments give a bound of 2 and an empty path. Because
        // the step is 2, the odd indices in between are never read.
        for (int index = 2; index < (parts.length - endIndex); index+=2) {
            relationshipPath.add(PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[index]));
        }

        return relationshipPath;
    }

    /**
     * The field uuid is taken only when the last "fields" key sits exactly four segments from the
     * end, so the layout ends with "fields", the field, a metadata or properties key, and that
     * key's uuid. Index 0 is excluded because parts[0] holds the record type segment. Any other
     * layout yields null.
     */
    private static String getRecordFieldUuidFromFieldPropertiesOrMetadataParts(String[] parts) {
        int lastFieldKeyIndex = asList(parts).lastIndexOf("fields");
        // Example: with eight segments, the last "fields" key must sit at index 4, and the field
        // uuid comes from index 5.
        return lastFieldKeyIndex > 0 && lastFieldKeyIndex == (parts.length - 4) ?
            PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[lastFieldKeyIndex + 1]) : null;
    }

    /**
     * The metadata uuid is read only when the last "ui" key is second from the end, so the segment
     * after it is the final one. Any other layout yields null.
     */
    private static String getRecordFieldMetadataUuidFromFieldMetadataParts(String[] parts) {
        int lastKeyIndex = asList(parts).lastIndexOf("ui");
        // Example: with seven segments, the last "ui" key must sit at index 5, and the metadata
        // uuid is read from index 6.
        return lastKeyIndex > 0 && lastKeyIndex == (parts.length - 2) && parts.length > lastKeyIndex ?
            PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[lastKeyIndex + 1]) : null;
    }

    /**
     * Same rule as the metadata reader, keyed on "properties": the key must be second from the
     * end, and the uuid is the final segment.
     */
    private static String getRecordFieldPropertiesUuidFromPropertiesParts(final String[] parts) {
        int lastKeyIndex = asList(parts).lastIndexOf("properties");
        return lastKeyIndex > 0 && lastKeyIndex == (parts.length - 2) && parts.length > lastKeyIndex ?
            PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[lastKeyIndex + 1]) : null;
    }

    /**
     * Reads the field uuid from the segment right after the last "searchResults" key.
     */
    private static String getRecordFieldUuidFromFieldSnippets(String[] parts) {
        int lastSnippetsIndex = asList(parts).lastIndexOf("searchResults");
        return PortableLiteralObjectReferenceFactory.getUuidFromSegment(parts[lastSnippetsIndex + 1]);
    }

    /**
     * Used by the stored-form path only; a null reference adds no timing sample, so only builds
     * that produced a reference are timed.
     */
    private void observeMetricIfReferenceIsPresent(long startNanos,
        LiteralObjectReference reference,
        LiteralObjectReferenceMetric observedMetric) {
        if (reference != null) {
            metricsObserver.observe(observedMetric, elapsedInSecondsSinceNanoStart(startNanos));
        }
    }
}
