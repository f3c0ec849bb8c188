/*
 * Holds when a node starts as a serializable bean for subclasses to extend. Its two flags, its
 * absolute expression and its relative interval are all stored independently.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * When a node starts: at once, or delayed until an absolute time (an expression) or for a relative
 * interval.
 */
public abstract class AbstractSchedule implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Read through getAbsoluteOrRelative, not an is-prefixed getter.
   */
  private boolean absoluteOrRelative;
  private boolean absoluteDelay;
  /**
   * Both this and relativeInterval are kept whatever the flags say; setting one never clears the
   * other.
   */
  private String absoluteExpression;
  private Interval relativeInterval;

  public boolean getAbsoluteOrRelative() { return absoluteOrRelative; }
  public void setAbsoluteOrRelative(boolean absoluteOrRelative) { this.absoluteOrRelative = absoluteOrRelative; }

  public boolean isAbsoluteDelay() { return absoluteDelay; }
  public void setAbsoluteDelay(boolean absoluteDelay) { this.absoluteDelay = absoluteDelay; }

  public String getAbsoluteExpression() { return absoluteExpression; }
  public void setAbsoluteExpression(String absoluteExpression) { this.absoluteExpression = absoluteExpression; }

  public Interval getRelativeInterval() { return relativeInterval; }
  public void setRelativeInterval(Interval relativeInterval) { this.relativeInterval = relativeInterval; }
}
