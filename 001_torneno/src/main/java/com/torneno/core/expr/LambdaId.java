/*
 * Id named after a lambda that also carries that lambda and reports hasLambda as true; equals and
 * hashCode defer wholly to Id and do not compare the lambda field.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.assertions.Preconditions;

/** Identifier that holds onto a lambda */
public class LambdaId extends Id implements IdWithLambda {

  private final LambdaEvaluable lambda;

  public LambdaId(LambdaEvaluable lambda) {
    // validate runs inside the super call, since that call must come first, so a null lambda fails
    // the precondition before getName is reached.
    super(validate(lambda).getName()); // use lambda name as identifier name
    this.lambda = lambda;
  }

  private static LambdaEvaluable validate(LambdaEvaluable lambda) {
    Preconditions.checkNotNull(lambda, LambdaId.class.getSimpleName() + " cannot accept null lambda");
    return lambda;
  }

  @Override
  public LambdaEvaluable getLambda() {
    return lambda;
  }

  @Override
  public boolean hasLambda() {
    return true;
  }

  @Override
  public boolean equals(Object that) {
    return super.equals(that);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
