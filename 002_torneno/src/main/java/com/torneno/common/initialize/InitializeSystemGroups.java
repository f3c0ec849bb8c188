/*
 * Config object whose finish step activates the process model creators group and the quick app
 * creators group through the extended process design service. Each group id comes from the
 * matching system role. The service comes from the constructor when one is given; otherwise it is
 * looked up with the administrator context.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.security.authz.SystemRole;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

public class InitializeSystemGroups extends ConfigObject {
	private ExtendedProcessDesignService epds;
	
	public InitializeSystemGroups() {
		// The public constructor leaves the service null so that finish looks it up, while the
		// package constructor lets a caller supply one.
		this(null);
	}

	InitializeSystemGroups(ExtendedProcessDesignService epds) {
		this.epds = epds;
	}

	@Override
	public void finish() throws Exception {
		ServiceContext adminSc = ServiceLocator.getAdministratorServiceContext();
		Long pmCreatorsGroupId = SystemRole.PROCESS_MODEL_CREATOR.getGroupId();
		Long qaCreatorsGroupId = SystemRole.QUICK_APP_CREATOR.getGroupId();
		
		ExtendedProcessDesignService epds = getExtendedProcessDesignProcess(adminSc);
		epds.activateProcessModelCreatorsGroup(pmCreatorsGroupId);
		epds.activateQuickAppCreatorsGroup(qaCreatorsGroupId);
	}
	
	private ExtendedProcessDesignService getExtendedProcessDesignProcess(ServiceContext sc) {
		if (epds != null) {
			return epds;
		}
		
		return (ExtendedProcessDesignService) ServiceLocator.getService(sc, "extended-process-design-service");
	}
}
