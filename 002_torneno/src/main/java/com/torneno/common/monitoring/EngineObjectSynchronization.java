/*
 * Holds the user, type and rule counts and lists for one shard, plus a supported array, under the
 * property keys named by the constants. Shard holders are chained through next into a singly
 * linked list, which findShardId walks from the receiver. The array setters and getters store and
 * return the same array references they are given.
 */
package com.torneno.common.monitoring;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

public class EngineObjectSynchronization {

  public static final String USER_COUNT = "userCount";
  public static final String TYPE_COUNT = "typeCount";
  public static final String RULE_COUNT = "ruleCount";

  /**
   * BASIC_COUNTS gathers the three count keys in user, type, rule order. The array is public and
   * its elements can be changed by any caller; the annotation only silences the static-analysis
   * warning.
   */
  @SuppressWarnings(value = "MS_MUTABLE_ARRAY", justification = "Only passed to K")
  public static final String[] BASIC_COUNTS = new String[] {USER_COUNT, TYPE_COUNT, RULE_COUNT };


  public static final String USER_LIST = "userList";
  public static final String TYPE_LIST = "typeList";
  public static final String RULE_LIST = "ruleList";

  public static final String SUPPORTED = "supported";

  private String[] supported;

  private int userCount;
  private int typeCount;
  private int ruleCount;

  private String[] userList;
  private int[] typeList;
  private String[] ruleList;

  /**
   * Next shard holder in the chain, or null at the tail, which is where findShardId stops.
   */
  private EngineObjectSynchronization next;
  private int shardId;

  @SuppressWarnings("EI_EXPOSE_REP")
  public String[] getSupported() {
    return supported;
  }

  @SuppressWarnings("EI_EXPOSE_REP2")
  public void setSupported(String[] supported) {
    this.supported = supported;
  }

  public int getUserCount() {
    return userCount;
  }

  public void setUserCount(int userCount) {
    this.userCount = userCount;
  }

  public int getTypeCount() {
    return typeCount;
  }

  public void setTypeCount(int typeCount) {
    this.typeCount = typeCount;
  }

  public int getRuleCount() {
    return ruleCount;
  }

  public void setRuleCount(int ruleCount) {
    this.ruleCount = ruleCount;
  }

  @SuppressWarnings("EI_EXPOSE_REP")
  public String[] getUserList() {
    return userList;
  }

  @SuppressWarnings("EI_EXPOSE_REP2")
  public void setUserList(String[] userList) {
    this.userList = userList;
  }

  @SuppressWarnings("EI_EXPOSE_REP")
  public int[] getTypeList() {
    return typeList;
  }

  @SuppressWarnings("EI_EXPOSE_REP2")
  public void setTypeList(int[] typeList) {
    this.typeList = typeList;
  }

 
  @SuppressWarnings("EI_EXPOSE_REP")
  public String[] getRuleList() {
    return ruleList;
  }

  @SuppressWarnings("EI_EXPOSE_REP2")
  public void setRuleList(String[] ruleList) {
    this.ruleList = ruleList;
  }

  public EngineObjectSynchronization getNext() {
    return next;
  }

  public void setNext(EngineObjectSynchronization next) {
    this.next = next;
  }

  public int getShardId() {
    return shardId;
  }

  public void setShardId(int shardId) {
    this.shardId = shardId;
  }
  
  /*
  * Traverses the list and finds shardId returns null if this shardId is missing
  */
  public EngineObjectSynchronization findShardId(int shardId){
    // The search starts at this node, and the do-while checks the receiver even when next is null.
    // Example: for a chain with shard ids 0, 3 and 5, findShardId(5) checks 0, then 3, then
    // returns the third node, while findShardId(4) returns null. The loop ends only when it
    // reaches a node whose next is null.
    EngineObjectSynchronization examine = this;
    do{
      if(examine.shardId == shardId){
        return examine;
      }
      examine = examine.getNext();
    }while(examine != null);
    return null;
  }
}
