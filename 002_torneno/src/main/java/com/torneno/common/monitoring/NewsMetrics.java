/*
 * Turns a NewsStats snapshot into one CSV row for news metrics logging. The NewsColumn enum is the
 * single source of column order: Layout builds the header from its labels in declaration order
 * after a leading Timestamp column, and getStatsAsList walks the same values() order, asking
 * getDataForColumn for each matching getter. Because both walk values(), list index 0 (total feed
 * count) lines up with header column 1, just after Timestamp. Adding a metric needs both a
 * constant and a switch case, and the constant's position sets where it appears in the header and
 * in the row.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.tempo.rdbms.NewsStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class NewsMetrics
{
  /**
   * Holds static helpers only, and the private constructor prevents instances.
   */
  private NewsMetrics() {}

  /**
   * Each constant pairs a metric with its CSV header label. Declaration order is the column order,
   * so reordering constants changes the layout of every row written afterwards.
   */
  public static enum NewsColumn
  {
    TOTAL_FEEDS("Total Feed Count"),
    FEED_OPT_OUTS("Feed Opt-Out Count"),
    OPT_OUT_USERS("Unique Users Who Have Opted-Out"),
    PERSONALIZED_SUBSCRIPTIONS("Personalized Subscription Count"),
    PERSONALIZED_USERS("Unique Users With Personalized Subscriptions"),
    TOTAL_EVENTS("Total Event Count"),
    BUSINESS_EVENTS("Business Event Count"),
    SYSTEM_EVENTS("System Event Count"),
    MESSAGE_EVENTS("Message Event Count"),
    KUDOS_EVENTS("Kudos Count"),
    STARRED_EVENTS("Starred Event Count"),
    EVENT_AUTHORS("Unique Event Author Count"),
    DATA_TABLE_EVENTS("Events with Data Table Count"),
    ACTION_EVENTS("Events with Action Count"),
    TOTAL_COMMENTS("Total Comments Count"),
    HAZARDS("Hazards Count"),
    COMMENT_AUTHORS("Unique Comment Author Count"),
    MAX_COMMENTS_BY_AUTHOR("Most Comments By A Single Author"),
    PUBLIC_EVENTS("Public Event Count"),
    LOCKED_EVENTS("Locked Event Count"),
    AVG_USERS_BY_ROLEMAP("Mean Users Targeted By A Single Event"),
    MIN_USERS_BY_ROLEMAP("Least Users Targeted By A Single Event"),
    MAX_USERS_BY_ROLEMAP("Most Users Targeted By A Single Event"),
    AVG_GROUPS_BY_ROLEMAP("Mean Groups Targeted By A Single Event"),
    MIN_GROUPS_BY_ROLEMAP("Least Groups Targeted By A Single Event"),
    MAX_GROUPS_BY_ROLEMAP("Most Groups Targeted By A Single Event"),
    SOCIAL_TASKS("Social Task Count"),
    CLOSED_SOCIAL_TASKS("Closed Social Task Count"),
    SOCIAL_TASK_AUTHORS("Unique Social Task Authors"),
    SOCIAL_TASK_RECIPIENTS("Unique Social Task Recipients"),
    NUM_ENTRIES_WITH_FILE_ATTACHMENTS("Unique Events With File Attachments"),
    NUM_ENTRY_FILE_ATTACHMENT_RELATIONSHIPS("Total Event/File Relationships"),
    MAX_FILE_ATTACHMENTS_BY_ENTRY("Most File Attachments By Event"),
    NUM_FILES_ATTACHED_TO_ENTRIES("Unique Files Attached To Events"),
    MAX_ENTRIES_BY_FILE_ATTACHMENT("Most Events By File Attachment"),
    NUM_ENTRIES_WITH_RELATED_RECORDS("Unique Events With Related Records"),
    NUM_ENTRY_RELATED_RECORD_RELATIONSHIPS("Total Event/Record Relationships"),
    MAX_RELATED_RECORDS_BY_ENTRY("Most Related Records By Event"),
    NUM_RECORDS_RELATED_TO_ENTRIES("Unique Records Related To Events"),
    MAX_ENTRIES_BY_RELATED_RECORD("Most Events By Related Record");


    /**
     * Holds the header text for the column, which is fixed at construction and is not the enum
     * name.
     */
    private String label;
    private NewsColumn(String label)
    {
      this.label = label;
    }

    public String getColumnName()
    {
      return label;
    }
  }

  /**
   * Builds the CSV layout whose header matches the rows produced by getStatsAsList.
   */
  public static class Layout extends CsvLayout {
    public Layout() {
      List<String> columns = new ArrayList<String>();
      // Timestamp is listed first, but getStatsAsList supplies no timestamp value, so this column
      // relies on the timestamp setting below. With the 40 metric columns, the header has 41
      // names.
      columns.add("Timestamp");
      for(NewsColumn column : NewsColumn.values()) {
        columns.add(column.getColumnName());
      }

      // Labels are joined with bare commas, so a label containing a comma would read as two
      // columns in this string.
      setColumnNames(StringUtils.join(columns, ","));
      setAddTimestamp(true);
    }
  }

  /**
   * Returns one value per constant, 40 in all, in enum order. A null stats argument fails on the
   * first getter call, because TOTAL_FEEDS comes first.
   */
  public static List<Object> getStatsAsList(NewsStats stats)
  {
    List<Object> dataList = new ArrayList<Object>();

    for(NewsColumn column : NewsColumn.values()) {
      dataList.add(getDataForColumn(stats, column));
    }
    return dataList;
  }

  /**
   * Maps one column to its NewsStats getter, and any primitive result is boxed to Object.
   */
  private static Object getDataForColumn(NewsStats stats, NewsColumn column)
  {
    // The mapping is by case, not by name, so each case must call the getter for its own label.
    // The getter names do not always match the constant names.
    switch(column) {
      case TOTAL_FEEDS:
        return stats.getTotalFeedCount();
      case FEED_OPT_OUTS:
        return stats.getTotalOptOutCount();
      case OPT_OUT_USERS:
        return stats.getUniqueUsersWhoHaveOptedOut();
      case PERSONALIZED_SUBSCRIPTIONS:
        return stats.getPersonalizedSubscriptionCount();
      case PERSONALIZED_USERS:
        return stats.getUnqiueUsersWithPersonalizedSubscriptions();
      case TOTAL_EVENTS:
        return stats.getTotalEventCount();
      case BUSINESS_EVENTS:
        return stats.getBusinessEventCount();
      case SYSTEM_EVENTS:
        return stats.getSystemEventCount();
      case MESSAGE_EVENTS:
        return stats.getMessageEventCount();
      case KUDOS_EVENTS:
        return stats.getKudosEventCount();
      case STARRED_EVENTS:
        return stats.getStarredFeedEventCount();
      case EVENT_AUTHORS:
        return stats.getUniqueAuthorCount();
      case DATA_TABLE_EVENTS:
        return stats.getEventWithDataTableCount();
      case ACTION_EVENTS:
        return stats.getEventWithActionCount();
      case TOTAL_COMMENTS:
        return stats.getTotalCommentCount();
      case HAZARDS:
        return stats.getHazardCount();
      case COMMENT_AUTHORS:
        return stats.getUniqueCommentAuthorCount();
      case MAX_COMMENTS_BY_AUTHOR:
        return stats.getMaxCommentsBySingleAuthorCount();
      case PUBLIC_EVENTS:
        return stats.getPublicEventCount();
      case LOCKED_EVENTS:
        return stats.getLockedEventCount();
      case AVG_USERS_BY_ROLEMAP:
        return stats.getAvgUsersPerRoleMap();
      case MIN_USERS_BY_ROLEMAP:
        return stats.getMinUsersPerRoleMap();
      case MAX_USERS_BY_ROLEMAP:
        return stats.getMaxUsersPerRoleMap();
      case AVG_GROUPS_BY_ROLEMAP:
        return stats.getAvgGroupsPerRoleMap();
      case MIN_GROUPS_BY_ROLEMAP:
        return stats.getMinGroupsPerRoleMap();
      case MAX_GROUPS_BY_ROLEMAP:
        return stats.getMaxGroupsPerRoleMap();
      case SOCIAL_TASKS:
        return stats.getSocialTaskEventCount();
      case CLOSED_SOCIAL_TASKS:
        return stats.getClosedSocialTaskEventCount();
      case SOCIAL_TASK_AUTHORS:
        return stats.getUniqueSocialTaskAuthorCount();
      case SOCIAL_TASK_RECIPIENTS:
        return stats.getUniqueSocialTaskRecipientCount();
      case NUM_ENTRIES_WITH_FILE_ATTACHMENTS:
        return stats.getNumEntriesWithFileAttachments();
      case NUM_ENTRY_FILE_ATTACHMENT_RELATIONSHIPS:
        return stats.getNumEntryFileAttachmentRelationships();
      case MAX_FILE_ATTACHMENTS_BY_ENTRY:
        return stats.getMaxFileAttachmentsByEntry();
      case NUM_FILES_ATTACHED_TO_ENTRIES:
        return stats.getNumFilesAttachedToEntries();
      case MAX_ENTRIES_BY_FILE_ATTACHMENT:
        return stats.getMaxEntriesByFileAttachment();
      case NUM_ENTRIES_WITH_RELATED_RECORDS:
        return stats.getEventWithRelatedRecordCount();
      case NUM_ENTRY_RELATED_RECORD_RELATIONSHIPS:
        return stats.getRelatedRecordRelationshipCount();
      case MAX_RELATED_RECORDS_BY_ENTRY:
        return stats.getMaxRelatedRecordsByEntryCount();
      case NUM_RECORDS_RELATED_TO_ENTRIES:
        return stats.getTotalRelatedRecordCount();
      case MAX_ENTRIES_BY_RELATED_RECORD:
        return stats.getMaxEntriesByRelatedRecordCount();
      // Reached only by a constant with no case above. Every current constant has one, and a new
      // constant left out here would yield a null cell rather than an error.
      default:
        return null;
    }
  }
}
