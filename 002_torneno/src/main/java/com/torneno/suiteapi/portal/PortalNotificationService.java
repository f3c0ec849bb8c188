/*
 * Declares a service with no methods beyond those it inherits from
 * ContextSensitiveSingletonService.
 */
package com.torneno.suiteapi.portal;

import com.torneno.services.ContextSensitiveSingletonService;

public interface PortalNotificationService extends ContextSensitiveSingletonService {
}
