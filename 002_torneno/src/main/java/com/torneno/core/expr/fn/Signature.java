package com.torneno.core.expr.fn;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

/**
 * Function implementations with a specific parameter signature should extend this class.
 */
public abstract class Signature extends Function implements Constants {

  protected static final boolean DEFAULT_NULL_CHECK = true;
  private static final Logger LOG = Logger.getLogger(Signature.class);

  private Type[] signature;
  private boolean nullCheck = DEFAULT_NULL_CHECK;
  /**
   * One flag per signature entry. True passes a list argument whole to op; false applies op
   * element by element.
   */
  private boolean[] listAsScalar;
  private static final boolean nullResultCheck = false;
  private Type functionReturnType = null;



  /**
   * This constructor creates a fixed signature and null check; supporting maximum capabilities of
   * functions on lists.
   *
   * @param returnType
   *          The return type of this function
   * @param sig
   *          The signature of parameters accepted
   */
  public Signature(Type returnType, Type... sig) {
    this(returnType, DEFAULT_NULL_CHECK, sig, null);
  }

  /**
   * This constructor creates a fixed signature with null check and explicit list handling.
   *
   *
   * @param returnType
   *          The return type of this function
   * @param sig
   *          The signature of parameters accepted
   * @param operateOnList
   *          The entries should be true for list parameters to be treated as single values
   */
  public Signature(Type returnType, Type[] sig, boolean[] operateOnList) {
    this(returnType, DEFAULT_NULL_CHECK, sig, operateOnList);
  }

  /**
   * This constructor creates a fixed signature, prefixed with a boolean parameter to determine
   * nullCheck.
   *
   * @param returnType
   *          The return type of this function
   * @param nullCheck
   *          The nullCheck should be true if all parameters must be non-null
   * @param sig
   *          The signature of parameters accepted
   */
  public Signature(Type returnType, boolean nullCheck, Type... sig) {
    this(returnType, nullCheck, sig, null);
  }


  /**
   * Most versatile constructor.
   *
   * @param returnType
   *          The return type of this function
   * @param nullCheck
   *          The nullCheck should be true if all parameters must be non-null
   * @param sig
   *          The signature of parameters accepted
   * @param listAsScalar
   *          The listAsScalar should be true for list parameters to be treated as single values
   */
  public Signature(Type returnType, boolean nullCheck, Type[] sig, boolean[] listAsScalar) {
    // Order matters. setListAsScalar reads the signature length, so setSignature must run first.
    // setReturnType rejects null.
    setReturnType(returnType);
    this.nullCheck = nullCheck;
    setSignature(sig);
    setListAsScalar(listAsScalar);
  }

  @Override
  protected void setDefaultParameters(Value... defaultParameters) {
    super.setDefaultParameters(defaultParameters);

    // Needs exactly one entry per signature parameter, with null where there is no default. The
    // signature must already be set.
    if (defaultParameters != null && defaultParameters.length != getSignature().length) {
      throw new IllegalArgumentException("Default parameters must match signature length if set, "
          + "with null for parameters without defaults.");
    }
  }


  /**
   * Casts only when the type differs, using the session from the context.
   */
  protected Value checkParameterType(Value value, int index, AppianScriptContext context)
      throws ScriptException {
    Type sigType = getSignature()[index];
    if (value != null && !sigType.equals(value.getType())) {
      return sigType.cast(value, context.getSession());
    }
    return value;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    try {

      Type[] sig = getSignature();

      Type returnType = getReturnType();

      // Missing trailing arguments are filled from defaults. Example: a three-parameter signature
      // with defaults {null, null, 10} called with two arguments gets 10 third. Called with one
      // argument, parameter two has no default, so it throws. Without defaults nothing is filled
      // in and the count check below reports it.
      if (value.length < sig.length) {
        Value[] defaultParams = getDefaultParameters();
        if (defaultParams != null && value.length + defaultParams.length >= sig.length) {
          Value[] replaceValue = new Value[sig.length];
          for (int i = 0; i < sig.length; i++) {
            if (i < value.length) {
              replaceValue[i] = value[i];
            } else {
              if (defaultParams[i] == null) {
                throw new FunctionException(
                    "Incorrect number of parameters for function; expected " + sig.length
                        + " parameters, but found " + value.length + " parameters.");
              }
              replaceValue[i] = defaultParams[i];
            }
          }
          value = replaceValue;
        }
      }

      // Minimum is the signature length with no upper bound. Extra arguments fail at the length
      // comparison below.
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

      boolean[] asScalar = getListAsScalar();
      // Each argument is classed as scalar or iterated. Iterated lists must all have the same
      // length. Example: (list of 3, scalar, list of 3) gives three op calls; lists of 3 and 2
      // throw.
      for (int i = 0; i < length; i++) {
        Value v = value[i];
        // A null entry counts as a scalar of type NULL.
        if (v == null) {
          scalar[i] = true;
          paramType[i] = Type.NULL;
          continue;
        } else if (v.getType().isListType()) {
          if (i < asScalar.length && asScalar[i]) {
            scalar[i] = true;
            paramType[i] = v.getType();
          } else {
            t = Form.LIST;
            scalar[i] = false;
            paramType[i] = v.getType().typeOf(); // list of integer -> integer;
            // list of variant -> variant
            int itemLength = Array.getLength(v.getValue());
            if (listLength < 0) {
              listLength = itemLength;
            } else if (itemLength != listLength) {
              throw new FunctionException("List elements have mismatched lengths (" + itemLength
                  + " and " + listLength + ")");
            }
          }
        } else {
          scalar[i] = true;
          paramType[i] = v.getType();
        }
      }
      // After padding, the argument count must equal the signature length.
      if (sig.length != paramType.length) {
        throw new FunctionException("Signature length (" + sig.length
            + ") does not match parameter length (" + paramType.length + ")");
      }

      // Scalar form makes a single op call. Arguments are cast to the signature types, and the
      // result type must equal the return type exactly.
      if (t == Form.SCALAR) {
        // checking validness
        for (int i = 0; i < length; i++) {
          value[i] = checkParameterType(value[i], i, context);
        }
        Value r = op(scalar, value, context);
        if (!returnType.equals(r.getType())) {
          throw new InvalidTypeException("Invalid Type: " + "Expecting: " + returnType + " Actual: "
              + r.getType());
        }
        return r;
      } else {
        AList<Value> list = new AList<>();
        // With empty lists op never runs; opEmpty is the only hook, and the result is an empty
        // list.
        if (listLength == 0) {
          // we have to prepare if it's empty list.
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
              param = elementType.valueOf(Array.get(value[i].getValue(), index));
            }
            // paramType might be variant so we need to check the type
            params[i] = checkParameterType(param, i, context);
          }
          Value r = op(scalar, params, context);
          if (!returnType.equals(r.getType())) {
            throw new InvalidTypeException("Invalid Type: " + "Expecting " + returnType
                + " Actual: " + r.getType());
          }
          list.add(r);
        }
        int size = list.size();
        Value r;

        // With a list return type, each op result is a list and they are concatenated. Example:
        // results [1, 2] and [3] give [1, 2, 3].
        if (returnType.isListType()) {
          if (size == 0) {
            return returnType.valueOf(returnType.typeOf().emptyOf());
          }

          // Flatten arrays of arrays (e.g. list of values of list type)
          int totalSize = 0;
          for (int i = 0; i < size; i++) {
            Object item = list.get(i).getValue();
            totalSize += Array.getLength(item);
          }
          Object newList = returnType.typeOf().newArray(totalSize);
          int index = 0;
          for (int i = 0; i < size; i++) {
            Object item = list.get(i).getValue();
            int arraySize = Array.getLength(item);
            for (int j = 0; j < arraySize; j++) {
              Array.set(newList, index++, Array.get(item, j));
            }
          }
          r = returnType.valueOf(newList);
        } else if (size == 0) {
          // With a scalar return type, results are collected into a list of that type. No results
          // gives an empty list.
          return returnType.listOf().valueOf(returnType.emptyOf());
        } else {
          Object result = returnType.newArray(size);
          for (int i = 0; i < size; i++) {
            Value item = list.get(i);
            Array.set(result, i, item.getValue());
          }
          r = returnType.listOf().valueOf(result);
        }
        return r;
      }
    } catch (InvalidTypeException e) {
      // Type failures from casts and result checks surface as FunctionException, with the cause
      // kept.
      throw new FunctionException("InvalidTypeException: " + e.getMessage(), e);
    }
  }

  /**
   * This method is called when the list parameters on which the operation is being performed are
   * empty, so that no op is applied. By default, this method does nothing.
   *
   *
   * @param scalar
   *          An ordered boolean array notifying whether one of the parameter is scalar or a list
   * @param params
   *          a single ordered sequence of arguments
   * @param context
   *          the context in which op is being called; the source of locale, timezone, etc.
   */
  protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // sub-classes should override this method to prepare for empty result
  }

  /**
   * Derived classes should override this functional method and implement the function's work
   * here. By default, this method returns null.
   *
   *
   * @param scalar
   *          An ordered boolean array notifying whether one of the parameter is scalar or a list
   * @param params
   *          a single ordered sequence of arguments
   * @return an instance of Value
   */
  protected Value op(boolean[] scalar, Value[] params) throws ScriptException {
    // Subclasses must override one of the op methods. This null result would fail at the
    // return-type check.
    return null;
  }

  /**
   * This method is called once per set of parameters; for list parameters it is applied to each
   * element in turn. By default, this method calls op(boolean[],Value[]). Override this method if
   * the context is needed.
   *
   * @param scalar
   *          An ordered boolean array notifying whether one of the parameter is scalar or a list
   * @param params
   *          a single ordered sequence of arguments
   * @param context
   *          the context in which op is being called; the source of locale, timezone, etc.
   * @return an instance of Value
   */
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context)
      throws ScriptException {
    return op(scalar, params);
  }

  /**
   * Default implementation disallows parameters with null values.
   */
  @Override
  protected Value[] nullCheck(Value[] value) {
    // Same rules as nullCheckParameters, but a parameter is exempt when its default exists and
    // holds a null value. Positions in messages are 1-based.
    if (value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }

    int length = value.length;
    for (int i = 0; i < length; i++) {
      Value v = value[i];
      if (getDefaultParameters() == null || i >= getDefaultParameters().length
          || getDefaultParameters()[i] == null || getDefaultParameters()[i].getValue() != null) {
        if (v == null) {
          throw new NullPointerException("A null parameter has been passed as parameter "
              + (i + 1) + ".");
        } else if (v.isNull() && !"".equals(v.getValue())) {
          Type type = v.getType();
          /*
           * Use Type.valueOf(Object) with an empty string to make the return type match.
           */
          try {
            if (type.isType(Type.STRING) || type.isType(Type.CHARSTRING)
                || type.isType(Type.USERNAME)) {
              value[i] = type.valueOf("");
            } else {
              throw new NullPointerException("A null parameter has been passed as parameter "
                  + (i + 1) + '.');
            }
          } catch (InvalidTypeException e) {
            throw new NullPointerException("A null parameter has been passed as parameter "
                + (i + 1) + '.');
          }
        }
      }
    }

    return value;
  }

  /**
   * Common getter for the signature, based on type.
   *
   * @return an array of types representing the expected parameters
   */
  protected Type[] getSignature() {
    return signature;
  }

  protected void setSignature(Type... signature) {
    this.signature = signature;
  }

  /**
   * Common getter for the return type, based on type.
   *
   * @return the return type
   */
  protected Type getReturnType() {
    return functionReturnType;
  }

  protected void setReturnType(Type returnType) {
    if (returnType == null) {
      throw new NullPointerException("Signature Function returnType can not be null");
    }
    functionReturnType = returnType;
  }

  /**
   * Common getter for explicit list signature control, on a per-parameter basis.
   *
   * @return a boolean array to define if each parameter is scalar or not
   */
  protected boolean[] getListAsScalar() {
    return listAsScalar;
  }

  protected void setListAsScalar(boolean[] listAsScalar) {
    Type[] sig = getSignature();

    // Null means every list argument is iterated. Otherwise the length must equal the signature
    // length.
    if (listAsScalar == null) {
      listAsScalar = new boolean[sig.length];
    } else if (listAsScalar.length < sig.length) {
      throw new IllegalArgumentException("operateOnList is shorter than signature length");
    } else if (listAsScalar.length > sig.length) {
      throw new IllegalArgumentException("signature is shorter than operateOnList length");
    }

    this.listAsScalar = listAsScalar;
  }


}
