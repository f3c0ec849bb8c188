/*
 * Picks a creator for the lowercased "type" of the current parse model and forwards the evaluation
 * to it. Under a lock on this instance, getHandler walks the subclass's creator list and lets each
 * creator filter the optional parameters. It takes the first creator whose handles accepts them
 * and stores those filtered parameters in cachedParams, which dispatch reads back inside the same
 * lock. With no match, the call goes to the fallback dispatcher with the original parameters, or
 * fails with IllegalArgumentException.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public abstract class BaseViewModelDispatcher<T extends ViewModelCreator, R> implements ViewModelDispatcher<R> {

  private static final String INVALID_PARAMS_MESSAGE = "No view model creator could be found for the view model parameters: %s";
  private static final String TYPE = "type";

  /**
   * Written by getHandler and read in the same synchronized block, so one dispatch's filtered
   * parameters cannot be replaced by a concurrent dispatch on a shared instance.
   */
  private ViewModelCreatorParameters cachedParams;
  /**
   * Null when built through the no-argument constructor, in which case an unmatched type throws.
   */
  private ViewModelDispatcher<R> fallbackDispatcher;

  protected abstract List<T> generateCreatorList();
  protected abstract R dispatch(T viewModelCreator, EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException;

  protected BaseViewModelDispatcher() {
    this(null);
  }

  protected BaseViewModelDispatcher(ViewModelDispatcher<R> fallbackDispatcher) {
    this.fallbackDispatcher = fallbackDispatcher;
  }

  @Override
  public final R dispatch(EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {
    Preconditions.checkNotNull(evalPath, "Eval path must be provided");
    Preconditions.checkNotNull(context, "Script context must be provided");
    Preconditions.checkNotNull(params, "Creator parameters must be provided");

    Value<? extends FieldAddressable> currentParseModel = params.getCurrentParseModel();
    Preconditions.checkArgument(!Value.isNull(currentParseModel), "Current parse model can never be null.");
    FieldAddressable currentModel = currentParseModel.getValue();
    String type = getType(currentModel);

    T handler;
    ViewModelCreatorParameters filteredParams;
    synchronized (this) {
      handler = getHandler(params, type);
      filteredParams = cachedParams;
    }

    if (null == handler) {
      if (null != fallbackDispatcher) {
        return fallbackDispatcher.dispatch(evalPath, context, params);
      } else {
        throw new IllegalArgumentException(String.format(INVALID_PARAMS_MESSAGE, type));
      }
    }

    if (null != filteredParams) {
      params = filteredParams;
    }
    return dispatch(handler, evalPath, context, params);
  }

  private T getHandler(ViewModelCreatorParameters params, String type) {
    T handler = null;
    // Fetched on every dispatch, and a null list counts as no match. List order decides which
    // creator wins when several handle a type.
    List<T> creatorList = generateCreatorList();
    if (creatorList != null) {
      for (T creator : creatorList) {
        ViewModelCreatorParameters filteredParams = creator.filterOptionalParameters(params);
        if (creator.handles(filteredParams, type)) {
          // Use the filtered params instead to ensure expected parameters are available to the creators.
          cachedParams = filteredParams;
          handler = creator;
          break;
        }
      }
    }
    return handler;
  }

  private String getType(FieldAddressable currentModel) {
    String type = (String) currentModel.get(TYPE);
    if (Strings.isNullOrEmpty(type)) {
      throw new IssuedException("Unable to display design view. Empty type passed in model.");
    }
    // Creators always receive the lowercased form, e.g. "TextField" arrives as "textfield".
    return type.toLowerCase();
  }
}
