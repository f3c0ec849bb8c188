/*
 * Abstract base for validators: the four-argument validate ignores the eval path and saveInto and
 * delegates to the two-argument form that subclasses implement, and isNull also treats a null
 * reference as null.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import java.util.Set;

public abstract class Validator {
  protected abstract Record validate(Record record, final AppianScriptContext context);

  public abstract Set<String> getComponentNames();

  public Record validate(Record record, AppianScriptContext context, EvalPath evalPath, Object saveInto) {
    return validate(record, context);
  }

  protected boolean isNull(Nullable nullable) {
    return null == nullable || nullable.isNull();
  }
}
