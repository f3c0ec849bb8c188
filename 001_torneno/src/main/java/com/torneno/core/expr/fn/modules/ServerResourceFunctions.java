/*
 * Registers four functions into a repository under literal names: three that give icon ids and one
 * that discovers record bindings. Unlike modules that take a provider in their constructor, this
 * one holds no state and builds each function with no arguments.
 */
package com.torneno.core.expr.fn.modules;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.records.DiscoverRecordBindings;
import com.torneno.core.expr.fn.systemicons.GetIconIndicatorIdAppianInternal;
import com.torneno.core.expr.fn.systemicons.GetIconNewsEventIdAppianInternal;
import com.torneno.core.expr.fn.systemicons.GetSystemIconIdForRecordAppianInternal;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that look up icons and record bindings kept on the server.
 */
public class ServerResourceFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("geticonindicatorid_appian_internal", new GetIconIndicatorIdAppianInternal());
    repository.register("geticonnewseventid_appian_internal", new GetIconNewsEventIdAppianInternal());
    repository.register("getsystemiconidforrecord_appian_internal", new GetSystemIconIdForRecordAppianInternal());
    // The record binding function comes from the records package, not the icon package, but is
    // registered alongside the icon functions.
    repository.register("discoverrecordbindings_appian_internal", new DiscoverRecordBindings());
  }
}
