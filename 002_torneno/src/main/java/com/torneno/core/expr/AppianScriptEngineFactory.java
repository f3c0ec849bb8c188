/*
 * Describes the script engine to javax.script discovery. Its names, extension, MIME type, version
 * strings and parameters live in static lists and a map that are filled once at class load. Each
 * call to getScriptEngine creates a new engine bound to this factory, and before that it installs
 * a supplier for a minimal evaluation environment if none is configured yet. The remaining helpers
 * render call syntax, output statements and programs in the language's form.
 */
package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torneno.core.expr.portable.PreparedBundleImpl;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.ClientDateTimeValidator;
import com.torneno.environments.core.DefaultResourceBundleControl;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;

import javax.script.ScriptEngineFactory;

public class AppianScriptEngineFactory implements ScriptEngineFactory {
  
  /**
   * Constants for the values of script keys
   */
  private static final String ENGINE = "javax.script.engine";
  /**
   * These keys are the standard javax.script parameter names. getParameter looks a key up in
   * PARAMETERS and returns null for any key not put there.
   */
  private static final String ENGINE_VERSION = "javax.script.engine_version";
  private static final String LANGUAGE = "javax.script.language";
  private static final String LANGUAGE_VERSION = "javax.script.language_version";
  private static final String THREADING = "THREADING";
  
  private static final String ENGINE_NAME_TEXT = "AppianScript";
  private static final String ENGINE_VERSION_TEXT = "6.5";
  private static final String LANGUAGE_NAME_TEXT = "AppianScript";
  private static final String LANGUAGE_VERSION_TEXT = "6.5";
  private static final String THREADING_TEXT = "STATELESS";
  
  /**
   * The getters return these lists directly, so a change made through any returned list is seen by
   * every factory instance.
   */
  private static final List<String> EXTENSIONS = new ArrayList<String>();
  private static final List<String> MIME = new ArrayList<String>();
  private static final List<String> NAMES = new ArrayList<String>();
  private static final Map<String, Object> PARAMETERS = new HashMap<String, Object>();
  
  static {
    EXTENSIONS.add("appianscript");
    
    MIME.add("application/appianscript");
    
    // ScriptEngineManager compares names as exact strings, so only these four spellings find the
    // engine by name.
    NAMES.add("appian");
    NAMES.add("Appian");
    NAMES.add("appianscript");
    NAMES.add("AppianScript");
    
    PARAMETERS.put(ENGINE, ENGINE_NAME_TEXT);
    PARAMETERS.put(ENGINE_VERSION, ENGINE_VERSION_TEXT);
    PARAMETERS.put(LANGUAGE, LANGUAGE_NAME_TEXT);
    PARAMETERS.put(LANGUAGE_VERSION, LANGUAGE_VERSION_TEXT);
    PARAMETERS.put(THREADING, THREADING_TEXT);
  }
  
  @Override
  public String getEngineName() {
    return ENGINE_NAME_TEXT;
  }

  @Override
  public String getEngineVersion() {
    return ENGINE_VERSION_TEXT;
  }

  @Override
  public List<String> getExtensions() {
    return EXTENSIONS;
  }

  @Override
  public String getLanguageName() {
    return LANGUAGE_NAME_TEXT;
  }

  @Override
  public String getLanguageVersion() {
    return LANGUAGE_VERSION_TEXT;
  }

  @Override
  public String getMethodCallSyntax(String obj, String m, String... args) {
    // Only a bare function call is supported, and a non-null obj throws IllegalArgumentException.
    // For m "sum" with args {"1", "2"} the result is sum(1, 2), and null or empty args give sum().
    if (obj == null) {
      StringBuilder sb = new StringBuilder();
      sb.append(m);
      sb.append('(');
      if (args != null) {
        for (int i = 0, len = args.length; i < len; i++) {
          if (i != 0) {
            sb.append(", ");
          }
          sb.append(args[i]);
        }
      }
      sb.append(')');
      return sb.toString();
    }
    else {
      throw new IllegalArgumentException ();
    }
  }

  @Override
  public List<String> getMimeTypes() {
    return MIME;
  }

  @Override
  public List<String> getNames() {
    return NAMES;
  }

  @Override
  public String getOutputStatement(String toDisplay) {
    // Each embedded double quote is doubled inside the surrounding quotes, so the input say "hi"
    // becomes "say ""hi""". A null input becomes an empty pair of quotes.
    StringBuilder sb = new StringBuilder();
    sb.append('"');
    if (toDisplay != null) {
      for (int i = 0, len = toDisplay.length(); i < len; i++) {
        char ch = toDisplay.charAt(i);
        if (ch == '"') {
          sb.append("\"\"");
        }
        else {
          sb.append(ch);
        }
      }
    }
    sb.append('"');
    return sb.toString();
  }

  @Override
  public Object getParameter(String key) {
    return PARAMETERS.get(key);
  }

  @Override
  public String getProgram(String... statements) {
    // A program holds at most one statement. Null or an empty array gives null, a single statement
    // is returned unchanged, and more than one throws IllegalArgumentException.
    if (statements == null) {
      return null;
    }
    if (statements.length > 1) {
      throw new IllegalArgumentException();
    }
    if (statements.length < 1) {
      return null;
    }
    return statements[0];
  }

  @Override
  public AppianScriptEngine getScriptEngine() {
    // A host that finds the engine through javax.script configures no evaluation environment; the
    // minimal environment is then built when the engine first needs one. An environment installed
    // by the host before that is used instead.
    if (!EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.setEvaluationEnvironmentSupplier(AppianScriptEngineFactory::minimalEvaluationEnvironment);
    }
    // Each call makes a new engine bound to this factory, separate from the shared engine returned
    // by the engine class's static get().
    return new AppianScriptEngine(this);
  }

  /**
   * The minimal environment, with the default settings in place of the minimal ones, which refuse
   * to give the settings that parsing reads, the system types beside the built-in ones, and the
   * resource bundles and the date and time validator that functions read.
   */
  private static EvaluationEnvironment minimalEvaluationEnvironment() {
    // The same control instance goes both to the environment and to the PreparedBundleImpl, so
    // both read bundles through one control.
    DefaultResourceBundleControl control = new DefaultResourceBundleControl();
    MinimalEvaluationEnvironment.configureWithOverrides(new DefaultSettingsProvider(), new DefaultThunkWithSystemCdts(),
        control, new PreparedBundleImpl(control), new ClientDateTimeValidator());
    return EvaluationEnvironment.peekEvaluationEnvironment();
  }

}
