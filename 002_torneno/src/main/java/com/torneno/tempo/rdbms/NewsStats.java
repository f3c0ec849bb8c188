/*
 * Carries news feed metrics as forty independent fields: thirty-eight longs and two double
 * averages, each with a plain getter and setter. A producer fills the object one setter at a time
 * and a reader takes the values back. Nothing is computed, validated or cross-checked inside.
 * Every field starts at zero, so an unset metric reads the same as a measured zero. Being
 * Serializable, the whole set can be passed or stored as one value.
 */
package com.torneno.tempo.rdbms;

import java.io.Serializable;

/**
 * Counts of the news feed's subscriptions, events, comments, social tasks and their attachments and
 * related records, as the news metrics log reports them.
 */
public class NewsStats implements Serializable {

  /**
   * Held at 1 so that, under Java serialization, adding a field still lets older serialized
   * instances load, with the new field left at zero.
   */
  private static final long serialVersionUID = 1L;

  /**
   * A primitive long rather than Long, so there is no null: a count that was never set returns 0
   * from its getter.
   */
  private long totalFeedCount;
  /**
   * The total and the unique-user count below are set separately. Nothing stops a caller from
   * storing more unique users than the total, so keeping them consistent rests with whoever fills
   * the object.
   */
  private long totalOptOutCount;
  private long uniqueUsersWhoHaveOptedOut;
  private long personalizedSubscriptionCount;
  /**
   * Paired with personalizedSubscriptionCount above only by name; the two are set and read
   * independently.
   */
  private long unqiueUsersWithPersonalizedSubscriptions;
  /**
   * The total is its own field and is not summed from the business, system, message, kudos and
   * starred counts that follow. For example, setting those five to 2 each leaves the total at
   * whatever was set, or 0.
   */
  private long totalEventCount;
  private long businessEventCount;
  private long systemEventCount;
  private long messageEventCount;
  private long kudosEventCount;
  private long starredFeedEventCount;
  private long uniqueAuthorCount;
  private long eventWithDataTableCount;
  private long eventWithActionCount;
  /**
   * Comment figures are independent values: maxCommentsBySingleAuthorCount is not checked against
   * totalCommentCount, so a max of 7 with a total of 3 is stored as given.
   */
  private long totalCommentCount;
  private long hazardCount;
  private long uniqueCommentAuthorCount;
  private long maxCommentsBySingleAuthorCount;
  private long publicEventCount;
  private long lockedEventCount;
  /**
   * A double, so a fractional average such as 2.5 users per role map is kept, while the min and
   * max beside it stay whole numbers. No check holds min at or below the average, or the average
   * at or below max.
   */
  private double avgUsersPerRoleMap;
  private long minUsersPerRoleMap;
  private long maxUsersPerRoleMap;
  /**
   * Same shape as the user figures above: a double average with long min and max, each set on its
   * own.
   */
  private double avgGroupsPerRoleMap;
  private long minGroupsPerRoleMap;
  private long maxGroupsPerRoleMap;
  /**
   * Closed social task events are counted apart from socialTaskEventCount, and nothing keeps the
   * closed count within that total.
   */
  private long socialTaskEventCount;
  private long closedSocialTaskEventCount;
  private long uniqueSocialTaskAuthorCount;
  private long uniqueSocialTaskRecipientCount;
  /**
   * The file attachment figures are set one by one. None is derived from another, so the maxima
   * are not bounded by the counts here.
   */
  private long numEntriesWithFileAttachments;
  private long numEntryFileAttachmentRelationships;
  private long maxFileAttachmentsByEntry;
  private long numFilesAttachedToEntries;
  private long maxEntriesByFileAttachment;
  /**
   * Related record figures follow the same pattern as the attachment ones: separate setters, no
   * derived values and no checks between them.
   */
  private long eventWithRelatedRecordCount;
  private long relatedRecordRelationshipCount;
  private long maxRelatedRecordsByEntryCount;
  private long totalRelatedRecordCount;
  private long maxEntriesByRelatedRecordCount;

  /**
   * Each getter in this class returns its field as last set, or zero if it was never set, with no
   * computation.
   */
  public long getTotalFeedCount() {
    return totalFeedCount;
  }

  /**
   * Each setter in this class overwrites its field with the argument unchecked, so negative counts
   * are accepted and stored.
   */
  public void setTotalFeedCount(long totalFeedCount) {
    this.totalFeedCount = totalFeedCount;
  }

  public long getTotalOptOutCount() {
    return totalOptOutCount;
  }

  public void setTotalOptOutCount(long totalOptOutCount) {
    this.totalOptOutCount = totalOptOutCount;
  }

  public long getUniqueUsersWhoHaveOptedOut() {
    return uniqueUsersWhoHaveOptedOut;
  }

  public void setUniqueUsersWhoHaveOptedOut(long uniqueUsersWhoHaveOptedOut) {
    this.uniqueUsersWhoHaveOptedOut = uniqueUsersWhoHaveOptedOut;
  }

  public long getPersonalizedSubscriptionCount() {
    return personalizedSubscriptionCount;
  }

  public void setPersonalizedSubscriptionCount(long personalizedSubscriptionCount) {
    this.personalizedSubscriptionCount = personalizedSubscriptionCount;
  }

  /**
   * The getter and setter names must keep matching each other for bean-style property tools to
   * pair them into one property.
   */
  public long getUnqiueUsersWithPersonalizedSubscriptions() {
    return unqiueUsersWithPersonalizedSubscriptions;
  }

  public void setUnqiueUsersWithPersonalizedSubscriptions(long unqiueUsersWithPersonalizedSubscriptions) {
    this.unqiueUsersWithPersonalizedSubscriptions = unqiueUsersWithPersonalizedSubscriptions;
  }

  public long getTotalEventCount() {
    return totalEventCount;
  }

  public void setTotalEventCount(long totalEventCount) {
    this.totalEventCount = totalEventCount;
  }

  public long getBusinessEventCount() {
    return businessEventCount;
  }

  public void setBusinessEventCount(long businessEventCount) {
    this.businessEventCount = businessEventCount;
  }

  public long getSystemEventCount() {
    return systemEventCount;
  }

  public void setSystemEventCount(long systemEventCount) {
    this.systemEventCount = systemEventCount;
  }

  public long getMessageEventCount() {
    return messageEventCount;
  }

  public void setMessageEventCount(long messageEventCount) {
    this.messageEventCount = messageEventCount;
  }

  public long getKudosEventCount() {
    return kudosEventCount;
  }

  public void setKudosEventCount(long kudosEventCount) {
    this.kudosEventCount = kudosEventCount;
  }

  public long getStarredFeedEventCount() {
    return starredFeedEventCount;
  }

  public void setStarredFeedEventCount(long starredFeedEventCount) {
    this.starredFeedEventCount = starredFeedEventCount;
  }

  public long getUniqueAuthorCount() {
    return uniqueAuthorCount;
  }

  public void setUniqueAuthorCount(long uniqueAuthorCount) {
    this.uniqueAuthorCount = uniqueAuthorCount;
  }

  public long getEventWithDataTableCount() {
    return eventWithDataTableCount;
  }

  public void setEventWithDataTableCount(long eventWithDataTableCount) {
    this.eventWithDataTableCount = eventWithDataTableCount;
  }

  public long getEventWithActionCount() {
    return eventWithActionCount;
  }

  public void setEventWithActionCount(long eventWithActionCount) {
    this.eventWithActionCount = eventWithActionCount;
  }

  public long getTotalCommentCount() {
    return totalCommentCount;
  }

  public void setTotalCommentCount(long totalCommentCount) {
    this.totalCommentCount = totalCommentCount;
  }

  public long getHazardCount() {
    return hazardCount;
  }

  public void setHazardCount(long hazardCount) {
    this.hazardCount = hazardCount;
  }

  public long getUniqueCommentAuthorCount() {
    return uniqueCommentAuthorCount;
  }

  public void setUniqueCommentAuthorCount(long uniqueCommentAuthorCount) {
    this.uniqueCommentAuthorCount = uniqueCommentAuthorCount;
  }

  public long getMaxCommentsBySingleAuthorCount() {
    return maxCommentsBySingleAuthorCount;
  }

  public void setMaxCommentsBySingleAuthorCount(long maxCommentsBySingleAuthorCount) {
    this.maxCommentsBySingleAuthorCount = maxCommentsBySingleAuthorCount;
  }

  public long getPublicEventCount() {
    return publicEventCount;
  }

  public void setPublicEventCount(long publicEventCount) {
    this.publicEventCount = publicEventCount;
  }

  public long getLockedEventCount() {
    return lockedEventCount;
  }

  public void setLockedEventCount(long lockedEventCount) {
    this.lockedEventCount = lockedEventCount;
  }

  /**
   * Returns the stored double; NaN or infinity, if set, comes back unchanged.
   */
  public double getAvgUsersPerRoleMap() {
    return avgUsersPerRoleMap;
  }

  /**
   * Any double is taken as is, including NaN. A caller computing 0.0 / 0.0 for zero role maps
   * would store NaN here.
   */
  public void setAvgUsersPerRoleMap(double avgUsersPerRoleMap) {
    this.avgUsersPerRoleMap = avgUsersPerRoleMap;
  }

  public long getMinUsersPerRoleMap() {
    return minUsersPerRoleMap;
  }

  public void setMinUsersPerRoleMap(long minUsersPerRoleMap) {
    this.minUsersPerRoleMap = minUsersPerRoleMap;
  }

  public long getMaxUsersPerRoleMap() {
    return maxUsersPerRoleMap;
  }

  public void setMaxUsersPerRoleMap(long maxUsersPerRoleMap) {
    this.maxUsersPerRoleMap = maxUsersPerRoleMap;
  }

  public double getAvgGroupsPerRoleMap() {
    return avgGroupsPerRoleMap;
  }

  public void setAvgGroupsPerRoleMap(double avgGroupsPerRoleMap) {
    this.avgGroupsPerRoleMap = avgGroupsPerRoleMap;
  }

  public long getMinGroupsPerRoleMap() {
    return minGroupsPerRoleMap;
  }

  public void setMinGroupsPerRoleMap(long minGroupsPerRoleMap) {
    this.minGroupsPerRoleMap = minGroupsPerRoleMap;
  }

  public long getMaxGroupsPerRoleMap() {
    return maxGroupsPerRoleMap;
  }

  public void setMaxGroupsPerRoleMap(long maxGroupsPerRoleMap) {
    this.maxGroupsPerRoleMap = maxGroupsPerRoleMap;
  }

  public long getSocialTaskEventCount() {
    return socialTaskEventCount;
  }

  public void setSocialTaskEventCount(long socialTaskEventCount) {
    this.socialTaskEventCount = socialTaskEventCount;
  }

  public long getClosedSocialTaskEventCount() {
    return closedSocialTaskEventCount;
  }

  public void setClosedSocialTaskEventCount(long closedSocialTaskEventCount) {
    this.closedSocialTaskEventCount = closedSocialTaskEventCount;
  }

  public long getUniqueSocialTaskAuthorCount() {
    return uniqueSocialTaskAuthorCount;
  }

  public void setUniqueSocialTaskAuthorCount(long uniqueSocialTaskAuthorCount) {
    this.uniqueSocialTaskAuthorCount = uniqueSocialTaskAuthorCount;
  }

  public long getUniqueSocialTaskRecipientCount() {
    return uniqueSocialTaskRecipientCount;
  }

  public void setUniqueSocialTaskRecipientCount(long uniqueSocialTaskRecipientCount) {
    this.uniqueSocialTaskRecipientCount = uniqueSocialTaskRecipientCount;
  }

  public long getNumEntriesWithFileAttachments() {
    return numEntriesWithFileAttachments;
  }

  public void setNumEntriesWithFileAttachments(long numEntriesWithFileAttachments) {
    this.numEntriesWithFileAttachments = numEntriesWithFileAttachments;
  }

  public long getNumEntryFileAttachmentRelationships() {
    return numEntryFileAttachmentRelationships;
  }

  public void setNumEntryFileAttachmentRelationships(long numEntryFileAttachmentRelationships) {
    this.numEntryFileAttachmentRelationships = numEntryFileAttachmentRelationships;
  }

  public long getMaxFileAttachmentsByEntry() {
    return maxFileAttachmentsByEntry;
  }

  public void setMaxFileAttachmentsByEntry(long maxFileAttachmentsByEntry) {
    this.maxFileAttachmentsByEntry = maxFileAttachmentsByEntry;
  }

  public long getNumFilesAttachedToEntries() {
    return numFilesAttachedToEntries;
  }

  public void setNumFilesAttachedToEntries(long numFilesAttachedToEntries) {
    this.numFilesAttachedToEntries = numFilesAttachedToEntries;
  }

  public long getMaxEntriesByFileAttachment() {
    return maxEntriesByFileAttachment;
  }

  public void setMaxEntriesByFileAttachment(long maxEntriesByFileAttachment) {
    this.maxEntriesByFileAttachment = maxEntriesByFileAttachment;
  }

  public long getEventWithRelatedRecordCount() {
    return eventWithRelatedRecordCount;
  }

  public void setEventWithRelatedRecordCount(long eventWithRelatedRecordCount) {
    this.eventWithRelatedRecordCount = eventWithRelatedRecordCount;
  }

  public long getRelatedRecordRelationshipCount() {
    return relatedRecordRelationshipCount;
  }

  public void setRelatedRecordRelationshipCount(long relatedRecordRelationshipCount) {
    this.relatedRecordRelationshipCount = relatedRecordRelationshipCount;
  }

  public long getMaxRelatedRecordsByEntryCount() {
    return maxRelatedRecordsByEntryCount;
  }

  public void setMaxRelatedRecordsByEntryCount(long maxRelatedRecordsByEntryCount) {
    this.maxRelatedRecordsByEntryCount = maxRelatedRecordsByEntryCount;
  }

  public long getTotalRelatedRecordCount() {
    return totalRelatedRecordCount;
  }

  public void setTotalRelatedRecordCount(long totalRelatedRecordCount) {
    this.totalRelatedRecordCount = totalRelatedRecordCount;
  }

  /**
   * The last field of the class. A new metric needs a field, getter and setter added alongside,
   * and older serialized instances will read it as zero.
   */
  public long getMaxEntriesByRelatedRecordCount() {
    return maxEntriesByRelatedRecordCount;
  }

  public void setMaxEntriesByRelatedRecordCount(long maxEntriesByRelatedRecordCount) {
    this.maxEntriesByRelatedRecordCount = maxEntriesByRelatedRecordCount;
  }
}
