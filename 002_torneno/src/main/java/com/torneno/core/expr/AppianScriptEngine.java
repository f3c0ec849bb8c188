package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;

/**
 * Script engine in which every eval, analyze and discover call first compiles the script text
 * through compile. Script syntax errors therefore reach javax.script callers as
 * UncheckedScriptException.
 */
public class AppianScriptEngine extends AbstractScriptEngine implements Compilable {
  
  private AppianScriptEngineFactory factory;
  private static final boolean DEFAULT_MEASURE = true;

  public AppianScriptEngine(AppianScriptEngineFactory factory) {
    this.factory = factory;
  }
  
  public AppianScriptEngine() {
    this(new AppianScriptEngineFactory());
  }

  @Override
  public Bindings createBindings() {
    return new SimpleBindings();
  }
  
  @Override
  public Value eval(String script, ScriptContext context) {
    return compile(script).eval(context);
  }
  
  /**
   * This overload always evaluates with measuring on. Use the four-argument form to turn measuring
   * off or to set extern.
   */
  public <T> Value<T> eval(String script, AppianScriptContext context) throws ScriptException {
    return compile(script).eval(context, true);
  }
  
  public <T> Value<T> eval(String script, AppianScriptContext context, boolean measure, boolean extern) throws ScriptException {
    return compile(script).eval(context, measure, extern);
  }

  @Override
  public Value eval(Reader reader, ScriptContext context) {
    return eval(readerToString(reader), context);
  }
  
  public <T> Value<T> eval(Reader reader, AppianScriptContext context) throws ScriptException {
    return eval(readerToString(reader), context);
  }
  
  public Structure analyze(String script, StructureBindings bindings) throws ScriptException {
    Parse parse = compile(script);
    return parse.analyze(bindings); 
  }
  
  public void discover(String script, DiscoveryBindings bindings) throws ScriptException {
    Parse parse = compile(script);
    parse.discover(bindings); 
  }
  
  @Override
  public AppianScriptEngineFactory getFactory() {
    return factory;
  }
  
  /**
   * Reads the whole reader in 1024-char chunks and closes it after a successful read. An
   * IOException is rethrown as UncheckedScriptException.
   */
  private String readerToString(Reader reader) {
      try {
          StringBuilder fileData = new StringBuilder(1024);
          reader = new BufferedReader(reader);
          char[] buf = new char[1024];
          int numRead = 0;
          while ((numRead = reader.read(buf)) != -1) {
              fileData.append(buf, 0, numRead);
          }
          reader.close();
          return fileData.toString();
      } catch (IOException e) {
        throw new UncheckedScriptException(e);
      }
  }

  @Override
  public Parse compile(String script) {
    // Parse failures are rethrown unchecked, so the javax.script compile methods never throw
    // ScriptException from here.
    try {
      return ParseFactory.create(this, script);
    } catch (ScriptException e) {
      throw new UncheckedScriptException(e);
    }
  }
  
  @Override
  public Parse compile(Reader script) {
    return compile(readerToString(script));
  }

}
