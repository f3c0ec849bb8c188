package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 *  Implements a function that operates on a single homogenous type and
 *  differs from a function because the function and list function may have different
 *  return types
 *  
 */
public abstract class UniformFunctionVaryingReturn extends UniformFunction implements Constants {
  /**
   * The function operates for a paramter that can either be a scalar type or
   * a list of that scalar type, but the list return type and scalar return
   * type may not be the same
   * @param scalarType The scalar input type
   * @param listType  The list input type
   * @param scalarRetType The return type used if the input is scalar
   * @param listRetType The return type used if the input is a list
   */
  public UniformFunctionVaryingReturn(Type scalarType, Type listType, Type scalarRetType, Type listRetType) {
    super(false, scalarType, listType, scalarRetType, listRetType);
  }
  
  @Override
  public Value eval(Value[] value, AppianScriptContext context) throws ScriptException {
    try {
      // Minimum requirements
      if (isNullCheckInput())
        nullCheck(value, 1);
      else
        check(value, 1);
      
      // Check/detect types
      Form t = Form.SCALAR;
      // More than one argument always means list form, even when each argument is a scalar.
      if (1 < value.length)
        t = Form.LIST;
      else {
        for(Value v : value) {
          if (v != null && v.getType().isListType()) {
            t = Form.LIST;
          }
        }
      }
      
      // Cast values to new type
      Type castType = null;
      if(t == Form.LIST) {
        castType = getListType();
      } else {
        castType = getScalarType();
      }
      
      int length = value.length;
      for(int i = 0; i < length; i++) {
        // Every argument is cast to one type chosen by the form: the list type in list form, the
        // scalar type otherwise.
        value[i] = castType.cast(value[i], context.getSession());
      }
                  
      // Special case optimization: catenate lists into single list to apply
      // at once.
      if (t == Form.LIST) {
        Type listType = getListType();
        if (listType != null && listType.isListType()) {
          // The lists are joined into a single list so that evalList runs once. For example, [1,2]
          // and [3] give sum 3 and the list [1,2,3]. Null arrays add nothing. If getListType is
          // not a list type, the arguments stay separate and only value[0] is evaluated.
          int sum = 0;
          for(int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null)
              sum += Array.getLength(array);
          }
          Object append = listType.typeOf().newArray(sum);
          int to = 0;
          for(int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null) {
              int arrayLength = Array.getLength(array);
              System.arraycopy(array, 0, append, to, arrayLength);
              to += arrayLength;
            }
          }
          value = new Value[] { listType.valueOf(append) };
        }
      }
      
      // EVALUATE RESULT
      switch(t) {
        case SCALAR:
          return evalScalar(value[0], context);
        case LIST:
          return evalList(value[0], context);
        case BULK_SCALAR:
          return evalBulkScalar(value[0], context);
        case BULK_LIST:
          return evalBulkList(value[0], context);
      }
      throw new FunctionException("Invalid form");
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type in uniform function", e);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new FunctionException("Invalid array index in uniform function", e);
    }
    catch (IllegalArgumentException e) {
      throw new FunctionException("Invalid argument in uniform function", e);
    }
  }

/**
 * Whether the input is checked for nulls before evaluation. Functions that
 * handle null input themselves can return false.
 * @return true if input is to be checked for nulls, otherwise input nulls
 *  are not checked and the function handles nulls
 */
  @Override
  protected boolean isNullCheckInput()
  {
    // Always true here, so eval runs nullCheck rather than check. Subclasses that handle nulls
    // themselves can return false.
    return true;
  }
}
