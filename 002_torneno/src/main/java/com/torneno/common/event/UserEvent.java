/*
 * Holds what a user event listener receives on login or logout: the service context and the
 * session uuid. The context can be replaced through its setter, but the uuid is fixed at
 * construction.
 */
package com.torneno.common.event;

import com.torneno.services.ServiceContext;

/**
 * Information passed to UserEventListeners when a user login or logout event
 * occurs.
 */
public class UserEvent {
    private ServiceContext _serviceContext;
    private String sessionUuid;

    public UserEvent(ServiceContext sc_, String sessionUuid) {
        setServiceContext(sc_);
        this.sessionUuid = sessionUuid;
    }

    public ServiceContext getServiceContext() {
        return _serviceContext;
    }

    public void setServiceContext(ServiceContext serviceContext_) {
        _serviceContext = serviceContext_;
    }

    public String getSessionUuid() {
        return this.sessionUuid;
    }

}
