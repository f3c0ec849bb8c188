package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.metamodel.EntityType;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A DAO of the entities of type T, with ids of type I, kept in the database of a DaoContext. T is
 * the first type argument that the subclass gives. Each call runs in a transaction of its own, so
 * nothing is left pending between calls.
 */
public class GenericDaoHbImpl<T, I> implements GenericDao<T, I> {
  private final DaoContext daoContext;
  private final Class<T> entityClass;

  @SuppressWarnings("unchecked")
  public GenericDaoHbImpl(DaoContext daoContext) {
    this.daoContext = daoContext;
    this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }

  @Override
  @SuppressWarnings("unchecked")
  public I create(T transientInstance) {
    return inTransaction(em -> {
      em.persist(transientInstance);
      return (I) daoContext.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(transientInstance);
    });
  }

  @Override
  public T get(I id) {
    return id == null ? null : inTransaction(em -> em.find(entityClass, id));
  }

  /**
   * The entities of the ids that are stored, in the order of the ids.
   */
  @Override
  public List<T> get(Set<I> ids) {
    return inTransaction(em -> {
      List<T> found = new ArrayList<T>();
      for (I id : ids) {
        T entity = em.find(entityClass, id);
        if (entity != null) {
          found.add(entity);
        }
      }
      return found;
    });
  }

  @Override
  public void update(T o) {
    inTransaction(em -> em.merge(o));
  }

  @Override
  public T createOrUpdate(T o) {
    return inTransaction(em -> em.merge(o));
  }

  @Override
  public void delete(I id) {
    inTransaction(em -> {
      T entity = em.find(entityClass, id);
      if (entity != null) {
        em.remove(entity);
      }
      return null;
    });
  }

  @Override
  public void delete(Set<I> ids) {
    for (I id : ids) {
      delete(id);
    }
  }

  @Override
  public void deleteAll() {
    inTransaction(em -> em.createQuery("delete from " + entityName(em) + " e").executeUpdate());
  }

  /**
   * No entity is a system entity here, so every entity goes.
   */
  @Override
  public void deleteAllNonSystem() {
    deleteAll();
  }

  @Override
  public long count() {
    return inTransaction(em -> em.createQuery("select count(e) from " + entityName(em) + " e", Long.class).getSingleResult());
  }

  /**
   * Each call has written its changes when it returns, so there is nothing to flush.
   */
  @Override
  @Deprecated
  public void flush() {
  }

  /**
   * No entity is held between calls, so there is nothing to clear.
   */
  @Override
  @Deprecated
  public void clear() {
  }

  /**
   * The ids of every stored entity.
   */
  @SuppressWarnings("unchecked")
  protected Set<I> getAllIds() {
    return inTransaction(em -> {
      EntityType<T> type = em.getMetamodel().entity(entityClass);
      String idName = type.getId(type.getIdType().getJavaType()).getName();
      return new LinkedHashSet<I>((List<I>) em.createQuery("select e." + idName + " from " + entityName(em) + " e").getResultList());
    });
  }

  /**
   * The security context of the user whom the current thread runs as, null when it runs as no one.
   */
  protected SecurityContext getSecurityContext() {
    return SecurityContextHolder.getContext().getAuthentication() == null ? null
        : SpringSecurityContextHelper.getSecurityContextProvider().get();
  }

  private String entityName(EntityManager em) {
    return em.getMetamodel().entity(entityClass).getName();
  }

  private <R> R inTransaction(Function<EntityManager, R> work) {
    EntityManager em = daoContext.createEntityManager();
    EntityTransaction transaction = em.getTransaction();
    try {
      transaction.begin();
      R result = work.apply(em);
      transaction.commit();
      return result;
    } finally {
      if (transaction.isActive()) {
        transaction.rollback();
      }
      em.close();
    }
  }
}
