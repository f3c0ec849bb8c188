package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * The deadline of a node when enabled: relative (type 0, a number or an expression) or absolute
 * (type 1, an expression).
 */
public class Deadline implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean enabled;
  private int type;
  private String relativeExpression;
  private String absoluteExpression;

  public boolean getEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public int getType() { return type; }
  public void setType(int type) { this.type = type; }

  public String getRelativeExpression() { return relativeExpression; }
  public void setRelativeExpression(String relativeExpression) { this.relativeExpression = relativeExpression; }

  public String getAbsoluteExpression() { return absoluteExpression; }
  public void setAbsoluteExpression(String absoluteExpression) { this.absoluteExpression = absoluteExpression; }
}
