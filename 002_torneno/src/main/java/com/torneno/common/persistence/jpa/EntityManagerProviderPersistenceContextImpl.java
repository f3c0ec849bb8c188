/*
 * Exposes the container-injected EntityManager through the Provider interface, so callers get it
 * by calling get() rather than by injection.
 */
package com.torneno.common.persistence.jpa;

import com.torneno.suiteapi.common.Provider;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntityManagerProviderPersistenceContextImpl implements Provider<EntityManager> {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public EntityManager get() {
    return entityManager;
  }

}
