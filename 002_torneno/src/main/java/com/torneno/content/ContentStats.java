/*
 * Plain holder of long counts about the content engine's objects and about downloads and uploads.
 * Every count starts at 0. Only the four download and upload figures have setters in this class;
 * the other counts are read-only here.
 */
package com.torneno.content;

/**
 * Counts of the content objects the content engine holds, and of their downloads and uploads.
 */
public class ContentStats {
  /**
   * Each count is a long, so it can exceed the int range without overflow.
   */
  private long contentCount;
  private long documentCount;
  private long folderCount;
  private long personalKCCount;
  private long communityKCCount;
  private long communityCount;
  private long ruleCount;
  private long applicationCount;
  private long customCount;
  /**
   * Setters exist only for this field and the three after it, so these are the values callers fill
   * in after construction.
   */
  private long totalDownloads;
  private long usersWhoHaveDownloaded;
  private long usersWhoHaveUploaded;
  /**
   * A count for one document, the most downloaded, not a sum over documents.
   */
  private long downloadsOfMostDownloadedDocument;
  private long offlineInterfaceRuleCount;

  public long getContentCount() {
    return contentCount;
  }

  public long getDocumentCount() {
    return documentCount;
  }

  public long getFolderCount() {
    return folderCount;
  }

  public long getPersonalKCCount() {
    return personalKCCount;
  }

  public long getCommunityKCCount() {
    return communityKCCount;
  }

  public long getCommunityCount() {
    return communityCount;
  }

  public long getRuleCount() {
    return ruleCount;
  }

  public long getApplicationCount() {
    return applicationCount;
  }

  public long getCustomCount() {
    return customCount;
  }

  public long getTotalDownloads() {
    return totalDownloads;
  }

  public void setTotalDownloads(long totalDownloads) {
    this.totalDownloads = totalDownloads;
  }

  public long getUsersWhoHaveDownloaded() {
    return usersWhoHaveDownloaded;
  }

  public void setUsersWhoHaveDownloaded(long usersWhoHaveDownloaded) {
    this.usersWhoHaveDownloaded = usersWhoHaveDownloaded;
  }

  public long getUsersWhoHaveUploaded() {
    return usersWhoHaveUploaded;
  }

  public void setUsersWhoHaveUploaded(long usersWhoHaveUploaded) {
    this.usersWhoHaveUploaded = usersWhoHaveUploaded;
  }

  public long getDownloadsOfMostDownloadedDocument() {
    return downloadsOfMostDownloadedDocument;
  }

  public void setDownloadsOfMostDownloadedDocument(long downloadsOfMostDownloadedDocument) {
    this.downloadsOfMostDownloadedDocument = downloadsOfMostDownloadedDocument;
  }

  /**
   * Like the object counts above it, this count has no setter.
   */
  public long getOfflineInterfaceRuleCount() {
    return offlineInterfaceRuleCount;
  }
}
