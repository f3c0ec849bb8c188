/*
 * Reads mapper thread-pool settings from the configuration prefix passed to the superclass, with
 * constants supplied as the defaults, and derives a core pool size from them. The public
 * getCorePoolSize reads the processor count and the analytics connection count, then hands them to
 * an overload. That overload reads the per-core, per-engine and base settings and applies the
 * sizing formula.
 */
package com.torneno.common.mapreduce.lib.map;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.naming.Multiple;
import com.google.common.annotations.VisibleForTesting;

public class MultithreadedMapperConfiguration extends AbstractConfiguration
{

	private static final int DEFAULT_MAX_POOL_SIZE = 320;
	private static final long MAX_KEEP_ALIVE = 60000;
	private static final int DEFAULT_THREADS_PER_ENGINE = 0;
	private static final int DEFAULT_THREADS_PER_CORE = 1;
	private static final int DEFAULT_THREADS_BASE = 1;

	public MultithreadedMapperConfiguration()
	{
		super("resources.appian.analytics.mapper");
	}

	public int getMaxPoolSize()
	{
		return getInt("internal.MAX_POOL_SIZE", DEFAULT_MAX_POOL_SIZE);
	}

	public long getMaxKeepAlive()
	{
		return getLong("internal.MAX_KEEP_ALIVE", MultithreadedMapperConfiguration.MAX_KEEP_ALIVE);
	}

	public int getThreadsPerEngine()
	{
		return getInt("internal.THREADS_PER_ENGINE", DEFAULT_THREADS_PER_ENGINE);
	}

	public int getThreadsPerCore()
	{
		return getInt("internal.THREADS_PER_CORE", DEFAULT_THREADS_PER_CORE);
	}

	public int getThreadsBase()
	{
		return getInt("internal.THREADS_BASE", DEFAULT_THREADS_BASE);
	}

	public int getCorePoolSize()
	{
		// The processor count is read on each call, so the result follows what the JVM currently
		// reports.
		int cores = Runtime.getRuntime().availableProcessors();
		int engines = Multiple.ANALYTICS.getNumberOfConnections();
		return getCorePoolSize(cores, engines);
	}

	@VisibleForTesting
	int getCorePoolSize(int cores, int engines)
	{

		int threadsPerCore = getThreadsPerCore();
		int threadsPerEngine = getThreadsPerEngine();
		int threadsBase = getThreadsBase();

		return getCorePoolSize(cores, engines, threadsPerCore, threadsPerEngine, threadsBase);
	}

	@VisibleForTesting
	int getCorePoolSize(int cores, int engines, int threadsPerCore, int threadsPerEngine, int threadsBase)
	{

		// With 8 processors, 4 engines and the default settings (1 per core, 0 per engine, base
		// 1), this gives 1 + 4*0 + 8*1 = 9.
		int poolSize = threadsBase + (engines * threadsPerEngine) + (cores * threadsPerCore);
		// Zero or negative settings can push the sum to 0 or below; the floor keeps the pool size
		// at 1 or more.
		return Math.max(1, poolSize);
	}

}
