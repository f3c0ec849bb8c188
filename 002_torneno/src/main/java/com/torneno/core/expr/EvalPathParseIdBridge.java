package com.torneno.core.expr;

/**
 * Switches between eval path and parse id based identifiers.
 */
@Deprecated
public final class EvalPathParseIdBridge {

  private static final Boolean USE_EVAL_PATH = true;
  private static final Boolean USE_PARTIAL_SAVES = false;

  public static final Boolean isUseEvalPath() {
    return USE_EVAL_PATH;
  }

  public static final String getSaveIntoIdentifier(EvalPath evalPath,
                                                   ParseId parseId) {
    // Double quotes are doubled, so a"b becomes a""b. While USE_EVAL_PATH is true, the parse id
    // branch is never taken.
    return USE_EVAL_PATH ? (evalPath == null ? null : evalPath.toString().replace("\"", "\"\"")) :
            (parseId == null ? null : parseId.toString());
  }

  public static final Object getTrapId(String decryptedSaveInto) {
    // A null input gives null. Otherwise the result is an EvalPath, which matchTrapId and
    // prefixMatch cast back.
    return decryptedSaveInto == null ? null : (USE_EVAL_PATH ? EvalPath.valueOf(decryptedSaveInto) :
            decryptedSaveInto);
  }

  public static final boolean matchTrapId(EvalPath evalPath, ParseId parseId, Object trapId) {
    if (USE_EVAL_PATH) {
      return evalPath.equals((EvalPath) trapId);
    } else {
      return ((String) trapId).equals(parseId.toString());
    }
  }

  public static final boolean prefixMatch(EvalPath evalPath, ParseId parseId, Object trapId) {
    if (USE_EVAL_PATH) {
      // True when evalPath is a prefix of the trapped path.
      return ((EvalPath) trapId).startsWith(evalPath);
    } else {
      return ((String) trapId).startsWith(parseId.toString());
    }
  }

  /**
   * Determine if an EvalPath can be lazily evaluated in the partial reload
   * scenario. This is only the case when partial saves are enabled and the
   * eval path does not match the context.
   *
   * @return true if eval can be lazily evaluated
   */
  public static boolean isLazyEvaluable(EvalPath evalPath,
                                        AppianScriptContext context) {
    // While USE_PARTIAL_SAVES is false, this always returns false.
    if (USE_PARTIAL_SAVES) {
      return !(evalPath.getCurrentSaveRequestNotNull() || evalPath.getSaveRequest().getTrapId() == null
          || evalPath.isOnSavePath());
    } else {
      return false;
    }
  }
}
