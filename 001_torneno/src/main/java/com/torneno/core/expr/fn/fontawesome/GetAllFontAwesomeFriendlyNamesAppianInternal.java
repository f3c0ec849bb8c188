/*
 * Returns the friendly names of the FontAwesome icons supplied by FontAwesomeIconResource as one
 * list-of-string value, in the order the resource gives them; arguments are not read.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

/**
 * Function to provide the getallfontawesomefriendlynames_appian_internal function
 */
public class GetAllFontAwesomeFriendlyNamesAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getallfontawesomefriendlynames_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    List<String> friendlyNames = FontAwesomeIconResource.getFriendlyNames();
    // The name list is converted to a String array to build the list-of-string result.
    return Type.LIST_OF_STRING.valueOf(friendlyNames.toArray(new String[0]));
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
