package com.torneno.common.persistence;

import com.torneno.common.query.Query;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Narrows the generic DAO to entities that carry a RoleMap, so the role-aware reads and setRoleMap
 * can work on any T. The viewer sets are typed as LinkedHashSet, so implementations receive the
 * roles in the order the caller inserted them. For getColumnsByUuid and query, filters are applied
 * during the fetch. The returned PropertiesSubset therefore holds only rows already visible to the
 * requester and viewers. Its rows are in the column order given by propertyNames.
 */
public interface GenericDaoWithRoleMap<T extends HasRoleMap, I> extends GenericDao<T, I> {
  /**
   * Get a list of entities with RoleMap attribute permissions prefetched.
   * @param ids unique list of identifiers to retrieve
   * @return the list of entities
   */
  List<T> getWithContext(Set<I> ids);

  /**
   * Get all elements with RoleMap attribute permissions prefetched
   * @return entities with fetched RoleMap attributes
   */
  List<T> getAllWithContext();

  /**
   * Get the entities that the role and viewers are allowed to view,
   * with RoleMap attribute permissions prefetched.
   *
   * @param role the requester
   * @param viewers the readers
   * @param pagingInfo the paging params as returned by SuiteApi methods
   * @return the list of entities
   */
   List<T> getAllWithContext(Role role, LinkedHashSet<Role> viewers, PagingInfo pagingInfo);

  /**
   * Get a set of element level properties of objects that the requester and viewers
   * are allowed to view as members of possibly inherited agents and
   * are filtered by the select parameters.
   * Note that applicable filters are processed within, as opposed to after fetch.
   *
   * @param requester the requester
   * @param viewers the readers
   * @param uuids the uuids of the objects
   * @param pagingInfo the paging params as returned by SuiteApi methods
   * @param propertyNames to fetch
   * @return PropertiesSubset of projected properties
   */
  PropertiesSubset getColumnsByUuid(Role requester, LinkedHashSet<Role> viewers,
                                    Set<String> uuids,PagingInfo pagingInfo, List<String> propertyNames);

  /**
   * Get a set of element level properties of objects that the requester and viewers
   * are allowed to view as members of possibly inherited agents and
   * are filtered by the select parameters.
   * Note that applicable filters are processed within, as opposed to after fetch.
   *
   * @param requester the requester
   * @param viewers the readers
   * @param query to process
   * @return PropertiesSubset of projected properties
   */
  PropertiesSubset query(Role requester, LinkedHashSet<Role> viewers, Query query);

  /**
   * Evicts an object from the persistence framework's cache
   * @param entity to evict
   */
  void evict(T entity);

  /**
   * This is the data layer version of the entity.setRoleMap() syntactic sugar
   * @param entity to set
   * @param roleMap to set
   */
  EntityRoleMapUpdateResult setRoleMap(T entity, RoleMap roleMap);
}
