/*
 * Registers functions that inspect values, types, the current user, diagnostics and the running
 * system, many of them under two or more names. It is the only module in this group built with
 * dependencies. The constructor stores a version config and a settings provider, and
 * registerFunctions later passes them into Info and IsRemoteDevEnvironment, so both must be
 * supplied before registration. Apart from the boolean given to ListType, every other function
 * here is created with no arguments.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.info.AddDiagnosticToScriptContext;
import com.torneno.core.expr.fn.info.Breakpoint;
import com.torneno.core.expr.fn.info.ContainsTypes;
import com.torneno.core.expr.fn.info.CurrentEvalPath;
import com.torneno.core.expr.fn.info.CurrentUser;
import com.torneno.core.expr.fn.info.Default;
import com.torneno.core.expr.fn.info.DictionaryOf;
import com.torneno.core.expr.fn.info.DisplayTimingData;
import com.torneno.core.expr.fn.info.Empty;
import com.torneno.core.expr.fn.info.Exact;
import com.torneno.core.expr.fn.info.Hyperlink;
import com.torneno.core.expr.fn.info.Identity;
import com.torneno.core.expr.fn.info.Ignore;
import com.torneno.core.expr.fn.info.Info;
import com.torneno.core.expr.fn.info.IsAnyNull;
import com.torneno.core.expr.fn.info.IsBlank;
import com.torneno.core.expr.fn.info.IsComponentTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsDefault;
import com.torneno.core.expr.fn.info.IsDiagnosticEnabled;
import com.torneno.core.expr.fn.info.IsDictionaryNullOrEmptyAppianInternal;
import com.torneno.core.expr.fn.info.IsEven;
import com.torneno.core.expr.fn.info.IsInfinite;
import com.torneno.core.expr.fn.info.IsListTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsLogical;
import com.torneno.core.expr.fn.info.IsNegativeInfinity;
import com.torneno.core.expr.fn.info.IsNonText;
import com.torneno.core.expr.fn.info.IsNotNullOrEmpty;
import com.torneno.core.expr.fn.info.IsNull;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.info.IsNumber;
import com.torneno.core.expr.fn.info.IsNumericTypeFunctionAppianInternal;
import com.torneno.core.expr.fn.info.IsOdd;
import com.torneno.core.expr.fn.info.IsPositiveInfinity;
import com.torneno.core.expr.fn.info.IsRemoteDevEnvironment;
import com.torneno.core.expr.fn.info.IsSystemTypeAppianInternal;
import com.torneno.core.expr.fn.info.IsText;
import com.torneno.core.expr.fn.info.IsValidEmailAddress;
import com.torneno.core.expr.fn.info.IssueError;
import com.torneno.core.expr.fn.info.LastExceptionFunction;
import com.torneno.core.expr.fn.info.ListType;
import com.torneno.core.expr.fn.info.Locale;
import com.torneno.core.expr.fn.info.Map;
import com.torneno.core.expr.fn.info.MapFromLists;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.fn.info.Nvl;
import com.torneno.core.expr.fn.info.PrivilegeNotFoundExceptionAppianInternal;
import com.torneno.core.expr.fn.info.RuntimeEqualsAppianInternal;
import com.torneno.core.expr.fn.info.RuntimeTypeOf;
import com.torneno.core.expr.fn.info.Self;
import com.torneno.core.expr.fn.info.Sleep;
import com.torneno.core.expr.fn.info.Slf4jLogFunction;
import com.torneno.core.expr.fn.info.TypeFor;
import com.torneno.core.expr.fn.info.TypeOf;
import com.torneno.core.expr.fn.info.Typename;
import com.torneno.core.expr.fn.info.Types;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that give information about values, types, the user and the system.
 */
public class InfoFunctions implements FunctionModule {

  /**
   * Version config handed to Info at registration. Because the field is final, every call to
   * registerFunctions passes the same object.
   */
  private final AppianVersionConfig appianVersionConfig;
  /**
   * Settings source handed to IsRemoteDevEnvironment at registration.
   */
  private final SettingsProvider settingsProvider;

  /**
   * No null check is made here, so whatever is passed, null included, reaches Info and
   * IsRemoteDevEnvironment as the same reference.
   */
  public InfoFunctions(AppianVersionConfig appianVersionConfig, SettingsProvider settingsProvider) {
    this.appianVersionConfig = appianVersionConfig;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Each call creates new function instances. Info and IsRemoteDevEnvironment, however, receive
   * the same config and settings objects stored by the constructor every time.
   */
  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("addDiagnosticToScriptContext_appian_internal", new AddDiagnosticToScriptContext());
    repository.register("loggedinuser", new CurrentUser());
    repository.register("currentuser", new CurrentUser());
    // This entry and the current eval path at the end are the two registrations in this module
    // that use the false flag.
    repository.register("breakpoint_appian_internal", new Breakpoint(), false);
    repository.register("default", new Default());
    repository.register("empty", new Empty());
    repository.register("exact", new Exact());
    repository.register("hyperlink", new Hyperlink());
    repository.register("ignore", new Ignore());
    repository.register("info", new Info(appianVersionConfig));
    repository.register("identity", new Identity());
    // isanynull and isanyna share IsAnyNull, just as isnull and isna share IsNull below, so each
    // of these classes has an na spelling.
    repository.register("isanynull", new IsAnyNull());
    repository.register("isanyna", new IsAnyNull());
    repository.register("isblank", new IsBlank());
    repository.register("isdefault", new IsDefault());
    repository.register("isDiagnosticEnabled_appian_internal", new IsDiagnosticEnabled());
    repository.register("isDictionaryNullOrEmpty_appian_internal", new IsDictionaryNullOrEmptyAppianInternal());
    repository.register("iseven", new IsEven());
    repository.register("isinfinite", new IsInfinite());
    repository.register("isinfinity", new IsInfinite());
    repository.register("islogical", new IsLogical());
    repository.register("isboolean", new IsLogical());
    repository.register("isnegativeinfinity", new IsNegativeInfinity());
    repository.register("isnontext", new IsNonText());
    repository.register("isnull", new IsNull());
    repository.register("isna", new IsNull());
    // IsNullOrEmpty is registered under a literal internal name and again under its FN_ID
    // constant, with a new instance each time.
    repository.register("isnullorempty_appian_internal", new IsNullOrEmpty());
    repository.register(IsNullOrEmpty.FN_ID, new IsNullOrEmpty());
    repository.register(IsNotNullOrEmpty.FN_ID, new IsNotNullOrEmpty());
    repository.register("runtimeequals_appian_internal", new RuntimeEqualsAppianInternal());
    repository.register("isnumber", new IsNumber());
    repository.register("isodd", new IsOdd());
    repository.register("ispositiveinfinity", new IsPositiveInfinity());
    repository.register(IsRemoteDevEnvironment.FN_ID, new IsRemoteDevEnvironment(settingsProvider));
    repository.register("isvalidemailaddress_appian_internal", new IsValidEmailAddress());
    // error and exception both map to IssueError.
    repository.register("error", new IssueError());
    repository.register("exception", new IssueError());
    repository.register("privilegenotfoundexception_appian_internal", new PrivilegeNotFoundExceptionAppianInternal());
    repository.register("istext", new IsText());
    // lasterror and lastexception are two names for LastExceptionFunction.
    repository.register("lasterror", new LastExceptionFunction());
    repository.register("lastexception", new LastExceptionFunction());
    // ListType is built with true for the listtype name and with false for its FN_ID name. That
    // flag is the only difference between the two registrations, so the two names can behave
    // differently even though they share a class.
    repository.register("listtype", new ListType(true));
    repository.register(ListType.FN_ID, new ListType(false));
    repository.register("locale", new Locale());
    repository.register("null", new Null());
    repository.register("nvl", new Nvl());
    repository.register("runtimetypeof", new RuntimeTypeOf());
    repository.register("containstypes_appian_internal", new ContainsTypes());
    repository.register("self", new Self());
    repository.register("sleep", new Sleep());
    repository.register(Slf4jLogFunction.FN_ID, new Slf4jLogFunction());
    repository.register("typename", new Typename());
    repository.register("typenames", new Typename());
    repository.register("typeof", new TypeOf());
    repository.register("type", new TypeOf());
    repository.register("types", new Types());
    repository.register("typefor", new TypeFor());
    repository.register(com.torneno.core.expr.fn.info.Keys.FN_ID, new com.torneno.core.expr.fn.info.Keys());
    repository.register("displaytimingdata_appian_internal", new DisplayTimingData());
    repository.register("issystemtype_appian_internal", new IsSystemTypeAppianInternal());
    repository.register("islisttype_appian_internal", new IsListTypeAppianInternal());
    repository.register("iscomponenttype_appian_internal", new IsComponentTypeAppianInternal());
    repository.register("isNumericType_appian_internal", new IsNumericTypeFunctionAppianInternal());
    repository.register(DictionaryOf.FN_ID, new DictionaryOf());
    // This Map is the info package's class, imported above, and not the dynamic Map that
    // DynamicFunctions binds to map. It is reached through its FN_ID and through map_v1.
    repository.register(Map.FN_ID, new Map());
    repository.register("map_v1", new Map());
    repository.register(MapFromLists.FN_ID, new MapFromLists());
    // CurrentEvalPath is registered with false, like the breakpoint entry above.
    repository.register(CurrentEvalPath.FN_ID, new CurrentEvalPath(), false);
  }
}
