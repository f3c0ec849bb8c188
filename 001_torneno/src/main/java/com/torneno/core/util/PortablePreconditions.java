package com.torneno.core.util;

/** Simple static methods to be called at the start of your own methods to verify correct arguments and state.
 */

public final class PortablePreconditions {

  private static final String SUBSTITUTE_STRING = "%s";

  private static final int SUBSTITUTE_STRING_LENGTH = SUBSTITUTE_STRING.length();

  private PortablePreconditions() { }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   * 
   * @param obj an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code obj} is null
   */
  public static <T> T checkNotNull(T obj) {
    if (obj == null) {
      throw new NullPointerException();
    }
    return obj;
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   * 
   * @param obj an object reference
   * @param errorMessage the exception message to use if the check fails
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code obj} is null
   */
  public static <T> T checkNotNull(T obj, String errorMessage) {
    if (obj == null) {
      throw new NullPointerException(errorMessage);
    }
    return obj;
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   * 
   * @param obj an object reference
   * @param errorMessageTemplate a template for the exception message
   * @param errorMessageArgs the arguments to be substituted into the message. These values are converted to strings using {@link String#valueOf(Object)}.
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code obj} is null
   */
  public static <T> T checkNotNullFormat(T obj, String errorMessageTemplate, Object... errorMessageArgs) {
    // The message is formatted only when the check fails.
    if (obj == null) {
      throw new NullPointerException(formatString(errorMessageTemplate, errorMessageArgs));
    }
    return obj;
  }

  /**
   * A null string throws NullPointerException, and an empty one throws IllegalArgumentException.
   */
  public static String checkNotNullOrEmpty(String arg) {
    checkNotNull(arg);
    checkArgument(!arg.isEmpty());
    return arg;
  }

  public static String checkNotNullOrEmpty(String arg, String errorMessage) {
    checkNotNull(arg, errorMessage);
    checkArgument(!arg.isEmpty(), errorMessage);
    return arg;
  }

  /**
   * The same template and arguments serve both the null failure and the empty failure.
   */
  public static String checkNotNullOrEmptyFormat(String arg, String errorMessageTemplate, Object... errorMessageArgs) {
    checkNotNullFormat(arg, errorMessageTemplate, errorMessageArgs);
    checkArgumentFormat(!arg.isEmpty(), errorMessageTemplate, errorMessageArgs);
    return arg;
  }

  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }

  public static void checkArgument(boolean expression, String errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(errorMessage);
    }
  }

  public static void checkArgumentFormat(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      throw new IllegalArgumentException(formatString(errorMessageTemplate, errorMessageArgs));
    }
  }

  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  public static void checkState(boolean expression, String errorMessage) {
    if (!expression) {
      throw new IllegalStateException(errorMessage);
    }
  }

  public static void checkStateFormat(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      throw new IllegalStateException(formatString(errorMessageTemplate, errorMessageArgs));
    }
  }

  /** Substitutes each {@code %s} in {@code template} with an argument. The arguments are converted to strings using {@link String#valueOf(Object)}.
   * Arguments left without a placeholder are appended in square brackets. */
  static String formatString(String template, Object... args) {
    int argIdx = 0;
    int templateScanIdx = 0;
    StringBuilder out = new StringBuilder(template.length());
    int argsLength = args.length;
    while (argIdx < argsLength) {
      Object arg = args[argIdx++];
      String argString = String.valueOf(arg);
      int replaceIdx = template.indexOf(SUBSTITUTE_STRING, templateScanIdx);
      if (replaceIdx < 0) {
        out.append(template.substring(templateScanIdx));
        // Starts at argIdx - 1 because the current argument was already taken but never placed.
        for (int i = argIdx - 1; i < argsLength; i++) {
          String orphanedArgString = String.valueOf(args[i]);
          out.append(" [").append(orphanedArgString).append("]");
        }
        return out.toString();
      }
      out.append(template.substring(templateScanIdx, replaceIdx));
      out.append(argString);
      // Scanning resumes in the template after the placeholder, so any "%s" inside an argument's
      // text is never substituted.
      templateScanIdx = replaceIdx + SUBSTITUTE_STRING_LENGTH;
    }
    // Keeps the template text after the last placeholder that was used.
    if (templateScanIdx < template.length()) {
      out.append(template.substring(templateScanIdx));
    }
    return out.toString();
  }
}
