/*
 * A service type declaring no methods beyond those of ContextSensitiveSingletonService.
 */
package com.torneno.suite.cfg.personalization;

import com.torneno.services.ContextSensitiveSingletonService;

public interface PersonalizationConfigService extends ContextSensitiveSingletonService {
}
