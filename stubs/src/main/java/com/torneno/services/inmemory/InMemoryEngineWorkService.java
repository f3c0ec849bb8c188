package com.torneno.services.inmemory;

import com.torneno.process.background.EngineWorkService;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The background work service of an engine, held in memory: the engine queues no background work
 * here.
 */
public class InMemoryEngineWorkService implements EngineWorkService {
}
