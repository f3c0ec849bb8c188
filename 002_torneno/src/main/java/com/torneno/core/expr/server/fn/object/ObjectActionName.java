package com.torneno.core.expr.server.fn.object;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each action's expression name to its entry. Lookups ignore case, so two names differing
 * only in case would overwrite each other in the map.
 */
public enum ObjectActionName {

  ADD_CONTENTS_TO_APP("addContentsToApplication"),
  ADD_TO_APP("addToApplication"),
  ADD_TO_CONTAINER("addToContainer"),
  CLONE("clone"),
  CREATE("create"),
  CREATE_APPLICATION_ACTION("createApplicationAction"),
  DATATYPE_IMPACT_ANALYSIS("dtImpactAnalysis"),
  DELETE("delete"),
  DEPENDENTS("dependents"),
  GET_EQUIVALENT_ROLE_MAP_SETS("getEquivalentRoleMapSets"),
  GET_ROLE_MAP("getRoleMap"),
  GET_TEST_DATA("getTestData"),
  IMPORT_XSD("importXsd"),
  MISSING_DEPENDENCIES("missingDependencies"),
  POST_TO_FEED("postToFeed"),
  PRECEDENTS("precedents"),
  READ_BY_UUID("readByUuid"),
  REMOVE_FROM_APP("removeFromApplication"),
  SAVE_TEST_DATA("saveTestData"),
  SET_APPLICATION_ACTIONS("setApplicationActions"),
  SET_ASSOCIATED_APPLICATIONS("setAssociatedApplications"),
  SET_ROLE_MAP("setRoleMap"),
  @Deprecated SET_SECURITY("setSecurity"),
  UPDATE("update"),
  UPDATE_APPLICATION_ACTION("updateApplicationAction"),
  UPDATE_DATATYPE_REFS("updateDatatypeRefs");

  private String actionName;

  private ObjectActionName(String actionName) {
    this.actionName = actionName;
    // Each constant registers itself as it is built. The map lives in a nested class because an
    // enum's own static fields are not yet initialized while its constants are built, whereas the
    // nested class initializes on first use.
    ActionNameData.setActionNameByExpressionName(actionName, this);
  }

  public String getActionName() {
    return this.actionName;
  }
 
  public String getDescription() {
    return getActionName() + " description";
  }

  public String getName() {
    return getActionName() + " name";
  }

  /** Given an action name as it appears in an Appian expression, find the enum entry for that action name.
   * This will throw an exception if the action name is not found.
   * @param expressionName name of action as it appears in expression
   * @return action name enum
   */
  public static ObjectActionName getActionNameByExpressionName(String expressionName) {
    // Null is rejected up front, and an unknown name throws rather than returning null.
    Preconditions.checkNotNull(expressionName, "parameterName is null");
    ObjectActionName actionName = ActionNameData.getActionNameByExpressionName(expressionName);
    if (actionName == null) {
      throw new AppianObjectRuntimeException("Invalid actionName: " + expressionName);
    }
    return actionName;
  }

  /** Helper class to hold the mapping of action name to expression name.
   */
  private static class ActionNameData {
    /** Cache of parameter name as it appears in expression to ActionName enum */
    private static Map<String,ObjectActionName> mapExpressionNameToActionName = new HashMap<String, ObjectActionName>();

    static void setActionNameByExpressionName(String parameterName,ObjectActionName expressionName){
      // Keys are stored lowercased, so "Clone" and "clone" resolve to the same entry.
      mapExpressionNameToActionName.put(parameterName.toLowerCase(), expressionName);
    }

    static ObjectActionName getActionNameByExpressionName(String expressionName){
      return mapExpressionNameToActionName.get(expressionName.toLowerCase());
    }
  }
}
