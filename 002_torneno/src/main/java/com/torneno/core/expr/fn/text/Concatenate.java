/*
 * Joins its arguments into one string. eval checks the arguments, picks scalar or list form, and
 * casts each argument to that form's type. In list form, when the list type is a list type, it
 * flattens all arguments into a single array. It then runs the form's evaluator, optionally
 * null-checks the result and casts it to the return type. Subclasses can change these types and
 * the null check through the protected getters, which eval reads on every call.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Concatenate extends Function implements Constants {

  // Input parameter types
  private boolean nullCheck = false;
  private Type scalarType = Type.STRING;
  private Type listType = Type.STRING;

  // Return type
  private Type returnType = Type.STRING;
  private Type returnListType = Type.STRING;

  /**
   * eval reads this once per call. When true, arguments go through nullCheck instead of check, and
   * the result and every item of a list result must be non-null.
   */
  protected boolean isNullCheck() {
    return nullCheck;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    try {
      boolean nullCheck = isNullCheck();
      if (nullCheck) {
        nullCheck(value, 1);
      } else {
        check(value, 1);
      }

      // Determine the form (scalar vs. list) from the argument count and any list arguments
      Form form = Form.SCALAR;
      // With two or more arguments the form is always LIST. With zero or one, it is LIST only when
      // that argument's type is a list type, for example a single list of strings.
      if (1 >= value.length) {
        for (Value v : value) {
          if (v.getType().isListType()) {
            form = Form.LIST;
            break;
          }
        }
      } else {
        form = Form.LIST;
      }

      // Determine input and output representation
      Type castType;
      Type returnType;
      if (form == Form.LIST) {
        castType = getListType();
        returnType = getReturnListType();
      } else {
        castType = getScalarType();
        returnType = getReturnType();
      }

      // For parameters of other types, cast to the representation type
      int length = value.length;
      for (int i = 0; i < length; i++) {
        // Arguments already of the cast type are left as they are. A failed cast raises
        // InvalidTypeException, which is rethrown below as a FunctionException.
        if (!castType.equals(value[i].getType())) {
          value[i] = castType.cast(value[i], context.getSession());
        }
      }

      // Build a flat array that contains the parameters, with all nested arrays expanded to the top level.
      // List-form only.
      if (form == Form.LIST) {
        Type listType = getListType();
        if (listType != null && listType.isListType()) {
          // The first pass sizes the flat array: an array value counts its length, any other value
          // counts 1 and a null value counts 0, so the arguments "a", {"b","c"} and null give a
          // size of 3.
          int sum = 0;
          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null) {
              if (array.getClass().isArray()) {
                sum += Array.getLength(array);
              } else {
                sum += 1;
              }
            }
          }
          Object array = listType.typeOf().newArray(sum);
          int to = 0;
          // The second pass copies in the same order and counts the same way, so to ends equal to
          // sum.
          for (int i = 0; i < length; i++) {
            Object source = value[i].getValue();
            if (source != null) {
              if (source.getClass().isArray()) {
                int sublength = Array.getLength(source);
                System.arraycopy(source, 0, array, to, sublength);
                to += sublength;
              } else {
                Array.set(array, to, source);
                to += 1;
              }
            }
          }
          // The arguments are replaced by one list value, so the evaluator receives a single array
          // holding every item.
          value = new Value[] { listType.valueOf(array) };
        }
      }

      if (value.length > 1) {
      }

      // Evaluate the function within the determined representation
      Value result;
      switch (form) {
      case SCALAR:
        result = evalScalar(value, context);
        break;
      case LIST:
        result = evalList(value, context);
        break;
      case BULK_SCALAR:
        result = evalBulkScalar(value, context);
        break;
      case BULK_LIST:
        result = evalBulkList(value, context);
        break;
      default:
        throw new FunctionException("Invalid form");
      }

      // Null-check the result and, for lists, each of its items
      if (nullCheck) {
        if (result == null || result.isNull()) {
          throw new FunctionException("Invalid function result (null)");
        }
        // Only a list-form call with a list-typed result checks items, testing each one for Java
        // null and with the element type's isNull.
        if (form.isList() && result.getType().isListType()) {
          Object array = result.getValue();
          length = Array.getLength(array);
          Type typeOf = result.getType().typeOf();
          for (int i = 0; i < length; i++) {
            Object v = Array.get(array, i);
            if (v == null || typeOf.isNull(v)) {
              throw new FunctionException("Invalid function result (null)");
            }
          }
        }
      }

      // Cast the result to the return type if needed
      if (result.getType().equals(returnType)) {
        return result;
      }
      return returnType.cast(result, context.getSession());

    } catch (InvalidTypeException e) {
      // Type, index and argument errors are all rethrown as FunctionException, with the original
      // kept as the cause.
      throw new FunctionException("Invalid type in uniform function: " + e.getMessage(), e);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new FunctionException(e.getMessage(), e);
    }
  }

  protected Type getScalarType() {
    return scalarType;
  }

  protected Type getListType() {
    return listType;
  }

  protected Type getReturnType() {
    return returnType;
  }

  protected Type getReturnListType() {
    return returnListType;
  }

  public Value evalBulkScalar(Value[] value, AppianScriptContext context) {
    return null;
  }

  public Value evalBulkList(Value[] value, AppianScriptContext context) {
    return null;
  }

  /**
   * The scalar form concatenates exactly as the list form does.
   */
  public Value evalScalar(Value[] value, AppianScriptContext context) {
    return evalList(value, context);
  }

  /**
   * Appends each value in order: a String[] adds its non-null items, and any other value is cast
   * to String and appended, so "x", {"y", null, "z"} gives "xyz".
   */
  public Value evalList(Value[] value, AppianScriptContext context) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length; i++) {
      Object valueObject = value[i].getValue();
      if (valueObject instanceof String[]) {
        String[] strings = (String[]) valueObject;
        for (String string : strings) {
          if (string != null) {
            sb.append(string);
          }
        }
      } else {
        sb.append((String) valueObject);
      }
    }
    return Type.STRING.valueOf(sb.toString());
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Reports a STRING structure whatever the arguments are.
    return new StructureType(Type.STRING);
  }
}
