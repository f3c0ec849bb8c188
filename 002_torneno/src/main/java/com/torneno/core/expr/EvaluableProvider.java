package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

/**
 * A source of bindings and Evaluables during analysis of expressions.
 */
public interface EvaluableProvider {
  
	/** get associated value, or null if none */
	public Value getBinding(Id id);
	
	/** get associated Evaluable, or null if none */
	public LambdaEvaluable getLambda(Id id);

}
