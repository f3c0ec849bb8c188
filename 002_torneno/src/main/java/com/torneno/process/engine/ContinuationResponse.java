package com.torneno.process.engine;

/**
 * The outcome of work run for an engine, with which the engine continues.
 */
public interface ContinuationResponse {
}
