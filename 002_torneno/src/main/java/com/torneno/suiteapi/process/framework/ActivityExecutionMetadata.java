package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityProperties;
import com.torneno.suiteapi.process.ActivityReturnVariable;

import java.io.Serializable;

/**
 * Everything one run of an activity (smart service) needs: who runs it, the activity class and its
 * helper, the input parameters, the outputs to fill, the process it runs in, and whether it runs
 * in an activity chain or as a quick task (lingering).
 */
public class ActivityExecutionMetadata implements Serializable {

  private static final long serialVersionUID = 1L;

  private String user;
  private String javaActivityClassname;
  private String helper;
  private ActivityProperties activityProperties;
  private ActivityClassParameter[] parameters = new ActivityClassParameter[0];
  private ActivityReturnVariable[] returnVariables = new ActivityReturnVariable[0];
  private boolean chained;
  private boolean lingering;

  /**
   * The name of the user the activity runs for.
   */
  public String getUser() { return user; }
  public void setUser(String user) { this.user = user; }

  public String getJavaActivityClassname() { return javaActivityClassname; }
  public void setJavaActivityClassname(String javaActivityClassname) { this.javaActivityClassname = javaActivityClassname; }

  public String getHelper() { return helper; }
  public void setHelper(String helper) { this.helper = helper; }

  public ActivityProperties getActivityProperties() { return activityProperties; }
  public void setActivityProperties(ActivityProperties activityProperties) { this.activityProperties = activityProperties; }

  public ActivityClassParameter[] getParameters() { return parameters; }
  public void setParameters(ActivityClassParameter[] parameters) {
    this.parameters = parameters == null ? new ActivityClassParameter[0] : parameters;
  }

  public ActivityReturnVariable[] getReturnVariables() { return returnVariables; }
  public void setReturnVariables(ActivityReturnVariable[] returnVariables) {
    this.returnVariables = returnVariables == null ? new ActivityReturnVariable[0] : returnVariables;
  }

  public boolean isChained() { return chained; }
  public void setChained(boolean chained) { this.chained = chained; }

  public boolean isLingering() { return lingering; }
  public void setLingering(boolean lingering) { this.lingering = lingering; }
}
