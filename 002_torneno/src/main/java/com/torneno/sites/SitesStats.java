/*
 * Holds seven long counts as a serializable bean, one getter and one setter per count. The first
 * count is of sites. The other six are of site pages, split by kind. Every count starts at zero,
 * and the setters accept any long value, negatives included. No setter checks one count against
 * another, so whoever fills the bean must set each count it means to report.
 */
package com.torneno.sites;

import java.io.Serializable;

/**
 * Counts of the sites and their pages by kind, as the sites metrics log reports them.
 */
public class SitesStats implements Serializable {

  /**
   * A fixed version id lets serialized copies stay readable as long as the fields stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Each count is a primitive long, so a count whose setter was never called reads 0 rather than
   * null.
   */
  private long numberOfSites;
  private long numberOfSitePages;
  private long numberOfTaskReportPages;
  private long numberOfActionPages;
  private long numberOfTitleExpressionPages;
  private long numberOfVisibilityExpressionPages;
  private long numberOfRecordListPages;

  public long getNumberOfSites() {
    return numberOfSites;
  }

  public void setNumberOfSites(long numberOfSites) {
    this.numberOfSites = numberOfSites;
  }

  public long getNumberOfSitePages() {
    return numberOfSitePages;
  }

  public void setNumberOfSitePages(long numberOfSitePages) {
    this.numberOfSitePages = numberOfSitePages;
  }

  public long getNumberOfTaskReportPages() {
    return numberOfTaskReportPages;
  }

  public void setNumberOfTaskReportPages(long numberOfTaskReportPages) {
    this.numberOfTaskReportPages = numberOfTaskReportPages;
  }

  public long getNumberOfActionPages() {
    return numberOfActionPages;
  }

  public void setNumberOfActionPages(long numberOfActionPages) {
    this.numberOfActionPages = numberOfActionPages;
  }

  public long getNumberOfTitleExpressionPages() {
    return numberOfTitleExpressionPages;
  }

  public void setNumberOfTitleExpressionPages(long numberOfTitleExpressionPages) {
    this.numberOfTitleExpressionPages = numberOfTitleExpressionPages;
  }

  public long getNumberOfVisibilityExpressionPages() {
    return numberOfVisibilityExpressionPages;
  }

  public void setNumberOfVisibilityExpressionPages(long numberOfVisibilityExpressionPages) {
    this.numberOfVisibilityExpressionPages = numberOfVisibilityExpressionPages;
  }

  public long getNumberOfRecordListPages() {
    return numberOfRecordListPages;
  }

  public void setNumberOfRecordListPages(long numberOfRecordListPages) {
    this.numberOfRecordListPages = numberOfRecordListPages;
  }
}
