/*
 * Generic transactional service for entities that carry a role map, where every single-entity read
 * or write first checks the current user's role on that entity, and system administrators skip the
 * check. Role maps are held in an RDBMS form in storage and in a K form toward callers:
 * internalize converts incoming maps to RDBMS form before the DAO sees them, and externalize
 * evicts an entity from the DAO and converts its map back before it is returned. Subclasses supply
 * the role each Action needs, the full role set, an audit type id and the exception builders.
 * setRoleMap writes an audit record when the DAO reports a change.
 */
package com.torneno.common.service;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.torneno.type.refs.UserRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.transaction.annotation.Transactional;

public abstract class EntityServiceTxImpl<T extends HasRoleMap & Id<ID> & Name & Uuid, DAO extends GenericDaoWithRoleMap<T, ID>, ID> implements
        EntityService<T, ID> {

    @Inject
    protected SecurityContextProvider scp;

    @Inject
    private KdbRdbmsIdBinder binder;

    @Inject
    private SecurityAuditLogger securityAuditLogger;

    private final DAO dao;

    /**
     * Keys passed to requiredRoleFor, so each subclass decides which role each operation demands.
     */
    protected enum Action {
        create, get, update, delete, getRoleMap, setRoleMap
    }

    public EntityServiceTxImpl(DAO dao) {
        this.dao = Preconditions.checkNotNull(dao);
    }

    protected DAO getDao() {
        return dao;
    }

    /**
     * Eviction comes before the role map is replaced, so the K-form map is set on an entity the
     * DAO has already let go of.
     */
    protected void externalize(T entity) {
        dao.evict(entity);
        entity.setRoleMap(binder.bindRoleMapFromRdbmsToK(entity.getRoleMap()));
    }

    protected void internalize(T entity) {
        entity.setRoleMap(binder.bindRoleMapFromKToRdbms(entity.getRoleMap()));
    }

    protected abstract Long getTypeId(T o);

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public T get(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
        // The privilege check runs before the existence check; if getWithContext yields no item
        // for the id, the check loop has nothing to reject and validateExists then throws
        // ObjectNotFoundException.
        ensureSufficientPrivileges(id, requiredRoleFor(Action.get));
        T r = validateExists(dao.get(id), id);
        externalize(r);
        return r;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public List<T> get(Set<ID> ids) {
        // Unlike get(ID), items the user lacks the role for are dropped from the result rather
        // than causing an exception.
        Function<T, Boolean> viewerRoleFilter = inRequiredRoleFunction(requiredRoleFor(Action.get));
        return getWithFilter(ids, viewerRoleFilter);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
        Role requiredRole = requiredRoleFor(Action.get);
        // Role filtering and paging happen inside the DAO, which receives the required role
        // together with the ordered set of all roles.
        PropertiesSubset propertiesSubset = getDao().getColumnsByUuid(requiredRole, getAllRoles(), uuids, pagingInfo, propertyNames);
        return propertiesSubset;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public PropertiesSubset query(Query query) {
        Role requiredRole = requiredRoleFor(Action.get);
        PropertiesSubset propertiesSubset = getDao().query(requiredRole, getAllRoles(), query);
        return propertiesSubset;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public ID create(T entity) {
        // No privilege check is made on create; the map is internalized first so the current user,
        // taken as an RDBMS UserRef, is added under the create role in the same form as the rest
        // of the map.
        internalize(entity);
        UserRef rdbmsUser = scp.get().getUserRef();
        RoleMap rm = RoleMap.builder().from(entity.getRoleMap()).users(requiredRoleFor(Action.create), rdbmsUser).build();
        entity.setRoleMap(rm);
        ID id = dao.create(entity);
        // Returns the caller's entity to K form, since internalize changed it in place.
        externalize(entity);
        return id;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public T update(T entity) throws InsufficientPrivilegesException {
        // Privileges are checked against the stored entity found by id, not against the role map
        // carried by the argument.
        ensureSufficientPrivileges(entity.getId(), requiredRoleFor(Action.update));
        internalize(entity);
        // Flushing surfaces write failures inside this call; the returned instance, not the
        // argument, is externalized.
        T t = dao.createOrUpdate(entity);
        dao.flush();
        externalize(t);
        return t;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public void delete(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
        ensureSufficientPrivileges(id, requiredRoleFor(Action.delete));
        dao.delete(id);
        dao.flush();
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @VisibleForTesting
    public void deleteAllNonSystem() {
        // No privilege check is made here or in deleteAll; only the transaction and
        // primary-data-source annotations apply.
        dao.deleteAllNonSystem();
        dao.flush();
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @VisibleForTesting
    public void deleteAll() {
        dao.deleteAll();
        dao.flush();
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public RoleMap getRoleMap(ID id) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ensureSufficientPrivileges(id, requiredRoleFor(Action.getRoleMap));
        // The entity is loaded again here after the privilege check, and only its role map is
        // converted and returned.
        RoleMap rdbmsRm = validateExists(dao.get(id), id).getRoleMap();
        RoleMap kRm = binder.bindRoleMapFromRdbmsToK(rdbmsRm);
        return kRm;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public void setRoleMap(ID id, RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ensureSufficientPrivileges(id, requiredRoleFor(Action.setRoleMap));
        T rt = validateExists(dao.get(id), id);
        // A null role map is passed to the DAO as null without conversion.
        RoleMap rdbmsRm = roleMap == null ? null : binder.bindRoleMapFromKToRdbms(roleMap);
        EntityRoleMapUpdateResult updateResult = dao.setRoleMap(rt, rdbmsRm);
        // Only a changed role map is audited; the service fills in the name, uuid, acting user and
        // subclass type id, and always marks the record as non-system.
        if (updateResult.hasUpdated()) {
            updateResult.setName(rt.getName());
            updateResult.setObjectUuid((String) rt.getUuid());
            updateResult.setIsSystem(false);
            updateResult.setUser(scp.get().getName());
            updateResult.setType(getTypeId(rt));
            securityAuditLogger.logUpdate(updateResult);
        }
    }

    /**
     * An item is visible if it is public or the user holds the get role on it; the required role
     * is looked up again on each call.
     */
    private final Function<T, Boolean> isVisibleFunction = new Function<T, Boolean>() {
        @Override
        public Boolean apply(T item) {
            boolean isPublic = item.isPublic();
            Function<T,Boolean> inViewerRoleFunction = inRequiredRoleFunction(requiredRoleFor(Action.get));
            boolean inViewerRole = inViewerRoleFunction.apply(item);
            return isPublic || inViewerRole;
        }
    };
    
    protected Function<T,Boolean> inRequiredRoleFunction(final Role requiredRole) {
        return new Function<T,Boolean>() {
            public Boolean apply(T item) {
                // Compares the user's role name on the item with the required role, using the
                // item's own role list.
                return Role.hasSufficientPrivileges(item.getUserRoleName(), requiredRole, item.getRoles());
            }
        };
    }

    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public Map<ID, String> getUserRoleNames(Set<ID> ids) {
        // Items are kept if public or in the viewer role, so a public item with no user role is
        // reported with its fallback role name; for ids {1, 2} where item 1 has user role "editor"
        // and item 2 has none, the map is {1: "editor", 2: fallback name of item 2}.
        List<T> list = getWithFilter(ids, isVisibleFunction);
        Map<ID, String> idsToUserRoleNames = Maps.newHashMap();
        for (T item : list) {
            ID id = item.getId();
            String userRoleName = item.getUserRoleName();
            if (userRoleName != null) {
                idsToUserRoleNames.put(id, userRoleName);
            } else {
                idsToUserRoleNames.put(id, item.getFallbackRoleName());
            }
        }
        return idsToUserRoleNames;
    }

    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    protected List<T> getWithFilter(Set<ID> ids, Function<T, Boolean> filter) {
        // Filtering happens before externalizing, so only the returned items are evicted and
        // converted.
        List<T> list = dao.getWithContext(ids);
        List<T> filtered = filterPrivileged(list, filter);
        for (T t : filtered) {
            externalize(t);
        }
        return filtered;
    }

    /**
     * Not-found exceptions come from the subclass builder, so each entity type reports its own
     * identifier format.
     */
    protected T validateExists(T object, Object identifier) throws ObjectNotFoundException {
        if (object == null) {
            throw buildObjectNotFoundException(identifier);
        }
        return object;
    }

    /**
     * Utility method to throw {@link ObjectNotFoundException} if the object is not found.
     */
    protected T validateExists(Optional<T> objectOption, Object identifier) throws ObjectNotFoundException {
        if (!objectOption.isPresent()) {
            throw buildObjectNotFoundException(identifier);
        }
        return objectOption.get();
    }

    @Override
    @Transactional
    public void ensureSufficientPrivileges(ID id, Role requiredRole) throws InsufficientPrivilegesException {
        // Wraps the id in a one-element set so single and batch checks share one path.
        ensureSufficientPrivileges(Collections.singleton(id), requiredRole);
    }

    @Transactional
    private void ensureSufficientPrivileges(Set<ID> ids, Role requiredRole) throws InsufficientPrivilegesException {
        // Administrators return before any DAO load.
        boolean isSysAdmin = scp.get().isSysAdmin();
        if (isSysAdmin) return;
        DAO dao = getDao();
        List<T> list = dao.getWithContext(ids);
        String userUuid = scp.get().getUserRef().getUuid();
        for (T item : list) {
            // The first item the user lacks the role for throws; earlier items have already
            // passed.
            checkSufficientPrivilegesForItem(item, requiredRole, userUuid);
        }
    }

    protected void ensureSufficientPrivilegesForItem(T item, Role requiredRole) throws InsufficientPrivilegesException {
        // Checks an already loaded item without fetching it from the DAO, with the same
        // administrator bypass.
        ensureSufficientPrivilegesForItems(Collections.singleton(item), requiredRole);
    }

    private void ensureSufficientPrivilegesForItems(Set<T> items, Role requiredRole) throws InsufficientPrivilegesException {
        boolean isSysAdmin = scp.get().isSysAdmin();
        if (isSysAdmin) return;
        String userUuid = scp.get().getUserRef().getUuid();
        for (T item : items) {
            checkSufficientPrivilegesForItem(item, requiredRole, userUuid);
        }
    }

    protected void checkSufficientPrivilegesForItem(T item, Role requiredRole, String userUuid) throws InsufficientPrivilegesException {
        // The exception carries the current user's uuid and the item's id.
        if (!Role.hasSufficientPrivileges(item.getUserRoleName(), requiredRole, item.getRoles())) {
            ID id = item.getId();
            throw buildInsufficientPrivilegesException(userUuid, id);
        }
    }

    protected abstract InsufficientPrivilegesException buildInsufficientPrivilegesException(String userUuid, Object identifier);

    protected abstract ObjectNotFoundException buildObjectNotFoundException(Object identifier);

    /**
     * Filters a list of T to those items which user has sufficient privileges.
     * 
     * @param list Collection to filter by user privileges.
     * @return List of items filtered to those for which user has sufficient privileges.
     */
    protected List<T> filterPrivileged(List<T> list, Function<T,Boolean> filter) {
        // Administrators get every item in the original order; otherwise the filter decides, and
        // the list is sized to the input since at most that many items can pass.
        boolean isSysAdmin = scp.get().isSysAdmin();
        List<T> filtered = Lists.newArrayListWithCapacity(list.size());
        if (isSysAdmin) {
            for (T item : list) {
                filtered.add(item);
            }
        } else {
            for (T item : list) {
                if (filter.apply(item)) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    /**
     * Must return a role for each Action value that is used, since the result is passed on to the
     * role checks and the DAO.
     */
    protected abstract Role requiredRoleFor(Action action);
    
    /**
     * Passed to the DAO with the required role in getColumnsByUuid and query; the LinkedHashSet
     * keeps the roles in insertion order.
     */
    protected abstract LinkedHashSet<Role> getAllRoles();
}
