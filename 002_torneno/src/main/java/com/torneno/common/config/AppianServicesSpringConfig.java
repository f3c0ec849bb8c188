/*
 * Assembles the main service layer by importing the shared, admin, persistence, legacy, embedded,
 * security and sites modules and defining the services that sit on top of them. Most beans wrap
 * DAOs and providers that Spring injects by type into the factory method parameters, so the
 * context must supply each of those types. A few beans instead reach into ServiceLocator or
 * construct their collaborators directly. Some services here depend on others defined here:
 * recordTypeService needs the validator and evaluator factory, and the stub generator needs
 * uiContainerService. That dependency fixes their creation order.
 */
package com.torneno.common.config;

import com.appian.services.UserService;
import com.torneno.cache.sail.db.StatefulSailCacheDao;
import com.torneno.cache.sail.db.StatefulSailCacheDatabaseService;
import com.torneno.cache.sail.db.StatefulSailCacheDatabaseServiceImpl;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.common.monitoring.ExpressionAggregatedDataCollector;
import com.torneno.embedded.backend.EmbeddedSailThemeDao;
import com.torneno.embedded.backend.EmbeddedSailThemeService;
import com.torneno.embedded.backend.EmbeddedSailThemeServiceImpl;
import com.torneno.embedded.backend.derivedStyles.DerivedStylesGeneratorImpl;
import com.torneno.plugins.AppianUserManager;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDao;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataService;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataServiceDatatypeImpl;
import com.torneno.record.data.RecordTypeFieldEvaluatorFactory;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.RecordTypeServiceImpl;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.activity.UserActivityService;
import com.torneno.security.auth.activity.UserActivityServiceMemImpl;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.changelog.SecuritySpringConfig;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.security.user.service.GroupLandingPageService;
import com.torneno.security.user.service.GroupLandingPageServiceImpl;
import com.torneno.security.user.service.GroupService;
import com.torneno.security.user.service.GroupServiceImpl;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.UserServiceImpl;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suite.cfg.adminconsole.AdminConsoleUserStartPagesAuditLogger;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedDao;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.FeedServiceImpl;
import com.torneno.tempo.rdbms.FeedSubscriptionDao;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uicontainer.service.UiContainerUniqueUrlStubGenerator;
import com.torneno.uicontainer.service.impl.TaskReportServiceImpl;
import com.torneno.uicontainer.service.impl.TempoReportServiceImpl;
import com.torneno.uicontainer.service.impl.UiContainerDao;
import com.torneno.uicontainer.service.impl.UiContainerServiceImpl;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration module for Appian services.
 */
@Configuration
@Import({ AppianSharedSpringConfig.class, AppianAdminServicesSpringConfig.class, AppianPersistenceSpringConfig.class,
  AppianLegacyServicesSpringConfig.class, EmbeddedSailSpringConfiguration.class, SecuritySpringConfig.class, SitesSpringConfig.class })
public class AppianServicesSpringConfig {
  // Returns the com.appian.services UserService under the default name userService, while the
  // legacy module names its own UserService bean legacyUserService to keep the two apart.
  @Bean
  public UserService userService(ServiceContextProvider svcCtxProvider) {
    return new UserServiceImpl(svcCtxProvider);
  }

  @Bean
  public AppianUserDetailsService appianUserDetailsService() {
    return new AppianUserDetailsService();
  }

  // Fully qualified because the simple name UserService is already imported from
  // com.appian.services.
  @Bean(name = "securityUserService")
  public com.torneno.security.user.service.UserService securityUserService(SecurityContextProvider securityContextProvider) {
    return new com.torneno.security.user.service.UserServiceImpl(securityContextProvider);
  }

  // This GroupService is the security user service type. groupLandingPageService below asks for
  // the personalization GroupService instead, so the two never compete for the same parameter.
  @Bean(name = "securityGroupService")
  public GroupService securityGroupService(SecurityContextProvider securityContextProvider) {
    return new GroupServiceImpl(securityContextProvider);
  }

  // Spring registers this bean under the method name databaseCacheService, not under a name
  // derived from the interface.
  @Bean
  public StatefulSailCacheDatabaseService databaseCacheService(StatefulSailCacheDao statefulSailCacheDao) {
    return new StatefulSailCacheDatabaseServiceImpl(statefulSailCacheDao);
  }

  @Bean
  public UserActivityService userActivityService() {
    return new UserActivityServiceMemImpl();
  }
  
  @Bean
  ExpressionAggregatedDataCollector expressionAggregatedDataCollector(SecurityContextProvider securityContextProvider, FeatureToggleConfiguration ftc) {
    // no data collection task service is supplied here
    return new ExpressionAggregatedDataCollector(securityContextProvider, null, ftc);
  }
  
  @Bean
  public FeedService feedService(SecurityContextProvider securityContextProvider,
      KdbRdbmsIdBinder kToRdbmsIdBinder, UserDao userDao, FeedDao feedDao,
      FeedSubscriptionDao feedSubscriptionDao, SecurityAuditLogger securityAuditLogger) {
    // The injected parameters pass straight through in the order they are declared.
    return new FeedServiceImpl(securityContextProvider, kToRdbmsIdBinder, userDao, feedDao,
        feedSubscriptionDao, securityAuditLogger);
  }
  
  @Bean
  public RecordTypeValidator recordTypeValidator() {
    return new RecordTypeValidator();
  }  

  @Bean
  public RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory(ServiceContextProvider svcCtxProvider,
      TypeService typeService) {
    return new RecordTypeFieldEvaluatorFactory(svcCtxProvider, typeService);
  }  

  @Bean
  public GroupLandingPageService groupLandingPageService(GroupLandingPageDao groupLandingPageDao,
          KdbRdbmsIdBinder kToRdbmsIdBinder, UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier,
          com.torneno.suiteapi.personalization.GroupService groupService, ConfigService configService,
          AdminConsoleAuditLogger acAuditLogger, AdminConsoleUserStartPagesAuditLogger startPagesAuditLogger) {
    // The personalization GroupService parameter is matched by type, and in these modules the
    // legacy groupService bean declares that type. The SuiteConfiguration here is created with
    // new, not taken from the suiteConfiguration bean that AppianSharedSpringConfig obtains from
    // ConfigurationFactory.
    return new GroupLandingPageServiceImpl(groupLandingPageDao, kToRdbmsIdBinder, uriTemplateLandingPageVerifier, groupService, new SuiteConfiguration(),
            configService, acAuditLogger, startPagesAuditLogger);
  }

  @Bean
  public RecordTypeService recordTypeService(RecordTypeValidator recordTypeValidator, RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory,
          RecordTypeDao recordTypeDao) {
    // The constructor takes the DAO first, then the validator, then the evaluator factory, which
    // differs from this method's parameter order.
    return new RecordTypeServiceImpl(recordTypeDao, recordTypeValidator, recordTypeFieldEvaluatorFactory);
  }

  // This service, the task report service and the UI container service all receive the same
  // singleton UiContainerDao bean.
  @Bean
  public TempoReportService tempoReportService(UiContainerDao uiContainerDao) {
    return new TempoReportServiceImpl(uiContainerDao);
  }
  
  @Bean
  public TaskReportService taskReportService(UiContainerDao uiContainerDao) {
    return new TaskReportServiceImpl(uiContainerDao);
  }
  
  @Bean
  public UiContainerService uiContainerService(UiContainerDao uiContainerDao) {
    return new UiContainerServiceImpl(uiContainerDao);
  }
  
  @Bean
  public UiContainerUniqueUrlStubGenerator uiContainerUniqueUrlStubGenerator(UiContainerService uiContainerService) {
    // Because this bean takes the uiContainerService bean as a parameter, Spring creates that
    // service first.
    return new UiContainerUniqueUrlStubGenerator(uiContainerService);
  }
  
  @Bean
  public RdbmsTxnMetadataService rdbmsTxnMetadataService(RdbmsTxnMetadataDao rdbmsTxnMetadataDao) {
    // Looks up the type service under an administrator context when the bean is created, rather
    // than taking an injected TypeService. The assignment compiles because the value returned by
    // ServiceLocator.getTypeService is assignable to ExtendedDataTypeProvider.
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedDataTypeProvider dtp = ServiceLocator.getTypeService(adminSc);
    return new RdbmsTxnMetadataServiceDatatypeImpl(rdbmsTxnMetadataDao, dtp);
  }  

  @Bean
  public AppianUserManager appianUserManager() {
    return new AppianUserManager();
  }

  @Bean
  public EmbeddedSailThemeService embeddedSailThemeService(EmbeddedSailThemeDao embeddedSailThemeDao,
      DerivedStylesGeneratorImpl derivedStylesGenerator) {
    // The parameter is the concrete DerivedStylesGeneratorImpl class, so Spring must find a bean
    // of that class or a subclass.
    return new EmbeddedSailThemeServiceImpl(embeddedSailThemeDao, derivedStylesGenerator);
  }
}
