/*
 * Declares accessors for the platform services this code reaches through a service context:
 * content and extended content, extended users and user profiles, groups, process analytics, the
 * process engine, process execution, applications and core access design.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.process.engine.ProcessEngineService;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

/**
 * Callers should not assume a getter returns the same instance on each call;
 * LegacyServiceProviderImpl makes a new lookup against the current service context every time.
 */
public interface LegacyServiceProvider {

    ContentService getContentService();

    ExtendedContentService getExtendedContentService();

    ExtendedUserService getExtendedUserService();

    GroupService getGroupService();
    
    ProcessAnalyticsService getProcessAnalyticsService();

    ProcessEngineService getProcessEngineService();

    ProcessExecutionService getProcessExecutionService();

    ApplicationService getApplicationService();

    CoreAccessDesign getCoreAccessDesign();

    ExtendedUserProfileService getExtendedUserProfileService();
}
