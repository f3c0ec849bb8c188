package com.torneno.suiteapi.collaboration;

import com.torneno.suiteapi.common.ResultPage;

/**
 * The download statistics of the document management.
 */
public interface StatisticsService {
  /**
   * Sorts documents by how often they were downloaded.
   */
  int SORT_BY_NUMBER_OF_DOWNLOADS_DOCUMENTS = 1;

  /**
   * How many times documents were downloaded in all.
   */
  long getTotalDownloads();

  /**
   * The download statistics over every user.
   */
  UserStatistics getGeneralUserDownloadStatistics();

  /**
   * A page of the documents' statistics, as DocumentStatistics objects, sorted by the property
   * and in the order given.
   */
  ResultPage getTopDocumentsByDownloadsPaging(int startIndex, int batchSize, int sortProperty, int sortOrder);
}
