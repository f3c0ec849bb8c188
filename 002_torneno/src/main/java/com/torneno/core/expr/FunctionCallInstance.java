package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

/**
 * During operation of {@link Cache}, represents a single result of applying a cached Function 
 * with a particular set of arguments. Maintains the result, which is immutable, and a clone of
 * the body of the call, which is then compared using {@link Value#equals(Object)}.
 */
public class FunctionCallInstance {
  private Value[] cacheBody;
  private Value result;

  /**
   * Creates a copy of body, which is assumed to be immutable.
   * 
   * @param body an array of arguments
   * @param result an immutable result for a particular function, with those arguments 
   */
  public FunctionCallInstance(Value[] body, Value result) {
    // Each argument is cloned so that later changes to the caller's values cannot alter this cache
    // key. A null element fails here with a NullPointerException. The result is stored without
    // cloning.
    int len = body.length;
    cacheBody = new Value[len];
    for (int i = 0; i < len; i++) {
      cacheBody[i] = body[i].clone();
    }
    this.result = result;
  }
  
  /**
   * @return an immutable array of arguments, suitable for copying into memory
   */
  public Value[] getBody() {
    // This returns the internal array itself, not a copy.
    return cacheBody;
  }
  
  /**
   * @return the immutable result 
   */
  public Value getResult() {
    return result;
  }

  /**
   * Returns true iff the body of this instance .equals body
   * @param body an array of Values
   */
  public boolean matches(Value[] body) {
    // differing numbers of args
    if (cacheBody.length != body.length) {
      return false;
    }

    // check each arg
    for (int i = 0, len = body.length; i < len; i++) {
      // The comparison is position by position, so the same arguments in a different order do not
      // match. A null argument in body throws.
      if (!body[i].equals(cacheBody[i])) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('(');
    int len = cacheBody.length;
    for (int i = 0; i < len; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(cacheBody[i]);
    }
    sb.append(")=>" + result);
    return sb.toString();
  }

}
