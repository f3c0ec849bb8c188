/*
 * Carries thirty-seven long counters from whatever fills them to whatever reads them, with one
 * plain getter and setter per field. Nothing here computes, checks or relates the values: each
 * field is 0 until set, keeps exactly what is set, negatives included, and no setter looks at any
 * other field. The class is Serializable and holds only long fields, so an instance is written and
 * read back whole; its fields are neither final nor guarded by a lock, so nothing orders one
 * thread's writes against another thread's reads.
 */
package com.torneno.process.design;

import java.io.Serializable;

/**
 * Counts of the process models, their versions, cleanup settings, alerts, nodes, forms and flows,
 * as the model metrics log reports them.
 */
public class ProcessModelStats implements Serializable {

  /**
   * Kept at 1 so that serialized forms stay compatible when fields are added; changing it makes
   * instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The three model counts are separate fields; no getter adds them up, so any total of all models
   * is left to the reader.
   */
  private long publishedModels;
  private long draftModels;
  private long versionModels;
  /**
   * Attachment and note counts for models are kept apart from the node-level ones further down;
   * setting one never changes the other.
   */
  private long modelAttachments;
  private long modelNotes;
  /**
   * The four cleanup counters are independent, and nothing keeps their sum equal to any model
   * count.
   */
  private long noCleanup;
  private long archiveCleanup;
  private long deleteCleanup;
  private long defaultCleanup;
  /**
   * These two hold maximum delays rather than counts; one that was never set reads as 0, which
   * cannot be told apart from a real maximum of 0.
   */
  private long maxArchiveDelay;
  private long maxDeleteDelay;
  private long deadlines;
  private long swimLanes;
  private long initiatorAlerts;
  private long modelOwnerAlerts;
  private long expressionAlerts;
  private long userGroupAlerts;
  /**
   * With no models all three stay 0, because neither the minimum nor the maximum starts from a
   * sentinel such as Long.MAX_VALUE.
   */
  private long nodes;
  private long minNodesPerModel;
  private long maxNodesPerModel;
  /**
   * Each node kind is its own counter; nothing here checks that they fit within nodes, or that
   * parallelMniNodes fits within mniNodes.
   */
  private long attendedNodes;
  private long mniNodes;
  private long parallelMniNodes;
  private long repeatingNodes;
  private long scheduledNodes;
  private long escalatingNodes;
  private long quickTasks;
  private long nodeAttachments;
  private long nodeNotes;
  /**
   * The form counters are likewise independent, so the per-kind counts need not add up to
   * modelForms plus nodeForms.
   */
  private long modelForms;
  private long nodeForms;
  private long dynamicForms;
  private long jspForms;
  private long internalForms;
  private long mobileForms;
  /**
   * The two flow counters are independent of each other and of the node counts.
   */
  private long unchainedFlows;
  private long chainedFlows;

  public long getPublishedModels() {
    return publishedModels;
  }

  public void setPublishedModels(long publishedModels) {
    // Every setter, like this one, only assigns its own field.
    this.publishedModels = publishedModels;
  }

  public long getDraftModels() {
    return draftModels;
  }

  public void setDraftModels(long draftModels) {
    this.draftModels = draftModels;
  }

  public long getVersionModels() {
    return versionModels;
  }

  public void setVersionModels(long versionModels) {
    this.versionModels = versionModels;
  }

  public long getModelAttachments() {
    return modelAttachments;
  }

  public void setModelAttachments(long modelAttachments) {
    this.modelAttachments = modelAttachments;
  }

  public long getModelNotes() {
    return modelNotes;
  }

  public void setModelNotes(long modelNotes) {
    this.modelNotes = modelNotes;
  }

  public long getNoCleanup() {
    return noCleanup;
  }

  public void setNoCleanup(long noCleanup) {
    this.noCleanup = noCleanup;
  }

  public long getArchiveCleanup() {
    return archiveCleanup;
  }

  public void setArchiveCleanup(long archiveCleanup) {
    this.archiveCleanup = archiveCleanup;
  }

  public long getDeleteCleanup() {
    return deleteCleanup;
  }

  public void setDeleteCleanup(long deleteCleanup) {
    this.deleteCleanup = deleteCleanup;
  }

  public long getDefaultCleanup() {
    return defaultCleanup;
  }

  public void setDefaultCleanup(long defaultCleanup) {
    this.defaultCleanup = defaultCleanup;
  }

  public long getMaxArchiveDelay() {
    return maxArchiveDelay;
  }

  /**
   * A delay is stored as given, with no unit conversion or range check.
   */
  public void setMaxArchiveDelay(long maxArchiveDelay) {
    this.maxArchiveDelay = maxArchiveDelay;
  }

  public long getMaxDeleteDelay() {
    return maxDeleteDelay;
  }

  public void setMaxDeleteDelay(long maxDeleteDelay) {
    this.maxDeleteDelay = maxDeleteDelay;
  }

  public long getDeadlines() {
    return deadlines;
  }

  public void setDeadlines(long deadlines) {
    this.deadlines = deadlines;
  }

  public long getSwimLanes() {
    return swimLanes;
  }

  public void setSwimLanes(long swimLanes) {
    this.swimLanes = swimLanes;
  }

  public long getInitiatorAlerts() {
    return initiatorAlerts;
  }

  public void setInitiatorAlerts(long initiatorAlerts) {
    this.initiatorAlerts = initiatorAlerts;
  }

  public long getModelOwnerAlerts() {
    return modelOwnerAlerts;
  }

  public void setModelOwnerAlerts(long modelOwnerAlerts) {
    this.modelOwnerAlerts = modelOwnerAlerts;
  }

  public long getExpressionAlerts() {
    return expressionAlerts;
  }

  public void setExpressionAlerts(long expressionAlerts) {
    this.expressionAlerts = expressionAlerts;
  }

  public long getUserGroupAlerts() {
    return userGroupAlerts;
  }

  public void setUserGroupAlerts(long userGroupAlerts) {
    this.userGroupAlerts = userGroupAlerts;
  }

  public long getNodes() {
    return nodes;
  }

  public void setNodes(long nodes) {
    this.nodes = nodes;
  }

  public long getMinNodesPerModel() {
    return minNodesPerModel;
  }

  /**
   * Stored as given; it is not compared with maxNodesPerModel, so a minimum above the maximum is
   * kept.
   */
  public void setMinNodesPerModel(long minNodesPerModel) {
    this.minNodesPerModel = minNodesPerModel;
  }

  public long getMaxNodesPerModel() {
    return maxNodesPerModel;
  }

  public void setMaxNodesPerModel(long maxNodesPerModel) {
    this.maxNodesPerModel = maxNodesPerModel;
  }

  public long getAttendedNodes() {
    return attendedNodes;
  }

  public void setAttendedNodes(long attendedNodes) {
    this.attendedNodes = attendedNodes;
  }

  public long getMniNodes() {
    return mniNodes;
  }

  public void setMniNodes(long mniNodes) {
    this.mniNodes = mniNodes;
  }

  public long getParallelMniNodes() {
    return parallelMniNodes;
  }

  public void setParallelMniNodes(long parallelMniNodes) {
    this.parallelMniNodes = parallelMniNodes;
  }

  public long getRepeatingNodes() {
    return repeatingNodes;
  }

  public void setRepeatingNodes(long repeatingNodes) {
    this.repeatingNodes = repeatingNodes;
  }

  public long getScheduledNodes() {
    return scheduledNodes;
  }

  public void setScheduledNodes(long scheduledNodes) {
    this.scheduledNodes = scheduledNodes;
  }

  public long getEscalatingNodes() {
    return escalatingNodes;
  }

  public void setEscalatingNodes(long escalatingNodes) {
    this.escalatingNodes = escalatingNodes;
  }

  public long getQuickTasks() {
    return quickTasks;
  }

  public void setQuickTasks(long quickTasks) {
    this.quickTasks = quickTasks;
  }

  public long getNodeAttachments() {
    return nodeAttachments;
  }

  public void setNodeAttachments(long nodeAttachments) {
    this.nodeAttachments = nodeAttachments;
  }

  public long getNodeNotes() {
    return nodeNotes;
  }

  public void setNodeNotes(long nodeNotes) {
    this.nodeNotes = nodeNotes;
  }

  public long getModelForms() {
    return modelForms;
  }

  public void setModelForms(long modelForms) {
    this.modelForms = modelForms;
  }

  public long getNodeForms() {
    return nodeForms;
  }

  public void setNodeForms(long nodeForms) {
    this.nodeForms = nodeForms;
  }

  public long getDynamicForms() {
    return dynamicForms;
  }

  public void setDynamicForms(long dynamicForms) {
    this.dynamicForms = dynamicForms;
  }

  public long getJspForms() {
    return jspForms;
  }

  public void setJspForms(long jspForms) {
    this.jspForms = jspForms;
  }

  public long getInternalForms() {
    return internalForms;
  }

  public void setInternalForms(long internalForms) {
    this.internalForms = internalForms;
  }

  public long getMobileForms() {
    return mobileForms;
  }

  public void setMobileForms(long mobileForms) {
    this.mobileForms = mobileForms;
  }

  public long getUnchainedFlows() {
    return unchainedFlows;
  }

  public void setUnchainedFlows(long unchainedFlows) {
    this.unchainedFlows = unchainedFlows;
  }

  public long getChainedFlows() {
    return chainedFlows;
  }

  public void setChainedFlows(long chainedFlows) {
    this.chainedFlows = chainedFlows;
  }
}
