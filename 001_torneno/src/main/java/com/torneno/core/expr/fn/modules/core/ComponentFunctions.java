/*
 * Registers six functions that support grids, file uploads and HTML sanitizing. The TypeRetriever
 * and the protocol array given to the constructor are stored and handed on: the retriever only to
 * the grid data type check, the protocols only to the sanitizer. The array is stored as given, not
 * copied, so changing its contents after construction changes what a later registerFunctions call
 * hands to the sanitizer.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.GetFileUploadClientErrorsAppianInternal;
import com.torneno.core.expr.fn.GetGridColumnIndex;
import com.torneno.core.expr.fn.GridDataTypeIsValidFunction;
import com.torneno.core.expr.fn.ValidateGridFieldColumnData;
import com.torneno.core.expr.fn.components.ValidateGridImageSizes;
import com.torneno.core.expr.fn.security.SanitizeHtmlFunction;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that support interface components: grids, file uploads and rich text
 * sanitizing.
 */
public class ComponentFunctions implements FunctionModule {

  private final TypeRetriever typeRetriever;
  private final String[] allowedProtocols;

  /**
   * @param allowedProtocols the URL protocols that sanitized HTML may keep in links
   */
  public ComponentFunctions(TypeRetriever typeRetriever, String[] allowedProtocols) {
    this.typeRetriever = typeRetriever;
    this.allowedProtocols = allowedProtocols;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register(GridDataTypeIsValidFunction.FN_ID, new GridDataTypeIsValidFunction(typeRetriever));
    repository.register(ValidateGridFieldColumnData.FN_ID, new ValidateGridFieldColumnData());
    repository.register(GetGridColumnIndex.FN_ID, new GetGridColumnIndex());
    // This is the only registration here under a literal name; the other five use the FN_ID their
    // classes declare.
    repository.register("validateGridImageSizes_appian_internal", new ValidateGridImageSizes());
    repository.register(GetFileUploadClientErrorsAppianInternal.FN_ID, new GetFileUploadClientErrorsAppianInternal());
    repository.register(SanitizeHtmlFunction.FN_ID, new SanitizeHtmlFunction(allowedProtocols));
  }
}
