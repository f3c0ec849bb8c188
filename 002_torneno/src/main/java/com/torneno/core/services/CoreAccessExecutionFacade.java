/*
 * Routes each CoreAccess getData call to the execution service chosen by the numeric id held in
 * the context value. Each overload reads the context as a long, hands it to the inherited
 * getServiceForId, and forwards its arguments unchanged to the CoreAccessExecution returned.
 */
package com.torneno.core.services;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.common.service.ProcessExecutionLocator;

import java.util.Set;

public class CoreAccessExecutionFacade extends ProcessExecutionLocator implements CoreAccessExecution {
	/**
	 * Prefix for service names, passed to the ProcessExecutionLocator constructor.
	 */
	static final String SERVICE_BASE = "core-access-execution-service-";

	public CoreAccessExecutionFacade() {
		super(SERVICE_BASE);
	}

	private CoreAccessExecution getCoreAccessExecutionForId(Long id) {
		// The cast throws ClassCastException if the located service does not implement
		// CoreAccessExecution.
		return (CoreAccessExecution) getServiceForId(id);
	}



	@Override
	public Value getData(Value context, Id id, Value... queryOnIds) {
		Long execId = getExecId(context);
		return getCoreAccessExecutionForId(execId).getData(context, id, queryOnIds);
	}

	@Override
	public Value[] getData(Value context, Id[] ids, Integer recommendedSizeLimitInBytes) {
		Long execId = getExecId(context);
		return getCoreAccessExecutionForId(execId).getData(context, ids, recommendedSizeLimitInBytes);
	}

	@Override
	public Value[] getData(Value context, Set<Id> ids, Integer recommendedSizeLimitInBytes) {
		Long execId = getExecId(context);
		return getCoreAccessExecutionForId(execId).getData(context, ids, recommendedSizeLimitInBytes);
	}

	private Long getExecId(Value context) {
	    // The context must be non-null; a null context throws NullPointerException here before any
	    // service is located.
	    Long execId = context.longValue();
	    return execId;
	}

}
