/*
 * Gives static access to the core services. Each of the two getters looks up a service by a fixed
 * name through ServiceLocator in the caller's ServiceContext. It then casts the result to the
 * expected interface, so a service registered under that name with another type fails with
 * ClassCastException. The four Locator constants re-expose Locator's SDL, DML, change-log and
 * engine-work entries.
 */
package com.torneno.core.services;

import com.torneno.common.persistence.changes.ChangeLogService;
import com.torneno.process.background.EngineWorkService;
import com.torneno.services.ServiceContext;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.suiteapi.common.ServiceLocator;

public class Services {
    /**
     * Lookup keys passed to ServiceLocator; each must match the name the service is registered
     * under.
     */
    private static final String CORE_ACCESS_DESIGN = "core-access-design-service-kougar";
    private static final String CORE_ACCESS_EXEC = "core-access-execution-service";

    public static CoreAccessDesign getCoreAccessDesign(ServiceContext sc) throws ServiceException {
        return (CoreAccessDesign) ServiceLocator.getService(sc, CORE_ACCESS_DESIGN);
    }

    public static CoreAccessExecution getCoreAccessExecution(ServiceContext sc) throws ServiceException {
        return (CoreAccessExecution) ServiceLocator.getService(sc, CORE_ACCESS_EXEC);
    }

    /**
     * Locators for obtaining the corresponding services.
     */

    public static final Locator<SDLService> SDL = Locator.SDL;
    public static final Locator<DMLService> DML = Locator.DML;
    public static final Locator<ChangeLogService> CHANGE_LOG = Locator.CHANGE_LOG;
    public static final Locator<EngineWorkService> ENGINE_WORK = Locator.ENGINE_WORK;
}
