/*
 * Builds the function repository for this environment. A base repository is created around the
 * given evaluator, then a fixed set of function modules is registered on it in one call, and that
 * call's result is returned. Each remaining provider goes only to the modules that take it in that
 * call. The class keeps no state, so every call to create builds new module instances.
 */
package com.torneno.environments.core;

import com.torneno.core.Constants;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.fn.modules.MinimalOnlyFunctions;
import com.torneno.core.expr.fn.modules.ServerResourceFunctions;
import com.torneno.core.expr.fn.modules.core.AsyncFunctions;
import com.torneno.core.expr.fn.modules.core.CalendarFunctions;
import com.torneno.core.expr.fn.modules.core.ComplexFunctions;
import com.torneno.core.expr.fn.modules.core.ComponentFunctions;
import com.torneno.core.expr.fn.modules.core.ConversionFunctions;
import com.torneno.core.expr.fn.modules.core.CurrencyFunctions;
import com.torneno.core.expr.fn.modules.core.DateTimeFunctions;
import com.torneno.core.expr.fn.modules.core.DynamicFunctions;
import com.torneno.core.expr.fn.modules.core.EnumFunctions;
import com.torneno.core.expr.fn.modules.core.FontAwesomeFunctions;
import com.torneno.core.expr.fn.modules.core.InfoFunctions;
import com.torneno.core.expr.fn.modules.core.LogicalFunctions;
import com.torneno.core.expr.fn.modules.core.LoopingFunctions;
import com.torneno.core.expr.fn.modules.core.MathConstants;
import com.torneno.core.expr.fn.modules.core.MathFunctions;
import com.torneno.core.expr.fn.modules.core.ResourceFunctions;
import com.torneno.core.expr.fn.modules.core.SailSettingsFunctions;
import com.torneno.core.expr.fn.modules.core.SetFunctions;
import com.torneno.core.expr.fn.modules.core.StatisticalFunctions;
import com.torneno.core.expr.fn.modules.core.TextFunctions;
import com.torneno.core.expr.fn.modules.core.UrlFunctions;
import com.torneno.core.expr.fn.modules.core.VectorFunctions;
import com.torneno.core.expr.fn.modules.minimal.BaseConversionFunctions;
import com.torneno.core.expr.fn.modules.minimal.FeatureFunctions;
import com.torneno.core.expr.fn.modules.minimal.FeatureToggleFunctions;
import com.torneno.core.expr.fn.modules.minimal.InternalFunctions;
import com.torneno.core.expr.fn.modules.minimal.InternalTypeFunctions;
import com.torneno.core.expr.fn.modules.minimal.KeysFunctions;
import com.torneno.core.expr.fn.modules.minimal.LinkFunctions;
import com.torneno.core.expr.fn.modules.minimal.RecordsFunctions;
import com.torneno.core.expr.fn.modules.minimal.ReferenceFunctions;
import com.torneno.core.expr.fn.modules.minimal.RichTextFunctions;
import com.torneno.core.expr.fn.modules.minimal.SailDesignerFunctions;
import com.torneno.core.expr.fn.modules.minimal.SecurityFunctions;
import com.torneno.core.expr.fn.modules.minimal.TrigonometryFunctions;
import com.torneno.core.expr.fn.modules.minimal.VariableBindingsFunctions;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.portable.environment.ContentConfigurationProvider;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.tree.GenericFunctionRepository;

public final class DefaultFunctionRepository
{
  /**
   * The class only holds the static factory, and the private constructor keeps it from being
   * instantiated.
   */
  private DefaultFunctionRepository() {}

  /**
   * None of the eight arguments is checked, so a null one is passed straight to whatever module or
   * base repository takes it. workingCalendarProvider goes only to the calendar module,
   * versionConfig only to the info module, contentConfigurationProvider only to the link module
   * and featureToggles only to the records module.
   */
  public static FunctionRepository create(
      WorkingCalendarProvider workingCalendarProvider,
      PortableFunctionEvaluator portableFunctionEvaluator,
      AppianVersionConfig versionConfig,
      TypeRetriever typeRetriever,
      ContentConfigurationProvider contentConfigurationProvider,
      SettingsProvider settingsProvider,
      PortableOpaqueUrlBuilder opaqueUrlBuilder,
      EvaluatorFeatureToggles featureToggles)
  {
    // The evaluator is bound to the base repository rather than to any module, and the modules are
    // registered on this object afterwards.
    GenericFunctionRepository.BaseFunctionRepository repository = GenericFunctionRepository.createBaseFunctionRepository(portableFunctionEvaluator);
    // Registers 38 module instances. settingsProvider is shared by the info, URL and link modules,
    // typeRetriever by the component, conversion and internal type modules, and opaqueUrlBuilder
    // by the internal and link modules, so each group sees the same object. The conversion module
    // gets a literal true and three suppliers that always return true. The component module gets
    // the default allowed protocols from Constants. Callers cannot change either of these through
    // create.
    return repository.registerFunctionModules(
        new CalendarFunctions(workingCalendarProvider),
        new ComplexFunctions(),
        new ComponentFunctions(typeRetriever, Constants.getDefaultAllowedProtocols()),
        new ConversionFunctions(typeRetriever, true, () -> true, () -> true, () -> true),
        new CurrencyFunctions(),
        new DateTimeFunctions(),
        new DynamicFunctions(),
        new EnumFunctions(),
        new FeatureFunctions(),
        new InfoFunctions(versionConfig, settingsProvider),
        new InternalTypeFunctions(typeRetriever),
        new KeysFunctions(),
        new LogicalFunctions(),
        new LoopingFunctions(),
        new MathFunctions(),
        new MathConstants(),
        new RichTextFunctions(),
        new SailSettingsFunctions(),
        new SetFunctions(),
        new StatisticalFunctions(),
        new TextFunctions(),
        new UrlFunctions(settingsProvider),
        new VectorFunctions(),
        new FontAwesomeFunctions(),
        new AsyncFunctions(),
        new BaseConversionFunctions(),
        new FeatureToggleFunctions(),
        new InternalFunctions(opaqueUrlBuilder),
        new LinkFunctions(contentConfigurationProvider, opaqueUrlBuilder, settingsProvider),
        new RecordsFunctions(featureToggles),
        new ReferenceFunctions(),
        new ResourceFunctions(),
        new SailDesignerFunctions(),
        new SecurityFunctions(),
        new TrigonometryFunctions(),
        new VariableBindingsFunctions(),
        new ServerResourceFunctions(),
        new MinimalOnlyFunctions()
    );
  }
}
