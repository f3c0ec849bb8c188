package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * BaseViewModelDispatcher contains all the common logic for dispatching an item to
 * the correct ViewModelCreator. 
 * 
 * A ViewModelCreator instance will be chosen based on the first instance found by calling 
 * handles
 */
public abstract class BaseViewModelDispatcher<T extends ViewModelCreator, R> implements ViewModelDispatcher<R>{

	private static final String INVALID_PARAMS_MESSAGE = "No view model creator could be found for the view model parameters: %s";
  private static final String TYPE = "type";

	/**
	 * May be null. Then an unhandled node type raises IllegalArgumentException instead of being
	 * delegated.
	 */
	private ViewModelDispatcher<R> fallbackDispatcher;
	//used to cache filtered parameters we know have handlers
	private ViewModelCreatorParameters cachedParams;

	protected BaseViewModelDispatcher(){
		this(null);
	}
	
	protected BaseViewModelDispatcher(ViewModelDispatcher<R> fallbackDispatcher){
    this.fallbackDispatcher = fallbackDispatcher;
  }
	
	protected abstract R dispatch(T creator, ViewModelCreatorParameters params) throws ScriptException;
  
  protected abstract List<T> generateCreatorList();

  /**
   * Dispatches the params to a list of view model creators
   * @param params 
   * the input to use to create the view model
   * @param excludedCreatorTypes 
   * the creators that cannot be run
   * @return 
   * the constructed view model
   * @throws ScriptException
   * any errors encountered during expression evaluation
   */
  public final R dispatch(ViewModelCreatorParameters params, Set<Class<? extends T>> excludedCreatorTypes)
      throws ScriptException {
    
    // Exclusion matches the exact runtime class, so a subclass of an excluded creator type still
    // runs.
    List<T> creatorList = Lists.newArrayList();
    for(T creator : generateCreatorList()){
      if(!excludedCreatorTypes.contains(creator.getClass())){
        creatorList.add(creator);
      }
    }
    // Creators are tried in generateCreatorList order, and the first whose handles returns true
    // wins. More specific creators must therefore come earlier.
    return dispatch(creatorList, params);
  }

  /**
   * Invokes the system rules corresponding to the given view model configPanelViewModel name.
   * This will check subclass view model creators first, then fall back to the
   * dispatcher if a handler can not be found.
   * @param params
   * the input to use to create the view model
   * @return 
   * the constructed view model
   * @throws ScriptException
   * any errors encountered during expression evaluation
   */
  @Override
  public final R dispatch(ViewModelCreatorParameters params) throws ScriptException{
    return dispatch(generateCreatorList(), params);
  }

  /**
   * @param creatorList 
   * the list of creators used to lookup a dispatch for the current view model
   * @param params 
   * the input to user to create the view model
   * @return 
   * the constructed view model
   * @throws ScriptException
   * any errors encountered during expression evaluation
   */
  private R dispatch(List<T> creatorList, ViewModelCreatorParameters params) throws ScriptException {
    Preconditions.checkNotNull(params, "Creator parameters must be provided");
    
    ParseModel currentParseModel = params.getCurrentParseModel();
    ParseModelNodeType type = currentParseModel.getType();
    T handler;
    ViewModelCreatorParameters filteredParams;
    synchronized (this) {
      handler = getHandler(creatorList, params, type);
      filteredParams = cachedParams;
    }
            
    //If no handler for the rule could be found, fall back on the parent configPanelViewModel creator if
    //one is defined.
    if(null == handler){
      if(null != fallbackDispatcher){
        // The fallback gets the original params and its own full creator list. The exclusion set
        // is not passed on.
        return fallbackDispatcher.dispatch(params);
      }	
      else{
        throw new IllegalArgumentException(String.format(INVALID_PARAMS_MESSAGE, type));
      }
    }

    //If the params were cached from a filter operation, use those instead.
    if(null != filteredParams){
      params = filteredParams;
    }
    return dispatch(handler, params);
  }

  /**
   * Returns null when the list is null or empty, or when no creator handles the type.
   */
  private T getHandler(List<T> creatorList, ViewModelCreatorParameters params, ParseModelNodeType type) {
    T handler = null;

    if (creatorList != null) {
      for (T creator : creatorList) {
        // Filter the initial parameters.
        ViewModelCreatorParameters filteredParams = creator.filterOptionalParameters(params);

        // If the creator has a handler for the given rule, return it along with the
        // filtered parameters.
        if (creator.handles(filteredParams, type)) {
          handler = creator;
          // save the filter params for re-use when calling dispatch.
          this.cachedParams = filteredParams;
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

    return type.toLowerCase();
  }
}
