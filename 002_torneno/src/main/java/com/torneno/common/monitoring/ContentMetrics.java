/*
 * Turns a ContentStats snapshot into one CSV row for a content log. The ContentColumn declaration
 * order fixes both the header names built by Layout and the order of values returned by
 * getStatsAsList, which reads each value through getDataForColumn. The four download and upload
 * columns read fields that populateCollabStatMetrics sets from the collaboration and content
 * statistics services, so those fields must be filled before getStatsAsList is called.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.content.ContentStats;
import com.torneno.suiteapi.collaboration.DocumentStatistics;
import com.torneno.suiteapi.collaboration.StatisticsService;
import com.torneno.suiteapi.collaboration.UserStatistics;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.ContentStatisticsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ContentMetrics {
  
  /**
   * Declaration order is the column order in both the header and each data row, so reordering
   * constants changes the CSV layout, and a new constant needs its own case in getDataForColumn or
   * its column is written as null.
   */
  public enum ContentColumn {
    CONTENT("Total Content"),
    DOCUMENTS("Documents"),
    FOLDERS("Folders"),
    PERSONAL_KCS("Personal Knowledge Centers"),
    COMMUNITY_KCS("Community Knowledge Centers"),
    COMMUNITIES("Communities"),
    RULES("Rules and Constants"),
    APPLICATIONS("Applications"),
    CUSTOM("Custom Content"),
    TOTAL_DOWNLOADS("Total Downloads"),
    DOWNLOADING_USERS("Users Who Have Downloaded"),
    UPLOADING_USERS("Users Who Have Uploaded"),
    MAX_DOWNLOADS("Most Downloads Of a Single Document"),
    OFFLINE_RULES("Offline Interfaces");
    
    /**
     * The label is only the header text; values are chosen by the constant itself.
     */
    private String label;
    private ContentColumn(String label) {
      this.label = label;
    }
    public String getColumnName() {
      return label;
    }
  }
  
  public static class Layout extends CsvLayout {
    public Layout() {
      List<String> columns = new ArrayList<String>();
      // Timestamp is the only header not taken from the enum, so with the 14 constants the header
      // has 15 names while getStatsAsList returns 14 values; the timestamp value is left to the
      // layout through setAddTimestamp(true).
      columns.add("Timestamp");
      for (ContentColumn column : ContentColumn.values()) {
        columns.add(column.getColumnName());
      }
      setColumnNames(StringUtils.join(columns, ","));
      setAddTimestamp(true);
    }
  }
  
  public static List<Object> getStatsAsList(ContentStats contentStats) {
    List<Object> dataList = new ArrayList<Object>();
    for (ContentColumn column : ContentColumn.values()) {
      dataList.add(getDataForColumn(contentStats, column));
    }
    return dataList;
  }
  
  /**
   * Every current constant has a case, so the default null is reached only by a constant added
   * without one.
   */
  private static Object getDataForColumn(ContentStats stats, ContentColumn column) {
    switch (column) {
      case CONTENT:
        return stats.getContentCount();
      case DOCUMENTS:
        return stats.getDocumentCount();
      case FOLDERS:
        return stats.getFolderCount();
      case PERSONAL_KCS:
        return stats.getPersonalKCCount();
      case COMMUNITY_KCS:
        return stats.getCommunityKCCount();
      case COMMUNITIES:
        return stats.getCommunityCount();
      case RULES:
        return stats.getRuleCount();
      case APPLICATIONS:
        return stats.getApplicationCount();
      case CUSTOM:
        return stats.getCustomCount();
      case TOTAL_DOWNLOADS:
        return stats.getTotalDownloads();
      case DOWNLOADING_USERS:
        return stats.getUsersWhoHaveDownloaded();
      case UPLOADING_USERS:
        return stats.getUsersWhoHaveUploaded();
      case MAX_DOWNLOADS:
        return stats.getDownloadsOfMostDownloadedDocument();
      case OFFLINE_RULES:
        return stats.getOfflineInterfaceRuleCount();
      default:
        return null;
    }
  }
  
  public static void populateCollabStatMetrics (ContentStats stats, ContentStatisticsService css, StatisticsService ss) {
    long totalDownloads = ss.getTotalDownloads();
    UserStatistics downloadStats = ss.getGeneralUserDownloadStatistics();
    com.torneno.suiteapi.content.UserStatistics uploadStats = css.getUserStatistics();
    // Requests a page starting at 0 with size 1, sorted by download count in descending order, so
    // the page holds at most the single most downloaded document.
    ResultPage topDocuments =
        ss.getTopDocumentsByDownloadsPaging(0, 1, StatisticsService.SORT_BY_NUMBER_OF_DOWNLOADS_DOCUMENTS, Constants.SORT_ORDER_DESCENDING);
    stats.setTotalDownloads(totalDownloads);
    stats.setUsersWhoHaveDownloaded(downloadStats.getNumberOfUsersWhoHaveDownloaded());
    stats.setUsersWhoHaveUploaded(uploadStats.getNumberOfUsersWhoHaveUploaded());
    // With no documents available, 0 is stored instead of reading the first result, which would
    // not exist.
    if (topDocuments.getAvailableItems() > 0) {
      stats.setDownloadsOfMostDownloadedDocument(((DocumentStatistics) topDocuments.getResults()[0]).getNumberOfDownloads());
    } else {
      stats.setDownloadsOfMostDownloadedDocument(0L);
    }
  }
  /**
   * Private and empty, so the class is used only through its static members.
   */
  private ContentMetrics() { }
}
