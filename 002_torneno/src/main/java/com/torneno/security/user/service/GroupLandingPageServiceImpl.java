/*
 * Implements GroupLandingPageService around eight collaborators injected through its constructor.
 * They are the group landing page DAO, an id binder, a landing-page URI verifier, the suiteapi
 * group service, the suite configuration, the config service and two admin console audit loggers.
 * Each is held in a final field and assigned exactly as passed, with no null checks.
 */
package com.torneno.security.user.service;

import com.torneno.common.config.persistence.ConfigService;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suite.cfg.adminconsole.AdminConsoleUserStartPagesAuditLogger;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;

public class GroupLandingPageServiceImpl implements GroupLandingPageService {
  private final GroupLandingPageDao groupLandingPageDao;
  private final KdbRdbmsIdBinder kToRdbmsIdBinder;
  private final UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier;
  /**
   * This is fully qualified because this package has its own GroupService interface, and the
   * simple name would otherwise refer to that one.
   */
  private final com.torneno.suiteapi.personalization.GroupService groupService;
  private final SuiteConfiguration suiteConfiguration;
  private final ConfigService configService;
  private final AdminConsoleAuditLogger acAuditLogger;
  private final AdminConsoleUserStartPagesAuditLogger startPagesAuditLogger;

  public GroupLandingPageServiceImpl(GroupLandingPageDao groupLandingPageDao, KdbRdbmsIdBinder kToRdbmsIdBinder, UriTemplateLandingPageVerifier uriTemplateLandingPageVerifier, com.torneno.suiteapi.personalization.GroupService groupService, SuiteConfiguration suiteConfiguration, ConfigService configService, AdminConsoleAuditLogger acAuditLogger, AdminConsoleUserStartPagesAuditLogger startPagesAuditLogger) {
    this.groupLandingPageDao = groupLandingPageDao;
    this.kToRdbmsIdBinder = kToRdbmsIdBinder;
    this.uriTemplateLandingPageVerifier = uriTemplateLandingPageVerifier;
    this.groupService = groupService;
    this.suiteConfiguration = suiteConfiguration;
    this.configService = configService;
    this.acAuditLogger = acAuditLogger;
    this.startPagesAuditLogger = startPagesAuditLogger;
  }
}
