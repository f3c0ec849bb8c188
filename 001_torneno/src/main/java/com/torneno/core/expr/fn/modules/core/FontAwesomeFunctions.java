/*
 * Registers seven icon lookup functions, each under one name with one new instance and no aliases.
 * Six use literal lower-case keys carrying the internal suffix. The last takes its name from the
 * FN_ID constant on its class.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.fontawesome.GetAllFontAwesomeFriendlyNamesAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeClassByIdAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeFriendlyNameByIdAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeIconInfoListAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeIdByClassAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeIdByFriendlyNameAppianInternal;
import com.torneno.core.expr.fn.fontawesome.GetFontAwesomeOfficialNameByFriendlyName;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that look up Font Awesome icons.
 */
public class FontAwesomeFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // The keys here are all lower case even though the class names are mixed case, unlike several
    // mixed-case keys in other modules.
    repository.register("getallfontawesomefriendlynames_appian_internal", new GetAllFontAwesomeFriendlyNamesAppianInternal());
    repository.register("getfontawesomeclassbyid_appian_internal", new GetFontAwesomeClassByIdAppianInternal());
    repository.register("getfontawesomefriendlynamebyid_appian_internal", new GetFontAwesomeFriendlyNameByIdAppianInternal());
    repository.register("getfontawesomeiconinfolist_appian_internal", new GetFontAwesomeIconInfoListAppianInternal());
    repository.register("getfontawesomeidbyclass_appian_internal", new GetFontAwesomeIdByClassAppianInternal());
    repository.register("getfontawesomeidbyfriendlyname_appian_internal", new GetFontAwesomeIdByFriendlyNameAppianInternal());
    // Only this entry takes its key from a constant, so its name is set in
    // GetFontAwesomeOfficialNameByFriendlyName rather than here.
    repository.register(GetFontAwesomeOfficialNameByFriendlyName.FN_ID, new GetFontAwesomeOfficialNameByFriendlyName());
  }
}
