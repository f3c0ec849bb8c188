/*
 * Builds two chains of beans: a local JTA transaction manager wrapped for Spring, and a data
 * context on the suite's database URL that feeds the JPA config store and then the config service.
 * Every other store is an anonymous implementation that overrides little or nothing, so each store
 * type can still be injected where it is needed.
 */
package com.torneno.common.config;

import appserver.transaction.LocalTransactionManager;

import com.torneno.cache.sail.db.StatefulSailCacheDao;
import com.torneno.common.config.persistence.ConfigDao;
import com.torneno.common.config.persistence.ConfigDaoJpaImpl;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.common.config.persistence.ConfigServiceImpl;
import com.torneno.embedded.backend.EmbeddedSailThemeDao;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDao;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.sites.backend.SiteDao;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.tempo.rdbms.FeedDao;
import com.torneno.tempo.rdbms.FeedSubscriptionDao;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.impl.UiContainerDao;

import java.util.Collections;
import java.util.List;

import javax.transaction.TransactionManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * Spring configuration of the stores the services keep their data in, within the transactions of a
 * local transaction manager. The configuration values are kept in the database of the suite setting
 * DATABASE_URL; the other stores are read and written by nothing in this program, so they hold
 * nothing.
 */
@Configuration
public class AppianPersistenceSpringConfig {
  @Bean
  public TransactionManager transactionManager() {
    return new LocalTransactionManager();
  }

  /**
   * Spring's transaction support works through a PlatformTransactionManager; this adapter hands
   * each transaction to the local JTA manager bean above.
   */
  @Bean
  public PlatformTransactionManager platformTransactionManager(TransactionManager transactionManager) {
    return new JtaTransactionManager(transactionManager);
  }

  /**
   * The SuiteConfiguration bean comes from the context. The data context reads its database URL
   * once, when this bean is created.
   */
  @Bean
  public DaoContext daoContext(SuiteConfiguration suiteConfiguration) {
    return new DaoContext(suiteConfiguration.getDatabaseUrl());
  }

  /**
   * The JPA store gets its database access from the data context bean.
   */
  @Bean
  public ConfigDao configDao(DaoContext daoContext) {
    return new ConfigDaoJpaImpl(daoContext);
  }

  /**
   * The config service sees only the JPA store, so every setting it reads or writes goes through
   * the data context.
   */
  @Bean
  public ConfigService configService(ConfigDao configDao) {
    return new ConfigServiceImpl(configDao);
  }

  @Bean
  public RecordTypeDao recordTypeDao() {
    // Returns null for every uuid and an empty list from getAll, so callers see no record types at
    // all.
    return new RecordTypeDao() {
      @Override
      public RecordType get(String uuid) {
        return null;
      }

      @Override
      public List<RecordType> getAll() {
        return Collections.emptyList();
      }
    };
  }

  @Bean
  public UiContainerDao uiContainerDao() {
    // Resolves every uuid to null, so callers must handle a missing container.
    return new UiContainerDao() {
      @Override
      public UiContainer getByUuid(String uuid) {
        return null;
      }
    };
  }

  /**
   * The beans from here to the end override no methods of their types.
   */
  @Bean
  public StatefulSailCacheDao statefulSailCacheDao() {
    return new StatefulSailCacheDao() {
    };
  }

  @Bean
  public UserDao userDao() {
    return new UserDao() {
    };
  }

  @Bean
  public GroupLandingPageDao groupLandingPageDao() {
    return new GroupLandingPageDao() {
    };
  }

  @Bean
  public RecordFollowerCfgDao recordFollowerCfgDao() {
    return new RecordFollowerCfgDao() {
    };
  }

  @Bean
  public FeedDao feedDao() {
    return new FeedDao() {
    };
  }

  @Bean
  public FeedSubscriptionDao feedSubscriptionDao() {
    return new FeedSubscriptionDao() {
    };
  }

  @Bean
  public RdbmsTxnMetadataDao rdbmsTxnMetadataDao() {
    return new RdbmsTxnMetadataDao() {
    };
  }

  @Bean
  public EmbeddedSailThemeDao embeddedSailThemeDao() {
    return new EmbeddedSailThemeDao() {
    };
  }

  @Bean
  public SiteDao siteDao() {
    return new SiteDao() {
    };
  }
}
