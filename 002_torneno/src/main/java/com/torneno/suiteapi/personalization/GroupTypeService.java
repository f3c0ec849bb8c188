/*
 * Declares a service with no methods beyond those it inherits from
 * ContextSensitiveSingletonService.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.services.ContextSensitiveSingletonService;

public interface GroupTypeService extends ContextSensitiveSingletonService {
}
