package com.torneno.suiteapi.content;

/**
 * The upload statistics of the content repository.
 */
public interface ContentStatisticsService {
  /**
   * The upload statistics over every user.
   */
  UserStatistics getUserStatistics();
}
