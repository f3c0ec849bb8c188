package com.torneno.tempo.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The methods of a feature the current thread is inside of, innermost last. Messages logged
 * through the context name the method they were logged from. Every beginMethod is paired with an
 * endMethod in a finally block.
 */
public final class FeatureContext {

  private static final Logger LOG = LoggerFactory.getLogger(FeatureContext.class);

  private static final ThreadLocal<FeatureContext> CURRENT = ThreadLocal.withInitial(FeatureContext::new);

  private final Deque<String> methods = new ArrayDeque<>();

  private FeatureContext() {
  }

  public static FeatureContext getCurrentFeatureContext() {
    return CURRENT.get();
  }

  public static void beginMethod(Class<?> clazz, String methodName) {
    getCurrentFeatureContext().methods.addLast(clazz.getSimpleName() + "." + methodName);
  }

  /**
   * Leaves the innermost method; the context of the thread is dropped when no method is left.
   */
  public static void endMethod() {
    FeatureContext context = getCurrentFeatureContext();
    context.methods.pollLast();
    if (context.methods.isEmpty()) {
      CURRENT.remove();
    }
  }

  public void logMessage(String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("[{}] {}", methods.peekLast(), message);
    }
  }
}
