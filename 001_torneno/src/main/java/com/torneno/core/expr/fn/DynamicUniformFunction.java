/*
 * Applies a per-item operation to its arguments, merging several arguments or any list into one
 * flat list and sending a lone scalar to a scalar call. eval1 checks the arguments, then
 * evalChecked picks a form and casts each argument to the scalar or list type from
 * UniformFunctionParameters. It flattens list input, runs evalScalar or evalList, optionally
 * rejects null output and casts to the return type. Subclasses supply op for a single item.
 * Bad-index and illegal-argument errors surface as FunctionException.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DynamicUniformFunction<S, T> extends Function {
  private static final Logger LOG = LoggerFactory.getLogger(DynamicUniformFunction.class);
  
  /**
   * Evaluates the function on the inputs.
   */
  @Override
  public abstract Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException;

  /**
   * Checks the arguments and evaluates the function on them.
   */
  public final Value eval1(EvalPath evalPath, Value[] value, final AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    try {
      // The parameters decide whether null arguments are checked here.
      if (args.isNullCheck()) {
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
   * Evaluates the function after checking the parameters.
   * @return the result.
   */
  public Value evalChecked(Value[] source, final AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    try {
      Form form = Form.SCALAR;
      // A single argument stays scalar unless its type is a list. Two or more arguments always
      // take list form, even when each is a scalar.
      if (1 >= source.length) {
        for (Value v : source) {
          if (v.getType().isListType()) {
            form = Form.LIST;
            break;
          }
        }
      } else {
        form = Form.LIST;
      }
      Type castType;
      Type returnType;
      if (form == Form.LIST) {
        castType = args.getListType();
        returnType = args.getReturnListType();
      } else {
        castType = args.getScalarType();
        returnType = args.getReturnType();
      }
      final int length = source.length;
      Value[] value = new Value[length];
      for (int i = 0; i < length; i++) {
        if (!castType.equals(source[i].getType())) {
          value[i] = castType.cast(source[i], context.getSession());
        } else {
          value[i] = source[i];
        }
        // A null string becomes "", so string operations never receive null.
        if (value[i].getValue() == null && Type.STRING.equals(castType)) {
          value[i] = Type.STRING.valueOf("");
        }
      }

      // flatten all arguments into one array
      if (form == Form.LIST) {
        final Type listType = args.getListType();
        boolean stringType = listType.equals(Type.LIST_OF_STRING);
        if (listType.isListType()) {
          int sum = 0;
          // This first pass sizes the flat array: an array value adds its length, and a scalar or
          // null adds one. For example, ({1,2}, 3, null) gives 4.
          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null) {
              if (array.getClass().isArray()) {
                sum += value[i].getLength();
              } else {
                ++sum;
              }
            } else {
              ++sum;
            }
          }
          final Object[] append = listType.typeOf().newArray(sum);
          int to = 0;
          for (int i = 0; i < length; i++) {
            final Object array = value[i].getValue();
            if (array != null) {
              if (array.getClass().isArray()) {
                int sublength = value[i].getLength();
                System.arraycopy(array, 0, append, to, sublength);
                to += sublength;
              } else {
                append[to++] = array;
              }
            } else {
              if (stringType) {
                append[to] = "";
              }
              ++to;
            }
          }
          // From here value holds a single flattened list, so evalList sees every argument's items
          // in argument order.
          value = new Value[] { listType.valueOf(append) };
        }
      }

      Value result;
      switch (form) {
      case SCALAR:
        result = evalScalar(value[0], context, args);
        break;
      case LIST:
        result = evalList(value[0], context, args);
        break;
      case BULK_SCALAR:
        result = evalBulkScalar(value[0], context);
        break;
      case BULK_LIST:
        result = evalBulkList(value[0], context);
        break;
      default:
        throw new FunctionException("Invalid form");
      }
      
      // This uses the same flag as the input null check unless isNullCheckOutput is overridden. A
      // null result, or in list form any null element, raises an error.
      if(isNullCheckOutput(args)) {
        if (result == null || result.isNull()) {
          throw new FunctionException("Invalid function result (null)");
        }
        if (form.isList() && result.getType().isListType()) {
          Type typeOf = result.getType().typeOf();
          int rLength = result.getLength();
          for (int i = 0; i < rLength; i++) {
            Object item = result.getElementAt(i);
            if (item == null || typeOf.isNull(item)) {
              throw new FunctionException("Invalid function result (null)");
            }
          }
        }
      }

      // The result is cast only when the operation produced a type other than the form's return
      // type.
      if (result.getType().equals(returnType)) {
        return result;
      } else {
        return returnType.cast(result, context.getSession());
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
   * Evaluates the function on a scalar value.
   * @return The scalar result.
   * @throws ScriptException
   */
  public Value evalScalar(Value value, final AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    @SuppressWarnings("unchecked")
    final S item = (S) value.getValue();
    if (item != null) {
      // A null item skips op and yields the parameters' configured null value instead.
      return args.getReturnType().valueOf(op(item, context));
    }
    return args.getReturnType().valueOf(args.getReturnValueForNullArguments());
  }

  /**
   * Evaluates the function on a list of values.
   * @return The list result.
   * @throws ScriptException
   */
  public Value evalList(Value value, final AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    final int length = value.getLength();
    final Object[] result = args.getReturnType().newArray(length);
    for (int i = 0; i < length; i++) {
      @SuppressWarnings("unchecked")
      final S item = (S) value.getElementAt(i);
      if (item != null) {
        result[i] = op(item, context);
      } else if (args.getReturnValueForNullArguments() != null) {
        result[i] = args.getReturnValueForNullArguments();
      }
    }
    return args.getReturnListType().valueOf(result);
  }

  /**
   * Operates on a single scalar value
   * @param value The single scalar value.
   * @return The scalar result.
   * @throws ScriptException
   */
  public T op(final S value) throws ScriptException {
    return null;
  }

  /**
   * Operates on a single scalar value
   * @param value The single scalar value.
   * @return The scalar result.
   * @throws ScriptException
   */
  public T op(final S value, final AppianScriptContext context) throws ScriptException {
    // Subclasses override this form when they need the context, otherwise the one-argument form,
    // whose default yields null.
    return op(value);
  }

  /**
   * Evaluates the function on a scalar value in a bulk operation.
   *
   * @return The scalar result.
   * @throws ScriptException
   */
  public Value evalBulkScalar(Value value, final AppianScriptContext context) throws ScriptException {
    return null;
  }

  /**
   * Evaluates the function on a list of values in a bulk operation.
   *
   * @return The list result.
   * @throws ScriptException
   */
  public Value evalBulkList(Value value, final AppianScriptContext context) throws ScriptException {
    return null;
  }
  
  protected boolean isNullCheckOutput(UniformFunctionParameters args) {
    return args.isNullCheck();
  }

  /**
   * Gives zero or one in the calculation's numeric type: BigNumber for BIG_RATIONAL and Double for
   * any other type.
   */
  protected static Number base0(Type t) {
    return t.equals(Type.BIG_RATIONAL) ? BigNumber.ZERO : Double.valueOf(0);
  }
  protected static Number base1(Type t) {
    return t.equals(Type.BIG_RATIONAL) ? BigNumber.ONE : Double.valueOf(1);
  }
  
  /**
   * Reduces each argument to an element type. Variant lists are condensed to a shared type,
   * integer and big-rational lists become their scalar types, and any variant type is dropped, so
   * the result can be shorter than values. Other list types are kept unchanged.
   */
  protected List<Type> getTypeArray(Value[] values) {
    List<Type> types = new ArrayList<>();
    for (int i = 0; i < values.length; ++i) {
      Type type = values[i].getType();
      if (Type.LIST_OF_VARIANT.equals(type)) {
        Variant[] variants = (Variant[]) values[i].getValue();
        type = Condense.condenseType(variants);
      }
      if (Type.LIST_OF_INTEGER.equals(type)) {
        type = Type.INTEGER;
      }
      if (Type.LIST_OF_BIG_RATIONAL.equals(type)) {
        type = Type.BIG_RATIONAL;
      }
      if (!type.isVariantOrListOfVariant()) {
        types.add(type);
      }
    }
    return types;
  }

}
