/*
 * Runs a query against a data store entity. The first argument's value is taken as the entity id,
 * and the content, group, data store and configuration services are looked up from the script
 * context. The query then goes through queryentity_appian_internal. That method loads the entity's
 * latest published version, opens its data store, validates the query against the instance
 * properties of the entity's type, runs the validated query, and normalizes the result
 * dictionaries using alias information the validator gathered. The data store is closed on every
 * exit once it has been opened. Failures in lookup or data store access are reported under the
 * not-found/insufficient-privileges error code.
 */
package com.torneno.core.expr.fn.query;

import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.Entity;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.torneno.type.util.DictionaryNormalizer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

public class QueryEntity extends AbstractQueryExecutor {

    public QueryEntity() {
        // Declares two arguments, an entity and a query, so the base class passes the entity Value
        // as params[0] and the internalized query as params[1].
        super(getTypeDataSubset(), Type.DATA_STORE_ENTITY, getTypeQuery());
    }

    @SuppressWarnings("cast")
    @Override
    protected DataSubset<TypedValue,TypedValue> executeQuery(
            AppianScriptContext context,
            ServiceContext sc,
            TypeService ts,
            Object... params)
            throws AppianException
    {
        Value dseValue = (Value)params[0];
        com.torneno.common.query.Query<TypedValue> query = (com.torneno.common.query.Query<TypedValue>)params[1];
        String dseId = (String)dseValue.getValue();
        // Only the id is used downstream; getPersistedEntity reads just ref.getId().
        DataStoreEntityRefImpl entity = new DataStoreEntityRefImpl(dseId, null);
        ContentService cs = context.findServiceMatch(sc, ContentService.class);
        GroupService gs = context.findServiceMatch(sc, GroupService.class);
        DataStoreFactory dsf = context.findServiceMatch(sc, DataStoreFactory.class);
        DataStoreConfigRepository dsConfigRepository = context.findServiceMatch(sc, DataStoreConfigRepository.class);
        return queryentity_appian_internal(sc, cs, gs, ts, dsf, dsConfigRepository, entity, query);
    }

    /**
     * Creates a query validator for the instance properties of the entity's type.
     * @return TypedValueQueryValidator
     */
    @VisibleForTesting
    TypedValueQueryValidator getTypedValueQueryValidator(ServiceContext sc, TypeService ts, PersistedEntity persistedEntity) {
        // The same validator instance is used later to supply alias positions and dot notation for
        // normalization, so one validator must serve both steps.
        PropertyDescriptor[] properties = getInstanceProperties(ts, persistedEntity);
        return new TypedValueQueryValidator(sc, properties);
    }

    /**
     * @return DictionaryNormalizer
     */
    @VisibleForTesting
    DictionaryNormalizer getDictionaryNormalizer() {
        return DictionaryNormalizer.getInstance();
    }

    private PropertyDescriptor[] getInstanceProperties(TypeService ts, PersistedEntity entity) {
        // The entity's type is resolved from the id of its type reference.
        return Type.getType(entity.getTypeRef().getId()).getInstanceProperties();
    }

    /**
     * Validates the query against the entity, runs it on the entity's data store and normalizes the result dictionaries.
     * @return DataSubset
     */
    @VisibleForTesting
    DataSubset<TypedValue, TypedValue> queryentity_appian_internal(ServiceContext sc, ContentService cs, GroupService gs, TypeService ts, DataStoreFactory dsf, DataStoreConfigRepository dsConfigRepository, DataStoreEntityRef dataStoreEntityUuid, com.torneno.common.query.Query<TypedValue> query) throws AppianException {
        // Both lookups run before the try block, so if either fails there is no data store to
        // close.
        PersistedEntity persistedEntity = getPersistedEntity(dsConfigRepository, dataStoreEntityUuid);
        DataStore ds = getDataStore(cs, dsf, persistedEntity);
        try {
            // validate
            TypedValueQueryValidator rqv = getTypedValueQueryValidator(sc, ts, persistedEntity);
            // The validated query, not the caller's original, is the one sent to the data store.
            com.torneno.common.query.Query<TypedValue> validatedQuery = rqv.validate(query);
            // query it
            DataSubset<TypedValue, TypedValue> result = queryDataStoreEntity(gs, ds, persistedEntity, validatedQuery);
            // normalize
            getDictionaryNormalizer().normalizeDictionaries(rqv.getAliasesPosition(), rqv.getAliasDotNotation(), result.getData());
            // return
            return result;
        } finally {
            // Runs whether validation, the query or normalization fails, releasing the data store
            // opened by getDataStore.
            ds.close();
        }
    }

    /**
     * Returns the latest published version of the referenced entity.
     * @param dsConfigRepository
     * @param ref
     * @return PersistedEntity
     */
    private PersistedEntity getPersistedEntity(DataStoreConfigRepository dsConfigRepository, DataStoreEntityRef ref) {
        // A null reference or an empty id raises the same error code as a missing entity, so the
        // caller cannot tell these cases apart.
        if (null == ref || Strings.isNullOrEmpty(ref.getId())) {
            throw new AppianRuntimeException(ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
        }
        String refId = ref.getId();
        try {
            // Any exception from the repository becomes the same error code, and the original
            // exception is not attached as a cause.
            return dsConfigRepository.getLatestPublishedVersionEntity(refId);
        } catch (Exception e) {
            throw new AppianRuntimeException(ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
        }
    }

    private DataStore getDataStore(ContentService cs, DataStoreFactory dsf, PersistedEntity entity) {
        PersistedDataStoreConfig dsc = entity.getDataStoreConfig();
        try {
            // Unlike getPersistedEntity, a failure here keeps the original exception as the cause
            // of the error.
            return dsf.getDataStore(dsc, new PersistedDataStoreConfigSecurityResolver(cs));
        } catch (Exception e) {
            throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
        }
    }

    private DataSubset<TypedValue, TypedValue> queryDataStoreEntity(GroupService gs, DataStore ds, Entity entity, com.torneno.common.query.Query<TypedValue> query) {
        try {
            final String queryName = "queryentity expression";
            boolean newTransaction = false;
            try {
                // beginTransaction reports whether a transaction was started here. Only such a
                // transaction is committed or rolled back by this method; when it returns false,
                // neither call is made.
                newTransaction = ds.beginTransaction();
                // The query runs under the current user's cached credentials from the group
                // service, and queryName labels the call.
                DataSubset<TypedValue, TypedValue> result = ds.query(entity, query, queryName, gs.getCachedCredentials());
                if (newTransaction) {
                    ds.commitTransaction();
                    newTransaction = false;
                }
                return result;
            } finally {
                // Runs on every exit while newTransaction is true, which it no longer is after a successful commit.
                if (newTransaction) {
                    ds.rollbackTransaction();
                }
            }
        } catch (PrivilegeException e) {
            throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
        } catch (Exception e) {
            throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_COULD_NOT_RETRIVE_DATA);
        }
    }

}
