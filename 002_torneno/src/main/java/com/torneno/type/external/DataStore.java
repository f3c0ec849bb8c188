package com.torneno.type.external;

import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.config.Entity;

import java.util.concurrent.Callable;

/**
 * An open connection to a data store: queries its entities, within transactions. It must be closed
 * when done.
 */
public interface DataStore extends AutoCloseable {

  /**
   * Runs the query against the table of the entity, for a user with the given group credentials.
   * @throws PrivilegeException if the user may not read the entity
   */
  DataSubset<TypedValue, TypedValue> query(Entity entity, Query<TypedValue> query, String queryName, Long[] credentials)
      throws PrivilegeException;

  /**
   * Runs the work in a transaction: a new one that is committed when the work returns and rolled
   * back when it throws, or the transaction already open.
   */
  <T> T runInTransaction(Callable<T> work) throws Exception;

  /**
   * Opens a transaction unless one is open already.
   * @return true when a new transaction was opened, which the caller then commits or rolls back
   */
  boolean beginTransaction();

  void commitTransaction();

  /**
   * Rolls back the open transaction; does nothing once it has been committed.
   */
  void rollbackTransaction();

  @Override
  void close();
}
