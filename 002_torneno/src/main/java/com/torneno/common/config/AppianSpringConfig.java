/*
 * Defines a Spring configuration that builds and wires the context's shared services for records,
 * user interfaces, forms, landing pages, data types and process engines, and imports many other
 * configurations whose beans it can then inject. Each @Bean method receives its dependencies as
 * parameters, which Spring resolves from the whole context by type, narrowed by @Qualifier or by
 * parameter name when several candidates exist, and hands them to a constructor. Declaration order
 * does not matter, because Spring creates beans in dependency order: recordTypeService comes
 * before recordService, then recordBindingProviderFactory, and only then recordUiSourceFactory.
 * Two pieces hold state beyond plain wiring: a static script engine shared through a bean, and an
 * engine work listener that collects one work service per execution engine plus the design engine.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.util.UserPhotoFactory;
import com.torneno.ap2.mail.MailSpringConfig;
import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.ap2.service.ServicesSpringConfig;
import com.torneno.cache.spring.CacheSpringConfig;
import com.torneno.common.RestAvatarUrlGenerator;
import com.torneno.common.RestAvatarUrlGeneratorImpl;
import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.initialize.InitializeSpringConfig;
import com.torneno.common.net.MimeTypeMap;
import com.torneno.common.net.MimeTypeMapImpl;
import com.torneno.connectors.http.HttpConnectorSpringConfig;
import com.torneno.content.FileDownloadService;
import com.torneno.content.FileDownloadServiceImpl;
import com.torneno.content.ThumbnailCache;
import com.torneno.content.ThumbnailCacheImpl;
import com.torneno.core.Expression;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.reaction.ReactionSpringConfig;
import com.torneno.core.services.Services;
import com.torneno.forms.LegacyFormService;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.DatatypeImpactAnalysisFacade;
import com.torneno.ix.UpdateDatatypeImpactsFacade;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.GraphCalculatorIxImpl;
import com.torneno.naming.Multiple;
import com.torneno.object.EntitySelectionExecutor;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.test.ObjectTestDataSpringConfig;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.plugins.cfg.PluginConfigurationServiceImpl;
import com.torneno.plugins.charset.CharsetRegistrySpringConfig;
import com.torneno.plugins.rest.filters.RestFilterSpringConfig;
import com.torneno.process.ActiveFormResolver;
import com.torneno.process.background.EngineWorkControllerFactory;
import com.torneno.process.background.EngineWorkService;
import com.torneno.process.background.EngineWorkSpringContextListener;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.process.runtime.processmodels.ProcessSpringConfig;
import com.torneno.rdbms.datasource.DataSourceLoggingSpringConfig;
import com.torneno.rdbms.datasource.DataSourceProviderSpringConfig;
import com.torneno.record.RelatedActionExecutionHelper;
import com.torneno.record.RelatedActionsProviderByType;
import com.torneno.record.RelatedActionsProviderConfiguredFactory;
import com.torneno.record.RelatedActionsProviderQuickTaskImplFactory;
import com.torneno.record.config.RecordSpringConfig;
import com.torneno.record.data.ListViewDataSourceFactory;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordDataSourceFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.data.RecordTypeFieldEvaluatorFactory;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.record.domain.UserRecordTypeFacade;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.RecordTypeServiceImpl;
import com.torneno.record.ui.DetailViewCfgProvider;
import com.torneno.record.ui.DetailViewCfgProviderImpl;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.record.ui.OpaqueUrlBuilderImpl;
import com.torneno.record.ui.RecordExpressionEvaluator;
import com.torneno.record.ui.RecordExpressionEvaluatorImpl;
import com.torneno.record.ui.RecordUiBuilderFactory;
import com.torneno.record.ui.RecordUiSourceFactory;
import com.torneno.record.ui.RecordUiSourceFactoryImpl;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.record.ui.TempoUriGeneratorImpl;
import com.torneno.sail.TransactionalEvaluator;
import com.torneno.sail.UiService;
import com.torneno.sail.UiServiceImpl;
import com.torneno.sail.UiStateSerializerFactory;
import com.torneno.sail.UiStateSerializerFactoryImpl;
import com.torneno.sailapp.SailApplicationSpringConfig;
import com.torneno.security.auth.AppianAuthenticationSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.SecuritySpringConfig;
import com.torneno.security.external.ExternalSystemSpringConfig;
import com.torneno.security.external.ExternalSystemUiService;
import com.torneno.security.external.ExternalSystemUiServiceImpl;
import com.torneno.security.external.ScsPluginRegistry;
import com.torneno.security.external.ScsPluginRegistryImpl;
import com.torneno.security.ssl.ClientCertificateProtocolSocketFactory;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.service.FollowingService;
import com.torneno.security.user.service.FollowingServiceImpl;
import com.torneno.security.user.service.GroupLandingPageService;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.backend.SiteService;
import com.torneno.suite.PasswordConfigurationSpringConfig;
import com.torneno.suite.StaticConfigurationProvider;
import com.torneno.suite.SuiteConfigurationProvider;
import com.torneno.suite.cfg.ConfigurationProvider;
import com.torneno.suite.cfg.CustomBrandingService;
import com.torneno.suite.cfg.CustomBrandingServiceImpl;
import com.torneno.suite.cfg.LandingPageConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleSpringConfig;
import com.torneno.suite.cfg.adminconsole.AdminConsoleUserStartPagesAuditLogger;
import com.torneno.suite.cfg.adminconsole.ReadWriteConfigurationSpringConfig;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.RdbmsFeedSourceProvider;
import com.torneno.tempo.urlrewrite.CustomLandingPagesFacade;
import com.torneno.tempo.urlrewrite.CustomLandingPagesFacadeImpl;
import com.torneno.tempo.util.ImageHelper;
import com.torneno.tempo.util.ImageHelperImpl;
import com.torneno.tempo.util.StaticUriPrefixBuilder;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeImportFacade;
import com.torneno.type.config.xsd.DatatypeXsdSchemaRetriever;
import com.torneno.type.config.xsd.DatatypeXsdSchemaRetrieverImpl;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessor;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessorImpl;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriterImpl;
import com.torneno.type.config.xsd.XsdPreviewAndImporterProvider;
import com.torneno.type.external.spring.DataStoresSpringConfig;
import com.torneno.type.refs.RecordReferenceConverter;
import com.torneno.type.refs.RecordReferenceConverterImpl;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uidesigner.ActionRequestFactory;
import com.torneno.uidesigner.ActionRequestFactoryImpl;
import com.torneno.uidesigner.LegacyFormServiceImpl;
import com.torneno.uidesigner.PasswordVerifier;
import com.torneno.uidesigner.PasswordVerifierImpl;
import com.torneno.uidesigner.UiSourceFactory;
import com.torneno.uidesigner.UiSourceFactoryImpl;
import com.torneno.uidesigner.conf.validation.ChildExaminer;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;
import com.torneno.uritemplates.UriTemplateLandingPageVerifierImpl;
import com.torneno.uritemplates.UriTemplateScanner;
import com.torneno.uritemplates.UriTemplateScannerImpl;
import com.torneno.webapi.WebApiSpringConfig;
import com.torneno.ws.CallWebServiceHandler;
import com.torneno.ws.CallWebServiceHandlerImpl;
import com.torneno.ws.WebServiceInvokerFactoryImpl;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Deprecated
@Configuration
@EnableTransactionManagement
@EnableAspectJAutoProxy
@Import({ InitializeSpringConfig.class, ConfigObjectSpringConfig.class, RecordSpringConfig.class,
  ComponentValidatorSpringConfig.class, AppianPersistenceSpringConfig.class, AppianServicesSpringConfig.class,
  AppianLegacyServicesSpringConfig.class, SslSpringConfig.class, WebApiSpringConfig.class,
  ObjectQuerySpringConfig.class, RestFilterSpringConfig.class,
  AppianAuthenticationSpringConfig.class, CharsetRegistrySpringConfig.class,
  CryptoSpringConfig.class, EncryptionSpringConfig.class, ReactionSpringConfig.class, RecordSpringConfig.class,
  HttpConnectorSpringConfig.class, ObjectTestDataSpringConfig.class, CacheSpringConfig.class, ServicesSpringConfig.class,
  SecuritySpringConfig.class, SailApplicationSpringConfig.class, AdminConsoleSpringConfig.class, ReadWriteConfigurationSpringConfig.class,
  DataSourceProviderSpringConfig.class, DataSourceLoggingSpringConfig.class, DataStoresSpringConfig.class,
  ProcessSpringConfig.class, ExternalSystemSpringConfig.class, MailSpringConfig.class, PasswordConfigurationSpringConfig.class})

public class AppianSpringConfig {

  @Inject
  private ClientCertificateProtocolSocketFactory clientCertificateProtocolSocketFactory;

  // Created once, when the class is initialized, through the expression engine factory, and shared
  // by every context that loads this class. The appianScriptEngine bean returns this same instance
  // instead of building a new one, so any state the engine keeps is shared as well.
  private static final AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();

  // Injected into a field rather than passed as a parameter, and only actionRequestFactory reads
  // it. The qualifier selects the bean named extendedUserService, so a second ExtendedUserService
  // bean in the context does not make injection ambiguous.
  @Inject
  @Qualifier("extendedUserService")
  private ExtendedUserService extendedUserService;


  @Bean
  public ApplicationContextHolder applicationContextHolder()
  {
    return new ApplicationContextHolder();
  }

  @Bean
  public CallWebServiceHandler.WebServiceInvokerFactory webServiceInvokerFactory() {
    return new WebServiceInvokerFactoryImpl();
  }

  // Receives the invoker factory defined just above. The constructor takes the type service first
  // and the factory second, the reverse of the parameter list. Spring fills parameters by type,
  // not position, so only the constructor order must match.
  @Bean
  public CallWebServiceHandler callWebServiceHandler(
      final CallWebServiceHandler.WebServiceInvokerFactory webServiceInvokerFactory, final TypeService typeService) {
    return new CallWebServiceHandlerImpl(typeService, webServiceInvokerFactory);
  }

  // Needs recordService, which in turn needs recordTypeService, both data source factories and the
  // reference converter, so the scanner is created only after that whole record chain exists.
  @Bean
  public UriTemplateScanner uriTemplateScanner(final RecordTypeService recordTypeService, final RecordService recordService,
        final OpaqueUrlBuilder opaqueUrlBuilder, final TypeService typeService) {
    return new UriTemplateScannerImpl(typeService, recordTypeService, recordService, opaqueUrlBuilder);
  }

  // Built on the scanner above. It is consumed in turn by customLandingPagesRewriteRuleFacade, so
  // landing page rules and URI templates go through the same scanner instance.
  @Bean
  public UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier(final TypeService typeService,
      final UriTemplateScanner uriTemplateScanner, final SiteService siteService) {
    return new UriTemplateLandingPageVerifierImpl(typeService, uriTemplateScanner, siteService);
  }

  // A root of the record beans: recordService, uriTemplateScanner, recordUiBuilderFactory and
  // userRecordTypeFacade all take this instance. The DAO goes first in the constructor even though
  // it is the last parameter.
  @Bean
  public RecordTypeService recordTypeService(final RecordTypeValidator recordTypeValidator,
          final RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory, final RecordTypeDao recordTypeDao) {
    return new RecordTypeServiceImpl(recordTypeDao, recordTypeValidator, recordTypeFieldEvaluatorFactory);
  }

  @Bean
  public ChildExaminer childExaminer() {
    return new ChildExaminer();
  }

  // Both service parameters carry qualifiers, so the beans named processDesignService and
  // extendedTypeService are injected even if other beans share those types. Removing a qualifier
  // could make startup fail when a second candidate of the same type is present.
  @Bean
  public RecordDataSourceFactory recordDataSourceFactory(final ServiceContextProvider svcCtxProvider, final LegacyServiceProvider legacyServiceProvider,
      @Qualifier("processDesignService") ProcessDesignService processDesignService,
      @Qualifier("extendedTypeService") ExtendedTypeService extendedTypeService) {
    return new RecordDataSourceFactory.RecordDataSourceFactoryImpl(svcCtxProvider, legacyServiceProvider, extendedTypeService, processDesignService);
  }

  // Wraps the record data source factory. recordService also takes both factories, so list views
  // and record queries draw on the same data source factory instance.
  @Bean
  public ListViewDataSourceFactory listViewDataSourceFactory(
      final RecordDataSourceFactory recordDataSourceFactory, final TypeService typeService, final ServiceContextProvider svcCtxProvider) {
    return new ListViewDataSourceFactory.ListViewDataSourceFactoryImpl(typeService, svcCtxProvider, recordDataSourceFactory);
  }

  // Uses the qualified process design service, as do recordDataSourceFactory, legacyFormService,
  // uiSourceFactory and actionRequestFactory, so all of them share one instance.
  @Bean
  public StartableProcessValidator startableProcessValidator(@Qualifier("processDesignService") ProcessDesignService processDesignService) {
    return new StartableProcessValidator(processDesignService);
  }

  @Bean
  public BinderFacade binderFacade(final ServiceContextProvider svcCtxProvider) {
    return new BinderFacade(svcCtxProvider);
  }

  // The bean name comes from the method, customLandingPagesRewriteRuleFacade, not from the
  // returned type. Any lookup by name must use that method name.
  @Bean
  public CustomLandingPagesFacade customLandingPagesRewriteRuleFacade(final UriTemplateLandingPageVerifier verifier,
      final GroupLandingPageService glpService, final LandingPageConfiguration landingPageConfiguration) {
    return new CustomLandingPagesFacadeImpl(verifier, glpService, landingPageConfiguration);
  }

  // Registered under the name graphCalculatorIx, which is also the name a qualifier must use.
  @Bean
  public GraphCalculator graphCalculatorIx() {
    return new GraphCalculatorIxImpl();
  }

  // Needs only the legacy service provider. relatedActionsProviderFactory combines it with the
  // configured factory below. Each is also a bean of its own, so either can be injected alone.
  @Bean
  public RelatedActionsProviderQuickTaskImplFactory relatedActionsProviderQuickTaskImplFactory(
      final LegacyServiceProvider legacyServiceProvider) {
    return new RelatedActionsProviderQuickTaskImplFactory.RelatedActionsProviderQuickTaskImplFactoryImpl(legacyServiceProvider);
  }

  // Gathers binding, start validation, locale, execution and record binding helpers. Through
  // recordBindingProviderFactory it depends on recordService, so it is built after the record
  // chain.
  @Bean
  public RelatedActionsProviderConfiguredFactory relatedActionsProviderConfiguredFactory(final BinderFacade binderFacade,
      final StartableProcessValidator startableProcessValidator,
      final SiteLocaleSettingsProvider siteLocaleSettingsProvider,
      final RelatedActionExecutionHelper relatedActionExecutionHelper,
      final RecordBindingProviderFactory recordBindingProviderFactory, final ServiceContextProvider svcCtxProvider) {
    // Here the service context provider goes fourth in the constructor, although it is the last
    // parameter; keep the constructor order if parameters change.
    return new RelatedActionsProviderConfiguredFactory.RelatedActionsProviderConfiguredFactoryImpl(binderFacade,
        startableProcessValidator, siteLocaleSettingsProvider, svcCtxProvider, relatedActionExecutionHelper, recordBindingProviderFactory);
  }

  // Combines the quick-task factory and the configured factory into one provider factory. Both
  // recordUiSourceFactory and relatedActionsProviderByType read related actions through this bean.
  @Bean
  public RelatedActionsProviderFactory relatedActionsProviderFactory(
      final RelatedActionsProviderQuickTaskImplFactory relatedActionsProviderQuickTaskImplFactory,
      final RelatedActionsProviderConfiguredFactory relatedActionsProviderConfiguredFactory) {
    return new RelatedActionsProviderFactory.RelatedActionsProviderFactoryImpl(
                relatedActionsProviderQuickTaskImplFactory, relatedActionsProviderConfiguredFactory);
  }

  // The central record bean: recordBindingProviderFactory, relatedActionsProviderByType,
  // uriTemplateScanner, uiSourceFactory, recordUiBuilderFactory and recordUiSourceFactory all take
  // it. A new dependency that leads back to any of these would form a cycle that factory method
  // arguments cannot resolve, so startup would fail.
  @Bean
  public RecordService recordService(final RecordTypeService recordTypeService,
      final RecordDataSourceFactory recordDataSourceFactory,
      final ListViewDataSourceFactory listViewDataSourceFactory, final RecordReferenceConverter recordReferenceConverter, final TypeService typeService) {
    return new RecordService.RecordServiceImpl(recordTypeService, typeService, recordDataSourceFactory, listViewDataSourceFactory, recordReferenceConverter);
  }

  // Pairs recordService with relatedActionsProviderFactory; both reach the same record service
  // instance through separate paths.
  @Bean
  public RelatedActionsProviderByType relatedActionsProviderByType(final RecordService recordService,
      final RelatedActionsProviderFactory relatedActionsProviderFactory) {
    return new RelatedActionsProviderByType.RelatedActionsProviderByTypeImpl(recordService, relatedActionsProviderFactory);
  }

  // The key store configuration is passed to the builder. uriTemplateScanner, uiSourceFactory,
  // recordUiBuilderFactory, recordUiSourceFactory and restAvatarUrlGenerator all share this one
  // instance.
  @Bean
  public OpaqueUrlBuilder opaqueUrlBuilder(KeyStoreConfig keyStoreConfig) {
    return new OpaqueUrlBuilderImpl(keyStoreConfig);
  }

  @Bean
  public TempoUriGenerator tempoUriGenerator() {
    return new TempoUriGeneratorImpl();
  }

  @Bean
  public RelatedActionExecutionHelper relatedActionExecutionHelper(final ServiceContextProvider svcCtxProvider) {
    return new RelatedActionExecutionHelper.RelatedActionExecutionHelperImpl(svcCtxProvider);
  }

  // Has no dependencies; activeFormResolver and relatedActionsProviderConfiguredFactory both
  // receive this single instance.
  @Bean
  public SiteLocaleSettingsProvider siteLocaleSettingsProvider() {
    return new SiteLocaleSettingsProvider.SiteLocaleSettingsProviderImpl();
  }

  @Bean
  public ActiveFormResolver activeFormResolver(final SiteLocaleSettingsProvider siteLocaleSettingsProvider) {
	  return new ActiveFormResolver.ActiveFormResolverImpl(siteLocaleSettingsProvider);
  }

  // This and the two providers after it take no dependencies and are each created with their
  // no-argument implementation.
  @Bean
  public SuiteConfigurationProvider suiteConfigurationProvider() {
    return new SuiteConfigurationProvider.SuiteConfigurationProviderImpl();
  }

  @Bean
  public StaticConfigurationProvider staticConfigurationProvider() {
    return new StaticConfigurationProvider.StaticConfigurationProviderImpl();
  }

  @Bean
  public ConfigurationProvider configurationProvider() {
    return new ConfigurationProvider.ConfigurationProviderImpl();
  }

  // Shared by uiService and actionRequestFactory, so both work through the same legacy form
  // service.
  @Bean
  public LegacyFormService legacyFormService(final TypeService typeService, final ServiceContextProvider svcCtxProvider,
      final PortalNotificationService portalNotificationService, @Qualifier("processDesignService") ProcessDesignService processDesignService) {
    return new LegacyFormServiceImpl(typeService, svcCtxProvider, processDesignService, portalNotificationService);
  }

  @Bean
  public StaticUriPrefixBuilder staticUriPrefixBuilder() {
    return new StaticUriPrefixBuilder.StaticUriPrefixBuilderImpl();
  }

  // The constructor takes the legacy service provider first and the branding service second, the
  // reverse of the parameter list.
  @Bean
  public FileDownloadService fileDownloadService(final CustomBrandingService customBrandingService,
      final LegacyServiceProvider legacyServiceProvider) {
    return new FileDownloadServiceImpl(legacyServiceProvider, customBrandingService);
  }

  // Used by uiSourceFactory, externalSystemUiSourceFactory, actionRequestFactory and
  // recordUiBuilderFactory. The transactional evaluator is not defined here and has to come from
  // elsewhere in the context.
  @Bean
  public UiService uiService(final LegacyFormService legacyFormService,
      final UiStateSerializerFactory uiStateSerializerFactory,
      final ServiceContextProvider svcCtxProvider, final TypeService typeService,
      final TransactionalEvaluator transactionalEvaluator) {
    return new UiServiceImpl(svcCtxProvider, typeService, legacyFormService, uiStateSerializerFactory,
        transactionalEvaluator);
  }

  @Bean
  public UiStateSerializerFactory uiStateSerializerFactory() {
    return new UiStateSerializerFactoryImpl();
  }

  // Built after recordService and uiService, because it takes both. actionRequestFactory then
  // consumes it, so it comes late in the creation order.
  @Bean
  public UiSourceFactory uiSourceFactory(final OpaqueUrlBuilder opaqueUrlBuilder,
      final RelatedActionExecutionHelper relatedActionExecutionHelper, final PasswordVerifier passwordVerifier,
      final RecordService recordService, final UiService uiService,
      final ServiceContextProvider svcCtxProvider, @Qualifier("processDesignService") ProcessDesignService processDesignService) {
    return new UiSourceFactoryImpl(processDesignService, svcCtxProvider, opaqueUrlBuilder,
        relatedActionExecutionHelper, passwordVerifier, recordService, uiService);
  }

  // Registered under the name externalSystemUiSourceFactory even though it returns an
  // ExternalSystemUiService; name lookups must use the method name.
  @Bean
  public ExternalSystemUiService externalSystemUiSourceFactory(final TempoUriGenerator tempoUriGenerator, final UiService uiService,
      final TypeService typeService) {
    return new ExternalSystemUiServiceImpl(tempoUriGenerator, uiService, typeService);
  }

  // Ten injected parameters plus the extendedUserService field give the constructor eleven
  // arguments, with the field value in tenth position. It pulls together the form, UI, action and
  // source factory beans, so it is among the last beans here to be created.
  @Bean
  public ActionRequestFactory actionRequestFactory(final TypeService typeService,
      final PortalNotificationService portalNotificationService,
      final LegacyServiceProvider legacyServiceProvider, final UiService uiService, final LegacyFormService legacyFormService, final ServiceContextProvider svcCtxProvider,
      final ActiveFormResolver activeFormResolver, final RelatedActionExecutionHelper relatedActionExecutionHelper, final UiSourceFactory uiSourceFactory,
      @Qualifier("processDesignService") ProcessDesignService processDesignService) {
    return new ActionRequestFactoryImpl(typeService, portalNotificationService, legacyServiceProvider, uiService, legacyFormService, svcCtxProvider,
        processDesignService, activeFormResolver, relatedActionExecutionHelper, extendedUserService, uiSourceFactory);
  }

  // Starts a chain: userPhotoFactory takes the image helper, and restAvatarUrlGenerator takes
  // both, so both receive the same image helper instance.
  @Bean
  public ImageHelper imageHelper(final StaticUriPrefixBuilder staticUriPrefixBuilder,
      final LegacyServiceProvider legacyServiceProvider) {
    return new ImageHelperImpl(legacyServiceProvider, staticUriPrefixBuilder);
  }

  @Bean
  public UserPhotoFactory userPhotoFactory(final ImageHelper imageHelper,
      final LegacyServiceProvider legacyServiceProvider) {
    return new UserPhotoFactory.UserPhotoFactoryImpl(legacyServiceProvider, imageHelper);
  }

  // Combines the record type, UI, record source and URL beans. It reaches recordService both
  // directly and through recordUiSourceFactory, and both paths lead to the same singleton.
  @Bean
  public RecordUiBuilderFactory recordUiBuilderFactory(final RecordTypeService recordTypeService,
      final UiService uiService,
      final RecordUiSourceFactory recordUiSourceFactory, final RecordService recordService,
      final OpaqueUrlBuilder opaqueUrlBuilder, final ServiceContextProvider svcCtxProvider) {
    return new RecordUiBuilderFactory.RecordUiBuilderFactoryImpl(svcCtxProvider, recordTypeService, uiService, recordUiSourceFactory,
        recordService, opaqueUrlBuilder);
  }

  @Bean
  public RecordBindingProviderFactory recordBindingProviderFactory(final RecordService recordService) {
    return new RecordBindingProviderFactory.RecordBindingProviderFactoryImpl(recordService);
  }

  // Creating this bean pulls in detailViewCfgProvider. That in turn needs
  // recordExpressionEvaluator and therefore the shared script engine.
  @Bean
  public RecordUiSourceFactory recordUiSourceFactory(final ServiceContextProvider svcCtxProvider,
      final OpaqueUrlBuilder opaqueUrlBuilder,
      final TypeService typeService, final DetailViewCfgProvider detailViewCfgProvider,
      final RecordBindingProviderFactory recordBindingProviderFactory,
      final RelatedActionsProviderFactory relatedActionsProviderFactory,
      final RecordService recordService) {
    return new RecordUiSourceFactoryImpl(svcCtxProvider, opaqueUrlBuilder, typeService, detailViewCfgProvider,
        recordBindingProviderFactory, relatedActionsProviderFactory, recordService);
  }

  @Bean
  public DetailViewCfgProvider detailViewCfgProvider(final RecordExpressionEvaluator recordExpressionEvaluator,
      final TempoUriGenerator tempoUriGenerator, final RecordBindingProviderFactory recordBindingProviderFactory) {
    return new DetailViewCfgProviderImpl(recordExpressionEvaluator, tempoUriGenerator, recordBindingProviderFactory);
  }

  // Returns the static instance instead of constructing one. Spring calls a singleton bean method
  // only once, and even a repeated call would still return the same object.
  @Bean
  public AppianScriptEngine appianScriptEngine() {
    return appianScriptEngine;
  }

  @Bean
  public PasswordVerifier passwordVerifier(ServiceContextProvider svcCtxProvider) {
    return new PasswordVerifierImpl(svcCtxProvider);
  }

  // The parameter shadows the static field, so the evaluator uses whatever AppianScriptEngine the
  // container injects, resolved by type and, if several exist, by the parameter name.
  @Bean
  public RecordExpressionEvaluator recordExpressionEvaluator(final AppianScriptEngine appianScriptEngine,
                                                             final ServiceContextProvider svcCtxProvider) {
    return new RecordExpressionEvaluatorImpl(svcCtxProvider, appianScriptEngine);
  }

  @Bean
  public MimeTypeMap mimeTypeMap() {
    return new MimeTypeMapImpl();
  }
  
  @Bean
  public RdbmsFeedSourceProvider rdbmsFeedSourceProvider() {
    return new RdbmsFeedSourceProvider.RdbmsFeedSourceProviderImpl();
  }

  // Although the parameter is named typeService, it is resolved as an ExtendedDataTypeProvider by
  // type, not as the TypeService bean.
  @Bean
  public RecordReferenceConverter recordReferenceConverter(final ExtendedDataTypeProvider typeService) {
    return new RecordReferenceConverterImpl(typeService);
  }

  @Bean
  public CustomBrandingService customBrandingService(final TypeService typeService, final LegacyServiceProvider legacyServiceProvider) {
    return new CustomBrandingServiceImpl(typeService, legacyServiceProvider);
  }

  @Bean
  public AdminConsoleUserStartPagesAuditLogger adminConsoleUserStartPagesAuditLogger(final SecurityContextProvider securityContextProvider) {
    return new AdminConsoleUserStartPagesAuditLogger(securityContextProvider);
  }

  @Bean
  public RestAvatarUrlGenerator restAvatarUrlGenerator(final ImageHelper imageHelper,
      final UserPhotoFactory userPhotoFactory, final OpaqueUrlBuilder opaqueUrlBuilder) {
    return new RestAvatarUrlGeneratorImpl(imageHelper, userPhotoFactory, opaqueUrlBuilder);
  }

  @Bean
  public ScsPluginRegistry scsPluginRegistry() {
    return new ScsPluginRegistryImpl();
  }

  // The parameter's type is the security package's UserService; its name securityUserService only
  // matters if Spring has to choose between several candidates.
  @Bean
  public EntitySelectionExecutor entitySelectionExecutor(final UserService securityUserService) {
    return new EntitySelectionExecutor(securityUserService);
  }

  @Bean
  public CoreTypeIxTypeMapping coreTypeIxTypeMapping(final UiContainerService uiContainerService, final LegacyServiceProvider legacyServiceProvider) {
    return new CoreTypeIxTypeMapping(uiContainerService, legacyServiceProvider);
  }

  @Bean
  public ThumbnailCache thumbnailCache() {
    return new ThumbnailCacheImpl();
  }

  @Bean
  public PluginConfigurationService pluginConfigurationService(final TypeService typeService) {
    return new PluginConfigurationServiceImpl(typeService);
  }

  @Bean
  public FollowingService followingService(final RecordFollowerCfgDao recordFollowerCfgDao, final SecurityContextProvider securityContextProvider) {
    return new FollowingServiceImpl(recordFollowerCfgDao, securityContextProvider);
  }

  // This bean and the four data type beans after it each take the qualified extendedTypeService
  // and the service context provider, so they all work with the same type service instance.
  @Bean
  public DatatypeXsdSchemaRetriever datatypeXsdSchemaRetriever(
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService,
      final ServiceContextProvider serviceContextProvider) {
    return new DatatypeXsdSchemaRetrieverImpl(extendedTypeService, serviceContextProvider);
  }

  @Bean
  public XsdPreviewAndImporterProvider xsdPreviewAndImporterProvider(
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService,
      final ServiceContextProvider serviceContextProvider) {
    return new XsdPreviewAndImporterProvider(extendedTypeService, serviceContextProvider);
  }

  // The writer combines the update processor and the preview and importer provider defined nearby,
  // plus the security context provider, so both helpers are created before it.
  @Bean
  public DatatypeXsdSchemaWriter datatypeXsdSchemaWriter(final DatatypeXsdSchemaUpdateProcessor datatypeXsdSchemaUpdateProcessor,
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService, final ServiceContextProvider serviceContextProvider, final SecurityContextProvider securityContextProvider,
      final XsdPreviewAndImporterProvider xsdPreviewAndImporterProvider) {
    return new DatatypeXsdSchemaWriterImpl(datatypeXsdSchemaUpdateProcessor, extendedTypeService, serviceContextProvider, securityContextProvider, xsdPreviewAndImporterProvider);
  }

  @Bean
  public DatatypeXsdSchemaUpdateProcessor datatypeXsdSchemaUpdateProcessor(
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService,
      final ServiceContextProvider serviceContextProvider) {
    return new DatatypeXsdSchemaUpdateProcessorImpl(extendedTypeService, serviceContextProvider);
  }

  @Bean
  public DatatypeImportFacade datatypeImportFacade(
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService,
      final ServiceContextProvider serviceContextProvider) {
    return new DatatypeImportFacade(extendedTypeService, serviceContextProvider);
  }

  @Bean
  public DatatypeImpactAnalysisFacade datatypeImpactAnalysisFacade(
      @Qualifier("extendedTypeService") final ExtendedTypeService extendedTypeService,
      final ServiceContextProvider serviceContextProvider) {
    return new DatatypeImpactAnalysisFacade(extendedTypeService, serviceContextProvider);
  }

  // Registered under the name exportImportFacade, which differs from its type,
  // UpdateDatatypeImpactsFacade.
  @Bean
  public UpdateDatatypeImpactsFacade exportImportFacade(final ServiceContextProvider serviceContextProvider) {
    return new UpdateDatatypeImpactsFacade(serviceContextProvider);
  }

  @Bean
  public UserRecordTypeFacade userRecordTypeFacade(final RecordTypeService recordTypeService) {
    return new UserRecordTypeFacade(recordTypeService);
  }

  // Package-private bean methods are still registered. This factory has no dependencies and is
  // passed to the listener below.
  @Bean
  EngineWorkControllerFactory engineWorkControllerFactory() {
    return new EngineWorkControllerFactory();
  }

  // Builds the fixed registry of engine work services that the listener receives together with the
  // controller factory.
  @Bean
  EngineWorkSpringContextListener engineWorkSpringContextListener(EngineWorkControllerFactory workControllerFactory) {
    ImmutableMap.Builder<String, EngineWorkService> builder = ImmutableMap.builder();
    try {
      // Register the process engines
      final int numExecEngines = Multiple.EXECUTION.getNumberOfConnections();
      for (int i = 0; i < numExecEngines; i++) {
        EngineWorkService workService = Services.ENGINE_WORK.getProcessExecution(i);
        // Keys are built from the engine index. With 3 execution engines the loop adds
        // process-execution0, process-execution1 and process-execution2, and the design entry
        // brings the map to 4 entries. The keys must stay distinct, or the ImmutableMap builder
        // throws on duplicates when build is called.
        builder.put("process-execution" + i, workService);
      }
      // Register the design engine
      EngineWorkService workService = Services.ENGINE_WORK.getProcessDesign();
      // Registered under a fixed key that the execution key pattern never produces, so it cannot
      // collide with an execution entry.
      builder.put("process-design", workService);
    } catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in a
      // RuntimeException. Either way, creating this bean fails and context startup stops.
      throw Throwables.propagate(e);
    }
    // The map is immutable once built, so the listener gets a fixed set of engines; adding an
    // engine later requires a new context.
    return new EngineWorkSpringContextListener(workControllerFactory, builder.build());
  }
}
