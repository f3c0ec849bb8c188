/*
 * Registers four internal type functions, and only TypenameForDisplay receives the TypeRetriever
 * given to the constructor. The two list-item conversions share one class and differ only in the
 * converter constant they are built with: one goes from scalar to vector, the other from vector to
 * scalar.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.dynamic.ListItemTypeConvertFunction;
import com.torneno.core.expr.fn.dynamic.ListItemTypeConverter;
import com.torneno.core.expr.fn.info.Typename;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the internal functions about types.
 */
public class InternalTypeFunctions implements FunctionModule {

  /**
   * Held only so it can be passed to TypenameForDisplay.
   */
  private final TypeRetriever typeRetriever;

  public InternalTypeFunctions(TypeRetriever typeRetriever) {
    this.typeRetriever = typeRetriever;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Typename is built with true for this name.
    repository.register("typenamei18n_appian_internal", new Typename(true));
    repository.register(TypenameForDisplay.FN_ID, new TypenameForDisplay(typeRetriever));
    repository.register("scalarToVectorType_appian_internal", new ListItemTypeConvertFunction(ListItemTypeConverter.SCALAR_TO_VECTOR));
    repository.register("vectorToScalarType_appian_internal", new ListItemTypeConvertFunction(ListItemTypeConverter.VECTOR_TO_SCALAR));
  }
}
