/*
 * Implements the provider by looking up each service through ServiceLocator, or Services for
 * access design, passing the context that the injected ServiceContextProvider returns at call
 * time. The class holds no service references, so each getter makes a fresh lookup and reflects
 * whatever context is current for that call.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.process.engine.ProcessEngineService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

public class LegacyServiceProviderImpl implements LegacyServiceProvider {

    private ServiceContextProvider serviceContextProvider;

    public LegacyServiceProviderImpl(ServiceContextProvider serviceContextProvider) {
        this.serviceContextProvider = serviceContextProvider;
    }

    private ServiceContext getServiceContext() {
        // Called by every getter, so the context comes from the provider per call rather than
        // being captured at construction.
        return serviceContextProvider.get();
    }

    @Override
    public GroupService getGroupService() {
        return ServiceLocator.getGroupService(getServiceContext());
    }

    @Override
    public ContentService getContentService() {
        return ServiceLocator.getContentService(getServiceContext());
    }
    
    @Override
    public ExtendedContentService getExtendedContentService() {
        // Services without a typed ServiceLocator method are fetched by a string name and cast. A
        // name bound to a service of another type fails only when this getter runs, with a
        // ClassCastException.
        return (ExtendedContentService) ServiceLocator.getService(getServiceContext(), "extended-content-service");
    }

    @Override
    public ExtendedUserService getExtendedUserService() {
        return (ExtendedUserService) ServiceLocator.getService(getServiceContext(), "personalization-extended-user-service");
    }

    @Override
    public ProcessAnalyticsService getProcessAnalyticsService() {
        // Uses the getProcessAnalyticsService2 lookup, which matches the analytics2 package of the
        // return type.
        return ServiceLocator.getProcessAnalyticsService2(getServiceContext());    
    }

    @Override
    public ProcessEngineService getProcessEngineService() {
        return (ProcessEngineService) ServiceLocator.getService(getServiceContext(), "process-engine-service");
    }

    @Override
    public ProcessExecutionService getProcessExecutionService() {
        return ServiceLocator.getProcessExecutionService(getServiceContext());
    }

    @Override
    public ApplicationService getApplicationService () {
        return ServiceLocator.getApplicationService(getServiceContext());
    }

    @Override
    public CoreAccessDesign getCoreAccessDesign() {
        // The only getter that goes through Services rather than ServiceLocator, though it passes
        // the same per-call context.
        return Services.getCoreAccessDesign(getServiceContext());
    }

    @Override
    public ExtendedUserProfileService getExtendedUserProfileService() {
        return (ExtendedUserProfileService) ServiceLocator.getService(getServiceContext(), "personalization-extended-user-profile-service");
    }

}
