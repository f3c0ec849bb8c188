/*
 * Config DAO built on the generic DAO base class; it passes key listing straight through and
 * stamps the updating user and time on each save before delegating.
 */
package com.torneno.common.config.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.sql.Timestamp;
import java.util.Set;

public class ConfigDaoJpaImpl extends GenericDaoHbImpl<Config, String> implements ConfigDao {

  public ConfigDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Set<String> getAllIds() {
    return super.getAllIds();
  }

  @Override
  public Config createOrUpdate(Config cfg) {
    // The caller's Config is changed in place before the superclass save, so both stamps are
    // stored with the record.
    cfg.setUpdatedBy(getSecurityContext().getUserRef());
    cfg.setUpdatedTs(new Timestamp((System.currentTimeMillis())));
    return super.createOrUpdate(cfg);
  }

}
