package com.torneno.suiteapi.process;

/**
 * The process execution engines' service: starts and runs processes.
 */
public interface ProcessExecutionService {
}
