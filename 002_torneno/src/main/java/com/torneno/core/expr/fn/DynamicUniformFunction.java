package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.data.BigRational;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Generic dispatcher for a uniform runtime function, which operates over a scalar or list of
 * {@link Value}s, and for which the operation to perform differs by {@link Type}.
 * </p>
 *
 * @param <S>
 *          source format primitive (or array) type
 * @param <T>
 *          destination format primitive (or array) type
 */
public abstract class DynamicUniformFunction<S, T> extends Function implements Constants {

  private static final Logger LOG = Logger.getLogger(UniformFunction.class);

  /**
   * <p>
   * Derived classes implement this.
   * </p>
   */
  @Override
  public abstract Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException;

  public final Value eval1(EvalPath evalPath, Value[] value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    try {
      if(args.isNullCheck()) {
        nullCheck(value, 1);
      } else {
        check(value, 1);
      }
      return evalChecked(value, context, args);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new FunctionException(e.getMessage(), e);
    }
  }

  /**
   * <p>
   * If this is a list operation, the given arguments are all cast to a single consistent list
   * type and concatenated into one list. Then evalScalar or evalList is called.
   * </p>
   */
  public Value evalChecked(Value[] source, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    try {
      Form t = Form.SCALAR;
      // see if we're all scalars or all lists
      if (1 >= source.length) {
        for (Value v : source) {
          if (v.getType().isListType()) {
            t = Form.LIST;
            break;
          }
        }
      } else {
        t = Form.LIST;
      }

      Type castType;
      Type returnType;

      if (t == Form.LIST) {
        castType = args.getListType();
        returnType = args.getReturnListType();
      } else {
        castType = args.getScalarType();
        returnType = args.getReturnType();
      }
      int length = source.length;

      Value[] value = new Value[length];
      for (int i = 0; i < length; i++) {
        // In list form every argument is cast to the list type, scalars included.
        if (!castType.equals(source[i].getType())) {
          value[i] = castType.cast(source[i], context.getSession());
        } else {
          value[i] = source[i];
        }

        // A null string becomes "" so the later steps never see a null string value.
        if (value[i].getValue() == null && Type.STRING.equals(castType)) {
          value[i] = Type.STRING.valueOf("");
        }
      }
      if (t == Form.LIST) {
        Type listType = args.getListType();
        boolean stringType = listType.equals(Type.LIST_OF_STRING);

        if (listType != null && listType.isListType()) {
          // First pass sizes the result: an array counts its length, a non-array or null value
          // counts one, e.g. ({1,2}, 3, {4}) gives 4.
          int sum = 0;

          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();

            if (array != null) {
              if (array.getClass().isArray()) {
                sum += Array.getLength(array);
              } else {
                sum++;
              }
            } else {
              sum++;
            }
          }

          Object append = listType.typeOf().newArray(sum);
          int to = 0;

          // Second pass fills in the same order, so that example becomes {1,2,3,4}.
          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();

            if (array != null) {
              if (array.getClass().isArray()) {
                int sublength = Array.getLength(array);

                System.arraycopy(array, 0, append, to, sublength);
                to += sublength;
              } else {
                Array.set(append, to, array);
                to++;
              }
            } else {
              // this case only happens when the list type is not a primitive type

              if (stringType) {
                // Null slots become "" for string lists; for other list types the slot keeps
                // whatever newArray put there.
                Array.set(append, to, "");
              }

              to++;
            }
          }

          // From here value holds a single concatenated list, which evalList reads as value[0].
          value = new Value[] { listType.valueOf(append) };
        }

      }
      Value r;
      // Only SCALAR and LIST are chosen above, so the bulk branches are not reached from this
      // method.
      switch (t) {
      case SCALAR:
        // With no arguments value is empty and value[0] throws, which surfaces as a
        // FunctionException.
        r = evalScalar(value[0], context, args);
        break;
      case LIST:
        r = evalList(value[0], context, args);
        break;
      case BULK_SCALAR:
        r = evalBulkScalar(value[0], context);
        break;
      case BULK_LIST:
        r = evalBulkList(value[0], context);
        break;
      default:
        throw new FunctionException("Invalid form");
      }

      if(isNullCheckOutput(args)) {
        // With output checks on, a null result is rejected, and for a list result so is any
        // element that is null or that the element type reports as null.
        if (r == null || r.isNull()) {
          throw new FunctionException("Invalid function result (null)");
        } else if (t.isList() && r.getType().isListType()) {
          Object array = r.getValue();
          length = Array.getLength(array);
          Type typeOf = r.getType().typeOf();

          for (int i = 0; i < length; i++) {
            Object item = Array.get(array, i);
            if (item == null || typeOf.isNull(item)) {
              throw new FunctionException("Invalid function result (null)");
            }
          }
        }
      }

      // A result not already of the return type for this form is cast to it.
      if (r.getType().equals(returnType)) {
        return r;
      } else {
        return returnType.cast(r, context.getSession());
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type in uniform function: " + e.getMessage(), e);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new FunctionException(e.getMessage(), e);
    }
  }

  /**
   * <p>
   * Derived classes can override this, to make sure the value's type is consistent.
   * </p>
   */
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    @SuppressWarnings("unchecked")
    S item = (S) value.getValue();
    // A null item is never passed to op; the configured null-argument result is wrapped instead.
    if (item != null) {
      return args.getReturnType().valueOf(op(item, context));
    } else {
      return args.getReturnType().valueOf(args.getReturnValueForNullArguments());
    }
  }

  /**
   * <p>
   * Derived classes can override this, to make sure the value's type is consistent.
   * </p>
   */
  @SuppressWarnings("unchecked")
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    Object array = value.getValue();
    int length = Array.getLength(array);
    Object result = args.getReturnType().newArray(length);

    for (int i = 0; i < length; i++) {
      S item = (S) Array.get(array, i);
      if (item != null) {
        Array.set(result, i, op(item, context));
      } else if (args.getReturnValueForNullArguments() != null) {
        Array.set(result, i, args.getReturnValueForNullArguments());
      }
    }

    return args.getReturnListType().valueOf(result);
  }

  /**
   * <p>
   * The sub-classes will generally override this, unless they use a specialized implementation of
   * evalScalar.
   * </p>
   */
  public T op(S value) throws ScriptException {
    return null;
  }

  /**
   * <p>
   * The sub-classes will generally override this, unless they use a specialized implementation of
   * evalScalar.
   * </p>
   */
  public T op(S value, AppianScriptContext context) throws ScriptException {
    // Subclasses override either overload; this one ignores the context and delegates.
    return op(value);
  }

  /**
   * <p>
   * Bulk evaluation of a scalar value. Returns null unless overridden.
   * </p>
   */
  public Value evalBulkScalar(Value value, AppianScriptContext context) throws ScriptException {
    return null;
  }

  /**
   * <p>
   * Bulk evaluation of a list value. Returns null unless overridden.
   * </p>
   */
  public Value evalBulkList(Value value, AppianScriptContext context) throws ScriptException {
    return null;
  }

  /**
   * <p>
   * Override this to perform null-checks on the output. The default behaviour is to do output null checks, if input null checks are done.
   * </p>
   */
  protected boolean isNullCheckOutput(UniformFunctionParameters args) {
    return args.isNullCheck();
  }

  /*
   * "base1" and "base0" return the "one" and "zero" constants given a Type.
   */
  protected static Number base0(Type t) {
    // Any type other than BIG_RATIONAL gets a Double constant.
    return t.equals(Type.BIG_RATIONAL) ? BigRational.ZERO : Double.valueOf(0.0);
  }

  protected static Number base1(Type t) {
    return t.equals(Type.BIG_RATIONAL) ? BigRational.ONE : Double.valueOf(1.0);
  }

  /*
   * Creates a list of type objects based on the types of the passed in values. Lists of variants are
   * condensed to a single type first; variant types are excluded.
   */
  protected List<Type> getTypeArray(Value[] values) {
    List<Type> types = new ArrayList<Type>();
    for (int i = 0; i < values.length; i++) {
      Type t = values[i].getType();
      if (Type.LIST_OF_VARIANT.equals(t)) {
        Variant[] vl = (Variant[]) values[i].getValue();
        t = Type.condenseType(vl);
      }
      // Integer and big-rational lists collapse to their scalar types, while other list types are
      // kept as they are. Variant types are left out, so the result can be shorter than values.
      if (Type.LIST_OF_INTEGER.equals(t)) {
        t = Type.INTEGER;
      }
      if (Type.LIST_OF_BIG_RATIONAL.equals(t)) {
        t = Type.BIG_RATIONAL;
      }
      if (!t.isVariantOrListOfVariant()) {
        types.add(t);
      }
    }
    return types;
  }

}
