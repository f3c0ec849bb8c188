package com.torneno.rdbms.hb;

import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The relational database that the DAOs keep their entities in: the persistence unit "appian" of
 * META-INF/persistence.xml, on the database at the given JDBC address. Closing it closes the
 * connections to that database.
 */
public class DaoContext implements AutoCloseable {
  private static final String PERSISTENCE_UNIT = "appian";

  private final EntityManagerFactory entityManagerFactory;

  public DaoContext(String databaseUrl) {
    this.entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT,
        Collections.singletonMap("javax.persistence.jdbc.url", databaseUrl));
  }

  EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  EntityManager createEntityManager() {
    return entityManagerFactory.createEntityManager();
  }

  @Override
  public void close() {
    entityManagerFactory.close();
  }
}
