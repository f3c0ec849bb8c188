package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Indirect function
 */
public class Indirect extends Function implements Constants {

  public static final String FN_NAME_EVAL = "eval";
  public static final Id FN_ID_EVAL = new Id(Domain.FN, FN_NAME_EVAL);

  public static final String FN_NAME_INDIRECT = "indirect";
  public static final Id FN_ID_INDIRECT = new Id(Domain.FN, FN_NAME_INDIRECT);

  /**
   * The first argument is the expression text. An optional second argument lists parameter names,
   * followed by exactly one value per name. For example, ("ri!a + ri!b", {"a","b"}, 1, 2) binds
   * a=1 and b=2.
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 1);
    final String expression = value[0].toString(context.getSession());

    //check to see if any parameters need to be passed to indirect
    if (value.length == 1) { //no parameters: evaluate the expression directly
      // With a single argument, the expression is evaluated in the caller's context and sees the
      // caller's variables.
      Parse parse = ParseFactory.create(expression);
      return parse.eval(context);
    } else {
      //do some setup for running an anonymous rule with passed in parameters
      try {
        //grab the list of parameter names, confirm their length
        String[] formalParameters = Type.LIST_OF_STRING.castStorage(value[1], context.getSession());
        // Four arguments with two names pass this check. Three arguments with two names fail it.
        // Two arguments with an empty name list pass.
        if (value.length-2 != formalParameters.length) {
          throw new FunctionException("Invalid length of parameters ("+(value.length-2)+", must match parameter name list ("+formalParameters.length+")");
        }

        //the value array passed in has associated parameter names with it, we need to strip them off
        Value[] body = new Value[value.length-2];
        System.arraycopy(value, 2, body, 0, body.length);

        //So we can refer via names to the parameters later
        int length = formalParameters.length;
        Id[] parameterIds = new Id[length];
        // Each name becomes an ri! input of the anonymous rule, matched to body by position.
        for (int i = 0; i < length; i++)
          parameterIds[i] = new Id(Domain.RI, formalParameters[i]);

        Rule rule = new Rule.RuleBuilder().setExpression("("+expression+")").build();

        return Rule.eval(evalPath, rule, context, FN_NAME_EVAL,
            parameterIds, null,
            keywords, (Object[]) body);

      } catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
    }
  }  

  /**
   * No keywords: all values after the name list are positional.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return eval(evalPath, null, value, context);
  }

}
