package com.torneno.process.engine;

/**
 * The process engines' own service, below the process execution service.
 */
public interface ProcessEngineService {
}
