/*
 * Queries a data store entity. It takes an entity identifier and a query, loads the latest
 * published entity definition, opens its data store, and validates the query against the
 * properties of the entity's type. It then runs the query in a transaction with the caller's
 * cached credentials and normalizes dictionary values in the returned rows. When the entity cannot
 * be found or its data store cannot be opened, the error is the same
 * not-found-or-insufficient-privileges code. Package-private hooks let tests replace the
 * validator, the normalizer or the whole query step.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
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

/**
 * Executes the Query and returns the records as a DataSubset
 */

public class QueryEntity extends AbstractQueryExecutor {

  /**
   * Returns a data subset and takes a data store entity followed by a query, which matches the
   * two-parameter branch of the base op.
   */
  public QueryEntity() {
    super(getTypeDataSubset(), Type.DATA_STORE_ENTITY, getTypeQuery());
  }

  @Override
  protected DataSubset<TypedValue, TypedValue> executeQuery(AppianScriptContext context, ServiceContext sc, TypeService ts, Object... params)
      throws AppianException {
    // The base class passes the raw entity value first and the query, with its start index already
    // 0-based, second.
    Value dseParam = (Value) params[0];
    Query<TypedValue> query = (Query<TypedValue>) params[1];
    // The value's payload is used directly as the entity identifier string.
    String dseId = (String) dseParam.getValue();
    DataStoreEntityRefImpl entity = new DataStoreEntityRefImpl(dseId, null);
    ContentService cs = context.findServiceMatch(sc, ContentService.class);
    GroupService gs = context.findServiceMatch(sc, GroupService.class);
    DataStoreFactory dsf = context.findServiceMatch(sc, DataStoreFactory.class);
    DataStoreConfigRepository dsConfigRepository = context.findServiceMatch(sc, DataStoreConfigRepository.class);
    return queryentity_appian_internal(sc, cs, gs, ts, dsf, dsConfigRepository, entity, query);
  }
  
  /**
   * Builds the validator for the entity's properties; overridable in unit tests.
   */
  @VisibleForTesting
  TypedValueQueryValidator getTypedValueQueryValidator(ServiceContext sc, TypeService ts, PersistedEntity persistedEntity) {
    // The properties come from the entity's type reference, so validation checks the query against
    // that type's fields.
    PropertyDescriptor[] properties = getInstanceProperties(ts, persistedEntity);
    return new TypedValueQueryValidator(sc, properties);
  }

  /**
   * Returns the shared DictionaryNormalizer; overridable in unit tests.
   */
  @VisibleForTesting
  DictionaryNormalizer getDictionaryNormalizer() {
    return DictionaryNormalizer.getInstance();
  }

  private PropertyDescriptor[] getInstanceProperties(TypeService ts, PersistedEntity entity) {
    return Type.getType(entity.getTypeRef().getId()).getInstanceProperties();
  }

  @VisibleForTesting
  DataSubset<TypedValue,TypedValue> queryentity_appian_internal(
      ServiceContext sc,
      ContentService cs,
      GroupService gs,
      TypeService ts,
      DataStoreFactory dsf,
      DataStoreConfigRepository dsConfigRepository,
      DataStoreEntityRef dataStoreEntityRef,
      Query<TypedValue> query)
      throws AppianException {
    // The entity and the data store are resolved before the try, so a failure here leaves no data
    // store to close.
    PersistedEntity persistedEntity = getPersistedEntity(dsConfigRepository, dataStoreEntityRef);
    DataStore ds = getDataStore(cs, dsf, persistedEntity);
    try {
      TypedValueQueryValidator rqv = getTypedValueQueryValidator(sc, ts, persistedEntity);
      // Only the validated query is run, never the original.
      Query<TypedValue> validatedQuery = rqv.validate(query);
      DataSubset<TypedValue, TypedValue> result = queryDataStoreEntity(gs, ds, persistedEntity, validatedQuery);
      // validate records the alias positions and the dot-notation mapping that are used here to
      // normalize dictionaries in the result rows, so validate must run before this call.
      getDictionaryNormalizer().normalizeDictionaries(rqv.getAliasesPosition(), rqv.getAliasDotNotation(), result.getData());
      return result;
    } finally {
      // Closes the data store whether validation, querying or normalization succeeded or threw.
      ds.close();
    }
  }

  private PersistedEntity getPersistedEntity(DataStoreConfigRepository dsConfigRepository, DataStoreEntityRef ref) {
    // A null reference or an empty id fails immediately with the same error as a failed lookup.
    if (null == ref || Strings.isNullOrEmpty(ref.getId())) {
      throw new AppianRuntimeException(ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
    }

    String refId = ref.getId();

    try {
      return dsConfigRepository.getLatestPublishedVersionEntity(refId);
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
    }
  }

  private DataStore getDataStore(ContentService cs, DataStoreFactory dsf, PersistedEntity entity) {
    PersistedDataStoreConfig dsc = entity.getDataStoreConfig();
    try {
      // The config is opened with a security resolver built from the content service, and any
      // failure is wrapped with its cause.
      return dsf.getDataStore(dsc, new PersistedDataStoreConfigSecurityResolver(cs));
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
    }
  }

  private DataSubset<TypedValue, TypedValue> queryDataStoreEntity(GroupService gs, DataStore ds, Entity entity, Query<TypedValue> query) {
    String queryName = "queryentity expression";
    try {
      // The query runs inside a transaction with the group service's cached credentials, and
      // queryName labels it.
      return ds.runInTransaction(() -> ds.query(entity, query, queryName, gs.getCachedCredentials()));
    } catch (PrivilegeException e) {
      throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_ENTITY_NOT_FOUND_INSUFFICIENT_PRIVILEGES);
    } catch (Exception e) { // Exception is thrown for querying failures.
      throw new AppianRuntimeException(e, ErrorCode.QUERY_ENTITY_COULD_NOT_RETRIVE_DATA);
    }
  }
}
