package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.MemoryWeightTracker;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for functions with a fixed type per parameter position. A call runs op once when every
 * argument is scalar. When some arguments are iterated lists, op runs once per element index and
 * the per-index results are gathered into a single list value.
 */
public abstract class Signature extends Function {
  protected static final boolean DEFAULT_NULL_CHECK = true;

  private static final Logger LOG = LoggerFactory.getLogger(Signature.class);

  private Type[] signature;
  private boolean nullCheck = DEFAULT_NULL_CHECK;

  // By default every list parameter is iterated over; a true entry passes that list through as a single value.
  private boolean[] listAsScalar;

  private static final boolean nullResultCheck = false;
  private Type functionReturnType = null;

  public Signature(Type returnType, Type... sig) {
    this(returnType, DEFAULT_NULL_CHECK, sig, null);
  }

  public Signature(Type returnType, Type[] sig, boolean[] operateOnList) {
    this(returnType, DEFAULT_NULL_CHECK, sig, operateOnList);
  }

  public Signature(Type returnType, boolean nullCheck, Type... sig) {
    this(returnType, nullCheck, sig, null);
  }

  /**
   * setSignature must run before setListAsScalar, because that setter reads the signature length.
   * setReturnType rejects a null return type.
   */
  public Signature(Type returnType, boolean nullCheck, Type[] sig, boolean[] listAsScalar) {
    setReturnType(returnType);
    this.nullCheck = nullCheck;
    setSignature(sig);
    setListAsScalar(listAsScalar);
  }

  /**
   * <p>Validates a default parameters list for this class.
   * See {@link Function#setDefaultParameters(Value...)} for more information about default parameters.
   * Checks that the size matches the defined signature of this function.
   *
   *
   * @param defaultParameters an array of Values containing the function's default parameters and nulls everywhere where there is no default.
   */
  @Override
  protected void setDefaultParameters(Value... defaultParameters) {
    super.setDefaultParameters(defaultParameters);
    // The defaults array needs one entry per signature parameter, with null where a parameter has
    // no default. A null array skips this check.
    if (defaultParameters != null && defaultParameters.length != getSignature().length) {
      throw new IllegalArgumentException("Default parameters must match signature length if set, with null for parameters without defaults.");
    }


  }

  /**
   * You can override this method to add additional checks on the inputs to a function
   * or to convert the value to a different type. This method is only called from
   * {@link #eval(EvalPath, Value[], AppianScriptContext)} (i.e. not in
   * {@link #eval0(EvalPath, String[], Value[], AppianScriptContext)}), so you can be certain that the
   * parameters are not passed by keyword.
   *
   * @throws ScriptException if value is not valid for this parameter.
   */
  protected Value checkParameterType(Value value, int index, AppianScriptContext context) throws ScriptException {
    // Index must lie within the signature. A value whose type differs from the declared one is
    // cast. One whose type already matches is returned as is.
    Type sigType = getSignature()[index];

    if (!sigType.equals(value.getType())) {
      return sigType.cast(value, context.getSession());

    } else {
      return value;
    }
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    try {
      Type[] sig = getSignature();
      Type returnType = getReturnType();

      // Put in default parameters where values are omitted, but before null checking.
      if( value.length < sig.length ) {
        Value[] defaultParams = getDefaultParameters();

        // Missing trailing arguments are filled from the defaults. For example, with a signature
        // of 3 and 1 argument given, positions 1 and 2 come from defaults[1] and defaults[2]. A
        // null default at a missing position fails with a parameter count error.
        if( defaultParams != null && value.length + defaultParams.length >= sig.length ) {
          Value[] replaceValue = new Value[sig.length];
          for( int i = 0; i < sig.length; i++ ) {
            if( i < value.length ) {
              replaceValue[i] = value[i];
            } else {
              if( defaultParams[i] == null ) {
                throw new FunctionException("Incorrect number of parameters for function; expected " + sig.length + " parameters, but found " + value.length + " parameters.");
              } else {
                replaceValue[i] = defaultParams[i];
              }
            }
          }
          value = replaceValue;
        }
      }

      if (nullCheck) {
        nullCheck(value, sig.length);
      } else {
        check(value, sig.length);
      }

      Form t = Form.SCALAR;
      int length = value.length;
      boolean[] scalar = new boolean[length];
      Type[] paramType = new Type[length];
      int listLength = -1;

      // Checked after defaults were filled in, so the count seen here includes defaulted
      // positions, and before the loop below reads a flag per position.
      if (sig.length != paramType.length) {
        throw new FunctionException("Signature length (" + sig.length + ") does not match parameter length (" + paramType.length + ")");
      }

      // Determine the list length and scalar type if some are mixed.
      boolean[] asScalar = getListAsScalar();
      // Null arguments and non-list arguments are scalar. A list argument is iterated unless its
      // listAsScalar flag is set. All iterated lists must share one length; lists of lengths 3 and
      // 2 throw.
      for (int i = 0; i < length; i++) {
        Value v = value[i];
        if (v == null) {
          scalar[i] = true;
          paramType[i] = Type.NULL;

        } else if (v.getType().isListType()) {
          if (asScalar[i]) {
            // force scalar
            scalar[i] = true;
            paramType[i] = v.getType(); // not really used when scalar assume originally not scalar to be used as such

          } else {
            t = Function.Form.LIST;
            scalar[i] = false;
            paramType[i] = v.getType().typeOf();
            int itemLength = v.getLength();

            if (listLength < 0) {
              listLength = itemLength;

            } else if (itemLength != listLength) {
              throw new FunctionException(
                  "List elements have mismatched lengths (" + itemLength + " and " + listLength + ")");
            }
          }

        } else {
          scalar[i] = true;
          paramType[i] = v.getType();
        }
      }

      // The memory weight tracker reports and removes any additional value memory weight outside the ones
      // found during function handling in this method.
      // This ensures these function valueofs are accounted for and don't have a long lived memory weight.
      MemoryWeightTracker memoryWeightTracker = new MemoryWeightTracker(context.getAppianTopParent(), evalPath);
      
      try {
        Value r;
        // If no argument is iterated, op is called exactly once on the full argument array.
        if (t == Function.Form.SCALAR) {

          for (int i = 0; i < length; i++) {
            // TODO move this logic into op per value
            value[i] = checkParameterType(value[i], i, context);
            memoryWeightTracker.add(value[i].getMemoryWeight());
          }
          
          r = op(scalar, value, context);
          long memoryWeight = r.getMemoryWeight();
          memoryWeightTracker.add(memoryWeight);

          // Check that the returnType is the one we promised
          if (!returnType.equals(r.getType())) {
            // The result type must equal the declared return type exactly. The
            // InvalidTypeException becomes a FunctionException at the outer catch.
            throw new InvalidTypeException("Invalid Type: Expecting: " + returnType + " Actual: " + r.getType());
          }

          return r;
        }

        ArrayList<Value> list = new ArrayList<Value>();

        // Hook for the all-empty case, since the loop below then runs zero times and op is never
        // called.
        if (listLength == 0) {
          opEmpty(scalar, value, context);
        }

        for (int index = 0; index < listLength; index++) {
          Value[] params = new Value[length];

          for (int i = 0; i < length; i++) {
            Value param;

            if (scalar[i]) {
              param = value[i];

            } else {
              Type elementType = paramType[i];
              // Iterated arguments supply their element at this index, wrapped in the list's
              // element type. Scalar arguments are reused unchanged on every index.
              param = elementType.valueOf(value[i].getElementAt(index));
            }

            // Type checking runs per element, so each element may be cast separately.
            params[i] = checkParameterType(param, i, context);

            // Add to memory weight as items are built
            memoryWeightTracker.add(param.getMemoryWeight());
          }

          r = op(scalar, params, context);
          long memoryWeight = r.getMemoryWeight();
          memoryWeightTracker.add(memoryWeight);

          // Check that the returnType is the one we promised
          if (!returnType.equals(r.getType())) {
            throw new InvalidTypeException("Invalid Type: Expecting " + returnType + " Actual: " + r.getType());
          }

          list.add(r);
        }

        // Generate a return value
        int size = list.size();
        // For a list return type, the per-index lists are concatenated. For example, results of
        // lengths 2, 0 and 1 give one list of 3.
        if (returnType.isListType()) {
          if (size == 0) {
            return returnType.valueOf(returnType.typeOf().emptyOf());

          } else {

            // Figure out the total size of the list and append the elements to the list
            int totalSize = 0;
            for (int i = 0; i < size; i++) {
              totalSize += list.get(i).getLength();
            }

            Object[] newList = returnType.typeOf().newArray(totalSize);

            int index = 0;
            for (Value listItem : list) {
              int arraySize = listItem.getLength();
              for (int j = 0; j < arraySize; j++)
                newList[index++] = listItem.getElementAt(j);
            }

            r = returnType.valueOf(newList);
            long memoryWeight = r.getMemoryWeight();
            memoryWeightTracker.add(memoryWeight);

            return r;
          }

        } else {
          // For a scalar return type, the per-index results are collected into a list of that
          // type, one entry per index.
          if (size != 0) {
            Object[] result = returnType.newArray(size);

            for (int i = 0; i < size; i++) {
              Value item = list.get(i);
              result[i] = item.getValue();
            }

            r = returnType.listOf().valueOf(result);
            long memoryWeight = r.getMemoryWeight();
            memoryWeightTracker.add(memoryWeight);

            return r;

          } else {
            return returnType.listOf().valueOf(returnType.emptyOf());
          }
        }

      } finally {
        // Runs on every exit, including when op or a type check throws.
        memoryWeightTracker.pop();
      }

    } catch (InvalidTypeException e) {
      throw new FunctionException("InvalidTypeException: " + e.getMessage(), e);
    }
  }

  /**
   * Called only when the iterated lists are empty. The default does nothing.
   */
  protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext context) {
  }

  /**
   * Subclasses override either this overload or the one taking a context. The context overload
   * delegates here by default.
   */
  protected Value op(boolean[] scalar, Value[] params) throws ScriptException {
    return null;
  }

  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    return op(scalar, params);
  }

  @Override
  protected Value[] nullCheck(Value[] value) {
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }
    int length = value.length;
    for (int i = 0; i < length; i++) {
      Value v = value[i];

      // Only throw the exception if it's not a default parameter. If it is a default parameter, leave the null there.
      // Also make sure the parameter is not set to a literal null, which is allowed to override default parameter.
      if (getDefaultParameters() == null ||
          i >= getDefaultParameters().length ||
          getDefaultParameters()[i] == null ||
          getDefaultParameters()[i].getValue() != null) {
        if (v == null) {
          throw new NullPointerException("A null parameter has been passed as parameter " + (i+1) + ".");
        }

        // A value that holds "" counts as null but is kept, since it is already the empty string.
        if (v.isNull() && !"".equals(v.getValue())) {
          // Allow an exception for empty Strings since double equals cast to ""
          Type type = v.getType();
          try {
            if (Type.isOneOf(type, Type.STRING, Type.CHARSTRING, Type.USERNAME)) {
              value[i] = (type.valueOf(""));
            } else {
              throw new NullPointerException("A null parameter has been passed as parameter " + (i+1) + ".");
            }
          } catch (InvalidTypeException e) {
            throw new NullPointerException("A null parameter has been passed as parameter " + (i+1) + ".");
          }
        }
      }
    }
    return value;
  }

  protected Type[] getSignature() {
    return signature;
  }

  protected void setSignature(Type... signature) {
    this.signature = signature;
  }

  protected Type getReturnType() {
    return functionReturnType;
  }

  protected void setReturnType(Type returnType) {
    if (returnType == null) throw new NullPointerException("Signature Function returnType can not be null");
    this.functionReturnType = returnType;
  }

  protected boolean[] getListAsScalar() {
    return listAsScalar;
  }

  /**
   * A null array means every list parameter is iterated. Otherwise the length must equal the
   * signature length exactly.
   */
  protected void setListAsScalar(boolean[] listAsScalar) {
    Type[] sig = getSignature();

    if (listAsScalar == null) {
      listAsScalar = new boolean[sig.length];

    } else {
      if (listAsScalar.length < sig.length) {
        throw new IllegalArgumentException("operateOnList is shorter than signature length");

      } else if (listAsScalar.length > sig.length) {
        throw new IllegalArgumentException("signature is shorter than operateOnList length");
      }
    }

    this.listAsScalar = listAsScalar;
  }

}
