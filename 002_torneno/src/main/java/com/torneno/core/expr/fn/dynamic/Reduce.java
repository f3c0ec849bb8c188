/*
 * Folds lists through a named rule, carrying an accumulator from row to row. eval resolves the
 * rule from either an Id reference or a rule name string and looks it up in RuleRepository. It
 * wraps a lone non-list argument into a list and checks that the iterated lists have equal
 * lengths. It then calls reduce. reduce either starts from an explicit initial value followed by
 * parallel lists, or from the first element of a single list.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

import com.torneno.core.expr.exceptions.ScriptException;

public class Reduce
    extends Function
    implements Constants
{
  
  @Override
  public Value eval(Value[] value,
                    AppianScriptContext context)
      throws ScriptException
  {
    check(value, 2);

    Id rule = null;
    try
    {
      // An Id argument must be in the rule domain or the default domain; any other value is cast
      // to a string and treated as a rule name.
      if (value[0].getType().equals(Type.ID_REFERENCE))
      {
        rule = (Id)value[0].getValue();
        if (!rule.getDomain().equals(Id.Domain.RULE) && !rule.isDefaultDomain()) 
        {
          throw new FunctionException("Can only reference rule, not " + rule.getDomain());
        }
      }
      else
      {
        String ruleName = Type.STRING.castStorage(value[0], context.getSession());  
        rule = new Id(Id.Domain.RULE, ruleName);
      }
      
      // With exactly one data argument, a scalar is cast to a one-element list so it can be
      // handled by the single-list path of reduce.
      if (value.length == 2 && !value[1].getType().isListType()) 
      {
        Type listType = value[1].getType().listOf();
        value[1] = listType.cast(value[1], context.getSession());
      }
    }
    catch (InvalidTypeException e)
    {
      throw new FunctionException("Invalid type: " + e, e);
    }

    String name = rule.getKey();
    Rule ruleFunction = RuleRepository.getRuleByName(name);
    if (ruleFunction == null)
    {
      throw new FunctionException("Could not find rule " + rule);
    }

    // body drops the rule argument, so body[0] is either the initial accumulator or the only list.
    Value[] body = new Value[value.length - 1];
    System.arraycopy(value, 1, body, 0, body.length);
    
    int baseLength = 0;
    // When there are several data arguments, body[0] is the accumulator and is excluded from the
    // length check; only body[1] onward must share one length.
    if (body.length > 1) 
    {
      baseLength = Array.getLength(body[1].getValue());
      for (int i = 2; i < body.length; i++)
      {
        int compareLength = Array.getLength(body[i].getValue());
        if (baseLength != compareLength)
        {
          throw new FunctionException("Dynamic function parameters must all be same length, but found lengths " + baseLength + " and " + compareLength);
        }
      }
    }
    else
    {
      // With one data argument, body[0] is the list itself, so its length is the row count.
      baseLength = Array.getLength(body[0].getValue());
    }
    

    return reduce(ruleFunction, body, baseLength, context);
  }

  public static Value reduce(Rule ruleFunction,
                               Value[] params,
                               int length,
                               AppianScriptContext context)
      throws ScriptException
  {
    int paramsLength = params.length;
    Value[] ruleParams = new Value[paramsLength];
    Type[] typeOf = new Type[paramsLength];
    for (int j = 0; j < paramsLength; j++)
    {
      try
      {
        typeOf[j] = params[j].getType().typeOf();
      }
      catch (InvalidTypeException e)
      {
        throw new FunctionException("Invalid type: " + e, e);
      }
    }
    // No parameters yields a null-typed value rather than an error.
    if (params.length == 0)
    {
      return Type.NULL.valueOf(null);
    }
    else if (params.length > 1)
    {
      // params[0] is the initial accumulator; the remaining params are iterated row by row
      Value trace = params[0];
      // Each row calls the rule with the current accumulator first, then that row's element from
      // every list. For example, with initial value 0 and lists [1,2] and [10,20], the rule is
      // called with (0,1,10), then with (that result,2,20).
      for (int row = 0; row < length; row++)
      {
        for (int column = 1; column < paramsLength; column++)
        {
          Object columnValue = params[column].getValue();
          Object element = Array.get(columnValue, row);
          ruleParams[column] = typeOf[column].valueOf(element);
        }
        ruleParams[0] = trace;
        trace = ruleFunction.eval(context, ruleParams);
      }
      return trace;
    }
    else
    {
      // Single list: its first element is the initial accumulator
      Object columnValue = params[0].getValue();
      // An empty single list has no first element to seed the accumulator, so a null-typed value
      // is returned.
      if (length == 0)
      {
        return Type.NULL.valueOf(null);
      }
      ruleParams = new Value[2];
      Object element = Array.get(columnValue, 0);
      Value trace = typeOf[0].valueOf(element);
      // The fold starts at index 1 because index 0 is the seed: for [1,2,3] with an adding rule,
      // the calls are (1,2) giving 3, then (3,3) giving 6. A one-element list returns that element
      // without calling the rule.
      for (int row = 1; row < length; row++)
      {
        ruleParams[0] = trace;
        element = Array.get(columnValue, row);
        ruleParams[1] = typeOf[0].valueOf(element);
        trace = ruleFunction.eval(context, ruleParams);
      }
      return trace;
    }
  }

}
