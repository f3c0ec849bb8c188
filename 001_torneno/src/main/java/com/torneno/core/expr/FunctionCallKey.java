/*
 * Holds a function name and its argument values as a cache key, with the hash computed once in the
 * constructor. The public constructor refers to the caller's values, which makes a lookup cheap,
 * while copy clones the non-null values for a key that is stored.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * Key used for caching the results of function calls.
 *
 */
public final class FunctionCallKey implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final int hashCode;
  private final Value[] cacheBody;

  public FunctionCallKey(String name, Value[] body) {
    this.name = name;

    int bodyLength = body.length;
    this.cacheBody = new Value[bodyLength];

    // The hash folds in each argument in order: start from the name's hash, add the value's hash,
    // then multiply by 7. For example, a name hash of 1 and one argument hash of 2 give (1+2)*7 =
    // 21, so argument order changes the hash.
    int localHashCode = name.hashCode();
    for(int i = 0; i < bodyLength; i++) {
      cacheBody[i] = body[i];
      localHashCode += cacheBody[i].hashCode();
      localHashCode *= 7;
    }
    this.hashCode = localHashCode;
  }

  private FunctionCallKey(FunctionCallKey functionCallKeyTemplate) {
    this.name = functionCallKeyTemplate.name;

    Value[] functionCallKeyTemplateCacheBody = functionCallKeyTemplate.cacheBody;
    int functionCallKeyTemplateCacheBodyLength = functionCallKeyTemplateCacheBody.length;
    this.cacheBody = new Value[functionCallKeyTemplateCacheBodyLength];

    int localHashCode = name.hashCode();
    for(int i = 0; i < functionCallKeyTemplateCacheBodyLength; i++) {
      // A null argument adds nothing but is still multiplied by 7, so the positions of the later
      // arguments keep their weight.
      if (functionCallKeyTemplateCacheBody[i] != null) {
        cacheBody[i] = functionCallKeyTemplateCacheBody[i].clone();
        localHashCode += cacheBody[i].hashCode();
      }
      localHashCode *= 7;
    }
    this.hashCode = localHashCode;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0, len = cacheBody.length; i < len; ++i) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(ConvertToAppianExpression.of(cacheBody[i]));
    }
    sb.append(')');
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
	if (!(o instanceof FunctionCallKey)) {
	  return false;
    }

	FunctionCallKey other = (FunctionCallKey) o;
	// The stored hashes are compared first, which rejects most unequal keys before any name or
	// value comparison.
	if (hashCode != other.hashCode) {
	  return false;
    }

	if (!name.equals(other.name)) {
	  return false;
    }

	Value[] otherBody = other.cacheBody;
	if (cacheBody.length != otherBody.length) {
	  return false;
	}

	for (int i = 0, len = otherBody.length; i < len; ++i) {
      // Values are compared position by position with Value.equals, using this key's value as the
      // argument.
      if (!otherBody[i].equals(cacheBody[i])) {
    	return false;
      }
	}

    return true;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  /*
   * Protected methods
   */

  protected FunctionCallKey copy() {
    return new FunctionCallKey(this);
  }

}
