package com.torneno.core.expr.fn;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 *  SignatureAlternate is an extension of the Function class which is intended for 
 *  functions which have alternative prototypes (e.g. to avoid excessive casting).
 *  The implementing class is expected to implement both the non-list and
 *  unifromList (parallel application) form.
 *  
 *  With null checking enabled (the default), a null parameter or a null
 *  result is an error; null text parameters are replaced with "".
 *
 */
public abstract class SignatureAlternate extends Function implements Constants {
  
  private static final boolean DEFAULT_NULL_CHECK = true;
  
  /**
   * Main parameter types, one per position. Arguments of other types are cast to these.
   */
  private Type[] sig;
  /**
   * Optional second accepted type per position. An argument of this type is passed to op without a
   * cast.
   */
  private Type[] alternate;
  private boolean nullCheck = DEFAULT_NULL_CHECK;
  
  private boolean[] listAsScalar;
  
  private Value[] defaultParameters;
  
  /**
   * The function operates for scalars and uniform lists.  A null
   * parameter or list element results in an error (vs. a null result).
   * @param sig
   */
  public SignatureAlternate(Type ... sig) {
    this(DEFAULT_NULL_CHECK, sig, null);
  }

  /**
   * The function operates for scalars and uniform lists.  A null
   * parameter or list element results in an error (vs. a null result).
   * @param sig
   */
  public SignatureAlternate(Type[] sig, boolean[] operateOnList) {
    this(DEFAULT_NULL_CHECK, sig, operateOnList);
  }

  /**
   * The function operates for scalars and uniform lists, with the
   * given null check behavior.
   */
  public SignatureAlternate(boolean nullCheck, Type ... sig) {
    this(nullCheck, sig, null);
  }
 
  /**
   * The function operates for scalars and uniform lists.
   * @param nullCheck true for null check.
   * @param sig
   * @param listAsScalar has an entry for each parameter.  A value of
   *  true indicates that the parameter, while potentially a list type,
   *  is to be treated as a scalar.
   */
  public SignatureAlternate(
      boolean nullCheck, Type[] sig, boolean[] listAsScalar) {
    this.nullCheck = nullCheck;    
    this.sig = sig;
    // A null array means every list argument is applied element by element.
    if (listAsScalar == null)
      listAsScalar = new boolean[sig.length];
    else {
      // The array must have exactly one entry per signature position.
      if (listAsScalar.length < sig.length)
        throw new IllegalArgumentException(
            "operateOnList is shorter than signature length");
      if (listAsScalar.length > sig.length)
        throw new IllegalArgumentException(
            "signature is shorter than operateOnList length");
    }
    this.listAsScalar = listAsScalar;    
  }
  
  /**
   * Sets the default parameter values.  A null value means no default.
   */
  protected void setDefaultParameters(Value ... defaultParameters) {
    // The length must equal sig.length. A null entry means that position has no default and must
    // be supplied.
    this.defaultParameters = defaultParameters;
    if (defaultParameters != null && defaultParameters.length != sig.length)
      throw new IllegalArgumentException("Default parameters must match " +
        "signature length if set, with null for parameters without defaults.");
  }
  
  protected void setAlternate(Type ...alternate) {
    this.alternate = alternate;
    if (alternate.length != sig.length)
      throw new IllegalArgumentException(
        "Alternate parameter length must match main type parameter length");
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    try {
      // Defaults fill only the trailing missing positions. For example, with a signature of 3 and
      // two arguments, position 2 takes defaultParameters[2], and the call fails if that entry is
      // null.
      if (value.length < sig.length && defaultParameters != null && value.length + defaultParameters.length >= sig.length)
      {
        Value replaceValue[] = new Value[sig.length];
        for(int i = 0; i < sig.length; ++i)
        {
          if(i < value.length)
          {
            replaceValue[i] = value[i];
          }
          else if(defaultParameters[i] != null)
          {
            replaceValue[i] = defaultParameters[i];
          }
          else
          {
            throw new FunctionException("Incorrect number of parameters for function; expected " + sig.length + " parameters, but found " + value.length + " parameters.");
          }
        }
        value = replaceValue;
      }
      // Minimum requirements
      if (nullCheck)
        nullCheck(value, sig.length);
      else
        check(value, sig.length);
      
      // Check types
      Form t = Form.SCALAR;
      // The form becomes LIST if any argument not marked listAsScalar is a list. All such lists
      // must have the same length, and scalar arguments are repeated for each element. For
      // example, ([1,2,3], 10) calls op three times: (1,10), (2,10), (3,10).
      int length = value.length;
      
      boolean[] scalar = new boolean[length];
      Type[] paramType = new Type[length];
      int listLength = -1;
      
      for(int i = 0; i < length; i++) {
        Value v = value[i];
        
        if (v == null) {
          scalar[i] = true;
          paramType[i] = Type.NULL;
        }        
        else if (v.getType().isListType()) {
          if (listAsScalar[i]) {
            scalar[i] = true;
            paramType[i] = v.getType();
          }
          else {
            t = Form.LIST;
            scalar[i] = false;
            paramType[i] = v.getType().typeOf();
            int itemLength = Array.getLength(v.getValue());
            if (listLength < 0) {
              listLength = itemLength;
            }
            else if (itemLength != listLength) {
              throw new FunctionException("List elements have mismatched lengths (" + itemLength  + " and " + listLength + ")");
            }
          }
        } else {
          scalar[i] = true;
          paramType[i] = v.getType();
        }
      }
      
      Value r;
      
      if (t == Form.SCALAR) {
        for(int i = 0; i < length; i++) {
          if (sig[i].equals(paramType[i]) || alternate != null && paramType[i].equals(alternate[i]))
            continue;
          else {
            // Casts are written back into the value array, which is the caller's array unless
            // defaults replaced it.
            value[i] = sig[i].cast(value[i], context.getSession());
          }
        }
        
        r = op(value, context);
      }
      else { // Prepare to scan lists
        AList<Value> list = new AList<Value>();
        Type returnType = null;
       
        // With empty lists, op is never called, returnType stays null, and the result is an empty
        // variant list.
        for(int index = 0; index < listLength; index++) {
          Value[] params = new Value[length];
         
          for(int i = 0; i < length; i++) {
            Value param;
            
            if (scalar[i]) {
              param = value[i];
            }
            else {
              Type elementType = paramType[i];
              param = elementType.valueOf(Array.get(value[i].getValue(), index));
            }
            Type castType = sig[i];
            
            // Cast to the signature type unless the parameter already has it or its alternate
            Type parameterType = param == null ? Type.NULL : param.getType();
            if(!sig[i].equals(parameterType) && !(alternate != null && parameterType.equals(alternate[i]))) {
              params[i] = castType.cast(param, context.getSession());
            }
            else {
              params[i] = param;
            }
          }
          
          Value r1 = op(params, context);
                 
          // The first element's type is kept as the return type. Any element of a different type
          // makes the whole result a variant list.
          if (returnType == null) {
            returnType = r1.getType();
          }
          else if (!returnType.equals(r1.getType())) {
            returnType = Type.VARIANT;
          }
          
          list.add(r1);
        }
       
        // List-typed elements cannot go in a typed list, so they also force a variant result.
        if (returnType == null || returnType.isListType())
          returnType = Type.VARIANT;
        
        int size = list.size();
        Object result = returnType.newArray(size);
        
        for(int i = 0; i < size; i++) {
          Value item = list.get(i);
          Array.set(result, i, returnType.castStorage(item, context.getSession()));
        }
        
        r = returnType.listOf().valueOf(result);
      }
   
      
      if (nullCheck) {
        if (r == null || r.isNull())
          throw new FunctionException("Invalid function result (null)");
        
        // With null checking, a null element in the returned list is an error. An element that is
        // "" is accepted even when its type reports it as null.
        if (t.isList() && r.getType().isListType()) {            // now scan the returned list for nulls
          Object array = r.getValue();
          length = Array.getLength(array);
          Type typeOf = r.getType().typeOf();
          
          for(int i = 0; i < length; i++) {
            Object item = Array.get(array, i);
            
            if (item == null || typeOf.isNull(item)) {
              if (!"".equals(item))
                throw new FunctionException("Invalid function result (null)");
            }
          }
        }
      }
      return r;
    } catch (InvalidTypeException e) {
      // Cast failures from the type system reach the caller as FunctionException.
      throw new FunctionException("InvalidTypeException: " + e, e);
    }    
  }
  
  /**
   * Subclasses override one of the two op methods. This default returns null, which fails eval
   * when null checking is on.
   */
  protected Value op(Value[] params) throws ScriptException {
    return null;
  }
  
  protected Value op(Value[] params, AppianScriptContext context) throws ScriptException {
    return op(params);
  }  

  /**
   * Checks for null operands, and replaces with "" for text types, skipping positions whose
   * default parameter is a null value.
   * @param value Passed by reference.
   * @return the checked parameters.
   */
  @Override
  protected Value[] nullCheck(Value[] value) {
    if (value == null)
      throw new NullPointerException("A null parameter list has been passed.");

    int length = value.length;
    nullCheck: for(int i = 0; i < length; i++) {
      Value v = value[i];
      
      // Replace nulls with "" otherwise throw exception
      // Don't do the change for positions whose default parameter value is null
      if(defaultParameters != null && i < defaultParameters.length && defaultParameters[i] != null && defaultParameters[i].isNull())
        continue nullCheck;
      
      if (v == null) {
        throw new NullPointerException("A null parameter has been passed.");
      }
        
      // Null STRING, CHARSTRING and USERNAME values become "" of the same type. A null of any
      // other type throws NullPointerException. A null value already holding "" is left as it is.
      if(v.isNull())
        if("".equals(v.getValue()))      
          continue nullCheck;        // if value is already empty-string, skip
        else {
          Type type = v.getType();
          try {
            if (type.isType(Type.STRING) || type.isType(Type.CHARSTRING) || type.isType(Type.USERNAME))
              value[i] = type.valueOf("");
            else
              throw new NullPointerException("A null parameter has been passed.");
          } catch (InvalidTypeException e) {
            throw new NullPointerException("A null parameter has been passed.");
          }
        }

    }
    return value;
  }
}
