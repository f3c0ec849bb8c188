/*
 * Tallies references to record types, their fields, portals, sites, translations and related
 * objects by kind, then reports each nonzero tally as a product metric and resets it. Callers feed
 * one reference at a time to incrementReferenceCount, which maps the reference type to one of
 * fifteen counters. Record field references are further split by the length of their relationship
 * path. recordProductMetrics drains the counters through ProductMetricsPortableUtils, so each call
 * reports only what was counted since the previous call.
 */
package com.torneno.common.monitoring;

import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;

import java.util.List;

/**
 * The counters are plain longs with no synchronization, so an instance should be used from one
 * thread at a time.
 */
public class LiteralObjectReferenceCounter {

  /**
   * Each tally counts references seen since the last recordProductMetrics call and is reset to
   * zero once reported.
   */
  private long recordTypeReferenceCount;
  private long recordTypeActionReferenceCount;
  private long recordTypeUserFilterReferenceCount;
  private long recordTypeFieldReferenceCount;
  /**
   * The three hop counters hold record field references whose relationship path has one, two, or
   * three or more elements.
   */
  private long recordTypeRelatedFieldReference1HopCount;
  private long recordTypeRelatedFieldReference2HopCount;
  private long recordTypeRelatedFieldReference3PlusHopCount;
  private long recordTypeFieldSnippetReferenceCount;
  private long portalReferenceCount;
  private long portalPageReferenceCount;
  private long translationStringReferenceCount;
  private long translationVariableReferenceCount;
  private long siteReferenceCount;
  private long sitePageReferenceCount;
  private long recordTypeFieldMetadataUiReferenceCount;

  public void incrementReferenceCount(LiteralObjectReferenceType literalObjectReferenceType) {
    // Without a path, field references always count as direct record-type field references rather
    // than related ones.
    incrementReferenceCount(literalObjectReferenceType, null);
  }

  public void incrementReferenceCount(
      LiteralObjectReferenceType literalObjectReferenceType,
      List<String> relationshipPath) {

    // Several reference types share one counter, such as the three record field kinds or the two
    // search-results kinds. A type not listed here changes nothing, and a null type throws
    // NullPointerException from the switch.
    switch (literalObjectReferenceType) {
      case RECORD_TYPE_REFERENCE:
        incrementRecordTypeReferenceCount();
        break;
      case RECORD_ACTION_REFERENCE:
        incrementRecordTypeActionReferenceCount();
        break;
      case USER_FILTER_REFERENCE:
        incrementRecordTypeUserFilterReferenceCount();
        break;
      case RECORD_FIELD_REFERENCE:
      case RELATED_RECORD_FIELD_REFERENCE:
      case NESTED_RECORD_FIELD_REFERENCE:
        // All three record field kinds are routed by path length, so the case label alone does not
        // decide which counter grows.
        incrementRecordFieldReferenceCount(relationshipPath);
        break;
      case RECORD_SEARCH_RESULTS_REFERENCE:
      case RECORD_SEARCH_RESULTS_OPTION:
        incrementRecordFieldSnippetReferenceCount();
        break;
      case PORTAL_REFERENCE:
        incrementPortalReferenceCount();
        break;
      case TRANSLATION_STRING_REFERENCE:
        incrementTranslationStringReferenceCount();
        break;
      case TRANSLATION_VARIABLE_REFERENCE:
        incrementTranslationVariableReferenceCount();
        break;
      case PORTAL_PAGE_REFERENCE:
        incrementPortalPageReferenceCount();
        break;
      case SITE_REFERENCE:
        incrementSiteReferenceCount();
        break;
      case SITE_PAGE_REFERENCE:
        incrementSitePageReferenceCount();
        break;
      case RECORD_FIELD_METADATA_REFERENCE:
        incrementRecordTypeFieldMetadataUiReferenceCount();
        break;
    }
  }

  private void incrementRecordTypeReferenceCount() {
    recordTypeReferenceCount++;
  }

  private void incrementRecordTypeActionReferenceCount() {
    recordTypeActionReferenceCount++;
  }

  private void incrementRecordTypeUserFilterReferenceCount() {
    recordTypeUserFilterReferenceCount++;
  }

  private void incrementPortalReferenceCount() {
    portalReferenceCount++;
  }

  private void incrementTranslationStringReferenceCount() {
    translationStringReferenceCount++;
  }

  private void incrementTranslationVariableReferenceCount() {
    translationVariableReferenceCount++;
  }

  private void incrementPortalPageReferenceCount() {
    portalPageReferenceCount++;
  }

  private void incrementSiteReferenceCount() {
    siteReferenceCount++;
  }

  private void incrementSitePageReferenceCount() {
    sitePageReferenceCount++;
  }

  private void incrementRecordFieldReferenceCount(List<String> relationshipPath) {
    // A null path is treated the same as an empty one.
    if (relationshipPath == null) {
      recordTypeFieldReferenceCount++;
      return;
    }
    // Example: a path of ["a", "b"] has size 2 and bumps the 2-hop counter, while a path of five
    // elements falls to the default and bumps the 3+ hop counter.
    switch (relationshipPath.size()) {
      case 0: recordTypeFieldReferenceCount++;
              break;
      case 1:  recordTypeRelatedFieldReference1HopCount++;
               break;
      case 2:  recordTypeRelatedFieldReference2HopCount++;
               break;
      default: recordTypeRelatedFieldReference3PlusHopCount++;
               break;
    }
  }

  private void incrementRecordFieldSnippetReferenceCount() {
    recordTypeFieldSnippetReferenceCount++;
  }

  private void incrementRecordTypeFieldMetadataUiReferenceCount() {
    recordTypeFieldMetadataUiReferenceCount++;
  }

  /**
   * Each counter is sent only when above zero and is zeroed right after being sent. Counters at
   * zero produce no metric, and a second call with no new references reports nothing.
   */
  public void recordProductMetrics() {
    if (recordTypeReferenceCount > 0) {
      // The two-argument recordData passes the count as a metric value, not as a count, to the
      // environment's recorder.
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordType", recordTypeReferenceCount);
      recordTypeReferenceCount = 0;
    }
    if (recordTypeActionReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordType.actions", recordTypeActionReferenceCount);
      recordTypeActionReferenceCount = 0;
    }
    if (recordTypeUserFilterReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordType.userFilters", recordTypeUserFilterReferenceCount);
      recordTypeUserFilterReferenceCount = 0;
    }
    if (recordTypeFieldReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordType.fields", recordTypeFieldReferenceCount);
      recordTypeFieldReferenceCount = 0;
    }
    if (recordTypeRelatedFieldReference1HopCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.relationships.fields.1hop", recordTypeRelatedFieldReference1HopCount);
      recordTypeRelatedFieldReference1HopCount = 0;
    }
    if (recordTypeRelatedFieldReference2HopCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.relationships.fields.2hop", recordTypeRelatedFieldReference2HopCount);
      recordTypeRelatedFieldReference2HopCount = 0;
    }
    if (recordTypeRelatedFieldReference3PlusHopCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.relationships.fields.3+hop", recordTypeRelatedFieldReference3PlusHopCount);
      recordTypeRelatedFieldReference3PlusHopCount = 0;
    }
    if (recordTypeFieldSnippetReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordType.fields.snippets", recordTypeFieldSnippetReferenceCount);
      recordTypeFieldSnippetReferenceCount = 0;
    }
    if (portalReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.portal", portalReferenceCount);
      portalReferenceCount = 0;
    }
    if (portalPageReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.portal.pages", portalPageReferenceCount);
      portalPageReferenceCount = 0;
    }
    // The translation counters are drained in a helper between the portal and site counters,
    // following the same send-then-reset rule.
    translationStringMetrics();
    if (siteReferenceCount > 0){
      ProductMetricsPortableUtils.recordData("literalObjectReference.site", siteReferenceCount);
      siteReferenceCount = 0;
    }
    if (sitePageReferenceCount > 0){
      ProductMetricsPortableUtils.recordData("literalObjectReference.site-pages", sitePageReferenceCount);
      sitePageReferenceCount = 0;
    }
    if (recordTypeFieldMetadataUiReferenceCount > 0) {
      ProductMetricsPortableUtils.recordData("literalObjectReference.recordfieldmetadata.ui", recordTypeFieldMetadataUiReferenceCount);
      recordTypeFieldMetadataUiReferenceCount = 0;
    }
  }

  /**
   * Reports and resets the translation string and translation variable counters, skipping any that
   * are zero.
   */
  private void translationStringMetrics(){
    if (translationStringReferenceCount > 0){
      ProductMetricsPortableUtils.recordData("literalObjectReference.translationStringReference", translationStringReferenceCount);
      translationStringReferenceCount = 0;
    }
    if (translationVariableReferenceCount > 0){
      ProductMetricsPortableUtils.recordData("literalObjectReference.translationVariableReference", translationVariableReferenceCount);
      translationVariableReferenceCount = 0;
    }
  }
}
