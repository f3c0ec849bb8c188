/*
 * Returns the design-time parse model of an expression string. The single argument is cast to a
 * string, parsed with the design-time parser, turned into a ParseModel by the factory, and
 * returned as that model's value.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelFactory;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.log4j.Logger;

public class GetParseModelFunction extends Function {

  private static final Logger LOG = Logger.getLogger(GetParseModelFunction.class);

  @Override
  public Value eval(EvalPath evalPath, Value[] paramValues, AppianScriptContext asc) throws ScriptException {
    try {
      Preconditions.checkNotNull(paramValues, "Parameter value should not be null.");
      Preconditions.checkArgument(paramValues.length == 1, "getparsemodel_appian_internal expects a single parameter.");

      String expression = Type.STRING.castStorage(paramValues[0], asc);

      // A null or empty expression skips parsing and yields a null dictionary.
      if (Strings.isNullOrEmpty(expression)) {
        return Type.DICTIONARY.nullValue();
      }

      Parse parse = ParseFactory.createForDesignTime(expression);
      ParseModel model = ParseModelFactory.FACTORY.createModel(parse);

      return model.toValue();
    } catch (AppianRuntimeException ae) {
      throw ae;
    } catch (Exception e) {
      LOG.warn(e.getMessage(), e);
      throw new ExpressionRuntimeException(ErrorCode.ID_DESIGN_VIEW_UNEXPECTED_ERROR);
    }
  }

}
