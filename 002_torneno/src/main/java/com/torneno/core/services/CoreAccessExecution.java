/*
 * Joins CoreAccess reads with ContextSensitiveService; declares no members of its own.
 */
package com.torneno.core.services;

import com.torneno.services.ContextSensitiveService;

public interface CoreAccessExecution extends CoreAccess,
    ContextSensitiveService {

}
