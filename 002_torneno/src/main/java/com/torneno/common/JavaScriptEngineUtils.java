package com.torneno.common;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public final class JavaScriptEngineUtils {

  public static final String JAVA_SCRIPT_ENGINE_NAME = "JavaScript";
  private static final String NASHORN_FACTORY_CLASS_NAME = "jdk.nashorn.api.scripting.NashornScriptEngineFactory";

  /**
   * Evaluated once when the class loads. If no engine is registered under that name,
   * getEngineByName returns null and the flag is false.
   */
  private static boolean IS_NASHORN = isNashornEngine(getJavaScriptEngine());

  private static boolean isNashornEngine(ScriptEngine engine) {
    return engine != null && engine.getFactory().getClass().getName()
          .equals(NASHORN_FACTORY_CLASS_NAME);
  }

  private JavaScriptEngineUtils() {
  }

  public static boolean isNashorn() {
    return IS_NASHORN;
  }

  public static ScriptEngine getJavaScriptEngine() {
    return new ScriptEngineManager().getEngineByName(JAVA_SCRIPT_ENGINE_NAME);
  }

}
