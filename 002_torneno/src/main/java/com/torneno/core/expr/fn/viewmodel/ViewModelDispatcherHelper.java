package com.torneno.core.expr.fn.viewmodel;

import com.appian.core.base.Assume;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Sends a parse model to the first creator whose handles() accepts it. When none accepts it, the
 * call is chained to the fallback dispatcher.
 */
public class ViewModelDispatcherHelper {

  private static final String INVALID_TYPE_MESSAGE = "No view model creator could be found for model with type %s";
  private static final String TYPE = "type";

  /**
   * Order matters: creators are tried in list order and the first match wins.
   */
  private List<ViewModelCreator> creatorList = Lists.newArrayList();
  private ViewModelDispatcher<Value> fallbackDispatcher = null;
  private ViewModelCreatorParameters cachedParams = null;

  public void setCreatorList(List<ViewModelCreator> creatorList) {
    this.creatorList = creatorList;
  }

  public void setFallbackDispatcher(ViewModelDispatcher<Value> fallbackDispatcher) {
    this.fallbackDispatcher = fallbackDispatcher;
  }

  public Value dispatch(EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {
    Preconditions.checkNotNull(evalPath, "Eval path must be provided");
    Preconditions.checkNotNull(context, "Script context must be provided");
    Preconditions.checkNotNull(params, "Creator parameters must be provided");

    // Determine the type of view to return
    Value<Dictionary> currentParseModel = params.getCurrentParseModel();
    Assume.that(currentParseModel != null && !currentParseModel.isNull(), "Current parse model can never be null.");
    Dictionary currentModel = currentParseModel.getValue();

    // The type is lower-cased, so creators are matched against the lower-case form.
    String type = getType(context, currentModel);

    // Determine if we have a handler for this type
    ViewModelCreator handler = getHandler(params, type);

    if (null == handler) {
      if (null != fallbackDispatcher) {
        // The fallback gets the params as passed in, not a filtered copy.
        return fallbackDispatcher.dispatch(evalPath, context, params);  // allow us to chain to another dispatcher
      }
      // Reached only when no creator matched and no fallback is set.
      throw new IllegalArgumentException(String.format(INVALID_TYPE_MESSAGE, type));
    }

    // After a match, cachedParams holds the params that creator accepted, filtered for a child
    // creator. The handler therefore sees the same params it was tested with.
    if (null != cachedParams) {
      // We have a cached set of params; use those instead
      params = cachedParams;
    }

    // Return the result of the type handler
    return doDispatch(evalPath, context, params, handler);
  }

  private ViewModelCreator getHandler(ViewModelCreatorParameters params, String type) {
    ViewModelCreator handler = null;
    for (ViewModelCreator creator : creatorList) {
      ViewModelCreatorParameters filteredParams = params;
      if (!creator.isParentViewModelCreator()) {
        // If creator is a child creator then remove optional params that child doesn't accept
        filteredParams = params.cloneAndFilterOptionalParams(creator.acceptedAdditionalParameters());
      }
      // Parent creators get the unfiltered params; child creators only see the params they accept
      if (creator.handles(filteredParams, type)) {
        // Kept in a field rather than returned, so dispatch reads it after getHandler.
        cachedParams = filteredParams;
        handler = creator;
        break;
      }
    }
    return handler;
  }

  private String getType(AppianScriptContext context, Dictionary currentModel) {
    Value typeVal = (Value) currentModel.get(TYPE);
    if (typeVal == null || typeVal.isNull()) {
      // This is a bad state.  We shouldn't get here.
      throw new IssuedException("Unable to display design view. Empty type passed in model.");
    }
    // Expects the type value to hold a String. Lower-casing makes "Grid" and "grid" select the
    // same creator.
    return ((String) typeVal.getRuntimeValue().getValue()).toLowerCase();
  }

  private Value doDispatch(EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params, ViewModelCreator handler) throws ScriptException {
    return handler.call(evalPath, context, params);
  }
}
