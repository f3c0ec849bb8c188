package com.torneno.suiteapi.applications;

/**
 * The applications of the system and the objects they hold.
 */
public interface ApplicationService {
}
