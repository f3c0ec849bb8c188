package com.torneno.core.expr.fn.dynamic;

import static org.junit.Assert.assertEquals;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.core.ExpressionEnvironmentBuilder;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;
import com.torneno.services.ServiceContext;

import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Test;

public class EvalIsolatedUiFunctionTest {
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();

  @After
  public void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void expressionIsEvaluatedAsAnIsolatedInterfaceWithItsBindings() throws Exception {
    AppianScriptEngine engine = (AppianScriptEngine) new ScriptEngineManager()
        .getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
    MinimalEvaluationEnvironment.configureWithOverrides(new DefaultThunkWithSystemCdts(), new DefaultSettingsProvider());
    ServiceMatch noServices = new ServiceMatch() {
      @Override
      public <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface) {
        return null;
      }

      @Override
      public <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface) {
        return null;
      }
    };
    AppianScriptContext context = AppianScriptContextBuilder.init()
        .expressionEnvironment(ExpressionEnvironmentBuilder.init(new DefaultExpressionEnvironment())
            .setServiceMatchGenerator(() -> noServices)
            .build())
        .buildTop();
    Value<?> bindings = engine.eval("{ri: {a: 2}}", context);

    Value<?> result = new EvalIsolatedUiAppianInternal().eval(EvalPath.init(),
        new Value[] {Type.STRING.valueOf("ri!a + 1"), bindings}, context);

    assertEquals(Type.INTEGER, result.getType());
    assertEquals(3, result.getValue());
  }
}
