/*
 * Assembles a function repository from a fixed list of 32 built-in function modules plus any
 * modules the caller adds. The three create overloads chain into one another. The shortest passes
 * an empty extra-module array to the middle one. The middle one fixes the three semantic search
 * suppliers to constant true and calls the full version. The full version ties the evaluator and
 * name validator to a new base repository, builds the module list with the extras after the
 * built-ins, and registers the whole list in one call.
 */
package com.torneno.environments.core;

import com.torneno.core.Constants;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.fn.FunctionModule;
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
import com.torneno.core.expr.fn.modules.minimal.InternalTypeFunctions;
import com.torneno.core.expr.fn.modules.minimal.KeysFunctions;
import com.torneno.core.expr.fn.modules.minimal.ReferenceFunctions;
import com.torneno.core.expr.fn.modules.minimal.RichTextFunctions;
import com.torneno.core.expr.fn.modules.minimal.SailDesignerFunctions;
import com.torneno.core.expr.fn.modules.minimal.TrigonometryFunctions;
import com.torneno.core.expr.fn.modules.minimal.VariableBindingsFunctions;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.tree.FunctionNameValidator;
import com.torneno.core.expr.tree.GenericFunctionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Creates a function repository with only the core modules.
 *
 */
public final class CoreFunctionRepository {

  /**
   * The private constructor means the class is only used through its static create methods and is
   * never instantiated.
   */
  private CoreFunctionRepository() {}

  /**
   * Creates an instance of the function repository using only core modules.
   *
   * @param pfe The evaluator this function repository is going to use.
   * @param appianVersionConfig Used to load current version of product
   * @param workingCalendarProvider Used for working calendar functions
   * @param typeRetriever Used to retrieve types
   * @param settingsProvider Used to load settings
   * @param extraModules Extra function modules to install
   * @return The function repository with all modules registered.
   */
  public static FunctionRepository create(PortableFunctionEvaluator pfe, AppianVersionConfig appianVersionConfig,
      WorkingCalendarProvider workingCalendarProvider, TypeRetriever typeRetriever,
      SettingsProvider settingsProvider, FunctionNameValidator functionNameValidator,
      Supplier<Boolean> isSemanticSearchEnabled, Supplier<Boolean> isSemanticSearchWorkToImpactEnabled,
      Supplier<Boolean> isSemanticSearchStronglyTypedSearchResultsEnabled, FunctionModule... extraModules) {
    // The base repository holds the given evaluator and name validator; the modules collected
    // below are registered on it, and the repository that registration returns is the result of
    // create.
    GenericFunctionRepository.BaseFunctionRepository baseFunctionRepository = GenericFunctionRepository
        .createBaseFunctionRepository(pfe, functionNameValidator);
    // A growable list is needed because the fixed built-in array and the varargs extras are joined
    // here, and a list from Arrays.asList alone cannot be appended to.
    List<FunctionModule> moduleList = new ArrayList<>();
    // Every call builds fresh module instances. Only a few of them take the providers passed into
    // create: calendar, type retriever, settings and version config. The conversion module also
    // gets a literal true and the three semantic search suppliers.
    moduleList.addAll(Arrays.asList(new FunctionModule[] {
        new AsyncFunctions(),
        new BaseConversionFunctions(),
        new CalendarFunctions(workingCalendarProvider),
        new ComplexFunctions(),
        new ComponentFunctions(typeRetriever, Constants.getDefaultAllowedProtocols()),
        new ConversionFunctions(typeRetriever, true, isSemanticSearchEnabled, isSemanticSearchWorkToImpactEnabled,
            isSemanticSearchStronglyTypedSearchResultsEnabled),
        new CurrencyFunctions(),
        new DateTimeFunctions(),
        new DynamicFunctions(),
        new EnumFunctions(),
        new FeatureFunctions(),
        new FeatureToggleFunctions(),
        new InfoFunctions(appianVersionConfig, settingsProvider), new InternalTypeFunctions(typeRetriever),
        new KeysFunctions(),
        new LogicalFunctions(),
        new LoopingFunctions(),
        new MathConstants(),
        new MathFunctions(),
        new ReferenceFunctions(),
        new ResourceFunctions(),
        new RichTextFunctions(),
        new SailDesignerFunctions(),
        new SailSettingsFunctions(), new SetFunctions(),
        new StatisticalFunctions(),
        new TextFunctions(),
        new TrigonometryFunctions(),
        new UrlFunctions(settingsProvider),
        new VectorFunctions(),
        new FontAwesomeFunctions(),
        new VariableBindingsFunctions() }));
    // Extras go after the built-ins. An empty varargs array adds nothing, leaving the 32
    // built-ins. A null array passed explicitly makes Arrays.asList throw a NullPointerException.
    // Null elements inside the array are copied into the list unchanged.
    moduleList.addAll(Arrays.asList(extraModules));

    // The list becomes an array sized to its contents, for example 34 entries with two extras, and
    // is registered in list order.
    return baseFunctionRepository.registerFunctionModules(moduleList.toArray(new FunctionModule[0]));
  }

  /**
   * This is the overload for callers without semantic search settings: it forwards everything to
   * the full create with the three suppliers fixed.
   */
  public static FunctionRepository create(PortableFunctionEvaluator pfe, AppianVersionConfig appianVersionConfig,
      WorkingCalendarProvider workingCalendarProvider, TypeRetriever typeRetriever,
      SettingsProvider settingsProvider, FunctionNameValidator functionNameValidator,
      FunctionModule... extraModules) {
    // Each lambda returns true on every call, so the conversion module always sees all three
    // semantic search features as on.
    Supplier<Boolean> isSemanticSearchEnabled = () -> true;
    Supplier<Boolean> isSemanticSearchWorkToImpactEnabled = () -> true;
    Supplier<Boolean> isSemanticSearchStronglyTypedSearchResultsEnabled = () -> true;
    return create(
        pfe,
        appianVersionConfig,
        workingCalendarProvider,
        typeRetriever,
        settingsProvider,
        functionNameValidator,
        isSemanticSearchEnabled,
        isSemanticSearchWorkToImpactEnabled,
        isSemanticSearchStronglyTypedSearchResultsEnabled,
        extraModules);
  }

  /**
   * Used when there are no extra modules. The explicit empty array selects the varargs overload
   * above, which then adds no extras.
   */
  public static FunctionRepository create(PortableFunctionEvaluator pfe, AppianVersionConfig appianVersionConfig,
      WorkingCalendarProvider workingCalendarProvider, TypeRetriever typeRetriever,
      SettingsProvider settingsProvider, FunctionNameValidator functionNameValidator) {
    return create(pfe, appianVersionConfig, workingCalendarProvider, typeRetriever, settingsProvider,
        functionNameValidator, new FunctionModule[0]);
  }
}
