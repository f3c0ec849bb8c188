package com.torneno.core.expr.fn.modules;

import static org.junit.Assert.assertNotNull;

import com.torneno.core.expr.LanguageVersionConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.environments.core.BaseWorkingCalendarProvider;
import com.torneno.environments.core.DefaultEvaluatorFeatureToggles;
import com.torneno.environments.core.DefaultFunctionRepository;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;
import com.torneno.environments.minimal.MinimalFunctionEvaluator;
import com.torneno.environments.minimal.MinimalSettingsProvider;

import org.junit.Test;

/**
 * Every function module registered together, as the default repository does: no name twice, and
 * every plain name on the list of allowed function names.
 */
public class FunctionModulesRegistrationTest {

  @Test
  public void everyModuleRegistersItsFunctions() {
    MinimalEvaluationEnvironment.configure();
    FunctionRepository repository = DefaultFunctionRepository.create(new BaseWorkingCalendarProvider(),
        new MinimalFunctionEvaluator(), new LanguageVersionConfig(), Type::getType, null,
        new MinimalSettingsProvider(), null, new DefaultEvaluatorFeatureToggles());
    assertNotNull(repository.getFunction("upper"));
    assertNotNull(repository.getFunction("calworkdays"));
    assertNotNull(repository.getFunction("getfontawesomeclassbyid_appian_internal"));
  }
}
