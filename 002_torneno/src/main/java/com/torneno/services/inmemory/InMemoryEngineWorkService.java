package com.torneno.services.inmemory;

import com.torneno.process.background.EngineWorkService;

/**
 * The background work service of an engine, held in memory: the engine queues no background work
 * here.
 */
public class InMemoryEngineWorkService implements EngineWorkService {
}
