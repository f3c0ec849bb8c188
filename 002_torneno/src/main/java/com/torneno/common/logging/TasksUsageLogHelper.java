package com.torneno.common.logging;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.google.common.collect.Lists;

import org.apache.log4j.Logger;

/**
 * Writes one info entry per task action, holding the current user, the action and a context.
 */
public class TasksUsageLogHelper {

  private final Logger log;
  private final String commonContext;

  public static enum Action implements LoggeableAction {

    VIEW_PROCESS_TASK_FORM("View Process Task Form"), SUBMIT_PROCESS_TASK_FORM("Submit Process Task Form");

    private String message;

    private Action(String message) {
      this.message = message;
    }

    public String toString() {
      // This text is what appears as the action in the log entry.
      return message;
    }
  }

  /**
   * Use this constructor if you want to log usage without having a common
   * additional context specified in the {@link TasksUsageLogHelper#logUsage(LoggeableAction)}
   * method calls
   */
  public TasksUsageLogHelper(final Logger log) {
    this.log = log;
    commonContext = null;
  }

  /**
   * Use this constructor if you want to log usage with a common additional
   * context that it is used in the {@link TasksUsageLogHelper#logUsage(LoggeableAction)}
   * calls
   */
  public TasksUsageLogHelper(final Logger log, final String commonContext) {
    this.log = log;
    this.commonContext = commonContext;
  }

  /**
   * This method behaves the same as {@link TasksUsageLogHelper#logUsage(LoggeableAction, String)}
   * with the common context given in the constructor, or a null context if
   * none was given.
   * 
   * @param action
   */
  public void logUsage(LoggeableAction action) {
    logUsage(action.toString(), commonContext);
  }

  /**
   * This method behaves the same as {@link TasksUsageLogHelper#logUsage(LoggeableAction, String)}
   * with the context provide as parameter.
   * 
   * @param action
   * @param context
   */
  public void logUsage(LoggeableAction action, String context) {
    logUsage(action.toString(), context);
  }

  /**
   * This method logs, at info level, the list of the current user UUID, the
   * action and the context.
   * 
   * @param action
   * @param context
   */
  public void logUsage(String action, String context) {
    // The user lookup and the list are only built when info logging is enabled.
    if (log.isInfoEnabled()) {
      String userUuid = SpringSecurityContextHelper.getCurrentUserUuid();
      // The message is the list's string form, such as "[uuid, View Process Task Form, ctx]"; a
      // null context or user prints as null.
      log.info(Lists.newArrayList(userUuid, action, context));
    }
  }

}
