package com.torneno.core.expr.async;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.stream.Stream;

/* *
 * This class serializes a map into an AsyncScriptException that allows for it to print a stack trace
 * so that the user understands what part of their script failed in an async variable.
 *
 */
public class AsyncScriptException extends AppianScriptException {

  // map keys for exception
  private static final String MESSAGE = "msg";
  /**
   * These key names are shared by exceptionToMap (writer) and the constructor (reader). Renaming
   * one side breaks reading of entries already stored.
   */
  private static final String TYPE = "type";
  private static final String STACK = "stack";
  // map keys for stack trace items
  private static final String DECLARING_CLASS = "dc";
  private static final String METHOD_NAME = "mn";
  private static final String FILE_NAME = "fn";
  private static final String LINE_NUMBER = "ln";

  // order of fields for mapping to an exception
  private static final String[] EXCEPTION_TO_MAP_STACK_FIELDS = {
    DECLARING_CLASS, METHOD_NAME, FILE_NAME, LINE_NUMBER
  };
  /**
   * ImmutableDictionary pairs keys with values by position, so this order must match the Value
   * arrays built in exceptionToMap.
   */
  private static final String[] EXCEPTION_TO_MAP_FIELDS = {
    MESSAGE, TYPE, STACK
  };

  public AsyncScriptException(ImmutableDictionary exceptionMap) {
    // The message is "type: msg". For example, class "class java.lang.IllegalStateException" with
    // msg "boom" gives "class java.lang.IllegalStateException: boom".
    super(exceptionMap.getValue(TYPE).toString() + ": " + exceptionMap.getValue(MESSAGE).toString());
    // Each frame's "ln" is parsed with Integer.parseInt, so it must hold an integer string, or a
    // NumberFormatException is thrown.
    StackTraceElement[] stackTrace = Stream.of(
      Type.LIST_OF_MAP.castStorage(exceptionMap.getValue(STACK), null))
      .map(s -> new StackTraceElement(
        s.getValue(DECLARING_CLASS).toString(),
        s.getValue(METHOD_NAME).toString(),
        s.getValue(FILE_NAME).toString(),
        Integer.parseInt(s.getValue(LINE_NUMBER).toString())))
      .toArray(StackTraceElement[]::new);
    // This replaces this exception's own stack with the recorded one, so the trace shows where the
    // async script failed.
    setStackTrace(stackTrace);
  }

  /**
   * A frame may have a null file name and a negative line number, such as -1 or -2. Both are
   * stored as given and read back unchanged.
   */
  public static ImmutableDictionary exceptionToMap(Throwable exception) {
    ImmutableDictionary[] stackTrace = Arrays.stream(exception.getStackTrace())
      .map(s -> new ImmutableDictionary(
        EXCEPTION_TO_MAP_STACK_FIELDS,
        new com.torneno.core.expr.portable.Value[] {
          Type.getStringValue(s.getClassName()),
          Type.getStringValue(s.getMethodName()),
          Type.getStringValue(s.getFileName()),
          Type.INTEGER.valueOf(s.getLineNumber())
        }))
      .toArray(ImmutableDictionary[]::new);

    // The message may be null. The type is Class.toString(), so it carries the "class " or
    // "interface " prefix.
    return new ImmutableDictionary(
      EXCEPTION_TO_MAP_FIELDS,
      new com.torneno.core.expr.portable.Value[] {
        Type.getStringValue(exception.getMessage()),
        Type.getStringValue(exception.getClass().toString()),
        Type.LIST_OF_MAP.valueOf(stackTrace)
      });
  }
}
