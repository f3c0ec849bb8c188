package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * This function (delete) is used to perform a delete operation on the first
 * argument, using the remaining arguments as the indices or keys to delete.
 */
public class Delete extends Function implements Constants { 
  public Value eval(EvalPath p, Value[] args, AppianScriptContext asc){
    check(args, 2);

    // the remaining arguments are the indices to delete
    Value[] idx = new Value[args.length - 1];
    // Every argument after the first is passed on as an index or key, in order; e.g. delete(list,
    // 2, 4) passes [2, 4].
    System.arraycopy(args, 1, idx, 0, idx.length);

    try {
      // Type errors raised while deleting reach the caller as a FunctionException.
      return Data.delete(args[0], idx, asc.getSession());
    } catch(InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
