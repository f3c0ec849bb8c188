/*
 * Expression function that takes a child parse model and its parent model and returns the
 * navigation link view model for the child. A null child gives a null-typed result before the
 * parent is read. Otherwise the child's own path is read through a LazyParseModel, converted to a
 * variant path, and passed with both models to NavigationLinkViewModelCreator.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelUtils;

import com.torneno.core.expr.exceptions.ScriptException;

public class DesignViewLinkElementViewModelCreatorAppianInternal extends Function {
  public static final String FN_NAME = "designView_linkElement_viewModelCreator_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 2, 2);
    Value<? extends FieldAddressable> childModelValue = value[0];
    if(Value.isNull(childModelValue)) {
      return Type.NULL.nullValue();
    }
    Value<? extends FieldAddressable> parentModelValue = value[1];
    // Wrapped only to read the child's path; the creator receives the raw child value.
    ParseModel childModel = new LazyParseModel(childModelValue);
    return NavigationLinkViewModelCreator.getInstance().getLinkViewModelCreator(
            evalPath,
            context,
            parentModelValue,
            childModelValue,
            ParseModelUtils.convertObjectPathToVariantPath(childModel.getPath()));
  }
}
