package com.torneno.process.background;

/**
 * The background work service of one engine server.
 */
public interface EngineWorkService {
}
