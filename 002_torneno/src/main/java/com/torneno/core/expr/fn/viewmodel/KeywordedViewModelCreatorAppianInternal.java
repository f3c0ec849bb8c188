/*
 * Exposes the keyworded config-panel builder as an expression function. eval takes exactly four
 * arguments and forwards them, with the evaluation path and context, to
 * KeywordedViewModelCreator.getKeywordedViewModel.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function that creates the CONFIG_PANEL view model for KEYWORDED compound nodes.
 */
public class KeywordedViewModelCreatorAppianInternal extends Function {
  /** Function Identifier for this function */
  public static final String FN_NAME = "designView_keywordedViewModelCreator_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
    super.check(value, 4, 4);
    // Each null slot becomes a typed null, except readOnly, which defaults to the boolean false
    // value rather than a null boolean.
    return KeywordedViewModelCreator.getInstance().getKeywordedViewModel(
        evalPath,
        asc,
        (null == value[0]) ? ParseModelToValueCdtConverter.getParseModelType().nullValue() : value[0].getRuntimeValue(),
        (null == value[1]) ? ParseModelToValueCdtConverter.getParseModelType().nullValue() : value[1].getRuntimeValue(),
        (null == value[2]) ? Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE) : value[2].getRuntimeValue(),
        (null == value[3]) ? Type.DICTIONARY.nullValue() : value[3].getRuntimeValue());
  }
}
