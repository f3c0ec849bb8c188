/*
 * Joins any number of text arguments into a single string. eval validates the arguments, with or
 * without null checking per isNullCheck, picks the scalar form only when there is at most one
 * argument and it is not a list, and casts every argument to that form's type. In list form all
 * arguments are flattened into one array before dispatch to evalScalar or evalList. The result is
 * then optionally checked for nulls, including list elements, and cast to the form's return type.
 * Subclasses change this by overriding the protected getters and eval hooks.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Concatenate extends PublicFunction {

  public static final String FN_NAME = "concatenate";

  /**
   * The list type defaults to LIST_OF_STRING, all other types default to STRING, and null checking
   * is off. Subclasses change them by overriding the getters, not these fields.
   */
  private boolean nullCheck = false;

  private Type scalarType = Type.STRING;
  private Type listType = Type.LIST_OF_STRING;
  private Type returnType = Type.STRING;
  /**
   * Also STRING, so by default the list form still returns one joined string.
   */
  private Type returnListType = Type.STRING;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    try {

      // Read through the getter so a subclass override takes effect; the local shadows the field.
      boolean nullCheck = isNullCheck();
      if (nullCheck) {
        nullCheck(value, 1);
      } else {
        check(value, 1);
      }

      // Determine which form will be used and what the types are for the parameter(s).
      Function.Form t = Function.Form.SCALAR;
      // Two or more arguments always take the list form, even when all are scalars.
      if (1 >= value.length) {
        for (Value v : value) {
          if (v.getType().isListType()) {
            t = Function.Form.LIST;
            break;
          }
        }
      } else {
        t = Function.Form.LIST;
      }

      Type castType, returnType;
      if (t == Function.Form.LIST) {
        castType = getListType();
        returnType = getReturnListType();
      } else {
        castType = getScalarType();
        returnType = getReturnType();
      }

      int length = value.length;
      for (int i = 0; i < length; i++) {
        // Arguments already of the cast type are kept; others are replaced in place in the
        // argument array.
        if (!castType.equals(value[i].getType())) {
          value[i] = castType.cast(value[i], context.getSession());
        }
      }

      // Flatten all parameters into a single list value
      if (t == Function.Form.LIST) {
        Type listType = getListType();
        // With the default getters, LIST_OF_STRING is a list type, so all parameters are flattened
        // into one String[] value that evalList unpacks.
        if (listType != null && listType.isListType()) {
          // First pass sizes the flattened array: arrays count their length, non-array values
          // count one, and null values count nothing, so they drop out of the result.
          int sum = 0;
          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null) {
              if (array.getClass().isArray()) {
                sum += value[i].getLength();
              } else {
                sum += 1;
              }
            }
          }
          // Example: arguments {"a","b"} and {"c"} give sum 3, and the whole argument array is
          // replaced by one list value {"a","b","c"}.
          Object[] append = listType.typeOf().newArray(sum);
          int to = 0;
          for (int i = 0; i < length; i++) {
            Object array = value[i].getValue();
            if (array != null) {
              if (array.getClass().isArray()) {
                int sublength = value[i].getLength();
                System.arraycopy(array, 0, append, to, sublength);
                to += sublength;
              } else {
                append[to++] = array;
              }
            }
          }
          value = new Value[]{listType.valueOf(append)};
        }
      }

      Value r;

      switch (t) {
        case SCALAR:
          r = evalScalar(value, context);
          break;
        case LIST:
          r = evalList(value, context);
          break;
        case BULK_SCALAR:
          r = evalBulkScalar(value, context);
          break;
        case BULK_LIST:
          r = evalBulkList(value, context);
          break;
        default:
          throw new FunctionException("Invalid form");
      }

      // checking null sub-elements of list as well
      if (nullCheck) {
        // With null checking on, a null result or any null element of a list result is an error
        // instead of being returned.
        if (r == null || r.isNull()) {
          throw new FunctionException("Invalid function result (null)");
        } else if (t.isList() && (r.getType().isListType())) {
          length = r.getLength();
          Type typeOf = r.getType().typeOf();
          for (int i = 0; i < length; i++) {
            Object item = r.getElementAt(i);
            if (item == null || typeOf.isNull(item)) {
              throw new FunctionException("Invalid function result (null)");
            }
          }
        }
      }

      // Casts only when the type differs; with the default getters evalList already returns
      // STRING, so no cast happens.
      return r.getType().equals(returnType) ? r : returnType.cast(r, context.getSession());

    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type in uniform function: " + e.getMessage(), e);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new FunctionException(e.getMessage(), e);
    }
  }

  protected boolean isNullCheck() {
    return nullCheck;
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
   * The scalar form reuses evalList, so a single argument is joined the same way as in the list
   * form.
   */
  public Value evalScalar(Value[] value, AppianScriptContext context) {
    return evalList(value, context);
  }

  /**
   * Handles both the flattened String[] value, whose null members are skipped, and non-array
   * values, which are appended directly.
   */
  public Value evalList(Value[] value, AppianScriptContext context) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length; i++) {
      Object valueObject = value[i].getValue();
      if (valueObject instanceof String[]) { // Handling nested array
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
    // Always reports a single string at analysis, whatever the getters return.
    return new StructureType(Type.STRING);
  }

}
