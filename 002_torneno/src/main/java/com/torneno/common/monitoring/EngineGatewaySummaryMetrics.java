/*
 * Holds one engine gateway's summary values (identifier, host, disk size, transaction count, chain
 * status, uptime and response time), each exposed through a plain getter and setter.
 */
package com.torneno.common.monitoring;

/**
 * DTO for engine gateway summary.
 */
public class EngineGatewaySummaryMetrics {
    
  /**
   * Every field is a String, so values such as size or uptime are stored already formatted, and
   * the setters accept any value, null included.
   */
  private String id;
  private String hostname;
  private String sizeOnDisk;
  private String transactionCount;
  private String chainStatus;
  private String uptime;
  private String reponseTime;
  
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  public String getHostname() {
    return hostname;
  }
  public void setHostname(String hostname) {
    this.hostname = hostname;
  }
  public String getSizeOnDisk() {
    return sizeOnDisk;
  }
  public void setSizeOnDisk(String sizeOnDisk) {
    this.sizeOnDisk = sizeOnDisk;
  }
  public String getTransactionCount() {
    return transactionCount;
  }
  public void setTransactionCount(String transactionCount) {
    this.transactionCount = transactionCount;
  }
  public String getChainStatus() {
    return chainStatus;
  }
  public void setChainStatus(String chainStatus) {
    this.chainStatus = chainStatus;
  }
  public String getUptime() {
    return uptime;
  }
  public void setUptime(String uptime) {
    this.uptime = uptime;
  }
  public String getReponseTime() {
    return reponseTime;
  }
  public void setReponseTime(String reponseTime) {
    this.reponseTime = reponseTime;
  }
  
  @Override
  public String toString() {
    // Lists every field in declaration order, and unset fields print as null.
    return "EngineGatewaySummaryMetrics [id=" + id + ", hostname=" + hostname + ", sizeOnDisk=" + sizeOnDisk + ", transactionCount=" + transactionCount + ", chainStatus=" + chainStatus + ", uptime=" + uptime + ", reponseTime=" + reponseTime + "]";
  }
  
}
